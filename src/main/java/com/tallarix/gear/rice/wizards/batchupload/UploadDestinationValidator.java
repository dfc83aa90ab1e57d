package com.tallarix.gear.rice.wizards.batchupload;

import com.tallarix.common.connection.util.VersionComparator;
import com.tallarix.gear.datasafe.ISaveableDevice;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.ogp.FileUpload;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.rice.dashboardsuite.util.validator.IVersionInfoProvider;
import com.tallarix.rice.dashboardsuite.util.validator.ValidationStatus;

/**
 * This class is an implementation of the IValidator interface and is 
 * used to validate devices as destinations for file uploads.
 * 
 */
public class UploadDestinationValidator extends AbstractUploadValidator implements IVersionInfoProvider<Device> {
  
  private Device matchDevice;
  private FileUpload fileUpload;
  private VersionComparator versionComparator = new VersionComparator();
  
  /**
   * Constructor for UploadDestinationValidator.
   * 
   * @param matchDevice - Device to match against.
   * @param fileUpload - File to upload
   */
  public UploadDestinationValidator(Device matchDevice, FileUpload fileUpload) {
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

    // device must be online
    if (element == null) {
      return new ValidationStatus(
          ValidationStatus.ERROR,
          CODE_OFFLINE,
          "Device cannot be found",
          null);
    }
    if (!element.isOnline()) {
      return new ValidationStatus(
          ValidationStatus.ERROR,
          CODE_OFFLINE,
          "Device is offline",
          null);
    }
    if (element instanceof ISaveableDevice) {
      return new ValidationStatus(
          ValidationStatus.ERROR,
          CODE_OFFLINE,
          "Device is file-based",
          null);
    }
    
    // check to see if the upload is disabled for this device
    String uploadURL = element.getUploadURL();
    // A null upload URL is not refused here; only the "Disabled" marker or the device's own
    // disabled flag stops the upload.
    if ("Disabled".equals(uploadURL) ||
        element.isUploadDisabled()) {
      return new ValidationStatus(
          ValidationStatus.ERROR,
          CODE_DISABLED,
          "Upload is disabled for this device",
          null);
    }
    
    // check to see if the device type is found in the upload file
    boolean productFound = false;
    // Product names compare case-insensitively against the element's upload ID for the file's load
    // type, and null entries are skipped.
    for (String product : fileUpload.getProducts()) {
      if (product != null && 
          product.compareToIgnoreCase(element.getUploadID(fileUpload.getLoadType())) == 0) {
        productFound = true;
        break;
      }
    }
    ValidationStatus returnStatus = 
      new ValidationStatus(
          ValidationStatus.OK, 
          0,
          "Ok",
          null);
    // the device is not listed as a product of the upload
    if (!productFound) {
      // A device of the same type as matchDevice, or matchDevice itself, gets
      // CODE_INCORRECT_PRODUCT at 512. Any other type gets it at 1024.
      if (matchDevice == element || 
         (matchDevice.getUploadID(fileUpload.getLoadType())).equals(
                element.getUploadID(fileUpload.getLoadType()))) {
        returnStatus = new ValidationStatus(
                ValidationStatus.WARNING,
                CODE_INCORRECT_PRODUCT,
                element.getUploadID(fileUpload.getLoadType()) + " not found in upload product list.", 
                null);
      } else {
        returnStatus = new ValidationStatus(
            ValidationStatus.ERROR,
            CODE_INCORRECT_PRODUCT,
            element.getUploadID(fileUpload.getLoadType()) + " not found in upload product list.", 
              null);
      }
    } else {
      // check version for downgrade prevention if possible
      String cardValue = null;
      String loadType = null;
      // Only load types 0 to 3 read a current version. Types 10, 11 and 16 set a label only, and
      // other types leave both values null, so no version check runs for them.
      switch (fileUpload.getLoadType()) {
        case 0:
          cardValue = element.getParamValue(OIDUtils.getFrom(267), null);
          loadType = "software";
          break;
        case 1:
          cardValue = element.getParamValue(OIDUtils.getFrom(268), null);
          loadType = "firmware";
          break;
        case 2:
          cardValue = element.getParamValue(OIDUtils.getFrom(269), null);
          loadType = "option software";
          break;
        case 3:
          cardValue = element.getParamValue(OIDUtils.getFrom(270), null);
          loadType = "option firmware";
          break;
        case 10:
          loadType = "product key";
          break;
        case 11:
          loadType = "OEM table";
          break;
        case 16:
          loadType = "OEM table";
          break;
      }
      if (cardValue != null) {
        String fixedCardValue = fixCardValue(cardValue);
        // The file version packs the major number above the low byte and the minor number in the
        // low byte, so 786 (0x312) gives "3.18".
        String uploadVersion = (fileUpload.getVersion() >> 8) + "." + (fileUpload.getVersion() & 0xff);
        // A zero version means the file carries none. This returns at once and skips the
        // comparison.
        if ("0.0".equals(uploadVersion)) {
          return new ValidationStatus(
              ValidationStatus.WARNING,
              CODE_MISSING_FILE_VERSION,
              "Cannot read version information in file.", 
              null);
        }
        // The comparison uses the device value with letter suffixes stripped and is limited to two
        // blocks. A positive result means the device is ahead; a negative one leaves returnStatus
        // as Ok.
        int compareInfo = versionComparator.compare(fixedCardValue, uploadVersion, 2);
        // if the core values are the same
        if (compareInfo == 0) {
          // the versions are the same unless the current one has extra parts that may be older than the upload
          if (fixedCardValue.equals(cardValue) && 
              (versionComparator.getNumBlocks(cardValue) <= 2 ||
               versionComparator.compare(cardValue, uploadVersion) >= 0)) {
            returnStatus = new ValidationStatus(
                ValidationStatus.WARNING,
                CODE_DOWNGRADE,
                "Current " + loadType + " is the same as the upload", 
                null);
          } else {
            // Letter suffixes or extra blocks on the device value make the result uncertain, so
            // only the wording differs; the code and level stay the same.
            returnStatus = new ValidationStatus(
                ValidationStatus.WARNING,
                CODE_DOWNGRADE,
                "Upload may not be newer than current " + loadType + ".", 
                null);
          }
        } else if (compareInfo > 0) {
          // Every same or older outcome uses CODE_DOWNGRADE at 512, which the include-downgrades
          // preset lists.
          returnStatus = new ValidationStatus(
              ValidationStatus.WARNING,
              CODE_DOWNGRADE,
              "Current " + loadType + " appears to be newer than upload.", 
              null);
        }      
      }
    }
    // if we got here, then the upload is compatible with the device
    return returnStatus;
  }
  
  /**
   * Fixes an expanded version string and returns the value of the base version
   * number.
   * 
   * @param oldValue
   * @return Value of the cleaned up version number.
   */
  protected String fixCardValue(String oldValue) {
    if (oldValue == null) {
      return null;
    }
    // Letters that follow digits are dropped, so "2.1b" gives "2.1" and "1.5a.3" gives "1.5.3".
    // Other text is kept.
    return oldValue.replaceAll("(\\d+)[a-zA-Z]+","$1");
  }
  
  /**
   * @see com.tallarix.rice.dashboardsuite.util.validator.IVersionInfoProvider#getCurrentVersion(java.lang.Object)
   */
  @Override
  public String getCurrentVersion(Device versionItem) {
    if (versionItem == null) {
      return null;
    }
    // software and firmware loads read their version from a dedicated param
    switch (fileUpload.getLoadType()) {
      // These must use the same OIDs per load type as isValid, so the version shown is the one
      // compared.
      case 0:
        return versionItem.getParamValue(OIDUtils.getFrom(267), null);
      case 1:
        return versionItem.getParamValue(OIDUtils.getFrom(268), null);
      case 2:
        return versionItem.getParamValue(OIDUtils.getFrom(269), null);
      case 3:
        return versionItem.getParamValue(OIDUtils.getFrom(270), null);
    }
    // main versions are obtained normally
    return versionItem.getCurrentVersion();
  }  
 
}
