/*
 * Restores saved device configurations to devices from a progress dialog, running the upload on a
 * background thread while the UI thread shows progress. setCheckedDevices must be called before
 * open(). It groups each checked node's destination device by frame and by configuration source.
 * doUpload then turns each frame's group into one or two restore objects and sends them in turn,
 * feeding per-frame and overall progress bars and a text log. All widget updates from the worker
 * thread are re-posted to the UI thread through asyncExec, and cancel() reaches the running upload
 * through the shared currentDialog field.
 */
package com.tallarix.gear.rice.wizards.paramrestore;

import com.tallarix.gear.datasafe.IFrameRestore;
import com.tallarix.gear.datasafe.MultiSetRestore;
import com.tallarix.gear.datasafe.OgpFrameRestore;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.rice.GearRicePlugin;
import com.tallarix.gear.rice.wizards.paramrestore.tree.DeviceNode;
import com.tallarix.gear.upload.IFileSender;
import com.tallarix.gear.upload.IFileUploadDialog;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The UpdateProgressDialog shows a progress bar while files are uploaded to a device.
 */
public class UpdateProgressDialog extends TitleAreaDialog {
	
	private ProgressBar frameProgress;
	private ProgressBar overallProgress;
	private Text progressLog;
	private FontRegistry fontRegistry;
	/**
	 * Running sum of work units sent across all restores, in the same units as totalSize.
	 */
	private long totalProgress;
	/**
	 * Sum of getTotalWork() over every restore built by populateRestores; it is the overall bar's
	 * maximum, or the divisor for a percentage when it exceeds the int range.
	 */
	private long totalSize;
	
	private int frameSent = 0; // bytes sent for this frame

	private Button cancelButton;
	private Button closeButton;
	private boolean cancelled = false;
	/**
	 * Upload callback of the restore now being sent; it is guarded by this object's monitor so
	 * that cancel() can reach it from the UI thread.
	 */
	private IFileUploadDialog currentDialog;

	/**
	 * Frame, then configuration source, then the set of destination devices that get that source's
	 * configuration.
	 */
	private Map<GearFrame, Map<Device, Collection<Device>>> frameSelectMap;
	/**
	 * Set by the worker thread when doUpload returns, so it stays null until the upload has
	 * finished.
	 */
	private Collection<Exception> exceptions;

	/**
	 * Constructs a UpdateProgressDialog to parentShell.
	 *
	 * @param parentShell - The dialog's parent shell.
	 */
	public UpdateProgressDialog(Shell parentShell)
	{
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MAX |
				SWT.MIN);
	}

	public int open() {
		// The worker thread is started first; it touches widgets only through asyncExec runnables,
		// and those run on the UI thread after super.open() has built the controls.
		startUpload();
		return super.open();
	}

	public void cancel() {
		// Locking on the same monitor that sendRestores uses to publish currentDialog means cancel
		// either reaches the active upload or sets the flag before the next restore begins.
		synchronized(this) {
			if (currentDialog != null) {
				currentDialog.cancel();
			}
			cancelled = true;
		}
		setReturnCode(CANCEL);
		close();		
	}

	public Collection<Exception> getExceptions() {
		return exceptions;
	}

	// Begins the upload procedure
	// Runs in another thread so the UI doesn't block
	protected void startUpload() {
		cancelled = false;
		Runnable runnable = new Runnable() {
			public void run() {
				// The result is stored in a field so the caller can read it through getExceptions
				// once the dialog closes.
				exceptions = doUpload();
			}
		};
		new Thread(runnable).start();
	}

	/**
	 * Updates the Close button state
	 * @param state - Enables or disables button
	 */
	protected void updateCloseButtonStateInSWT(final boolean state) {
		// A null current display means the caller is not the UI thread, so the call is queued on
		// the default display and re-entered there.
		if (Display.getCurrent() == null) {
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					updateCloseButtonStateInSWT(state);
				}
			});
			return;
		}
		// The button may not exist yet or may be disposed if the dialog was closed while the
		// worker thread is still running.
		if (closeButton != null && !closeButton.isDisposed()) {
			closeButton.setEnabled(state);
		}
	}

	/**
	 * Updates the Cancel button state
	 * @param state - Enables or disables button
	 */
	protected void updateCancelButtonStateInSWT(final boolean state) {
		if (Display.getCurrent() == null) {
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					updateCancelButtonStateInSWT(state);
				}
			});
			return;
		}
		// Same guard as for the Close button: the button may not exist yet or may already be
		// disposed.
		if (cancelButton != null && !cancelButton.isDisposed()) {
			cancelButton.setEnabled(state);
		}
	}

	/**
	 * Creates the body area under the title area.
	 */
	protected Control createDialogArea(Composite parent) {

        if (getShell() != null) {
            getShell().setText("Restoring Device Configurations");
        }

		setTitle("Restoring Device Configurations");
        setMessage("Please wait while your selected configurations are restored to devices");

		Composite area = (Composite) super.createDialogArea(parent);

		Composite container = new Composite(area, SWT.NONE);

		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		fontRegistry = JFaceResources.getFontRegistry();

		fontRegistry.put("code", new FontData[]{ new FontData("Courier New", 10, SWT.NONE)});
		
		GridLayout layout = new GridLayout();
		container.setLayout(layout);
		layout.numColumns = 2;
		layout.verticalSpacing = 9;
		
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.grabExcessHorizontalSpace = false;
		gd.verticalSpan = 1;
		gd.verticalAlignment = SWT.CENTER;
		Label label = new Label(container, SWT.NONE);
		label.setAlignment(SWT.RIGHT);
		label.setText("&Frame Progress:");
		label.setLayoutData(gd);

		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalSpan = 1;
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalSpan = 1;
		frameProgress = new ProgressBar(container, SWT.NONE);
		frameProgress.setLayoutData(gd);

		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.grabExcessHorizontalSpace = false;
		gd.verticalSpan = 1;
		gd.verticalAlignment = SWT.CENTER;
		label = new Label(container, SWT.NONE);
		label.setAlignment(SWT.RIGHT);
		label.setText("&Overall Progress:");
		label.setLayoutData(gd);

		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalSpan = 1;
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalSpan = 1;
		overallProgress = new ProgressBar(container, SWT.NONE);
		overallProgress.setLayoutData(gd);
		
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.grabExcessHorizontalSpace = false;
		gd.verticalSpan = 1;
		gd.verticalAlignment = GridData.BEGINNING;
		label = new Label(container, SWT.NONE);
		label.setAlignment(SWT.RIGHT);
		label.setText("&Log:");
		label.setLayoutData(gd);

		gd = new GridData(GridData.FILL_BOTH);
		gd.verticalSpan = 1;
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;
		gd.horizontalSpan = 1;
		progressLog = new Text(container, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI);
		gd.minimumWidth = 450;
		gd.minimumHeight = 200;
		progressLog.setFont(fontRegistry.get("code"));
		progressLog.setEditable(false);
		progressLog.setLayoutData(gd);

		return area;
	}

	/**
	 * Adds the OK and Cancel button to the button area.
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		closeButton = createButton(parent, IDialogConstants.OK_ID,
				IDialogConstants.OK_LABEL, true);
		cancelButton = createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
		// Stays disabled until sendRestores starts its first restore, so nothing is cancelled
		// before an upload exists.
		cancelButton.setEnabled(false);
		cancelButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}
			public void widgetSelected(SelectionEvent e) {
				cancel();
			}
		});
	}

	public void setCheckedDevices(Collection<DeviceNode> nodeCollection) {
		// The map is rebuilt on every call, so earlier selections are dropped. Nodes missing a
		// source, a destination or a destination frame are skipped.
		frameSelectMap = new HashMap<GearFrame, Map<Device, Collection<Device>>>();
		if (nodeCollection != null) {
			for (DeviceNode node : nodeCollection) {
				if (node != null) {
					Device configSrc = node.getConfigSrc();
					Device destDevice = node.getDestDevice();
					if (destDevice != null && configSrc != null) {
						GearFrame frame = destDevice.getFrame();
						if (frame != null) {
							Map<Device, Collection<Device>> frameDestDeviceMap = frameSelectMap.get(frame);
							if (frameDestDeviceMap == null) {
								frameDestDeviceMap = new HashMap<Device, Collection<Device>>();
								frameSelectMap.put(frame, frameDestDeviceMap);
							}
							Collection<Device> destDevices = frameDestDeviceMap.get(configSrc);
							if (destDevices == null) {
								destDevices = new HashSet<Device>();
								frameDestDeviceMap.put(configSrc, destDevices);
							}
							// Because the set is a HashSet, the same destination checked twice
							// under one source is restored only once.
							destDevices.add(destDevice);
						}
					}
				}
			}
		}
	}

	protected long populateRestores(Collection<IFrameRestore> restores, Collection <Exception> exceptions) {
		long totalSize = 0;
		if (frameSelectMap != null) {
			for (Map.Entry<GearFrame,Map<Device, Collection<Device>>> entry : frameSelectMap.entrySet()) {
				GearFrame frame = entry.getKey();
				MultiSetRestore multiSetRestore = null;
				OgpFrameRestore ogpRestore = null;
				if (entry.getValue() != null) {
					for (Map.Entry<Device, Collection<Device>> deviceEntry : entry.getValue().entrySet()) {
						Device configSrc = deviceEntry.getKey();
						if (deviceEntry.getValue() != null) {
							Collection<Device> destDevices = deviceEntry.getValue();
							for(Device d: destDevices) {
								// State 1 devices are added to the OGP frame restore and state 7
								// devices to the multi-set restore. Devices with any other state
								// are skipped, and each frame gets at most one restore of each
								// kind.
								if (d.getDataSafeEnabledState() == 1) {
									try {
										if (ogpRestore == null) {
											ogpRestore = new OgpFrameRestore(frame.getLongName(), frame, false);
										}
										ogpRestore.addDevice(configSrc, new Device[]{d});
									} catch (IOException e) {
										// A failed constructor or addDevice is recorded and the
										// loop moves on to the next device rather than aborting
										// the whole frame.
										exceptions.add(e);
									}
								} else if (d.getDataSafeEnabledState() == 7) {
									if (multiSetRestore == null) {
										multiSetRestore = new MultiSetRestore(frame.getLongName());
									}
									multiSetRestore.addDevice(configSrc, new Device[]{d});
								}
							}
						}
					}
				}
				if (ogpRestore != null) {
					// finish() is called before getTotalWork() is read, so the size used for the
					// progress bars reflects every device added.
					ogpRestore.finish();
					totalSize += ogpRestore.getTotalWork();
					restores.add(ogpRestore);
				}
				if (multiSetRestore != null) {
					totalSize += multiSetRestore.getTotalWork();
					restores.add(multiSetRestore);
				}
			}
		}
		return totalSize;
	}

	/**
	 * Uploads the given collection of restores, reporting exceptions to the exceptions Collection.
	 * @param restores A Collection of IFrameRestore's to upload
	 * @param exceptions The collection to add catured exceptions to
	 */
	public void sendRestores(Collection<IFrameRestore> restores, Collection <Exception> exceptions) {
		// disable close button while restore in progress
		updateCloseButtonStateInSWT(false);
		appendStatusTextInSWT("STARTING RESTORE");

		boolean anyExceptionHappened = false;
		for(IFrameRestore restore: restores) {
			// A cancel stops the loop only between restores; the restore in flight is stopped
			// through its callback's isCancelled.
			if (cancelled) break;
			updateCancelButtonStateInSWT(true);

			final int frameSize = restore.getTotalWork();
			frameSent = 0;
			updateProgressInSWT(frameSent, frameSize);
			appendStatusTextInSWT("Starting upload for " + restore.getName());
			boolean exceptionHappened = false;
			try {
				IFileUploadDialog uploadDialog = new IFileUploadDialog() {

					private boolean cancelled = false;
					private String status;

					public void cancel() {
						cancelled = true;
					}

					public String getStatus() {
						return status;
					}

					public boolean isCancelled() {
						// Either this restore's own flag or the dialog-wide flag counts as
						// cancelled.
						return cancelled || UpdateProgressDialog.this.cancelled;
					}

					public boolean isVisible() {
						return UpdateProgressDialog.this.cancelButton != null;
					}

					public String sendFile(IFileSender sender) throws IOException {
						sender.setDialog(this);
						sender.run();
						// The sender runs synchronously on the worker thread, and any exception it
						// stored is rethrown so the catch below records it.
						if (sender.getException() != null) throw sender.getException();
						return getStatus();
					}

					public void setCancelEnabled(boolean enable) {
						UpdateProgressDialog.this.updateCancelButtonStateInSWT(enable);
					}

					public void setVisible(boolean visible) {
					}

					public void updatePercent(int percent) {
					}

					public void updateProgress(int bytesSent) {
						// Senders report a cumulative byte count, so only the change is added. For
						// example, reports of 400 and then 1000 add 400 and then 600.
						totalProgress += bytesSent - frameSent;
						frameSent = bytesSent;
						updateProgressInSWT(bytesSent, frameSize);
					}

					public void updateStatus(String text) {
						this.status = text;
						if (text != null) {
							appendStatusTextInSWT(text.trim());
						}
					}
				};
				synchronized(this) {
					currentDialog = uploadDialog;
				}
				restore.sendRestore(uploadDialog);
			} catch (IOException e) {
				anyExceptionHappened = true;
				exceptionHappened = true;
				exceptions.add(e);
				if (e.getLocalizedMessage() != null) {
					appendStatusTextInSWT("EXCEPTION:" + Text.DELIMITER + e.getLocalizedMessage());
				} else {
					appendStatusTextInSWT("EXCEPTION:" + Text.DELIMITER + e.getClass().getName());
				}
			}
			if (!exceptionHappened) {
				appendStatusTextInSWT("DONE: " + restore.getName());
			}
			// Tops the overall count up to the frame's full size even after a failure or an early
			// stop. For example, if the frame is 1500 and 1000 was last reported, 500 is added.
			totalProgress += (frameSize-frameSent);
			updateProgressInSWT(100, 100);
		}
		// Forces the overall bar to full at the end whether or not every restore was sent.
		totalProgress = totalSize;
		if (!anyExceptionHappened) {
			appendStatusTextInSWT("FINISHED RESTORE");
		} else {
			appendStatusTextInSWT("FINISHED WITH FAILURE(S)");
		}
		updateProgressInSWT(100, 100);

		updateCancelButtonStateInSWT(false);
		updateCloseButtonStateInSWT(true);
	}

	private void appendStatusTextInSWT(final String additionalText) {
		// Empty or null text is dropped, so no blank line is appended.
		if (additionalText == null || additionalText.isEmpty()) return;
		if (Display.getCurrent() == null) {
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					appendStatusTextInSWT(additionalText);
				}
			});
			return;
		}
		// The dialog may have been closed while the restore goes on.
		if (progressLog.isDisposed()) return;

		String addText = additionalText;
		// normalize new line to match text line delimiter
		if (addText != null) {
			// "a\r\nb" becomes "a\nb" and then "a" plus the widget's delimiter plus "b"; \r\n is
			// replaced first so it is not turned into two line breaks.
			addText = addText.replace("\r\n", "\n").replace("\r", "\n").replace("\n", progressLog.getLineDelimiter());
		}

		String logText = progressLog.getText();
		if (logText == null) {
			logText = "";
		}
		if (logText.isEmpty()) {
			progressLog.setText(addText);
		} else {
			// The whole log text is set again on each append, so the cost grows with the length of
			// the log.
			progressLog.setText(logText + progressLog.getLineDelimiter() + addText);
		}
	}


	private void updateProgressInSWT(final int frameProgressPosition, final int frameMax) {
		if (Display.getCurrent() == null) {
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					updateProgressInSWT(frameProgressPosition, frameMax);
				}
			});
			return;
		}
		if (frameProgress.isDisposed()) return;
		// The maximum is reset only when it changes, because doUpload sets a 0 to 100 scale first
		// and then each restore sets its own size.
		if (frameProgress.getMaximum() != frameMax) {
			frameProgress.setMaximum(frameMax);
		}
		frameProgress.setSelection(frameProgressPosition);

		if(totalSize > Integer.MAX_VALUE) {
			// too large for the progress bar range, show a percentage instead
			overallProgress.setMaximum(100);
			// For example, with a total of 3,000,000,000 and 1,500,000,000 sent, the bar shows 50
			// out of 100.
			overallProgress.setSelection((int)(totalProgress * 100 / totalSize));
		} else {
			if (overallProgress.getMaximum() != (int)totalSize) {
				overallProgress.setMaximum((int)totalSize);
			}
			overallProgress.setSelection((int)totalProgress);
		}
	}

	/**
	 * Upload files to the device.
	 * @return a Collection of Exceptions that occurred
	 */
	public Collection<Exception> doUpload() {
		Collection<IFrameRestore> restores = new LinkedList<IFrameRestore>();
		Collection<Exception> exceptions = new LinkedList<Exception>();
		// totalSize must be set before the first progress update, because updateProgressInSWT
		// reads it for the overall bar.
		totalSize = populateRestores(restores, exceptions);
		totalProgress = 0;
		updateProgressInSWT(0, 100);

		sendRestores(restores, exceptions);

		return exceptions;
	}
	
	/**
	 * Returns the dialog settings for the section this dialog is using.
	 * Subclasses are recommended to override this method if they want to
	 * store their dialog settings in a different section of the dialog
	 * settings file.
	 */
	protected IDialogSettings getDialogBoundsSettings() {
		// Create a new section 
		// override the bounds settings
		IDialogSettings settings = GearRicePlugin.getDefault().getDialogSettings();
		// A dedicated section keeps this dialog's size and position apart from other dialogs, and
		// the section is created on first use.
		if (settings != null) {
			IDialogSettings mySettings = settings.getSection("com.tallarix.gear.rice.DataSafeProgress");
			if (mySettings == null) {
				mySettings = settings.addNewSection("com.tallarix.gear.rice.DataSafeProgress");
			}
			return mySettings;
		}

		// fall back on super behavior
		return super.getDialogBoundsSettings();
	}
}
