package com.tallarix.gear.rice.wizards.batchupload;

import com.tallarix.gear.datasafe.ISaveableDevice;
import com.tallarix.gear.device.Device;
import com.tallarix.rice.dashboardsuite.util.validator.IVersionInfoProvider;
import com.tallarix.rice.dashboardsuite.util.validator.ValidationStatus;

import java.io.File;

/**
 * This class implements the IVersionInfoProvider interface and provides validation and
 * version information for HTTP-based uploads.
 * 
 */
public class HTTPUploadValidator extends AbstractUploadValidator implements IVersionInfoProvider<Device> {
  
  private Device matchDevice;
  private File fileUpload;
  
  /**
   * Constructor for HTTPUploadValidator.
   * 
   * @param matchDevice - Device to match against.
   * @param fileUpload - File to upload
   */
  public HTTPUploadValidator(Device matchDevice, File fileUpload) {
    this.matchDevice = matchDevice;
    this.fileUpload = fileUpload;
  }

  /**
   * Check validity for this device so that upload-specific codes can be used.
   * 
   * @param element Device to validate
   */
  @Override
  public ValidationStatus isValid(Device element) {

    // check to see if the device is online
    if (element == null) {
      // A null device is reported as offline. Checking it first keeps the isOnline and instanceof
      // calls below from running on null.
      return new ValidationStatus(
          ValidationStatus.ERROR,
          CODE_OFFLINE,
          "Device is offline",
          null);
    }
    if (!element.isOnline()) {
      return new ValidationStatus(
          ValidationStatus.ERROR,
          CODE_OFFLINE,
          "Device is offline",
          null);
    }
    // This runs after the isOnline check, so an offline file-based device is reported by the
    // branch above instead.
    if (element instanceof ISaveableDevice) {
      return new ValidationStatus(
          ValidationStatus.ERROR,
          CODE_OFFLINE,
          "Device is file-based",
          null);
    }
    
    // check the upload URL of the device
    String uploadURL = element.getUploadURL();
    if (uploadURL == null) {
      return new ValidationStatus(
          ValidationStatus.ERROR,
          CODE_NO_HTTP_UPLOAD,
          "HTTP-Based upgrades are not supported by this device",
          null);
    }
    // This is an exact, case-sensitive match on the "Disabled" marker. It is tested before the
    // http prefix check so it gets its own message, though CODE_HTTP_INVALID shares the value 0x5.
    if ("Disabled".equals(uploadURL)) {
      return new ValidationStatus(
          ValidationStatus.ERROR,
          CODE_DISABLED,
          "HTTP-Based are disabled for this device",
          null);
    }
    if (!uploadURL.startsWith("http")) {
      return new ValidationStatus(
          ValidationStatus.ERROR,
          CODE_HTTP_INVALID,
          "Invalid upload URL",
          null);
    }
    // Only a match device with a non-null default upload ID can approve. A different or null ID on
    // the element gives CODE_NO_MATCH at 1024, and a missing match ID gives CODE_NO_MATCH at the
    // lower level 512.
    if (matchDevice != null && matchDevice.getUploadIDDefault() != null) {
      if (!matchDevice.getUploadIDDefault().equals(element.getUploadIDDefault())) {
        return new ValidationStatus(
            ValidationStatus.ERROR,
            CODE_NO_MATCH,
            "Uploading to multiple device types",
            null);
      }
      // if we got here, then the upload is compatible with the device
      return new ValidationStatus(
          ValidationStatus.OK,
          0,
          "Ok",
          null);
    }
    return new ValidationStatus(
        ValidationStatus.WARNING,
        CODE_NO_MATCH,
        "No device to match against",
        null);
  }
  
  /**
   * @see com.tallarix.rice.dashboardsuite.util.validator.IVersionInfoProvider#getCurrentVersion(java.lang.Object)
   */
  @Override
  public String getCurrentVersion(Device versionItem) {
    if (versionItem == null) {
      return null;
    }
    return versionItem.getCurrentVersion();
  }
    
}
