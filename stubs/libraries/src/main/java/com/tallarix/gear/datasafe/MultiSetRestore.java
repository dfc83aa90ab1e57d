/* Stand-in for the maker's data-safe library: restores saved params to cards one value at a time, each checked before the next. */
package com.tallarix.gear.datasafe;

import com.tallarix.gear.device.Device;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.upload.IFileUploadDialog;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class MultiSetRestore extends ParamRestore {
	public MultiSetRestore(String name) {
		super(name);
	}

	public void addDevice(Device source, Device[] destinations) {
		add(source, destinations);
	}

	@Override
	public void sendRestore(IFileUploadDialog dialog) throws IOException {
		dialog.setCancelEnabled(true);
		for (Map.Entry<Device, List<Param<?>[]>> e : work.entrySet()) {
			dialog.updateStatus("Restoring " + e.getValue().size() + " values to " + label(e.getKey()));
			for (Param<?>[] pair : e.getValue()) {
				checkCancelled(dialog);
				if (send(pair)) {
					confirm(pair);
				}
				dialog.updateProgress(++done);
			}
		}
		finishRestore(dialog);
	}
}
