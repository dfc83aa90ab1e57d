package com.tallarix.gear.rice.wizards.batchupload;

import com.tallarix.gear.rice.GearRicePlugin;
import com.tallarix.gear.rice.wizards.batchupload.progress.UpgradeProgressDialog;
import com.tallarix.gear.rice.wizards.batchupload.progress.UpgradeProgressRunner;
import com.tallarix.rice.dashboardsuite.util.ICanDuplicateState;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.LinkedHashSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.part.ViewPart;

/**
 * View with one tab per upgrade runner. It implements ISaveablePart2 so the workbench asks before
 * closing while a runner is still working or has unresolved reboots.
 */
public class UploadProgressView extends ViewPart implements ICanDuplicateState, ISaveablePart2{

	public static final String ID = "com.tallarix.gear.rice.wizards.batchupload.UploadProgressView";
	
	// aggregation/references
	private CTabFolder tabFolder;

	// data
	// Linked hash set used to preserve order
	private Collection<UpgradeProgressRunner> runners = new LinkedHashSet<UpgradeProgressRunner>();

	
	public UploadProgressView() {
	}

	@Override
	public void createPartControl(Composite parent) {		
		tabFolder = new CTabFolder(parent,SWT.TOP);

		// The tab folder must exist first, because setStateData ignores every runner while
		// tabFolder is null.
		checkAndRestore();
	}

	@Override
	public void setFocus() {
	}

	public String getCustomSecondaryID() {
	return null;
	}

	/**
	 * Method overridden from ICanDuplicateState
	 */
	public Object getStateData() {
		return runners;
	}

	/**
	 * Method overridden from ICanDuplicateState
	 */ 
	public void setStateData(Object stateData) {
		// add a tab for the given runner
		if (stateData instanceof UpgradeProgressRunner)
		{
			// Anything that is not a runner is ignored. A runner gets a tab only once, and only if
			// it is still running or has reboots left to resolve.
			UpgradeProgressRunner runner = (UpgradeProgressRunner)stateData;
			
			// if not already shown and still running or awaiting reboots, add to list
			if(tabFolder != null && !runners.contains(runner)
					&& (!runner.isDone() || runner.getNumUnresolvedReboots() > 0)){
				runners.add(runner);
				CTabItem ti = new CTabItem(tabFolder,SWT.NONE);
				// remember an instance variable for displaying upgrade data
				IndividualProgressInfo info = new IndividualProgressInfo(runner);
				
				// create a new parent
				final Composite parent = new Composite(tabFolder,SWT.NONE);
				// Zero margins and spacing let the runner's controls and the button bar fill the
				// whole tab.
				GridLayout gl = new GridLayout(1,false);
				gl.marginWidth = 0;
				gl.marginHeight = 0;
				gl.horizontalSpacing = 0;
				gl.verticalSpacing = 0;
				parent.setLayout(gl);
				// get the control showing the runner's progress
				Control control = info.createControlTab(ti, parent);
				
				if(control != null)
				{
					// set the control and upgrade messages
					control.setLayoutData(new GridData(GridData.FILL_BOTH));
					ti.setControl(parent);	
					
					// set text
					ti.setText(runner.getTitle());
					
					// bring this tab to front
					tabFolder.setSelection(ti);
				}	
				else
				{
					// With no control to show, both the tab item and its composite are disposed so
					// no empty tab is left behind.
					ti.dispose();
					parent.dispose();
				}
			}
		}
	}

	public void checkAndRestore() {
		// Re-shows the runners kept by the plugin. Duplicates and fully finished runners are
		// filtered out by setStateData.
		Collection<UpgradeProgressRunner> stored = GearRicePlugin.getDefault().getUpgradeRunners();
		for(UpgradeProgressRunner runner : stored)
			setStateData(runner);
	}
	
	public class IndividualProgressInfo {

		private Composite parent;
		private CTabItem tabItem;
		private Button closeButton, restoreButton;
		private UpgradeProgressRunner runner;
		
		
		public UpgradeProgressRunner getRunner()
		{
			return runner;
		}

		public IndividualProgressInfo(UpgradeProgressRunner runner){
			this.runner = runner;
		}
		
		/**
		 * Returns null when parent or runner is null; the caller then disposes the tab. Otherwise
		 * it returns the runner's control, and the caller puts the whole parent composite into the
		 * tab.
		 */
		public Control createControlTab(CTabItem ti, Composite parent) {
			tabItem = ti;
			this.parent = parent;

			if(parent == null || runner == null)
				return null;				
			
			Control control = this.runner.addControls(parent);
			

			// add close or restore buttons at the bottom
			Composite buttonBar = new Composite(parent,SWT.NONE);
			buttonBar.setLayout(new GridLayout(2,true));
			
			restoreButton = new Button(buttonBar, SWT.NONE);
			restoreButton.setText("Restore Dialog");
			restoreButton.setLayoutData(new GridData(GridData.FILL_BOTH));
			restoreButton.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent e) {
					widgetSelected(e);					
				}
				public void widgetSelected(SelectionEvent e) {
					restoreDialog();
				}
			});
			
			closeButton = new Button(buttonBar, SWT.NONE);
			closeButton.setText("Close");
			closeButton.setLayoutData(new GridData(GridData.FILL_BOTH));
			closeButton.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent e) {
					widgetSelected(e);					
				}
				public void widgetSelected(SelectionEvent e) {
					closeTab();
				}
			});
			// Relayout is needed after the button bar is added below the runner's controls.
			parent.layout(true,true);
			
			// add listener to wait for the done and rebootsResolved events
			runner.addPropertyChangeListener(new PropertyChangeListener(){
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					// The events may arrive from a worker thread; the called method hops
					// onto the UI thread itself.
					updateCloseButtonStateInSWT();
				}});
			
			// set the button based on whether we are done or not
			updateCloseButtonStateInSWT();
			
			// return the control containing all the info
			return control;
		}
		
		/**
		 * Ensures to run in SWT and update the buttons based on the runner
		 * state.
		 */
		protected void updateCloseButtonStateInSWT() {
			// Display.getCurrent() is null off the UI thread, so the call is re-posted
			// asynchronously and returns. Firing PROP_DIRTY makes the workbench re-read isDirty,
			// which depends on runner state.
			if(Display.getCurrent() == null)
			{
				Display.getDefault().asyncExec(new Runnable(){
					public void run() {
						updateCloseButtonStateInSWT();
					}});
				return;
			}
			
			// only update buttons that have not been disposed
			if(closeButton != null && !closeButton.isDisposed() && runner != null)
			{
				// notify view
				UploadProgressView.this.firePropertyChange(PROP_DIRTY);

				// update the buttons
				closeButton.setEnabled(runner.isDone());
				// Close is allowed only once the runner is done; restore is allowed only while it
				// is still running.
				restoreButton.setEnabled(!runner.isDone());
			}
		}
		
		/**
		 * The reboot prompt can cancel the close, and then the tab stays open.
		 */
		private void closeTab() {
			
			// resolve pending reboots; stop if the user cancels
			if(runner != null && 
					runner.resolveReboots(getSite().getShell()) == SWT.CANCEL)
				return;
			
			if(tabItem != null)
			{
				tabItem.dispose();
				// The runner leaves the view's list only together with its tab.
				UploadProgressView.this.runners.remove(runner);
			}

			// hide if there are no more... hacky
			if(tabFolder.getItemCount() == 0)
			{
				// Closing the last tab hides the whole view.
				getSite().getWorkbenchWindow().getActivePage().hideView(UploadProgressView.this);
			}
			
			
		}

		/**
		 * The tab is closed before the blocking dialog opens, so the runner is not shown in both
		 * places at once.
		 */
		public void restoreDialog() {
			// open new dialog of correct type
			UpgradeProgressDialog progress = new UpgradeProgressDialog(getSite().getWorkbenchWindow(), 
					getSite().getWorkbenchWindow().getShell(), runner);
			// close this tab
			closeTab();
			progress.setBlockOnOpen(true);	
			progress.openInProgress();
		}
		
	}
	
	/**
	 * Closing is refused while any runner is still running. Otherwise reboots are summed into a
	 * single prompt; for example, runners with 2 and 3 pending reboots give one prompt for 5.
	 */
	@Override
	public int promptToSaveOnClose() {
		
		int totalRebootsNeeded = 0;
		
		// if not done then prompt for shutdown
		for (UpgradeProgressRunner runner : runners)
		{
			// need to wait for all runners to finish
			if(!runner.isDone())
			{
				MessageBox mb = new MessageBox(getSite().getShell(), SWT.ICON_WORKING | SWT.OK);
				mb.setText("Unable to Close");
				mb.setMessage("Please wait for uploads to complete or cancel.");
				mb.open();
				return CANCEL;
			}
			totalRebootsNeeded += runner.getNumUnresolvedReboots();
		}

		if(totalRebootsNeeded > 0)
		{
			int result = UpgradeProgressRunner.promptForReboots(getSite().getShell(), totalRebootsNeeded);
			if(result == SWT.YES)
			{
				boolean success = true;
				// resolveReboots comes before "&& success" so every runner is still handled after
				// an earlier one fails. Any failure turns the answer into CANCEL.
				for (UpgradeProgressRunner runner : runners)
				{
					if(runner.getNumUnresolvedReboots() > 0)
						success = runner.resolveReboots(true) && success;
				}

				if(success)
					return YES;
				return CANCEL;
			}
			else if(result == SWT.NO)
			{
				boolean success = true;
				for (UpgradeProgressRunner runner : runners)
				{
					if(runner.getNumUnresolvedReboots() > 0)
						success = runner.resolveReboots(false) && success;
				}

				if(success)
					return NO;
				return CANCEL;
			}
			else if(result == SWT.CANCEL)
				return CANCEL;
		}
		
		// With nothing pending, the view closes without saving.
		return NO;
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
	}

	@Override
	public void doSaveAs() {
		this.doSave(null);
	}

	@Override
	public boolean isDirty() {
		// Dirty means a prompt on close is needed, which is what triggers promptToSaveOnClose.
		return this.isSaveOnCloseNeeded();
	}

	@Override
	public boolean isSaveAsAllowed() {
		return true;
	}

	@Override
	public boolean isSaveOnCloseNeeded() {
		
		// is this view dirty
		for (UpgradeProgressRunner runner : runners) {
			// A runner counts as settled only when it is done and has no reboots left.
			if(runner.isDone() && runner.getNumUnresolvedReboots() <= 0)
			{}
			else
				return true;
		}
		
		return false;
	}

}
