/*
 * Sets up the destination-selection step of a batch upload. initializeData records the upload file
 * and pre-selects the one given device, if any. It then picks the validator that judges each
 * candidate device. It first parses the file as a FileUpload and uses UploadDestinationValidator.
 * If reading fails, a device whose upload URL starts with "http" gets an HTTPUploadValidator, and
 * any other device gets a validator that rejects every device. The preset buttons and the file
 * path shown as the upload description complete the page.
 */
package com.tallarix.gear.rice.wizards.batchupload;

import com.tallarix.gear.device.Device;
import com.tallarix.gear.ogp.FileUpload;
import com.tallarix.gear.rice.wizards.general.DestinationOptions;
import com.tallarix.gear.rice.wizards.general.IDeviceCheckboxPreset;
import com.tallarix.gear.rice.wizards.general.PresetSelectAll;
import com.tallarix.gear.rice.wizards.general.PresetSelectNone;
import com.tallarix.gear.rice.wizards.general.PresetSelectOnCode;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.util.validator.IValidator;
import com.tallarix.rice.dashboardsuite.util.validator.ValidationStatus;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * This class provides the device tree and the preset selection buttons, and is responsible 
 * for determining whether a chosen device is a valid upload target.
 * 
 */
public class UploadDestOptions extends DestinationOptions {

  private File uploadFile = null;
  
  /**
   * Becomes true when initializeData runs; setInitialized can also set or clear it directly.
   */
  private boolean initialized = false;
  
  /**
   * Constructor for UploadDestOptions.
   */
  public UploadDestOptions(Object[] expandedElements) {
    super();
    // These constructor values hold only until initializeData replaces them with
    // viewExpandedElements.
    setExpandedElements(expandedElements);
  }

  /**
   * @return Returns the initialized.
   */
  public boolean isInitialized() {
    return initialized;
  }

  /**
   * @param init The initialized to set.
   */
  public void setInitialized(boolean init) {
    this.initialized = init;
  }

  /**
   * This method loads batch upload specific parameters.
   * 
   * @param deviceToCheck
   * @param uploadFile
   * @param selectionRoot
   * @param viewExpandedElements
   */
  public void initializeData(Device deviceToCheck, 
                             File uploadFile, 
                             TreeObject selectionRoot,
                             Object[] viewExpandedElements) {
    initialized = true;
    this.uploadFile = uploadFile;
    setCheckAll(false);
    List<Device> checked = new LinkedList<Device>();
    // With a null device the default selection is an empty list and setDeviceValidator is not
    // called at all.
    if (deviceToCheck != null) {
      checked.add(deviceToCheck);
    }
    setDefaultSelection(checked);
    if (deviceToCheck != null) {
      try {
        // The FileUpload constructor throws IOException when the file cannot be read as an upload,
        // which selects the fallback below.
        setDeviceValidator(new UploadDestinationValidator(deviceToCheck, new FileUpload(uploadFile)));
      }
      catch (IOException e) {
        // check to see if device might match...if so be warned
        String uploadURL = deviceToCheck.getUploadURL();
        if (uploadURL != null &&
            uploadURL.startsWith("http")) {
          // The HTTP validator needs only the File, not its parsed contents, so it still works
          // when parsing failed.
          setDeviceValidator(new HTTPUploadValidator(deviceToCheck, uploadFile));
        } else {
          // This validator returns the same ERROR with CODE_NO_DEVICE and the caught exception for
          // every device, null included.
          setDeviceValidator(new IValidator<Device>() {
            @Override
            public ValidationStatus isValid(Device element) {
              return new ValidationStatus(
                  ValidationStatus.ERROR, 
                  UploadDestinationValidator.CODE_NO_DEVICE, 
                  "Unable to read file.", 
                  e);
            }
          });
        }
      }
    }
    setDisplayRoot(selectionRoot);
    setExpandedElements(viewExpandedElements);
    setShowEnabledOnly(true);
    setDirty(true);
  }
  
  /**
   * @see com.tallarix.gear.rice.wizards.general.DestinationOptions#getCheckboxPresets()
   */
  @Override
  public IDeviceCheckboxPreset[] getCheckboxPresets() {
    // The two middle presets differ in label, code list and last flag; only the third passes
    // CODE_DOWNGRADE, matching its "include downgrades" label.
    return new IDeviceCheckboxPreset[] {
        new PresetSelectAll(),
        new PresetSelectOnCode("Select Without Warnings", true, false, new int[] {}, false),
        new PresetSelectOnCode("Select Without Warnings (include downgrades)", 
            true, false, 
            new int[] {UploadDestinationValidator.CODE_DOWNGRADE}, 
            true),
        new PresetSelectNone()
    };
  }
  
  /**
   * @see com.tallarix.gear.rice.wizards.general.DestinationOptions#getUploadDescription()
   */
  @Override
  protected String getUploadDescription() {
    // Stays null until initializeData has stored a file.
    if (uploadFile != null) {
      return uploadFile.getAbsolutePath();
    }
    return null;
  }

}
