/* Stand-in for the maker's data-safe library: restores saved params to cards of one frame, card by card (all of a card's values at once, then checked). */
package com.tallarix.gear.datasafe;

import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.upload.IFileUploadDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OgpFrameRestore extends ParamRestore {
	private final GearFrame frame;
	private final boolean rebootAfter;
	private boolean finished;

	/** rebootAfter: reboot each card once its values are written. */
	public OgpFrameRestore(String name, GearFrame frame, boolean rebootAfter) {
		super(name);
		this.frame = frame;
		this.rebootAfter = rebootAfter;
	}

	/** IOException when a destination is not a card of this frame. */
	public void addDevice(Device source, Device[] destinations) throws IOException {
		for (Device d : destinations) {
			if (d.getFrame() != frame) {
				throw new IOException(d.getDeviceName() + " is not in " + frame.getName());
			}
		}
		add(source, destinations);
	}

	/** No more cards are added after this. */
	public void finish() {
		finished = true;
	}

	@Override
	public void sendRestore(IFileUploadDialog dialog) throws IOException {
		if (!finished || frame.isClosed()) {
			throw new IOException(frame.isClosed() ? frame.getName() + " is disconnected" : "Restore not finished");
		}
		dialog.setCancelEnabled(true);
		for (Map.Entry<Device, List<Param<?>[]>> e : work.entrySet()) {
			checkCancelled(dialog);
			Device dest = e.getKey();
			dialog.updateStatus("Restoring " + e.getValue().size() + " values to " + label(dest));
			List<Param<?>[]> sent = new ArrayList<>();
			for (Param<?>[] pair : e.getValue()) {
				if (send(pair)) {
					sent.add(pair);
				}
			}
			for (Param<?>[] pair : sent) {
				confirm(pair);
				dialog.updateProgress(++done);
			}
			done += e.getValue().size() - sent.size();
			dialog.updateProgress(done);
			if (rebootAfter) {
				dest.reboot();
			}
		}
		finishRestore(dialog);
	}
}
