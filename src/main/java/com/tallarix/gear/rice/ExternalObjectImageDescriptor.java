/*
 * Loads an image for a device or external object in the background and hands it over through the
 * delayed-descriptor support of its superclass. The constructor builds a fetch task. It either
 * queues that task on the Activator's image loader queue thread or runs it directly when already
 * on that thread. The task initializes the image data if needed, then reads the image through a
 * cache-backed connection for its URL or from the data's own input stream. It stores the result in
 * completeImageDescriptor and calls notifyListener, or sets canceled when no image was produced.
 * The two getters only consult the image data once it reports being initialized.
 */
package com.tallarix.gear.rice;

import com.tallarix.common.connection.util.QueueThread;
import com.tallarix.common.connection.util.cache.ConnectionInfo;
import com.tallarix.common.connection.util.cache.HttpInfoCache;
import com.tallarix.common.connection.util.cache.ICacheableInfo;
import com.tallarix.common.connection.util.cache.ICacheableInfoFactory;
import com.tallarix.gear.device.ExternalObjectImageData;
import com.tallarix.gear.device.IDeviceImageData;
import com.tallarix.gear.device.IExternalObjectFetcher;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.rice.dashboardsuite.Activator;
import com.tallarix.rice.dashboardsuite.ui.DelayedImageDescriptor;
import com.tallarix.rice.dashboardsuite.ui.IDelayedImageListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.ImageData;

public class ExternalObjectImageDescriptor extends DelayedImageDescriptor {

	/**
	 * Source of the image; when it is null no fetch task is scheduled and both getters return
	 * their defaults.
	 */
	private IDeviceImageData imageData;
	private Runnable fetchRunnable;

	/**
	 * Wraps the object ID, fetcher and URL base in an ExternalObjectImageData and delegates to the
	 * constructor that takes an IDeviceImageData.
	 */
	public ExternalObjectImageDescriptor(ImageDescriptor loadingImage, IDelayedImageListener listen,
			IExternalObjectFetcher fetcher, ObjectID imageEO, String urlBase, ICacheableInfoFactory cacheFactory) {
		this(loadingImage, listen, new ExternalObjectImageData(imageEO, fetcher, urlBase), cacheFactory);

	}
	
	/**
	 * Returns null until the image data is initialized, and also when reading its URL throws an
	 * IOException.
	 */
	public URL getImageURL() {
		URL retval = null;
		if(imageData != null && imageData.isInitialized()) {
			try {
				retval = imageData.getImageURL();
			} catch (IOException e) {
				retval = null;
			}
		}
		return retval;
	}

	/**
	 * Defaults to false while the image data is absent or not yet initialized.
	 */
	public boolean isStatusOverlayHidden() {
		boolean retval = false;
		if(imageData != null && imageData.isInitialized()) {
			retval = imageData.isStatusOverlayHidden();
		}
		return retval;
	}
	
	public ExternalObjectImageDescriptor(ImageDescriptor loadingImage, IDelayedImageListener listen,
			IDeviceImageData imageData, ICacheableInfoFactory cacheFactory) {
		// The ID handed to the superclass is null when there is no image data.
		super(loadingImage, listen, (imageData != null ? imageData.getImageDataID() : null));
		this.imageData = imageData;
		Activator act = Activator.getDefault();
		
		// Without image data or a running Activator no fetch task is created, so the descriptor
		// stays on its loading image.
		if(imageData != null && act != null ) {
			fetchRunnable = new Runnable() {
				public void run() {
					try {
						// A cancellation set before the task starts skips all the work.
						if(isCanceled()) {
							return;
						}

						if(!imageData.isInitialized()) {
							imageData.doInit();
						}

						if(imageData.isInitialized()) {
							if(imageData.getImageURL() != null && cacheFactory != null) {
								ICacheableInfo info = cacheFactory.getCacheableInfo(imageData.getImageURL().toExternalForm());
								if(info != null) {
									// Sticky is set only when the factory is some instance other
									// than the default HttpInfoCache.
									info.setSticky(HttpInfoCache.getDefault() != cacheFactory);
									ConnectionInfo connInfo = info.attemptConnection(true);
									// If no cache info or no connection is obtained, the
									// input-stream branch below is not tried and control falls
									// through to canceled = true.
									if(connInfo != null) {
										ImageData newImageData;
										// The stream is closed once the image bytes are decoded,
										// even if decoding throws.
										try(InputStream is = connInfo.getInputStream()) {
											newImageData = new ImageData(is);
										}
										completeImageDescriptor = ImageDescriptor.createFromImageData(newImageData);
										notifyListener();
										return;
									}
								}
							} else {
								InputStream is = imageData.getImageInputStream();
								if(is != null) {
									try(is) {
										completeImageDescriptor = ImageDescriptor.createFromImageData(new ImageData(is));
									}
									notifyListener();
									return;
								}
							}
						}
						// Reached when initialization did not take effect or no image could be
						// read; any exception thrown along the way ends the same way.
						canceled = true;
					} catch (Exception ex) {
						canceled = true;
					}
				}
			};

			QueueThread qt = act.getImageDescriptorLoader();
			// When already on the loader's queue thread, the runnable runs at once instead of being
			// queued.
			if(!qt.isInQueueThread()) {
				qt.invokeLater(fetchRunnable);
			} else {
				fetchRunnable.run();
			}
		}
	}

}
