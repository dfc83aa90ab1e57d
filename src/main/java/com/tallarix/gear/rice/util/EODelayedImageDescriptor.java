/*
 * Resolves an external object's image off the caller's thread. The constructor builds a fetch task
 * and hands it to the plugin's image loader queue, or runs it directly when already on that
 * queue's thread. The task fetches the object by ID and decodes the image in one of two ways: a
 * nested URL-based delayed descriptor, or the object's byte stream. Either way it stores the
 * result in completeImageDescriptor and notifies the listener.
 */
package com.tallarix.gear.rice.util;

import com.tallarix.common.connection.util.QueueThread;
import com.tallarix.gear.device.ExternalObject;
import com.tallarix.gear.device.ExternalObjectImageData;
import com.tallarix.gear.device.IDeviceImageData;
import com.tallarix.gear.device.IExternalObjectFetcher;
import com.tallarix.rice.dashboardsuite.Activator;
import com.tallarix.rice.dashboardsuite.ui.DelayedImageDescriptor;
import com.tallarix.rice.dashboardsuite.ui.DelayedURLImageDescriptor;
import com.tallarix.rice.dashboardsuite.ui.IDelayedImageListener;

import java.io.InputStream;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.ImageData;

public class EODelayedImageDescriptor extends DelayedImageDescriptor {

	public EODelayedImageDescriptor(final IExternalObjectFetcher fetcher, final int externalObjectID, final ImageDescriptor loadingImageDescriptor, final IDelayedImageListener listener) {
		// The external object ID, as a string, is the key passed to the superclass.
		super(loadingImageDescriptor, listener, String.valueOf(externalObjectID));

		final Activator activator = Activator.getDefault();
		// Without a running Activator no fetch is started.
		if (activator != null) {
			final Runnable fetchRunnable = new Runnable() {
				@Override
				public void run() {
					try {
						// Checked before the fetch so a cancelled descriptor does no remote work.
						if (isCanceled()) return;
						final ExternalObject obj = fetcher.getExternalObject(externalObjectID);
						if (obj != null) {
							final IDeviceImageData imageData = new ExternalObjectImageData(obj);
							if (imageData != null) {

								// Images referenced by URL are loaded by a nested delayed descriptor
								if (imageData.getImageURL() != null) {
									new DelayedURLImageDescriptor(imageData.getImageURL(), getLoadingImageDescriptor(),
											new IDelayedImageListener() {
												public void imageReady(final DelayedImageDescriptor descriptor) {
													// Takes whichever descriptor the nested loader
													// settled on and passes it on through this
													// descriptor's own listener.
													completeImageDescriptor = descriptor.getDescriptorToUse();
													notifyListener();
												}
											});
								} else {
									final InputStream inputStream = imageData.getImageInputStream();
									if (inputStream != null) {
										// The stream is closed once decoding finishes, and the
										// listener is notified only after that.
										try (inputStream) {
											completeImageDescriptor = ImageDescriptor.createFromImageData(new ImageData(inputStream));
										}
										notifyListener();
									}
								}
							}
						}
					} catch (Exception e) {
						// Any failure while fetching or decoding marks this descriptor cancelled,
						// and the listener is not notified.
						canceled = true;
					}
				}
			};

			final QueueThread queueThread = activator.getImageDescriptorLoader();
			// The fetch is queued when this is constructed off the loader thread; built on that
			// thread, it runs at once.
			if (!queueThread.isInQueueThread()) {
				queueThread.invokeLater(fetchRunnable);
			} else {
				fetchRunnable.run();
			}
		}
	}
}
