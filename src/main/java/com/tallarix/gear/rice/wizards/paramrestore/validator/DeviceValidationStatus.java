package com.tallarix.gear.rice.wizards.paramrestore.validator;

import com.tallarix.gear.device.Device;
import com.tallarix.rice.dashboardsuite.util.validator.ValidationStatus;

/**
 * A status that contains device information
 */
public class DeviceValidationStatus extends ValidationStatus
{
    
    /**
     * The device compared against. Null on most failure statuses, and on "Ok" when no match device
     * was given.
     */
    private Device validatedAgainst;
    
    /**
     * Create a new DeviceValidationStatus
     * 
     * @param validatedAgainst The device that the check was validated against.  May be null. 
     * @param severity The severity.
     * @param code The status code.
     * @param message The message.
     * @param exception The exception, if any.  May be null.
     */
    public DeviceValidationStatus (Device validatedAgainst, int severity, int code, String message, Throwable exception)
    {
        super (severity, code, message, exception);
        this.validatedAgainst = validatedAgainst;
    }
    
    /**
     * @return the validatedAgainst
     */
    public Device getValidatedAgainst ()
    {
        // May be null; callers must check before use.
        return validatedAgainst;
    }
    
}
