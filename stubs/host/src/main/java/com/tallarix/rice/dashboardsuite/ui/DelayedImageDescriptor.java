/* Stand-in for the maker's dashboard suite: an icon shown as a "loading" image until the real one has been fetched. */
package com.tallarix.rice.dashboardsuite.ui;

import org.eclipse.jface.resource.ImageDescriptor;

public class DelayedImageDescriptor {
	protected volatile ImageDescriptor completeImageDescriptor;
	protected volatile boolean canceled;
	private final ImageDescriptor loading;
	private final IDelayedImageListener listener;
	private final String imageLocation;

	public DelayedImageDescriptor(ImageDescriptor loading, IDelayedImageListener listener, String imageLocation) {
		this.loading = loading;
		this.listener = listener;
		this.imageLocation = imageLocation;
	}

	public boolean isCanceled() {
		return canceled;
	}

	public void cancel() {
		canceled = true;
	}

	public boolean isReady() {
		return completeImageDescriptor != null;
	}

	public ImageDescriptor getDescriptorToUse() {
		ImageDescriptor complete = completeImageDescriptor;
		return complete != null ? complete : loading;
	}

	public String getImageLocation() {
		return imageLocation;
	}

	public ImageDescriptor getLoadingImageDescriptor() {
		return loading;
	}

	protected void notifyListener() {
		if (listener != null && !canceled)
			listener.imageReady(this);
	}
}
