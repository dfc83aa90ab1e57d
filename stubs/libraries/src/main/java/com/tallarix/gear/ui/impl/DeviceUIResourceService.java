/* Stand-in for the maker's device UI resources: a card's page layout and image. */
package com.tallarix.gear.ui.impl;

import com.tallarix.common.oglml.ILayoutDescriptor;
import com.tallarix.common.oglml.XMLLayoutDescriptor;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.IDeviceImageData;

import java.io.IOException;

import org.slf4j.LoggerFactory;

/**
 * A card's own layout is "layout.xml" under the card's base URL (served by the frame); a card without one, or
 * without a base URL, has no layout. The wizard layout is the card's wizard URL.
 */
public class DeviceUIResourceService {
	private static final DeviceUIResourceService SINGLETON = new DeviceUIResourceService();

	public static DeviceUIResourceService getSingleton() {
		return SINGLETON;
	}

	public DeviceUIResources getUIResources(Device device) {
		return new DeviceUIResources(device);
	}

	public static class DeviceUIResources {
		private final Device device;

		DeviceUIResources(Device device) {
			this.device = device;
		}

		public ILayoutDescriptor getLayoutDescriptor(String url) {
			return getLayoutDescriptor(url, "default", true);
		}

		/** A null url means the card's own layout for the editor type; with fallBack a failed url gives that too. */
		public ILayoutDescriptor getLayoutDescriptor(String url, String editorType, boolean fallBack) {
			if (url != null) {
				ILayoutDescriptor d = read(url);
				if (d != null || !fallBack)
					return d;
			}
			if ("wizard".equals(editorType) && device.getDeviceWizard() != null)
				return read(device.getDeviceWizard());
			return device.getBaseURL() == null ? null : read(device.getBaseURL() + "layout.xml");
		}

		public IDeviceImageData getDeviceImageData() {
			return null;
		}

		/** Through the card's cache: live cards fetch the URL, file cards serve what was saved with them. */
		private ILayoutDescriptor read(String url) {
			try {
				return new XMLLayoutDescriptor(device.getCache().getCacheableInfo(url).attemptConnection(false).getInputStream());
			} catch (IOException | RuntimeException | javax.xml.parsers.ParserConfigurationException | org.xml.sax.SAXException e) {
				LoggerFactory.getLogger(DeviceUIResourceService.class).debug("No layout at {}: {}", url, e.toString());
				return null;
			}
		}
	}
}
