package com.tallarix.gear.rice.wizards.batchupload;

import com.tallarix.gear.device.Device;
import com.tallarix.gear.ogp.FileUpload;
import com.tallarix.gear.rice.GearRicePlugin;
import com.tallarix.gear.rice.wizards.batchupload.progress.UpgradeProgressDialog;
import com.tallarix.gear.rice.wizards.batchupload.progress.UpgradeProgressRunner;
import com.tallarix.gear.rice.wizards.general.DestDevicePage;
import com.tallarix.gear.rice.wizards.general.IPageInitializeWizard;
import com.tallarix.gear.rice.wizards.general.SourceFilePage;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Two pages, source file then destination devices. Finish runs the upload in a progress dialog.
 */
public class UploadWizard extends Wizard implements IPageInitializeWizard {
	private SourceFilePage sourceFilePage;
	private DestDevicePage destDevicePage;
	private Device destDevice;
	private TreeObject viewRoot;
	private Object[] expandedElements;
	private UploadFileOptions fileOptions;
	private UploadDestOptions destOptions;
	private IWorkbenchWindow window;

	public UploadWizard(IWorkbenchWindow window, Device device, TreeObject viewRoot, Object[] expandedElements) {
		super();
		this.window = window;
		// Use the plugin's dialog settings
		setDialogSettings(GearRicePlugin.getDefault().getDialogSettings());
		
		this.destDevice = device;
		this.viewRoot = viewRoot;
		this.expandedElements = expandedElements;
		this.fileOptions = new UploadFileOptions(this.destDevice);
		this.destOptions = new UploadDestOptions(this.expandedElements);
		setWindowTitle("Upload Software Wizard");

	}
	
	@Override
	public void addPages() {
		
		sourceFilePage = new SourceFilePage("Select File Upload", "Select File Upload", "Please select the file that contains the software to upload.", null, fileOptions);
		destDevicePage = new DestDevicePage("Select Destination", "Select Destination", "Please select the devices to which the software will be uploaded.", null);
				
		addPage(sourceFilePage);
		addPage(destDevicePage);
    	super.addPages();
	}
	
	@Override
	public void initializePage(IWizardPage page)
	{
		if (page == destDevicePage) {
			// The destination choices depend on the selected file, so they are built when the page
			// is shown, not in addPages.
			destOptions.initializeData(destDevice, fileOptions.getSelectedFile(), viewRoot, expandedElements);
			destDevicePage.initializeData(destOptions);
		}
	}
	
	@Override
	public boolean canFinish() {
		
		// the wizard can finish after the first page
		if(this.fileOptions.getSelectedFile() != null)
			return true;
		// A selected file is enough to finish, even from the first page.
		return super.canFinish();
	}

    /**
     * Finishing from the first page leaves destOptions uninitialized, which is why it is
     * initialized here before the checked nodes are read.
     */
    public boolean performFinish() {
    	
    	// save page's settings
    	this.sourceFilePage.saveSettings();
    	
    	// setup a new runner
    	UpgradeProgressRunner runner = new UpgradeProgressRunner();
    	
    	// if page not initialized, do so
    	if(!this.destOptions.isInitialized())
    		this.initializePage(this.destDevicePage);
    	
    	// set the file and destinations
    	runner.setCheckedDevices(this.fileOptions.getSelectedFile(),
    			this.destDevicePage.getCheckedNodes());

		// start progress dialog
    	UpgradeProgressDialog progress = new UpgradeProgressDialog(window,this.getShell(),runner);
		progress.setBlockOnOpen(true);	
		// open() blocks until the progress dialog closes.
		int returnVal = progress.open();	
		
		// if still running or reboots remain, continue in the background
		if(runner != null && (
				!runner.isDone() || runner.getNumUnresolvedReboots() > 0))
		{
			// The wizard closes while the runner keeps going in the background.
			progress.runInBackground();
			return true;
		}
		
		// if upload complete, close
		if(runner != null && runner.isDone() && !runner.isCanceled())
			return true;
		
		// if we made it here, we definitely are done... if return val is not
		// cancel then close the wizard
		if(returnVal != IDialogConstants.CANCEL_ID)
			return true;
		else
			return false;
	}
	
	/**
	 * Returns a human readable string for the given file info object.
	 * 
	 * @param info FileInfo object to turn to string
	 * @return string representation of the object
	 */
	static public String getSummary(FileUpload info)
	{
		// A null info gives an empty summary, not an exception.
		if(info == null)
			return "";
		
		StringBuffer summary = new StringBuffer();
		
		// filename
		summary.append("File Name:\t\t ");
		summary.append(info.getFilename());
		summary.append("\n");
		
		// type
		summary.append("File Type:\t\t ");
		summary.append(info.getContentType());
		summary.append("\n");
		
		// size
		summary.append("Load Size:\t\t ");
		summary.append(Integer.toString(info.getContentLength()));
		summary.append("\n");
		
		// created date
		summary.append("Creation Date:\t ");
		// The creation date is dereferenced directly, so it must not be null.
		summary.append(info.getCreationDate().toString());
		summary.append("\n");

		// CRC
		summary.append("CRC:\t ");
		// The CRC is written as lowercase hex with no prefix; for example, 255 gives "ff".
		summary.append(Integer.toHexString(info.getContentCrc()));

		// return the string
		return summary.toString();
	}
}
