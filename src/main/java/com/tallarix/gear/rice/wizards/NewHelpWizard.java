/*
 * A new-wizard that imports help content, either selected local files, directories or zips, or a
 * URL, into the help manager, passing itself as the file-replace confirmer. performFinish runs the
 * import on a daemon worker thread under a cancellable progress dialog. It polls that worker until
 * the worker ends or the user cancels, which interrupts it. The worker and the dialog share the
 * success, cancelled, replaceAll and noToAll flags. confirmReplace may be called off the UI
 * thread, so it moves the question onto the UI thread, where the answer sets these flags for later
 * files. showErrorDialog moves to the UI thread the same way.
 */
package com.tallarix.gear.rice.wizards;

import com.tallarix.gear.rice.GearRicePlugin;
import com.tallarix.gear.rice.help.IFileReplaceConfirm;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Wizard for importing help files
 */
public class NewHelpWizard extends Wizard implements INewWizard, IFileReplaceConfirm {

	/**
	 * Wizard page
	 */
	private NewHelpWizardPage page;
	
	
	/**
	 * User confirmation choices
	 */
	protected static final int REP_YES = 0;
	/**
	 * These values are button indices into REP_CHOICES, which MessageDialog.open returns, so their
	 * order must match the labels.
	 */
	protected static final int REP_YES_TO_ALL = 1;
	protected static final int REP_NO = 2;
	protected static final int REP_NO_TO_ALL = 3;
	protected static final int REP_CANCEL = 4;
	protected static final String[] REP_CHOICES = new String[] { "Yes", "Yes to All", "No", "No to All", "Cancel" };
	
	/**
	 * replaceAll and noToAll carry a user's "to All" answer across files within one finish and are
	 * reset when the worker loop ends; cancelled and success are reset at the start of
	 * performFinish.
	 */
	private boolean replaceAll = false;
	private boolean cancelled = false;
	private boolean noToAll = false;
	private boolean success = true;
	
	/**
	 * Create a new Wizard object
	 */	
	public NewHelpWizard() {
		super();
		setNeedsProgressMonitor(true);
	}
	
	public void addPages() {		
		super.addPages();
		page = new NewHelpWizardPage(GearRicePlugin.getDefault().getOpenGearHelpManager(), "Select help file", "Select Help File(s) to Import",
				GearRicePlugin.getImageDescriptor("/icons/import_wiz.gif"));
		this.addPage(page);
	}
	
	/**
	 * Display error 
	 * @param message
	 * @param e
	 */
	protected void showErrorDialog(final String message, final Exception e) {
		// Off the UI thread, Display.getCurrent is null. The call is reposted asynchronously and
		// re-entered on the UI thread, unless the shell is disposed by then. The caller does not
		// wait for the dialog.
		if (Display.getCurrent() == null) {
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					if (!getShell().isDisposed()) {
						// run again
						showErrorDialog(message, e);
					}
				}
				
			});
		} else {
			// A null message with an exception that has no message text ends in the "No message
			// provided" case.
			if (e == null && message != null) {
				// only message, meaning it's a warning
				MessageDialog.openWarning(getShell(), "Warning", message);
			} else if (message != null && e != null && e.getMessage() != null) {
				// we have a message and an exception, display them both
				MessageDialog.openError(getShell(), "Error", message + "\n\nError details:\n" + e.getMessage());
			} else if (e != null && e.getMessage() != null) {
				// no message, just exception
				MessageDialog.openError(getShell(), "Error", e.getMessage());
			} else if (message != null) {
				// just user message
				MessageDialog.openError(getShell(), "Error", message);
			} else {
				// nothing to show
				MessageDialog.openError(getShell(), "Error", "No message provided");
			}
		}
	}
	
	// run thread that can be interruptable by progress monitor cancel call
	private Runnable createInterruptableFileProcessor(final boolean isSelectedFiles, 
			final boolean isSelectedURL, 
			final File[] files, 
			final URL url, 
			final IProgressMonitor monitor) {
		return new Runnable() {
			public void run() {
				if (isSelectedFiles) {						
					// A single directory or zip gets unknown total work; any other selection gets
					// one unit per file. An empty selection ends the task at once.
					if (files.length == 1) {
						if (files[0].isDirectory()) {
							monitor.beginTask("Copying files from " + files[0].getName() + " into help system...", IProgressMonitor.UNKNOWN);
						} else if (files[0].getName().toLowerCase().endsWith(".zip")) {
							monitor.beginTask("Extracting " + files[0].getName() + " into help system...", IProgressMonitor.UNKNOWN);
						} else {
							monitor.beginTask("Installing " + files[0].getName() + " into help system...", files.length);
						}
					} else if (files.length > 0) {
						monitor.beginTask("Installing files into help system...", files.length);
					} else {
						monitor.done();
						return;
					}

					for (int i = 0; i < files.length; i++) {
						File file = files[i];
						
						// install the file into the help system
						try {
							monitor.subTask("Adding " + file.getName());
							// The wizard is passed as the IFileReplaceConfirm, so confirmReplace
							// and isCanceled may be called from this worker thread.
							GearRicePlugin.getDefault().getOpenGearHelpManager().installHelpFile(file, NewHelpWizard.this);
						} catch (Exception e) {
							// The first failure stops the remaining files and makes performFinish
							// return false.
							success = false;
							showErrorDialog("Error adding " + files[i].getName() + " to help.", e);
							return;
						}
						monitor.worked(1);
						
						// Checked only after each file. cancelled may come from a Cancel answer in
						// confirmReplace and is pushed to the monitor; a monitor cancel is copied
						// the other way.
						if (cancelled) {
							monitor.setCanceled(true);
							return;
						} else if (monitor.isCanceled()) {
							cancelled = true;
							return;
						}
					}
				} else if (isSelectedURL && url != null) {						
					// If neither selection flag is set, nothing is imported. The task is ended by
					// the outer operation's monitor.done, not here.
					monitor.beginTask("Adding contents of " + url.toExternalForm() + " to help system...", IProgressMonitor.UNKNOWN);
					try {
						GearRicePlugin.getDefault().getOpenGearHelpManager().installHelpFile(url, NewHelpWizard.this);
					} catch (Exception e) {
						success = false;
						showErrorDialog("Error adding contents of " + url.toExternalForm() + " to help.", e);
					}
				}
			}
		};
	}
	
	
	/**
	 * The Finish button was pressed. Import the selected help files or URL.
	 */
	public boolean performFinish() {
		// Reset for each finish, since the wizard object keeps these flags between attempts.
		success = true;
		cancelled = false;
		if (page.isSelectionComplete()) {
			final boolean isSelectedFiles = page.isSelectionFile();
			final boolean isSelectedURL = page.isSelectionURL();
			final File[] files = page.getSelectedFiles();
			final URL url = page.getSelectedURL();
			
			IRunnableWithProgress op = new IRunnableWithProgress() {
				public void run(final IProgressMonitor monitor) {		
					final Runnable runnable = createInterruptableFileProcessor(isSelectedFiles, isSelectedURL, files, url, monitor);
					// separate thread that can actually be interrupted to handle cancel operation
					Thread separateThread = new Thread(runnable);
					// Daemon, so a worker that ignores the interrupt does not keep the JVM alive.
					separateThread.setDaemon(true);
					separateThread.start();
					// wait for thread to complete
					while (true) {
						if (!separateThread.isAlive()) {
							break;
						} else if (monitor.isCanceled()) {
							cancelled = true;
							try {
								separateThread.interrupt();
							} catch (Exception e) {
							}
							break;
						} else {
							Thread.yield();
							continue;
						}
					}
					// Clears the "to All" answers so a later finish asks again.
					noToAll = false;
					replaceAll = false;
					monitor.done();
				}
			};
			try {
				ProgressMonitorDialog dialog = new ProgressMonitorDialog(getShell());
				// fork=true runs the operation off the UI thread and cancelable=true enables
				// Cancel. Exceptions from the dialog are swallowed, and the result comes only from
				// the flags.
				dialog.run(true, true, op);
			} catch (InvocationTargetException e) {
			} catch (InterruptedException e) {				
			}
			// Returning false keeps the wizard open.
			if (!success || cancelled) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	/**
	 * Initialize the wizard
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		setWindowTitle("Import openGear Help File(s)");
	}

	/**
	 * Confirm with the user to replace a file
	 */
	public boolean confirmReplace(final File oldFile) {
		// A null or nonexistent target is replaced without asking.
		if (oldFile != null && oldFile.exists()) {
			if (noToAll) { return false; }
			if (replaceAll) { return true; }
			
			// Off the UI thread, a FutureTask reruns this method on the UI thread. The worker
			// blocks in get until the user answers. Any exception, such as an interrupt from a
			// cancel, counts as "do not replace".
			if (Display.getCurrent() == null) {
				// we are not running in the UI thread, need to get back in
				Callable<Boolean> callable = new Callable<Boolean>() {
					public Boolean call() throws Exception {
						return confirmReplace(oldFile);
					}						
				};
				FutureTask<Boolean> ft = new FutureTask<Boolean>(callable);
				Display.getDefault().asyncExec(ft);
				try {
					Boolean result = ft.get();
					if (result == null) { 
						return false; 
					}  else {
						return result;
					}
				} catch (Exception e) {
					return false;
				}
			} else {
				// Yes is the default button.
				MessageDialog md = new MessageDialog(getShell(), "Confirm File Replace", getShell().getImage(), "Would you like to replace the following help file:\n" + oldFile.getPath(), MessageDialog.QUESTION, REP_CHOICES, REP_YES);
				md.setBlockOnOpen(true);
				int result = md.open();
				// Cancel also sets noToAll, so every later confirmation is refused without asking.
				// Any result not listed falls through to return false.
				switch (result) {
				case REP_CANCEL:
					cancelled = true;
					noToAll = true;
					replaceAll = false;
					return false;
				case REP_NO:
					return false;
				case REP_NO_TO_ALL:
					noToAll = true;
					replaceAll = false;
					return false;
				case REP_YES:
					return true;
				case REP_YES_TO_ALL:
					noToAll = false;
					replaceAll = true;
					return true;
				}
			}
		} else {
			return true;
		}
		return false;
	}
	
	/**
	 * If the user has previously chosen "Replace All", this will return true
	 */
	public boolean isReplaceAll() {
		// A "No to All" answer outranks a stored replaceAll.
		if (noToAll) { return false; }
		return replaceAll;
	}
	
	/**
	 * If the user has previously chosen cancel, this will return true
	 */
	public boolean isCanceled() {
		return cancelled;
	}
}
