package com.tallarix.gear.rice.wizards.paramrestore.validator;

import com.tallarix.common.connection.util.VersionComparator;
import com.tallarix.gear.device.Device;
import com.tallarix.rice.dashboardsuite.util.validator.IValidator;
import com.tallarix.rice.dashboardsuite.util.validator.IVersionInfoProvider;
import com.tallarix.rice.dashboardsuite.util.validator.ValidationStatus;

/**
 * A class to validate two devices.
 */
public abstract class DeviceValidator
    implements IValidator<Device>,
            IVersionInfoProvider<Device>
{
    
    /** A bad or missing match against object error. */
    public static final int                             CODE_BAD_MATCH_AGAINST        = 2;
    /** A bad or missing check device error. */
    public static final int                             CODE_BAD_CHECK_DEVICE         = 3;
    /** The versions are not an exact match. */
    public static final int                             CODE_VERSIONS_NOT_SAME        = 4;
    /** An incompatible type error. */
    public static final int                             CODE_INCOMPATIBLE_TYPE        = 5;
    /** An incompatible version error. */
    public static final int                             CODE_INCOMPATIBLE_VERSION     = 6;
    /** A device not found error. */
    public static final int                             CODE_DEVICE_NOT_FOUND         = 7;
    /** The source and destination devices are identical. */
    public static final int                             CODE_SOURCE_DEST_SAME         = 8;
    /** The data safe service is disabled. */
    public static final int                             CODE_DATA_SAFE_DISABLED       = 9;
    /** The data safe service is not available. */
    public static final int                             CODE_DATA_SAFE_UNAVAILABLE    = 10;
    
    /**
     * Null-safe, so a missing device gives a null version instead of an exception.
     */
    @Override
    public String getCurrentVersion (Device versionItem)
    {
        if (versionItem == null)
        {
            return null;
        }
        else
        {
            return versionItem.getCurrentVersion ();
        }
    }
    
    /**
     * When false the data safe switch is skipped and enabledError stays null, so no data safe code
     * is ever returned.
     */
    private boolean                                     checkDataSafeEnabled;
    
    /**
     * Create a new DeviceValidator
     * 
     * @param checkDataSafeEnabled <code>true</code> if the Data Safe enabled state should be validated.
     */
    public DeviceValidator (boolean checkDataSafeEnabled)
    {
        this.checkDataSafeEnabled = checkDataSafeEnabled;
    }
    
    /**
     * Perform a test on two sets of device data to ensure compatibility.
     * 
     * @param matchDevice The match device (may be null).
     * @param matchBase The base data safe name of the match device.
     * @param matchVer The version of the match device.
     * @param matchVerCompatible The compatibility version of the match device.
     * @param checkDevice The device to check against (may be null).
     * @param checkBase The base data safe name of the check device.
     * @param checkVer The version of the check device.
     * @param checkVerCompatible The compatibility version of the check device.
     * @return The results of the test.  This object is guaranteed to exist.
     */
    protected DeviceValidationStatus testDevice (Device matchDevice, String matchBase, String matchVer,
            String matchVerCompatible, Device checkDevice, String checkBase, String checkVer,
            String checkVerCompatible)
    {
        // validate check device
        if (checkDevice == null || checkBase == null || checkVer == null || checkVerCompatible == null)
        {
            // Check-side attributes are tested before the data safe state, so
            // getDataSafeEnabledState is never called on a null device.
            return new DeviceValidationStatus (null, ValidationStatus.ERROR, DeviceValidator.CODE_BAD_CHECK_DEVICE, "Invalid device", null);
        }
        
        // check the state of data safe
        DeviceValidationStatus enabledError = null;
        // The data safe error is held, not returned at once. Version or type mismatches are
        // returned ahead of it, while the "Ok", same-device and not-exact-match results are
        // replaced by it.
        if (checkDataSafeEnabled)
        {
            int dsState = checkDevice.getDataSafeEnabledState ();
            switch (dsState)
            {
                // States 1 and 7 are the only ones that pass. Any value not listed falls to the
                // default and is reported as CODE_DATA_SAFE_UNAVAILABLE.
                case 1:
                case 7:
                    break;
                case 0:
                    enabledError = new DeviceValidationStatus (null, ValidationStatus.ERROR, DeviceValidator.CODE_DATA_SAFE_UNAVAILABLE,
                        "Data Safe is not currently available for this device (status unknown).", null);
                    break;
                case 2:
                    enabledError = new DeviceValidationStatus (null, ValidationStatus.ERROR, DeviceValidator.CODE_DATA_SAFE_DISABLED,
                        "Data Safe has been disabled for this slot.", null);
                    break;
                case 3:
                    enabledError = new DeviceValidationStatus (null, ValidationStatus.ERROR, DeviceValidator.CODE_DATA_SAFE_DISABLED,
                        "Data Safe has been disabled for this device.", null);
                    break;
                case 4:
                    enabledError = new DeviceValidationStatus (null, ValidationStatus.ERROR, DeviceValidator.CODE_DATA_SAFE_UNAVAILABLE,
                        "Data Safe is not currently available for this frame.", null);
                    break;
                case 5:
                    enabledError = new DeviceValidationStatus (null, ValidationStatus.ERROR, DeviceValidator.CODE_DATA_SAFE_UNAVAILABLE,
                        "Device cannot be found by DataSafe.", null);
                    break;
                case 6:
                    enabledError = new DeviceValidationStatus (null, ValidationStatus.ERROR, DeviceValidator.CODE_DATA_SAFE_UNAVAILABLE,
                        "Frame cannot be found by DataSafe.", null);
                    break;
                default:
                    enabledError = new DeviceValidationStatus (null, ValidationStatus.ERROR, DeviceValidator.CODE_DATA_SAFE_UNAVAILABLE,
                        "Data Safe is not enabled for this device (status unknown).", null);
                    break;
            }
        }
        
        // validate match device
        if (matchDevice == null || matchBase == null || matchVer == null || matchVerCompatible == null)
        {
            // With no usable match side there is nothing to compare against, so only the data safe
            // result can fail.
            if (enabledError != null)
            {
                return enabledError;
            }
            // if match device was not set and the enabled test didn't kick back a value, don't do any validation
            else
            {
                return new DeviceValidationStatus (matchDevice, ValidationStatus.OK, 0, "Ok", null);
            }
        }
        
        // if the devices are identical it's a source to dest transfer
        if (matchDevice == checkDevice)
        {
            // Reached only when both are the same object (==). Two distinct objects for one device
            // go on to the name and version checks.
            if (enabledError != null)
            {
                return enabledError;
            }
            else
            {
                return new DeviceValidationStatus (matchDevice, ValidationStatus.WARNING, DeviceValidator.CODE_SOURCE_DEST_SAME,
                        "Source and destination are the same device.", null);
            }
        }
        // check to see whether the base device is ok, and if not, return
        else if (matchBase.compareToIgnoreCase (checkBase) == 0)
        {
            // determine whether the versions are compatible
            boolean versionCompatible = (VersionComparator.isCompatible (matchVer, checkVerCompatible, checkVer)
                        || VersionComparator.isCompatible (checkVer, matchVerCompatible, matchVer));
            
            // check the compatibility
            if (!versionCompatible)
            {
                // Compatibility is tried both ways, swapping which side gives the plain version
                // and which gives its compatible and current pair. Either passing is enough, and
                // this failure wins over any data safe error.
                return new DeviceValidationStatus (null, ValidationStatus.ERROR, DeviceValidator.CODE_INCOMPATIBLE_VERSION,
                        matchVer + " and " + checkVer + " are not compatible", null);
            }
            else
            {
                if (enabledError != null)
                {
                    return enabledError;
                }
                // check for an exact match
                if (matchVer.compareToIgnoreCase (checkVer) != 0)
                {
                    // Versions are compatible but differ even ignoring case, e.g. "1.2" against
                    // "1.3". The result is a warning-level status that still carries matchDevice.
                    return new DeviceValidationStatus (matchDevice, ValidationStatus.WARNING, DeviceValidator.CODE_VERSIONS_NOT_SAME,
                            matchVer + " and " + checkVer + " are not an exact match", null);
                }
                else
                {
                    return new DeviceValidationStatus (matchDevice, ValidationStatus.OK, 0, "Ok", null);
                }
            }
        }
        else
        {
            // Data safe names differ even ignoring case ("ABC" and "abc" would match). This is
            // returned ahead of any data safe error.
            return new DeviceValidationStatus (null, ValidationStatus.ERROR, DeviceValidator.CODE_INCOMPATIBLE_TYPE, matchBase
                    + " and " + checkBase + " are not compatible", null);
        }
    }
    
}
