/*
 * Validates a file chosen for the parameter restore wizard and, in doing so, loads it as a single
 * device or as a multi-frame tree view configuration. isValid first clears both results. A .ogd or
 * .ogjson file goes through the XML or JSON device factory into deviceFile. A .tvc file, accepted
 * only when a destination view was given, goes into viewFile. Device files are compared with
 * destDevice by testDevice, while view files are walked against the view's custom folder tree by
 * processTree, which collects messages and file devices left unmatched. getSummary and the getters
 * then report whichever field the last validation filled, but only while a file is selected.
 */
package com.tallarix.gear.rice.wizards.paramrestore;

import com.tallarix.common.connection.util.VersionComparator;
import com.tallarix.gear.datasafe.MultiFrame;
import com.tallarix.gear.datasafe.XMLDevice;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.DeviceTable;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.device.json.file.JsonFileDevice;
import com.tallarix.gear.rice.tree.FrameWrapper;
import com.tallarix.gear.rice.tree.IDeviceWrapper;
import com.tallarix.gear.rice.wizards.general.FileOptions;
import com.tallarix.rice.dashboardsuite.advanced.tree.AdvancedProductTreeRoot;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;
import com.tallarix.rice.dashboardsuite.util.validator.IValidator;
import com.tallarix.rice.dashboardsuite.util.validator.ValidationStatus;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.swt.widgets.Text;

/**
 * Registers itself as its own file validator, so each validation also loads the file and leaves
 * the result in fields that the getters and summary read afterwards.
 */
public class RestoreFileOptions extends FileOptions
        implements IValidator<File> {

    /**
     * Passed to setPreferencesPrefix so this option's stored preferences are kept under the
     * wizard's own prefix.
     */
    public static final String PREF_DIR = "ParamRestoreWizard";

    /**
     * When null, .tvc files are neither offered in the filter nor accepted by isValid.
     */
    private AdvancedProductTreeRoot destView;
    /**
     * When null, a well-formed device file is reported OK without any name or version comparison.
     */
    private Device destDevice;
    /**
     * At most one of deviceFile and viewFile is non-null after isValid, because both are cleared
     * first and only one branch assigns.
     */
    private Device deviceFile;
    private MultiFrame viewFile;

    public RestoreFileOptions(Device destDevice, AdvancedProductTreeRoot destView) {
        this.destDevice = destDevice;
        this.destView = destView;
        setFileValidator(this);
        setPreferencesPrefix(PREF_DIR);
        // The description and filter arrays are parallel: each description sits at the same index
        // as its filter, and index 0 combines every accepted extension.
        if(this.destView != null) {
            setAllowedTypes(new String[] {"Saved Configuration Files (*.ogd, *.tvc,  *.ogjson)", "openGear Device File (* .ogd)", "Tree View Configuration (*.tvc)", "openGear JSON Device File (*.ogjson)"});
            setFilterExtensions(new String[] { "*.ogd;*.tvc;*.ogjson", "*.ogd", "*.tvc", "*.ogjson" });
        } else {
            setAllowedTypes(new String[] {"Saved Configuration Files (*.ogd, *.ogjson)", "openGear Device File (* .ogd)", "openGear JSON Device File (*.ogjson)"});
            setFilterExtensions(new String[] { "*.ogd;*.ogjson", "*.ogd", "*.ogjson" });
        }
    }

    @Override
    public String getSummary() {
        if(isDeviceFile()) {
            return ParamRestoreWizard.getSummary(deviceFile);
        }
        if(isViewFile()) {
            // just frame / devices names (hierarchically) for now
            StringBuffer viewText = new StringBuffer();
            // Builds one line per frame, followed by one tab-indented line per device, for example
            // "\t3 - Encoder" when the slot is visible or just "\tEncoder" otherwise; null frames,
            // tables and devices are skipped.
            Iterator<GearFrame> frameIt = viewFile.getFrames();
            while(frameIt.hasNext()) {
                GearFrame frame = frameIt.next();
                if(frame != null) {
                    viewText.append(frame.getName() + Text.DELIMITER);
                    DeviceTable dTable = frame.getDevices();
                    if(dTable != null) {
                        Iterator<Device> devIt = dTable.iterator();
                        while(devIt.hasNext()) {
                            Device dev = devIt.next();
                            if(dev != null) {
                                viewText.append("\t" + (dev.isSlotNumberVisible() ? dev.getSlotName() + " - " : "") + dev.getDeviceName() + Text.DELIMITER);
                            }
                        }
                    }
                }
            }
            return viewText.toString();
        }
        // Nothing is selected, or the last validation loaded nothing, so the summary is empty.
        return "";
    }
    @Override
    public String getSummaryLabel() {
        if(isDeviceFile())
            return "Device Info:";
        if(isViewFile()) {
            return "View Info:";
        }
        return "";
    }
    public boolean isDeviceFile() {
        // Returns false while getSelectedFile is null, even if deviceFile is still set from an
        // earlier validation.
        if(getSelectedFile() != null && deviceFile != null) {
            return true;
        }
        return false;
    }
    public Device getDeviceFile() {
        if(isDeviceFile()) {
            return deviceFile;
        }
        return null;
    }
    public boolean isViewFile() {
        if(getSelectedFile() != null && viewFile != null) {
            return true;
        }
        return false;
    }
    public MultiFrame getViewFile() {
        if(isViewFile()) {
            return viewFile;
        }
        return null;
    }
    @Override
    public ValidationStatus isValid(File file) {
        try {
            // Reset before any check, so a file that fails validation leaves neither the device
            // nor the view from a previous file.
            viewFile = null;
            deviceFile = null;
            if(file != null) {
                if(file.exists()) {
                    // The file name is lower-cased before the test, so "PRESET.OGD" is accepted
                    // just like "preset.ogd".
                    if(file.getName().toLowerCase().endsWith(".ogd".toLowerCase())
                         || file.getName().toLowerCase().endsWith(".ogjson".toLowerCase())) {
                        if (file.getName().toLowerCase().endsWith(".ogd".toLowerCase())) {
                            deviceFile = XMLDevice.createDeviceWithFrame(file);
                        } else if (file.getName().toLowerCase().endsWith(".ogjson".toLowerCase())) {
                            deviceFile = JsonFileDevice.createDeviceWithFrame(file);
                        }
                        // The factory returned no device without throwing.
                        if (deviceFile == null) {
                            return new ValidationStatus(ValidationStatus.ERROR, 0, "Unknown issue loading device file", null);
                        }
                        // The name and both versions must all be present, otherwise the "does not
                        // contain a valid device" exception below is raised; testDevice repeats
                        // this check for both sides.
                        String fileBaseName = deviceFile.getDataSafeName();
                        String fileCurrentVersion = deviceFile.getCurrentVersion();
                        String fileCompatibleVersion = deviceFile.getCompatibleVersion();
                        if (fileBaseName != null && fileCurrentVersion != null && fileCompatibleVersion != null) {
                            // With no destination to compare against, any device file that has a
                            // name and versions passes.
                            if (destDevice != null) {
                                String warningText = testDevice(deviceFile, destDevice);

                                if (warningText == null) {
                                    return new ValidationStatus(ValidationStatus.OK, 0, "Ok", null);
                                } else {
                                    return new ValidationStatus(ValidationStatus.WARNING, 0, warningText, null);
                                }
                            } else {
                                return new ValidationStatus(ValidationStatus.OK, 0, "Ok", null);
                            }
                        } else {
                            // Every exception thrown here or in testDevice is caught at the end of
                            // the method and becomes an ERROR status that carries its message.
                            throw new Exception("File at " + file.getAbsolutePath() + " does not contain a valid device.");
                        }
                    } else if(destView != null && file.getName().toLowerCase().endsWith(".tvc".toLowerCase())) {
                        // Insertion-ordered sets keep messages and unused devices in the order
                        // they were found, and they drop duplicate message strings.
                        Set<Device> unusedDevices = new LinkedHashSet<Device>();
                        Set<String> errorsAndWarnings = new LinkedHashSet<String>();
                        viewFile = new MultiFrame(file);
                        // Every device in the file starts out as unused; processTree removes each
                        // one it matches to a tree node.
                        Iterator<Device> devIt = viewFile.getDevices();
                        while(devIt.hasNext()) {
                            unusedDevices.add(devIt.next());
                        }
                        processTree(viewFile, destView.getCustomFolderRoot(), errorsAndWarnings, unusedDevices);
                        // Messages are joined with newlines, and the list of unused devices is
                        // appended after them under its own header, so the result is one combined
                        // warning text.
                        StringBuffer sb = new StringBuffer();
                        if(!errorsAndWarnings.isEmpty()) {
                            for(String message : errorsAndWarnings) {
                                if(sb.length() > 0)
                                    sb.append("\n");
                                sb.append(message);
                            }
                        }
                        if(!unusedDevices.isEmpty()) {
                            if(sb.length() > 0)
                                sb.append("\n");
                            sb.append("The following devices are defined in the file but not in the tree view:");
                            for(Device device : unusedDevices) {
                                sb.append("\n" + device.getOwnerName() + " - " + (device.isSlotNumberVisible() ? device.getSlotName() + " - " : "") + device.getDeviceName());
                            }
                        }

                        if(sb.length() > 0) {
                            return new ValidationStatus(ValidationStatus.WARNING, 0, sb.toString(), null);
                        } else {
                            // OK with no message means every tree device was found and passed
                            // testDevice, and every file device was used.
                            return new ValidationStatus(ValidationStatus.OK, 0, null, null);
                        }
                    } else {
                        throw new Exception("Invalid file type: " + file.getAbsolutePath());
                    }
                } else {
                    throw new FileNotFoundException("Cannot find \"" + file.getName() + "\"");
                }
            } else {
                throw new Exception("Provided file is null.");
            }
        } catch (Exception e) {
            // Any failure, including I/O or parse errors from the loaders, becomes an ERROR status
            // that keeps the exception.
            return new ValidationStatus(ValidationStatus.ERROR, 0, e.getLocalizedMessage(), e);
        }
    }

    //Note: an Exception message means the file is not valid and the message is the reason why
    //      a null return means the file is valid and there are no issues
    //      a non-null return means the file is valid and the message is a warning
    private String testDevice(Device fileDevice, Device destDevice) throws Exception {
        // Each check in turn throws with its own reason: file device missing, destination missing,
        // file device lacking a name or version, destination lacking them, name mismatch, version
        // incompatibility.
        if(fileDevice != null) {
            if(destDevice != null) {
                String fileBaseName = fileDevice.getDataSafeName();
                String fileCurrentVersion = fileDevice.getCurrentVersion();
                String fileCompatibleVersion = fileDevice.getCompatibleVersion();
                if (fileBaseName != null && fileCurrentVersion != null && fileCompatibleVersion != null) {
                    String destBase = destDevice.getDataSafeName();
                    String destCurrentVersion = destDevice.getCurrentVersion();
                    String destCompatibleVersion = destDevice.getCompatibleVersion();

                    if (destBase != null && destCurrentVersion != null && destCompatibleVersion != null) {
                        // compatible versions pass, but a version difference still gives a warning
                        if (destBase.compareToIgnoreCase(fileBaseName) == 0) {
                            // Either direction is enough: the destination's current version is
                            // tested against the file's compatible and current versions, or the
                            // file's current version against the destination's.
                            if (VersionComparator.isCompatible(destCurrentVersion, fileCompatibleVersion, fileCurrentVersion)
                                            || VersionComparator.isCompatible(fileCurrentVersion, destCompatibleVersion, destCurrentVersion)) {
                                // An exact version match, ignoring case, returns null; for example
                                // "2.1" against "2.1" gives null, while a compatible "2.1" against
                                // "2.2" returns a warning that lists both versions.
                                if (destCurrentVersion.compareToIgnoreCase(fileCurrentVersion) == 0) {
                                    return null;
                                } else {
                                    return "Software versions are not an exact match.\n\tSource Version:   \t" + fileCurrentVersion
                                            + "\n\tDestination Version:\t" + destCurrentVersion;
                                }
                            } else {
                                // Compatible in neither direction, so this device cannot be
                                // restored from this file.
                                throw new Exception("Software versions are incompatible.\n\tSource Version:   \t" + fileCurrentVersion
                                        + "\n\tDestination Version:\t" + destCurrentVersion);
                            }
                        } else {
                            // Names are compared ignoring case; a different device type is a hard
                            // error, not a warning.
                            throw new Exception("Incompatible device.\n\tSource Device:   \t" + fileBaseName
                                    + "\n\tDestination Device:\t" + destBase);
                        }
                    } else {
                        throw new Exception("Invalid device.  Unable to determine device name or version for " + destDevice.getDeviceName());
                    }
                } else {
                    throw new Exception("Device in file is not valid.");
                }
            } else {
                throw new Exception("Destination device not found");
            }
        } else {
            throw new Exception("Device not found in file.");
        }
    }

    /**
     * Recursively walks the tree under treeFolder. Device nodes are matched to file devices by
     * primary identifier and tested, frame nodes are checked for a matching frame, and other
     * parent nodes are simply descended into.
     */
    private void processTree(MultiFrame multiFrame, TreeParent treeFolder, Set<String> errorsAndWarnings, Set<Device> unusedDevices) {
        if(treeFolder != null && treeFolder.hasChildren()) {
            for(TreeObject obj : treeFolder.getChildren()) {
                if(obj != null) {
                    // Stays true for device nodes and plain folders; only a frame missing from the
                    // file stops descent, which avoids an extra warning for every device under it.
                    boolean processChildren = true; //only care if frame/monoframe node
                    IDeviceWrapper wrapper = obj.getAdapter(IDeviceWrapper.class);
                    if(wrapper != null) {
                        Device destDevice = wrapper.getDevice();
                        if(destDevice != null) {
                            // Matching is by primary identifier, not by display name.
                            Device fileDevice = multiFrame.getDevice(destDevice.getPrimaryIdentifier());
                            if(fileDevice != null) {
                                // Removed before testing, so even an incompatible matched device
                                // is not also listed as unused.
                                unusedDevices.remove(fileDevice);
                                try {
                                    String ret = testDevice(fileDevice, destDevice);
                                    if (ret != null) {
                                        errorsAndWarnings.add("WARNING:\n\t" + destDevice.getOwnerName() + " - " + (destDevice.isSlotNumberVisible() ? destDevice.getSlotName() + " - " : "") + destDevice.getDeviceName() + " " + ret);
                                    }
                                } catch (Exception e) {
                                    // The error is recorded rather than rethrown, so the rest of
                                    // the tree is still checked.
                                    errorsAndWarnings.add("ERROR:\n\t" + destDevice.getOwnerName() + " - " + (destDevice.isSlotNumberVisible() ? destDevice.getSlotName() + " - " : "") + destDevice.getDeviceName() + " " + e.getLocalizedMessage());
                                }
                            } else {
                                // A device in the tree that has no match in the file only produces
                                // a warning.
                                errorsAndWarnings.add("WARNING:\n\tDevice \"" + destDevice.getOwnerName() + " - " + (destDevice.isSlotNumberVisible() ? destDevice.getSlotName() + " - " : "") + destDevice.getDeviceName() + "\" was not found in the file.");
                            }
                        }
                    } else {
                        FrameWrapper frameW = obj.getAdapter(FrameWrapper.class);
                        if(frameW != null) {
                            GearFrame frame = multiFrame.getFrame(frameW.getPrimaryIdentifier());
                            if(frame == null) {
                                processChildren = false;
                                errorsAndWarnings.add("WARNING:\n\tFrame \"" + frameW.getDisplayName() + "\" was not found in the file.");
                            }
                        }
                    }
                    if(processChildren) {
                        // Recursion depth follows the depth of the tree.
                        if(obj instanceof TreeParent)
                            processTree(multiFrame, (TreeParent)obj, errorsAndWarnings, unusedDevices);
                    }
                }
            }
        }
    }
}
