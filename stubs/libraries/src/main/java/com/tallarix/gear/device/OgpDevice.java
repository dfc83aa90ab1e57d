/* Stand-in for the maker's frame library: a card in a network frame; changes, refresh, reboot and uploads go to the frame. */
package com.tallarix.gear.device;

import com.tallarix.gear.param.Param;

import java.io.IOException;
import java.util.function.IntConsumer;

public class OgpDevice extends Device {
	private final OgpTcpGearFrame ogpFrame;

	OgpDevice(OgpTcpGearFrame frame, int slot, String name, String type) {
		super(frame, slot, name, type);
		this.ogpFrame = frame;
	}

	/** Sends the value to the frame; it comes back as a PARAM_VALUE event (or PARAM_ERROR). */
	@Override
	public void setParamValue(Param<?> param, String value) {
		ogpFrame.send("SET", slot, param.getOid(), value);
	}

	@Override
	public void refreshAll() {
		ogpFrame.send("REFRESH", slot);
	}

	@Override
	public void reboot() throws IOException {
		if (ogpFrame.isClosed()) {
			throw new IOException("Frame " + ogpFrame.getName() + " is disconnected");
		}
		ogpFrame.send("REBOOT", slot);
	}

	/** Removing an offline card also makes the frame forget it. */
	@Override
	public void close() {
		if (!online && !ogpFrame.isClosed()) {
			ogpFrame.send("REMOVE", slot);
		}
		ogpFrame.removeDevice(this);
	}

	/**
	 * Sends an upload file to the card over the frame connection; progress gets the bytes sent so far.
	 * Returns the frame's answer: "OK ...", "WARN ..." or "ERROR ...".
	 */
	public String upload(byte[] data, IntConsumer progress) throws IOException {
		return ogpFrame.upload(slot, data, progress);
	}

	void update(String[] f) {
		dataSafeName = f[5].isEmpty() ? null : f[5];
		dataSafeState = Integer.parseInt(f[6]);
		compatibleVersion = f[7].isEmpty() ? null : f[7];
		uploadURL = f[8].isEmpty() ? null : f[8];
		firstBirthday = "1".equals(f[9]);
		if (initialized) {
			setName(f[2]);
			setStatus(Integer.parseInt(f[10]), f[11]);
			setOnline("1".equals(f[4]));
		} else {
			name = f[2];
			status = Integer.parseInt(f[10]);
			statusText = f[11];
			online = "1".equals(f[4]);
		}
	}
}
