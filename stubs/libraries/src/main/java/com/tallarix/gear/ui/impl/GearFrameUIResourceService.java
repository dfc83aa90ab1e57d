/* Stand-in for the maker's frame UI resources: a frame's image (its "node-image-url" setting). */
package com.tallarix.gear.ui.impl;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.device.IDeviceImageData;
import com.tallarix.gear.device.SimpleDeviceImageData;

import java.net.MalformedURLException;

public class GearFrameUIResourceService {
	private static final GearFrameUIResourceService SINGLETON = new GearFrameUIResourceService();

	public static GearFrameUIResourceService getSingleton() {
		return SINGLETON;
	}

	public GearFrameUIResources getUIResources(GearFrame frame) {
		return new GearFrameUIResources(frame);
	}

	public static class GearFrameUIResources {
		private final GearFrame frame;

		GearFrameUIResources(GearFrame frame) {
			this.frame = frame;
		}

		public IDeviceImageData getDeviceImageData() {
			ConnectionSettings cs = frame.getConnectionSettings();
			String url = cs == null ? null : cs.getSetting("node-image-url");
			try {
				return url == null ? null : new SimpleDeviceImageData(ConnectionSettings.toURLStr(cs, url), false);
			} catch (MalformedURLException e) {
				return null;
			}
		}
	}
}
