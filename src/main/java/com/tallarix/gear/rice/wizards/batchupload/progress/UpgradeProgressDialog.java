package com.tallarix.gear.rice.wizards.batchupload.progress;

import com.tallarix.gear.rice.GearRicePlugin;
import com.tallarix.gear.rice.wizards.batchupload.UploadProgressView;
import com.tallarix.rice.dashboardsuite.util.ICanDuplicateState;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.LinkedList;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;

/**
 * A Dialog which displays the progress of uploads to the selected devices.
 * Essentially acts like a progressMonitorDialog except it can be told to run in 
 * a "background" view instead.
 */
public class UpgradeProgressDialog extends TitleAreaDialog {
	
	private UpgradeProgressRunner runner;
	private Collection<Exception> exceptions;
	private IWorkbenchWindow window;
	/**
	 * Set once the background view has taken the runner, so openInProgress does not hand it off a
	 * second time.
	 */
	private boolean runInBackground = false;
	private Button autoClose;
	private Button backgroundButton;
	private Button closeButton;
	private Button cancelButton;
	
	
	/**
	 * Creates a new UpgradeProgressDialog
	 * @param window the IWorkbenchWindow to use to create the new View; its shell is the parent of the dialog
	 * @param parentShell unused
	 * @param runner the {@link UpgradeProgressRunner} being sent
	 */
	public UpgradeProgressDialog(IWorkbenchWindow window, Shell parentShell, UpgradeProgressRunner runner) {
		// parentShell is ignored; the window's shell is the parent.
		super(window.getShell());
		setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MAX | SWT.MIN);
		this.window = window;
		this.runner = runner;
		exceptions = new LinkedList<Exception>();
	}
	
	public int open() {
		// Starts as PROCEED_ID, the id of the Run in Background and OK buttons. Only cancel() here
		// sets it to CANCEL.
		setReturnCode(IDialogConstants.PROCEED_ID);
		// The upload starts before super.open(), which blocks until the dialog closes.
		runner.send();
		return super.open();
	}
	
	
	/**
	 * Opens up this dialog.  If it is closed while the upload is still running
	 * or reboots are unresolved, the progress moves to the background view.
	 * @return the return value from <code>Dialog.open()</code>
	 */
	public int openInProgress ( ) {
		// After closing, an unfinished upload or unresolved reboots move the runner to the
		// background view.
		int result = super.open();
		if ( !runInBackground && runner != null && 
				( !runner.isDone() || runner.getNumUnresolvedReboots() > 0 ) )  {
			runInBackground();
		}		
		return result;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		if ( getShell() != null ) { 
			getShell().setText("Uploading to Selected Devices");
		}
		setTitle("Uploading to Selected Devices");
		setMessage("DashBoard is uploading files.  If you would like to continue using DashBoard, please select \"Run in Background\".");
		parent.setLayout( new GridLayout(1,false));
		Control control = runner.addControls(parent);
		control.setLayoutData( new GridData( GridData.FILL_BOTH ));
		parent.layout(true,true);
		
		autoClose = new Button(parent, SWT.CHECK);
		autoClose.setText("Automatically close when complete (reboot devices if necessary)");
		autoClose.setLayoutData(new GridData(SWT.FILL,SWT.FILL,false,false, 1,1));
		if ( runner != null ) {
			autoClose.setSelection(runner.isAutoClosePreference());
		}
		autoClose.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if ( runner != null ) {
					runner.setAutoClosePreference(autoClose.getSelection());
				}
			}
		});
		return control;
	}
	
	public void cancel() {
		synchronized (this) {
			// resolveReboots may ask the user. An answer of CANCEL aborts the cancel and keeps the
			// dialog open.
			if ( runner != null && runner.resolveReboots(getShell()) != SWT.CANCEL ) {
				setReturnCode(CANCEL);
				runner.cancel();
				close();
			}
		}
	}

	public Collection<Exception> getExceptions() {
		return exceptions;
	}
	
	/**
	 * Updates the button state, but ensures it's in the SWT Thread
	 */
	protected void updateCloseButtonStateInSWT() {
		// Off the UI thread Display.getCurrent() is null. The method reposts itself through
		// asyncExec so widgets are touched only on the UI thread.
		if ( Display.getCurrent() == null ) {
			Display.getDefault().asyncExec( new Runnable() {
				public void run() {
					updateCloseButtonStateInSWT();
				}
			});
		}
		else if ( closeButton != null && runner != null && !closeButton.isDisposed()) {
			closeButton.setEnabled(runner.isDone());
			backgroundButton.setEnabled(!runner.isDone());
			autoClose.setEnabled(!runner.isDone());
			// Auto-close happens only for an uncancelled, error-free finish. Resolving reboots can
			// add errors, so error-free is checked again before closing.
			if ( runner.isDone() && ! runner.isCanceled() && runner.isErrorFree() && runner.isAutoClosePreference() ) {
				runner.resolveReboots(true);
				if ( runner.isErrorFree() ) {
					close();
				}
			}
		}
	}
	
	/**
	 * Updates the button state, but ensures it's in the SWT Thread
	 */
	protected void updateCancelButtonStateInSWT() {
		if ( Display.getCurrent() == null ) {
			Display.getDefault().asyncExec( new Runnable(){
				public void run() {
					updateCancelButtonStateInSWT();
				}				
			});
		}
		else if ( cancelButton != null && runner != null && !cancelButton.isDisposed()) {
			cancelButton.setEnabled(runner.isCancelEnabled());
		}
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		if ( window != null ) {
			// Offered only with a window, since the background view opens through its active page.
			backgroundButton = createButton(parent, IDialogConstants.PROCEED_ID,
					"Run in Background", false);
			backgroundButton.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent e) { }
				public void widgetSelected(SelectionEvent e) {
					runInBackground();
				}				
			});
		}
		// Uses PROCEED_ID, not OK_ID, so the Dialog's own button handling does not close. The listener
		// closes only after reboots are resolved.
		closeButton = createButton(parent, IDialogConstants.PROCEED_ID,
				IDialogConstants.OK_LABEL, true);
		closeButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
			public void widgetSelected(SelectionEvent e) {
				if ( runner != null ) {
					if ( runner.resolveReboots(getShell()) != SWT.CANCEL ) {
						close();
					}
				}
				else {
					close();
				}
			}			
		});
		// PROCEED_ID as well, not CANCEL_ID, so the Dialog does not close before cancel() has asked
		// about the reboots.
		cancelButton = createButton(parent,
				IDialogConstants.PROCEED_ID, IDialogConstants.CANCEL_LABEL, false);
		// Stays disabled until the runner reports cancelEnabled.
		cancelButton.setEnabled(false);
		cancelButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) { }
			public void widgetSelected(SelectionEvent e) {
				cancel();			
			}			
		});
		// Property events may come from non-UI threads, hence the InSWT updaters.
		runner.addPropertyChangeListener(UpgradeProgressRunner.PROP_CANCEL_ENABLED, new PropertyChangeListener(){
			public void propertyChange(PropertyChangeEvent evt) {
				updateCancelButtonStateInSWT();				
			}			
		});
		runner.addPropertyChangeListener(UpgradeProgressRunner.PROP_DONE, new PropertyChangeListener(){
			public void propertyChange(PropertyChangeEvent evt) {
				updateCloseButtonStateInSWT();
			}			
		});
		// Syncs the button state with the runner before any property event arrives. The close
		// button's turn runs once the dialog is open, since it may close the dialog.
		updateCancelButtonStateInSWT();
		getShell().getDisplay().asyncExec(new Runnable() {
			public void run() {
				updateCloseButtonStateInSWT();
			}
		});
	}
	
	public void runInBackground( ) {
		if ( window != null ) {
			try {
				// The runner goes to the view through setStateData. If the view cannot be shown,
				// the dialog stays open.
				IViewPart view = window.getActivePage().showView(UploadProgressView.ID);
				if ( view instanceof ICanDuplicateState ) {
					((ICanDuplicateState ) view).setStateData(runner);
				}
				runInBackground = true;
				close();
			}
			catch ( PartInitException e ) {
				
			}
		}
	}
	
	@Override
	protected Point getInitialSize() {
		return super.getInitialSize();
	}
	
	@Override
	protected IDialogSettings getDialogBoundsSettings() {
		// The dialog bounds are kept in their own settings section, created on first use.
		IDialogSettings settings = GearRicePlugin.getDefault().getDialogSettings();
		if(settings != null) {
			IDialogSettings mySettings = settings.getSection("com.tallarix.gear.rice.UpgradeProgress");
			if(mySettings == null) {
				mySettings = settings.addNewSection("com.tallarix.gear.rice.UpgradeProgress");
			}
			
			return mySettings;
		}
		return super.getDialogBoundsSettings();
	}
}
