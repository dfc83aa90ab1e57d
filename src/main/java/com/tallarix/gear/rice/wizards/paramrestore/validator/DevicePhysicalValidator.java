package com.tallarix.gear.rice.wizards.paramrestore.validator;

import com.tallarix.gear.datasafe.MultiFrame;
import com.tallarix.gear.datasafe.XMLDevice;
import com.tallarix.gear.device.Device;
import com.tallarix.rice.dashboardsuite.util.validator.ValidationStatus;

/**
 * A class to validate a device against the existing physical device.
 */
public class DevicePhysicalValidator extends DeviceValidator
{
    
    /**
     * Source of the device each validated element is matched against, found by ID on every call.
     */
    private MultiFrame viewFile;
    
    /**
     * Create a new Device Physical Validator
     * 
     * @param viewFile The MultiFrame to check for the matching device.
     * @param validateDataSafeEnabled <code>true</code> if the Data Safe enabled state should be validated.
     */
    public DevicePhysicalValidator (MultiFrame viewFile, boolean validateDataSafeEnabled)
    {
        super (validateDataSafeEnabled);
        this.viewFile = viewFile;
    }
    
    @Override
    public DeviceValidationStatus isValid (Device element)
    {
        // check for valid elements
        if (element == null)
        {
            return new DeviceValidationStatus (null, ValidationStatus.ERROR, DeviceValidator.CODE_BAD_CHECK_DEVICE, "Invalid device", null);
        }
        // Checked after the element so that a null element is reported as a bad check device
        // first.
        if (viewFile == null)
        {
            return new DeviceValidationStatus (null, ValidationStatus.ERROR, DeviceValidator.CODE_BAD_MATCH_AGAINST, "Unable to validate match", null);
        }
        
        // get details for the device to match against
        String primaryID = element.getPrimaryIdentifier ();
        // For an XMLDevice the source ID, not the primary identifier, is the key looked up in
        // viewFile.
        if (element instanceof XMLDevice)
        {
            primaryID = ((XMLDevice)element).getSourceID();
        }
        Device deviceToMatch = viewFile.getDevice (primaryID);
        if (deviceToMatch == null)
        {
            // deviceToMatch is always null here, so the status carries no device.
            return new DeviceValidationStatus (deviceToMatch, ValidationStatus.ERROR, DeviceValidator.CODE_DEVICE_NOT_FOUND, "Device with ID \"" + primaryID + "\" not found", null);
        }
        
        // test the device
        return testDevice (deviceToMatch, deviceToMatch.getDataSafeName (), deviceToMatch.getCurrentVersion (),
                deviceToMatch.getCompatibleVersion (), element, element.getDataSafeName (),
                element.getCurrentVersion (), element.getCompatibleVersion ());
    }
}
