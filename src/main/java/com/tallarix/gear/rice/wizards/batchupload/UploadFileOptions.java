/*
 * Lets the user pick an upload file for one destination device, checks that file against the
 * device and summarizes it. The constructor registers this object as its own file validator. It
 * also builds the chooser's filters from an extension list held in one of the device's params.
 * isValid parses the chosen file into the fileUpload field and hands the result to
 * UploadDestinationValidator. getSummary reads that field, so what it shows depends on the most
 * recent isValid call.
 */
package com.tallarix.gear.rice.wizards.batchupload;

import com.tallarix.gear.dashlight.FileLocationUtility;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.ogp.FileUpload;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamString;
import com.tallarix.gear.param.ParamTable;
import com.tallarix.gear.rice.wizards.general.FileOptions;
import com.tallarix.rice.dashboardsuite.util.validator.IValidator;
import com.tallarix.rice.dashboardsuite.util.validator.ValidationStatus;
import com.tallarix.swingbean.chooser.ExtendedFileNameExtensionFilter;

import java.io.File;
import java.io.IOException;

/**
 * This class encapsulates properties and methods for specifying a file to use for upload.
 * 
 */
public class UploadFileOptions extends FileOptions implements IValidator<File> {

  /**
   * Preferences prefix for batch upload file options.
   */
  public static final String PREF_PREFIX = "UploadWizard";
  
  // the FileUpload object is used to get version info and associate the
  // file with destination as long as the file meets connectivity requirements
  private FileUpload fileUpload;
  private Device destinationDevice;

  /**
   * Constructor for UploadFileOptions.
   * 
   * @param destinationDevice - Devices that this file will possibly be sent to.
   */
  public UploadFileOptions(Device destinationDevice) {
    super();
    setFileValidator(this);
    setPreferencesPrefix(PREF_PREFIX);
    this.destinationDevice = destinationDevice;
    String[] extensions = null;
    // destinationDevice must not be null here, because getParams is called on it directly.
    ParamTable paramTable = destinationDevice.getParams();
    if (paramTable != null) {
      // If the param is absent or is not a ParamString, extensions stays null and
      // getExtensionFilters receives null.
      Param<?> param = paramTable.get(OIDUtils.getFrom(65299));
      if (param instanceof ParamString) {
        extensions = ((ParamString) param).getValue();
      }
    }    
    ExtendedFileNameExtensionFilter[] filters =
      FileLocationUtility.getDefault().getExtensionFilters(extensions);
    setFileFilters(filters, true);
  }
  
  /**
   * @see com.tallarix.gear.rice.wizards.general.FileOptions#getSummary()
   */
  @Override
  public String getSummary() {
    // A parsed upload gives the full summary; a file that could not be parsed falls through to the
    // name-and-size branch below.
    if (fileUpload != null) {
      StringBuffer summary = new StringBuffer();
      summary.append("File Name:\t ");
      summary.append(fileUpload.getFilename());
      summary.append("\n");
      summary.append("File Type:\t ");
      summary.append(fileUpload.getContentType());
      summary.append("\n");
      summary.append("Load Size:\t ");
      summary.append(Integer.toString(fileUpload.getContentLength()) + " (bytes)");
      summary.append("\n");
      summary.append("Creation Date:\t ");
      summary.append(fileUpload.getCreationDate().toString());
      summary.append("\n");
      summary.append("CRC:\t\t ");
      // The CRC is printed as lowercase hex without padding; for example, 0x0A1B prints as "a1b".
      summary.append(Integer.toHexString(fileUpload.getContentCrc()));
      return summary.toString();
    }
    else if (getSelectedFile() != null) {      
      StringBuffer summary = new StringBuffer();
      summary.append("File Name:\t ");
      summary.append(getSelectedFile().getName());
      summary.append("\n");
      summary.append("File Size:\t ");
      // File.length returns 0 for a file that no longer exists, so the size can read 0.
      summary.append(getSelectedFile().length() + " (bytes)");
      summary.append("\n\nNote:\n");
      summary.append("File does not provide compatibility info.");
      return summary.toString();
    }
    // Returns an empty string when neither a parsed upload nor a selected file exists.
    return "";
  }
  
  /**
   * @see com.tallarix.gear.rice.wizards.general.FileOptions#getSummaryLabel()
   */
  @Override
  public String getSummaryLabel() {
    return "File Summary:";
  }

  /**
   * @return Returns the fileUpload.
   */
  public FileUpload getFileUpload() {
    return fileUpload;
  }

  @Override
  public ValidationStatus isValid(File file) {
    // Code 1 has the same value as CODE_NO_DEVICE but is written as a literal.
    if (file == null) {
      return new ValidationStatus(
          ValidationStatus.ERROR,
          1,
          "File not found",
          null);
    }
    if (!file.exists()) {
      return new ValidationStatus(
          ValidationStatus.ERROR,
          1,
          file.getName() + " could not be found",
          null);
    }
    try {
      // Clearing the field first means that if the constructor throws, getSummary shows the
      // plain-file branch rather than the previous file's details.
      fileUpload = null;
      fileUpload = new FileUpload(file);
      UploadDestinationValidator destValidator = 
        new UploadDestinationValidator(destinationDevice, fileUpload);
      // The device is passed as both matchDevice and element, so matchDevice == element holds. A
      // product missing from the file's list then yields a WARNING rather than an ERROR.
      return destValidator.isValid(destinationDevice);
    }
    catch (IOException e) {
      // check to see if device might match...if so be warned
      if (destinationDevice != null) {
        String uploadURL = destinationDevice.getUploadURL();
        // An HTTP-capable device accepts the file even when it cannot be parsed, the same case
        // that gets an HTTPUploadValidator in UploadDestOptions.
        if (uploadURL != null &&
            uploadURL.startsWith("http")) {
          return new ValidationStatus(
              ValidationStatus.OK,
              0,
              "Ok",
              null);
        }
      }
      // A parse failure on a device that is not HTTP-capable, or a null device, reports code 0
      // with the exception's message.
      return new ValidationStatus(
          ValidationStatus.ERROR, 
          0, 
          e.getMessage(), 
          e);
    }
  }
    
}
