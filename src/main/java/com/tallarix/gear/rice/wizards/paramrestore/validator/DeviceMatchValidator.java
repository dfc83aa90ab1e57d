package com.tallarix.gear.rice.wizards.paramrestore.validator;

import com.tallarix.gear.device.Device;
import com.tallarix.rice.dashboardsuite.util.validator.IValidator;
import com.tallarix.rice.dashboardsuite.util.validator.ValidationStatus;

/**
 * A class to validate the match between two devices.
 */
public class DeviceMatchValidator extends DeviceValidator
    implements IValidator<Device>
{
    
    /**
     * The match side's attributes are captured once in the constructor, so later changes to
     * deviceToMatch's name or versions are not seen by isValid.
     */
    private Device       deviceToMatch;
    private String       matchBase;
    private String       matchVer;
    private String       matchVerCompatible;
    
    public DeviceMatchValidator (Device deviceToMatch, boolean validateDataSafeEnabled)
    {
        super (validateDataSafeEnabled);
        this.deviceToMatch = deviceToMatch;
        // With a null deviceToMatch the match fields stay null, so testDevice reports only the
        // data safe state or "Ok" and never compares names or versions.
        if (deviceToMatch != null)
        {
            matchBase = deviceToMatch.getDataSafeName ();
            matchVer = deviceToMatch.getCurrentVersion ();
            matchVerCompatible = deviceToMatch.getCompatibleVersion ();
        }
    }
    
    /**
     * Perform the validation.
     * 
     * @param deviceToValidate The device to validate.
     * @return The result of the validation.
     */
    @Override
    public DeviceValidationStatus isValid (Device deviceToValidate)
    {
        if (deviceToValidate == null)
        {
            return new DeviceValidationStatus (null, ValidationStatus.ERROR, DeviceValidator.CODE_BAD_CHECK_DEVICE, "Invalid device", null);
        }
        // get the attributes for the second item to compare
        String checkBase = deviceToValidate.getDataSafeName ();
        // A null name or version here makes testDevice return CODE_BAD_CHECK_DEVICE.
        String checkVer = deviceToValidate.getCurrentVersion ();
        String checkVerCompatible = deviceToValidate.getCompatibleVersion ();
        
        // do the validation
        return testDevice (deviceToMatch, matchBase, matchVer, matchVerCompatible,
            deviceToValidate, checkBase, checkVer, checkVerCompatible);
    }
}
