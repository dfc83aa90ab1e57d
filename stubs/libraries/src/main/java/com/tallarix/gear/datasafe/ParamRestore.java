/* Stand-in for the maker's data-safe library: what the two restores share (which values go where, writing one and waiting for the card to take it). */
package com.tallarix.gear.datasafe;

import com.tallarix.gear.device.Device;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.upload.IFileUploadDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

abstract class ParamRestore implements IFrameRestore {
	private static final long TIMEOUT = 5000;
	private final String name;
	/** Per destination card: pairs of (saved param, the card's param). */
	protected final Map<Device, List<Param<?>[]>> work = new LinkedHashMap<>();
	protected final List<String> failures = new ArrayList<>();
	protected int done;

	ParamRestore(String name) {
		this.name = name;
	}

	/** Every writable param of each destination that the source also holds. */
	protected void add(Device source, Device[] destinations) {
		for (Device dest : destinations) {
			List<Param<?>[]> pairs = work.computeIfAbsent(dest, d -> new ArrayList<>());
			for (Param<?> p : source.getParams()) {
				Param<?> target = dest.getParams().get(p.getOid());
				if (target != null && !target.isReadOnly()) {
					pairs.add(new Param<?>[] {p, target});
				}
			}
		}
	}

	@Override
	public int getTotalWork() {
		int total = 0;
		for (List<Param<?>[]> pairs : work.values()) {
			total += pairs.size();
		}
		return total;
	}

	@Override
	public String getName() {
		return name;
	}

	/** Sends the saved value to the card unless it already has it; false when the card refused it. */
	protected boolean send(Param<?>[] pair) {
		String value = pair[0].getValueAsString();
		if (value.equals(pair[1].getValueAsString())) {
			return true;
		}
		try {
			pair[1].setValueFromString(value);
			return true;
		} catch (IllegalArgumentException e) {
			fail(pair, e.getMessage());
			return false;
		}
	}

	/** Waits until the card holds the saved value. */
	protected void confirm(Param<?>[] pair) {
		String value = pair[0].getValueAsString();
		long end = System.currentTimeMillis() + TIMEOUT;
		while (!value.equals(pair[1].getValueAsString())) {
			if (System.currentTimeMillis() > end) {
				fail(pair, "the card did not take \"" + value + "\"");
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	private void fail(Param<?>[] pair, String why) {
		failures.add(pair[1].getDevice().getDeviceName() + ": " + pair[1].getName() + ": " + why);
	}

	protected static String label(Device d) {
		return (d.isSlotNumberVisible() ? d.getSlotName() + " - " : "") + d.getDeviceName();
	}

	protected void checkCancelled(IFileUploadDialog dialog) throws IOException {
		if (dialog.isCancelled()) {
			dialog.updateStatus("Cancelled");
			throw new IOException("Restore of " + name + " cancelled");
		}
	}

	/** Reports the values that could not be written, as the restore's failure. */
	protected void finishRestore(IFileUploadDialog dialog) throws IOException {
		for (String f : failures) {
			dialog.updateStatus("FAILED " + f);
		}
		if (!failures.isEmpty()) {
			throw new IOException(failures.size() + " value(s) not restored on " + name);
		}
	}
}
