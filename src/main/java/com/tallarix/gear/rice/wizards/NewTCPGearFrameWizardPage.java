/*
 * A JFace wizard page that collects the host address, display name, protocol, port and a remember
 * flag for a TCP frame connection, either starting from defaults or prefilled from a
 * FrameWrapper's settings. Edits to the address, name or port fields run dialogChanged, which
 * validates them, sets the error message and page completion, and enables the detect button. The
 * detect button asks ManualAttributeLookup for a Future of ConnectionSettings and waits on it
 * inside a cancellable progress dialog, storing the result in the shared settings field. While
 * those settings exist and the tracking checkbox is enabled and checked, the page copies them into
 * the form and locks the manual fields. Several widget-touching methods re-queue themselves on the
 * UI thread when called from another thread.
 */
package com.tallarix.gear.rice.wizards;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.connection.manual.ManualAttributeLookup;
import com.tallarix.gear.rice.GearRicePlugin;
import com.tallarix.gear.rice.tree.FrameWrapper;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Wizard page for creating or modifying a TCP/IP connection to a DashBoard
 * Connect or openGear device.
 */
public class NewTCPGearFrameWizardPage extends WizardPage {
	/**
	 * Offered as the port combo's choices; the first entry is the default port for a new
	 * connection, and the protocol listener swaps between the first two.
	 */
	public final static String[] KNOWN_PORTS = { "5253", "5254", "6666" };
	private Text nameText;
	private Label nameLabel;
	private Text frameIPText;
	private Combo portText;
	private Label portLabel;
	private Button protocolJSON;
	private Button protocolOGP;
	private Label protocolLabel;
	private Button rememberConnection;
	private Label rememberLabel;
	private Button autoDetect;
	private Label autoDetectLabel;
	private Button fetchButton;
	private FrameWrapper frameWrapper;

	/**
	 * Result of the last detection; stays null until one succeeds, and is set to null when the
	 * lookup returns null or fails with an exception.
	 */
	private ConnectionSettings settings;

	/**
	 * Frame wrapper stays null here, so initialize fills in defaults rather than existing
	 * settings.
	 */
	public NewTCPGearFrameWizardPage(ISelection selection) {
		super("wizardPage");
		setTitle("TCP/IP DashBoard Connect/openGear Device");
		setDescription("This wizard allows you to create a connection to a DashBoard Connect or openGear Device through TCP/IP.  The wizard should be used when your device is not automatically detected by DashBoard.");
		setImageDescriptor(GearRicePlugin.getImageDescriptor("icons/openGear-wizard.gif"));
	}

	/**
	 * Keeps the wrapper so initialize can prefill every field from its connection settings.
	 */
	public NewTCPGearFrameWizardPage(FrameWrapper wrapper) {
		super("wizardPage");
		setTitle("Modify TCP/IP DashBoard Connect/openGear Connection Settings");
		setDescription(
				"This wizard allows you to modify your a TCP/IP connection to a DashBoard Connect or openGear device.");
		this.frameWrapper = wrapper;
	}

	/**
	 * @see IDialogPage#createControl(Composite)
	 */
	public void createControl(Composite parent) {
		// GridLayout places children in creation order across three columns, so each row is a
		// label (or blank label) followed by widgets spanning the other two columns; reordering
		// these blocks shifts the rows.
		Composite container = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		container.setLayout(layout);
		layout.numColumns = 3;
		layout.verticalSpacing = 9;
		Label ipLabel = new Label(container, SWT.NULL);
		ipLabel.setText("&IP Address:");

		frameIPText = new Text(container, SWT.BORDER | SWT.SINGLE);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.grabExcessHorizontalSpace = true;
		frameIPText.setLayoutData(gd);
		frameIPText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				dialogChanged();
			}
		});

		fetchButton = new Button(container, SWT.PUSH);
		fetchButton.setText("Detect Frame Information");
		// Starts disabled; dialogChanged enables it only once the address passes validation.
		fetchButton.setEnabled(false);
		fetchButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				doFetchConnectionSettings();
			}
		});
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.grabExcessHorizontalSpace = false;
		fetchButton.setLayoutData(gd);

		// Blank label fills the first column so the checkbox lines up under the input fields.
		autoDetectLabel = new Label(container, SWT.NULL);
		autoDetectLabel.setText(""); //$NON-NLS-1$
		autoDetectLabel.setEnabled(false);

		autoDetect = new Button(container, SWT.CHECK);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		autoDetect.setText("Automatically track updates to frame information");
		autoDetect.setLayoutData(gd);
		// Stays disabled until a detection returns settings, through updateAutoDetectButton.
		autoDetect.setEnabled(false);
		autoDetect.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				doAutoDetectSelected(true);
			}
		});

		nameLabel = new Label(container, SWT.NULL);
		nameLabel.setText("&Display Name:");

		nameText = new Text(container, SWT.BORDER | SWT.SINGLE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		nameText.setLayoutData(gd);
		nameText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				dialogChanged();
			}
		});

		protocolLabel = new Label(container, SWT.NULL);
		protocolLabel.setText("P&rotocol:");

		Composite protocolGroup = new Composite(container, SWT.NONE);
		protocolGroup.setLayout(new GridLayout(2, false));

		protocolOGP = new Button(protocolGroup, SWT.RADIO);
		protocolOGP.setText("OGP");

		protocolJSON = new Button(protocolGroup, SWT.RADIO);
		protocolJSON.setText("JSON");

		protocolOGP.setSelection(true);

		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		protocolGroup.setLayoutData(gd);

		portLabel = new Label(container, SWT.NULL);
		portLabel.setText("&Port:");

		portText = new Combo(container, SWT.BORDER);
		portText.setItems(KNOWN_PORTS);

		gd = new GridData(SWT.LEFT);
		gd.horizontalSpan = 2;
		portText.setLayoutData(gd);
		portText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				dialogChanged();
			}
		});

		// Switch between the default OGP and JSON ports when the protocol changes
		SelectionListener protocolSelection = new SelectionListener() {
			// Only the two default ports are swapped: switching to JSON with 5253 changes it to
			// 5254, while a typed port such as 6666 is left alone.
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (protocolOGP.getSelection()) {
					if ("5254".equals(portText.getText()))
						portText.setText("5253");
				} else if (protocolJSON.getSelection()) {
					if ("5253".equals(portText.getText()))
						portText.setText("5254");
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		};
		protocolOGP.addSelectionListener(protocolSelection);
		protocolJSON.addSelectionListener(protocolSelection);

		rememberLabel = new Label(container, SWT.NULL);
		rememberLabel.setText("");
		rememberConnection = new Button(container, SWT.CHECK);
		rememberConnection.setText("Remember connection settings for this frame");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		rememberConnection.setLayoutData(gd);

		// Must run after every widget exists, because setting text fires the modify listeners and
		// dialogChanged reads all the fields.
		initialize();
		setControl(container);
	}

	/**
	 * Enabling is sticky: with enableIfPossible false the checkbox keeps its current enabled
	 * state, while null settings always uncheck and disable it. The final call lets a checked,
	 * enabled box copy the settings into the form.
	 */
	protected void updateAutoDetectButton(final boolean enableIfPossible, final boolean selectIfPossible) {
		// The detection runs on a worker thread where Display.getCurrent is null, so the call is
		// re-queued on the UI thread and dropped if the page was disposed meanwhile.
		if (Display.getCurrent() == null) {
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					if (!getControl().isDisposed()) {
						updateAutoDetectButton(enableIfPossible, selectIfPossible);
					}
				}
			});
			return;
		}

		if (settings == null) {
			autoDetect.setSelection(false);
			autoDetect.setEnabled(false);
			autoDetectLabel.setEnabled(false);
		} else {
			autoDetect.setEnabled(enableIfPossible || autoDetect.isEnabled());
			autoDetectLabel.setEnabled(enableIfPossible || autoDetect.isEnabled());
			if (selectIfPossible)
				autoDetect.setSelection(true);
		}
		doAutoDetectSelected(true);
	}

	protected void doAutoDetectSelected(boolean updateValues) {
		// True means the manual fields are editable: tracking is unchecked, or checked but
		// disabled, for example after the address was edited away from the detected one.
		boolean enabled = !autoDetect.getSelection() || !autoDetect.isEnabled();

		// dialogChanged passes false because initFromConnectionSettings triggers dialogChanged
		// through its setText calls; copying here would re-enter it again and again.
		if (!enabled && updateValues) {
			initFromConnectionSettings(settings);
		}

		nameText.setEnabled(enabled);
		nameLabel.setEnabled(enabled);
		portText.setEnabled(enabled);
		portLabel.setEnabled(enabled);
		rememberConnection.setEnabled(enabled);
		rememberLabel.setEnabled(enabled);
		protocolLabel.setEnabled(enabled);
		protocolOGP.setEnabled(enabled);
		protocolJSON.setEnabled(enabled);
	}

	/**
	 * The lookup starts before the dialog opens; the dialog runs the operation in a separate
	 * thread and offers a cancel button.
	 */
	protected void doFetchConnectionSettings() {
		final String ipText = frameIPText.getText();
		final Future<ConnectionSettings> future = ManualAttributeLookup.getDefault().getConnectionSettings(ipText);

		IRunnableWithProgress op = new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor monitor) {
				monitor.beginTask("Detect frame attributes for " + ipText + "...", IProgressMonitor.UNKNOWN);
				// Busy-waits with Thread.yield until the future finishes or the user cancels.
				while (!future.isDone() && !monitor.isCanceled()) {
					Thread.yield();
				}
				// After cancel(true), future.get throws CancellationException, which is ignored,
				// so settings keeps its earlier value.
				if (monitor.isCanceled()) {
					future.cancel(true);
					monitor.done();
				}
				try {
					settings = future.get();
					// A null result is shown as a warning, since showErrorDialog opens a warning
					// when no exception is given.
					if (settings == null) {
						showErrorDialog("No frames could be found at " + ipText
								+ ".\nPlease verify the frame's address and try again.", null);
					}
				} catch (CancellationException ce) {
					// Cancelled by the user
				} catch (Exception e) {
					Exception ex = e;
					settings = null;
					// Unwraps one level of cause, so an ExecutionException from future.get shows
					// the underlying exception's message.
					if (ex.getCause() != null && ex instanceof Exception) {
						ex = (Exception) ex.getCause();
					}
					showErrorDialog(
							"Error detecting frame attributes.  Please verify that a the frame is online, located at "
									+ ipText + ", and running software version 2.0 or higher.",
							ex);
				}

				// Passing the same flag twice enables and checks tracking only after a successful
				// lookup; null settings clear and disable it.
				updateAutoDetectButton(settings != null, settings != null);
				monitor.done();
			}
		};

		try {
			// Exceptions from running the dialog are swallowed; the operation reports its own
			// failures through dialogs.
			new ProgressMonitorDialog(getShell()).run(true, true, op);
		} catch (InvocationTargetException e1) {
		} catch (InterruptedException e1) {
		}
	}

	/**
	 * Picks the dialog from which inputs are present: text only gives a warning; text plus an
	 * exception message gives an error with details appended; a message-less exception with text
	 * falls through to an error showing just the text; neither gives a placeholder.
	 */
	protected void showErrorDialog(final String str, final Exception e) {
		if (Display.getCurrent() == null) {
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					if (!getControl().isDisposed()) {
						showErrorDialog(str, e);
					}
				}
			});
			return;
		}

		if (e == null && str != null) {
			MessageDialog.openWarning(getShell(), "Warning", str);
		} else if (str != null && e != null && e.getMessage() != null) {
			MessageDialog.openError(getShell(), "Error", str + "\n\nError details:\n" + e.getMessage());
		} else if (e != null && e.getMessage() != null) {
			MessageDialog.openError(getShell(), "Error", e.getMessage());
		} else if (str != null) {
			MessageDialog.openError(getShell(), "Error", str);
		} else {
			MessageDialog.openError(getShell(), "Error", "No message provided");
		}
	}

	/**
	 * New connections get name "Frame", the first known port and remember checked; the address is
	 * still empty, so updateStatus leaves the page incomplete.
	 */
	private void initialize() {
		if (frameWrapper == null) {
			nameText.setText("Frame");
			portText.setText(KNOWN_PORTS[0]);
			rememberConnection.setSelection(true);
			updateStatus(null);
		} else {
			initFromConnectionSettings(frameWrapper.getConnectionSettings());
		}
	}

	/**
	 * Reads the node-name, address, equipmentType, port and rememberConnection keys. Only an
	 * equipmentType of "opengear-json" selects JSON; any other or missing value selects OGP. The
	 * remember checkbox is left as it is when that key is absent.
	 */
	private void initFromConnectionSettings(final ConnectionSettings settings) {
		if (Display.getCurrent() == null) {
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					if (!getControl().isDisposed()) {
						initFromConnectionSettings(settings);
					}
				}
			});
			return;
		}

		nameText.setText(settings.getSetting("node-name"));
		frameIPText.setText(settings.getSetting("address"));

		protocolOGP.setSelection(!"opengear-json".equals(settings.getSetting("equipmentType")));
		protocolJSON.setSelection(!protocolOGP.getSelection());
		portText.setText(settings.getSetting("port"));

		if (settings.getSetting("rememberConnection") != null) {
			rememberConnection.setSelection(String.valueOf(true).equals(settings.getSetting("rememberConnection")));
		}
		dialogChanged();
	}

	/**
	 * Validates the entered values and updates the page state.
	 */
	private void dialogChanged() {
		// Tracking is allowed only while the address still equals the detected address; editing it
		// disables the box, which in turn unlocks the manual fields.
		if (settings != null) {
			if (!getValIP().equals(settings.getSetting("address"))) {
				autoDetect.setEnabled(false);
				autoDetectLabel.setEnabled(false);
			} else {
				autoDetect.setEnabled(true);
				autoDetectLabel.setEnabled(true);
			}
			doAutoDetectSelected(false);
		}

		// Only digits are accepted, with no range check; an empty port gives no message but
		// updateStatus still keeps the page incomplete. This early return leaves the detect
		// button's state unchanged.
		if ((getValPort().length() != 0) && (!getValPort().matches("\\d+"))) {
			updateStatus("Invalid frame port number.");
			return;
		}
		if ((getValIP().length() != 0) && (getValIP().matches("[A-Za-z0-9\\Q-\\E\\Q.\\E\\Q_\\E]*[A-Za-z0-9]+(\\Q:\\E[0-9]+)?"))
				&& (getValIP().indexOf("..") < 0)) {
			fetchButton.setEnabled(true);
			updateStatus(null);
			return;
		} else if (getValIP().length() > 0) {
			updateStatus("Invalid host name or IP address.");
		} else {
			updateStatus(null);
		}
		fetchButton.setEnabled(false);
	}

	private void updateStatus(String message) {
		setErrorMessage(message);
		// The page can finish only with no error and non-blank name, address and port.
		setPageComplete(message == null && getValName().trim().length() > 0 && getValIP().trim().length() > 0
				&& getValPort().trim().length() > 0);
	}

	public boolean isOGP() {
		return protocolOGP.getSelection();
	}

	public String getValName() {
		return nameText.getText();
	}

	public String getValIP() {
		return frameIPText.getText();
	}

	public String getValPort() {
		return portText.getText();
	}

	/**
	 * Returns "true" or "false", the same text initFromConnectionSettings compares against for
	 * rememberConnection.
	 */
	public String getValRemember() {
		return String.valueOf(rememberConnection.getSelection());
	}

	public boolean getAutoDetect() {
		// True only when detected settings exist and the checkbox is both enabled and checked.
		if (autoDetect.isEnabled() && autoDetect.getSelection() && settings != null) {
			return true;
		}
		return false;
	}

	public ConnectionSettings getAutoDetectedSettings() {
		return settings;
	}

	@Override
	public void setVisible(boolean visibility) {
		super.setVisible(visibility);
		// Each time the page is shown the address field gets focus with its text selected, so
		// typing replaces it.
		frameIPText.setFocus();
		frameIPText.selectAll();
	}
}
