/*
 * Holds the destination page settings for a restore from either a view file or a device taken from
 * a file or card, with one initializeData overload per kind of source. Each overload clears the
 * other kind's fields, so a view file and a device file are never both set. Both overloads reset
 * the options and mark them dirty only when their input differs from the last call.
 * getUploadDescription builds the progress text from whichever source is set.
 */
package com.tallarix.gear.rice.wizards.paramrestore;

import com.tallarix.gear.datasafe.MultiFrame;
import com.tallarix.gear.datasafe.XMLDevice;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.rice.wizards.general.DestinationOptions;
import com.tallarix.gear.rice.wizards.paramrestore.validator.DeviceMatchValidator;
import com.tallarix.gear.rice.wizards.paramrestore.validator.DevicePhysicalValidator;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;

import java.util.LinkedList;
import java.util.List;

public class RestoreDestOptions extends DestinationOptions {

    private Device deviceFile;
    private MultiFrame viewFile;
    private Device deviceToCheck;

    /**
     * Skipped when the same view file, or an equal one, is passed again. Null after a non-null
     * file counts as a change; null after null does not.
     */
    public void initializeData(final MultiFrame viewFile,
            final TreeObject selectionRoot, final Object[] viewExpandedElements) {
        // Only make changes if the input has changed
        if (viewFile != this.viewFile
                && (viewFile == null || !viewFile.equals(this.viewFile))) {

            deviceToCheck = null;
            deviceFile = null;

            this.viewFile = viewFile;

            // A view restore checks every device, shows disabled devices too, and preselects
            // nothing.
            setCheckAll(true);
            setDefaultSelection(null);
            setDeviceValidator(new DevicePhysicalValidator(viewFile, true));
            setDisplayRoot(selectionRoot);
            setExpandedElements(viewExpandedElements);
            setShowEnabledOnly(false);
            setDirty(true);
        }
    }

    /**
     * Resets when either device differs by identity and equality. For example, the same deviceFile
     * object with a new but equal deviceToCheck leaves everything untouched.
     */
    public void initializeData(final Device deviceToCheck,
            final Device deviceFile, final TreeObject selectionRoot,
            final Object[] viewExpandedElements) {
        // Only make changes if the input has changed
        if ((deviceFile != this.deviceFile && (deviceFile == null
                || !deviceFile.equals(this.deviceFile)
                || deviceToCheck != this.deviceToCheck))
                || (deviceToCheck != this.deviceToCheck && (deviceToCheck == null
                        || !deviceToCheck.equals(this.deviceToCheck)))) {

            viewFile = null;

            this.deviceToCheck = deviceToCheck;
            this.deviceFile = deviceFile;

            // A device restore preselects only deviceToCheck, giving an empty selection when it is
            // null, and shows only enabled devices.
            setCheckAll(false);
            List<Device> checked = new LinkedList<Device>();
            if (deviceToCheck != null) {
                checked.add(deviceToCheck);
            }
            setDefaultSelection(checked);
            setDeviceValidator(new DeviceMatchValidator(deviceFile, true));
            setDisplayRoot(selectionRoot);
            setExpandedElements(viewExpandedElements);
            setShowEnabledOnly(true);
            setDirty(true);
        }
    }

    /**
     * @return the description for the upload wizard progress bar
     */
    @Override
    protected String getUploadDescription() {
        // An XML device supplies its own extra info. Any other device gives "<slot> - <name> on
        // <owner>", without the slot part when the slot is hidden. A view file uses its unique
        // string, and with no source the result is null.
        if (deviceFile instanceof XMLDevice) {
            return ((XMLDevice) deviceFile).getExtraInfo();
        } else if (deviceFile != null) {
            return (deviceFile.isSlotNumberVisible() ? deviceFile.getSlotName()
                    + " - " : "") + deviceFile.getDeviceName() + " on "//$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
                    + deviceFile.getOwnerName();
        } else if (viewFile != null) {
            return viewFile.getUnique();
        } else {
            return null;
        }
    }
}
