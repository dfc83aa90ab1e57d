/* Stand-in for the maker's dashboard suite: an icon loaded from a URL in the background (through a cache when one is given). */
package com.tallarix.rice.dashboardsuite.ui;

import com.tallarix.common.connection.util.QueueThread;
import com.tallarix.common.connection.util.cache.ConnectionInfo;
import com.tallarix.common.connection.util.cache.ICacheableInfo;
import com.tallarix.common.connection.util.cache.ICacheableInfoFactory;
import com.tallarix.rice.dashboardsuite.Activator;

import java.io.InputStream;
import java.net.URL;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.ImageData;

public class DelayedURLImageDescriptor extends DelayedImageDescriptor {
	private final URL url;

	/** An image that is ready at once. */
	public DelayedURLImageDescriptor(ImageDescriptor image) {
		super(image, null, "");
		this.url = null;
		completeImageDescriptor = image;
	}

	public DelayedURLImageDescriptor(URL url, ImageDescriptor loading, IDelayedImageListener listener) {
		this(url, loading, listener, null);
	}

	public DelayedURLImageDescriptor(URL url, ImageDescriptor loading, IDelayedImageListener listener, ICacheableInfoFactory cache) {
		super(loading, listener, url.toExternalForm());
		this.url = url;
		Runnable load = () -> load(cache);
		QueueThread loader = Activator.getDefault().getImageDescriptorLoader();
		if (loader.isInQueueThread())
			load.run();
		else
			loader.invokeLater(load);
	}

	private void load(ICacheableInfoFactory cache) {
		if (canceled)
			return;
		try {
			InputStream in = null;
			if (cache != null) {
				ICacheableInfo info = cache.getCacheableInfo(url.toExternalForm());
				ConnectionInfo conn = info != null ? info.attemptConnection(true) : null;
				if (conn != null)
					in = conn.getInputStream();
			}
			if (in == null)
				in = url.openStream();
			try (InputStream is = in) {
				completeImageDescriptor = ImageDescriptor.createFromImageData(new ImageData(is));
			}
			notifyListener();
		} catch (Exception e) {
			canceled = true;
		}
	}

	public URL getURL() {
		return url;
	}
}
