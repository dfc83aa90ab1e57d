package com.tallarix.gear.rice.wizards.batchupload;

import com.tallarix.gear.device.Device;
import com.tallarix.rice.dashboardsuite.util.validator.IValidator;

/**
 * This abstract class must be extended to provide validation distinctions between file and http uploads.
 * It is used to provide a common set of codes to the batch upload validation process.
 * 
 */
public abstract class AbstractUploadValidator implements IValidator<Device> {

  // the device or the upload file could not be used
  public static final int CODE_NO_DEVICE = 0x1;

  // the device does not support HTTP-based uploads
  public static final int CODE_NO_HTTP_UPLOAD = 0x2;
  
  // upload URL for device is "Disabled" or uploads are disabled for the device
  public static final int CODE_DISABLED = 0x5;

  // device is missing, offline or file-based
  public static final int CODE_OFFLINE = 0x4;

  // the upload URL was invalid (ie. does not start with "http")
  public static final int CODE_HTTP_INVALID = CODE_DISABLED; 
  
  // Not uploading to the same type of device
  public static final int CODE_NO_MATCH = 0x6;

  // the device is not listed as a valid product for the upload.
  public static final int CODE_INCORRECT_PRODUCT = 0x7;
  
  // version information is missing
  public static final int CODE_MISSING_VERSION = 0x8;

  // the upload did not contain any version information
  public static final int CODE_MISSING_FILE_VERSION = 0x9;
  
  // the upload is equal to or older than the current version on the device
  public static final int CODE_DOWNGRADE = 0xa;

  
}
