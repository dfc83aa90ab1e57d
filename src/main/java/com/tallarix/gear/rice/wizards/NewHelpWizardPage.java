package com.tallarix.gear.rice.wizards;

import com.tallarix.gear.rice.help.IOpenGearHelpManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.util.Collection;
import java.util.LinkedList;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The wizard page for entering a help file from the user.  It should provide a user
 * interface for browsing to a file or entering a URL for loading and displaying a new help
 * file.
 */
public class NewHelpWizardPage extends WizardPage {
	
	/** A reference to the help manager. **/
	private IOpenGearHelpManager helpManager;
	
	/** The text box for displaying the files that are selected. **/
	private Text fileDisplay;
	
	/** The option for selecting a file. **/
	private Button typeButtonFile;
	
	/** The option for selecting a directory. **/
	private Button typeButtonDirectory;
	
	/** The option for downloading a web file. **/
	private Button typeButtonWeb;

	/** The button that launches a file chooser dialog. **/
	private Button chooseButton;
	
	/** The array of directories that have been chosen (all of these should be valid directories). **/
	private File[] dirValues;
	
	/** The array of files that have been chosen (all of these must be valid files). **/
	private File[] fileValues;
	
	/** The URL that has been chosen (it must be a valid URL). **/
	private URL urlValue;
	
	/**
	 * Instantiate a wizard page with the given {@link IOpenGearHelpManager}.
	 * @param helpManager The {@link IOpenGearHelpManager} instance to use with this wizard page.
	 * @param pageName The name of the wizard page.
	 */
	protected NewHelpWizardPage(IOpenGearHelpManager helpManager, String pageName) {
		// Both labels are null, so WizardPage supplies no title or title image.
		this(helpManager, pageName, null, null);
	}

	/**
	 * Instantiate a wizard page with the given title and image {@link ImageDescriptor}.
	 * @param helpManager The {@link IOpenGearHelpManager} instance to use with this wizard page.
	 * @param pageName The name of the wizard page.
	 * @param title The title for this wizard page.
	 * @param titleImage An {@link ImageDescriptor} for the title.
	 * @see WizardPage#WizardPage(String, String, ImageDescriptor)
	 */
	protected NewHelpWizardPage(IOpenGearHelpManager helpManager, String pageName, String title, ImageDescriptor titleImage) {
		super(pageName, title, titleImage);
		
		this.helpManager = helpManager;
		
		// Set here rather than in createControl, so the description is in place before any control
		// exists.
		setDescription("Use this wizard to import openGear help files into DashBoard." +
				"  Please locate your help file(s) and click \"Finish\" to add them to the help system.");
	}
	
	/**
	 * Performs the code necessary to display the given URL in the {@link #fileDisplay}.
	 * @param url The URL to display.
	 */
	protected void doDisplayURL(URL url) {
		// A null URL clears the box. In Download mode the page is then left with no entered URL.
		if (url != null)
			fileDisplay.setText(url.toExternalForm());
		else
			fileDisplay.setText("");
		
		// Re-runs validation so the error message and page-complete state match what is now
		// displayed.
		dialogChanged();
	}
	
	/**
	 * Performs the code necessary to display the given {@linkplain File files} in the
	 * {@link #fileDisplay}.
	 * @param files The {@linkplain File files} to display.
	 */
	protected void doDisplayFiles(File[] files) {
		// Null or empty input leaves the buffer empty, which clears the box.
		StringBuffer finalPath = new StringBuffer();

		if (files != null && files.length > 0) {
			// One file shows its full path. Several show only quoted names separated by spaces,
			// e.g. a.zip and b.pdf become "a.zip" "b.pdf".
			if (files.length > 1) {
				for (int i = 0; i < files.length; i++) {
					if (finalPath.length() > 0)
						finalPath.append(" ");
					
					finalPath.append('"');
					finalPath.append(files[i].getName());
					finalPath.append('"');
				}
			}
			else
				finalPath.append(files[0].getPath());
		}
		
		fileDisplay.setText(finalPath.toString());
		
		dialogChanged();
	}

	/**
	 * Removes all the {@linkplain File files} from the given <code>files</code> array that aren't
	 * valid as provided by {@link #validateFile(File)}.  If any are invalid, a user warning edit
	 * box will appear.  Finally, the array with only the valid {@linkplain File files} is returned.
	 * <b>Note:</b> This method will not display any {@linkplain File files} in the display box.
	 * @param files The {@linkplain File files} to validate.
	 * @return The array that contains only valid {@linkplain File files}.
	 */
	protected File[] removeInvalidFiles(File[] files) {
		// A null array is returned as null and no warning is shown.
		if (files != null) {
			Collection<File> invalidFiles = new LinkedList<File>();
			Collection<Exception> invalidFileExceptions = new LinkedList<Exception>();
			Collection<File> list = new LinkedList<File>();
			for (int i = 0; i < files.length; i++) {
				try {
					// Any exception counts as invalid, including the NullPointerException for a
					// null entry. Valid files keep their original order.
					validateFile(files[i]);
					list.add(files[i]);
				}
				catch (Exception e) {
					invalidFiles.add(files[i]);
					invalidFileExceptions.add(e);
				}
			}
			
			StringBuffer errorStr = new StringBuffer();
			for (Exception exception : invalidFileExceptions) {
				if (errorStr.length() > 0)
					errorStr.append("\n");
				
				// The warning lists one message per line, in the same order as the rejected files.
				errorStr.append(exception.getMessage());
			}
			
			// A new array is built only when something was rejected; otherwise the caller's array
			// comes back unchanged. If every file fails, the result has length 0, which
			// isSelectionComplete treats as incomplete.
			if (errorStr.length() > 0) {
				files = new File[list.size()];
				list.toArray(files);
				
				MessageDialog.openWarning(
						getShell(),
						"Invalid Files",
						"Unable to add help file(s):\n" + errorStr.toString());
			}
		}
		
		return files;
	}
	
	/**
	 * Makes sure the given <code>file</code> is valid.  If the file is invalid, an exception of
	 * type {@link Exception} will be thrown.  If the file exists and is valid, this method will
	 * complete without any issues.
	 * @param file The {@link File} to validate.
	 * @throws Exception Any reason why the <code>file</code> is invalid (e.g. incorrect file type).
	 */
	private void validateFile(File file) throws Exception {
		// A null file throws instead of returning, so removeInvalidFiles rejects it like any other
		// invalid entry.
		if (file != null) {
			if (!file.exists())
				throw new FileNotFoundException("Cannot find \"" + file.getName() + "\"");
			
			// Existence is checked first, so a missing file is reported as not found rather than
			// as a wrong type. Directories pass through the same helpManager.isAllowed check.
			if (!helpManager.isAllowed(file))
				throw new IllegalArgumentException("\"" + file.getName() + "\" is not a valid help file type.");
		}
		else
			throw new NullPointerException("Provided file is null.");
	}
	
	/**
	 * Calls {@link #doDisplayFiles(File[])} to display Files in the {@link #fileDisplay} but first
	 * calls {@link #removeInvalidFiles(File[])} to remove invalid files.  This provides the user
	 * with a proper indication or warning that a file is invalid by leaving it out of the "TO" list,
	 * but not stopping the entire system from exiting.
	 * @param files The {@linkplain File files} to display.
	 * @return The {@linkplain File files} that are valid.
	 */
	protected File[] doProcessFiles(File[] files) {
		// Filtering happens before display, so the box never shows a rejected file.
		files = removeInvalidFiles(files);
		doDisplayFiles(files);
		
		return files;
	}
	
	/**
	 * Shows a file chooser or directory chooser based on which add type was chosen (i.e. a span of
	 * 1 to many files with or without a directory, or a URL).
	 */
	protected void doShowChooser() {
		// Download mode opens no chooser; only the page state is refreshed.
		if (typeButtonFile.getSelection())
			showFileChooser();
		else if (typeButtonDirectory.getSelection())
			showDirectoryChooser();
		
		dialogChanged();
	}
	
	/**
	 * Displays a new file chooser with all the proper file types specified.
	 */
	protected void showFileChooser() {
		String[] suppliedAllowedTypes = helpManager.getAllowedTypes();
		FileDialog dialog = new FileDialog(getShell(), SWT.OPEN | SWT.MULTI);

		// We have to add on "*.zip" to the extensions defined in the manager
		String[] filterNames = new String[suppliedAllowedTypes.length + 2];
		// Slot 0 holds the combined "All Help Files" filter and slot 1 the zip filter. Manager
		// types start at slot 2.
		String[] filterExtensions = new String[suppliedAllowedTypes.length + 2];
		
		// Add in the Zip Files extension separately (always leaves room in the correct position)
		filterExtensions[1] = "*.zip";
		filterNames[1] = "Zip Files (*.zip)";
		
		// Start building the master list of extensions
		StringBuffer allTypeExtensions = new StringBuffer("*.zip");
		
		// For each file type...
		for (int i = 0; i < suppliedAllowedTypes.length; i++) {
			// Add to the "All Types" list
			allTypeExtensions.append(";*");
			allTypeExtensions.append(suppliedAllowedTypes[i]);
			
			// Create a filter extension and type check separately
			filterExtensions[i + 2] = "*" + suppliedAllowedTypes[i];
			// Manager types are expected to begin with the dot: "*" is prepended and substring(1)
			// drops the dot. For {".pdf"} this gives extensions ["*.zip;*.pdf", "*.zip", "*.pdf"]
			// and names ["All Help Files (*.zip, *.pdf)", "Zip Files (*.zip)", "PDF files
			// (*.pdf)"].
			filterNames[i + 2] = suppliedAllowedTypes[i].substring(1).toUpperCase() + " files (" + filterExtensions[i + 2] + ")";
		}
		
		// We have to put the extensions in the right order, "All Types" first
		filterExtensions[0] = allTypeExtensions.toString();
		
		// Done with file types
		filterNames[0] = "All Help Files (" + filterExtensions[0].replace(";", ", ") + ")";

		// Set the supported file types
		dialog.setFilterNames(filterNames);
		// Filter names and extensions are matched by index, so both arrays must keep the same
		// order.
		dialog.setFilterExtensions(filterExtensions);
		
		// Display the dialog and ask the user to input a file(s)
		String fileName = dialog.open();
		// A null result means the dialog was cancelled; the previous fileValues are kept.
		if (fileName != null) {
			// Process the file name(s)
			String[] allFiles = dialog.getFileNames();
			// getFileNames returns bare names, so each is resolved against the folder from
			// getFilterPath.
			File[] files = new File[allFiles.length];
			for (int i = 0; i < files.length; i++)
				files[i] = new File(dialog.getFilterPath(), allFiles[i]);
			
			// Process all of the files and remove invalid ones
			fileValues = doProcessFiles(files);
		}
	}
	
	/**
	 * Displays a new directory chooser.
	 */
	protected void showDirectoryChooser() {
		DirectoryDialog dialog = new DirectoryDialog(getShell(), SWT.OPEN);
		
		// Display the dialog and ask the user to choose a directory
		String fileName = dialog.open();
		if (fileName != null) {
			// Process the directory name
			File file = new File(fileName);
			
			// The chosen directory goes through the same validation as files, so helpManager must
			// allow it or dirValues ends up empty.
			dirValues = doProcessFiles(new File[] {file});
		}		
	}

	/**
	 * @see IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
	 */
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		GridLayout layout = new GridLayout();
		container.setLayout(layout);
		// Three columns: the label, then each radio spanning the remaining two, then text box and
		// Browse button.
		layout.numColumns = 3;
		layout.verticalSpacing = 9;
		
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.grabExcessHorizontalSpace = false;
		// Spanning three rows keeps the label beside all three radio buttons.
		gd.verticalSpan = 3;
		gd.verticalAlignment = SWT.BEGINNING;
		Label label = new Label(container, SWT.NULL);
		label.setText("&Add Help From:");
		label.setLayoutData(gd);
		
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalSpan = 1;
		gd.grabExcessHorizontalSpace = true;
		// This GridData is shared by all three radio buttons, so changing it affects every one of
		// them.
		gd.horizontalSpan = 2;
		typeButtonFile = new Button(container, SWT.RADIO);
		typeButtonFile.setText("File (*.zip, *.pdf, etc.)");
		typeButtonFile.setLayoutData(gd);
		typeButtonFile.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}
			
			public void widgetSelected(SelectionEvent e) {
				if (typeButtonFile.getSelection()) {
					fileDisplay.setEditable(false);
					chooseButton.setEnabled(true);
					
					// Each mode keeps its own selection, so switching back shows that mode's
					// earlier choice.
					doDisplayFiles(fileValues);
					
					chooseButton.setFocus();
				}
			}
		});
		
		typeButtonDirectory = new Button(container, SWT.RADIO);
		typeButtonDirectory.setText("Directory");
		typeButtonDirectory.setLayoutData(gd);
		typeButtonDirectory.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}
			
			public void widgetSelected(SelectionEvent e) {
				if (typeButtonDirectory.getSelection()) {
					fileDisplay.setEditable(false);
					chooseButton.setEnabled(true);
					
					doDisplayFiles(dirValues);
					
					chooseButton.setFocus();
				}
			}
		});
		
		typeButtonWeb = new Button(container, SWT.RADIO);
		typeButtonWeb.setText("Download");
		typeButtonWeb.setLayoutData(gd);
		typeButtonWeb.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}
			
			public void widgetSelected(SelectionEvent e) {
				if (typeButtonWeb.getSelection()) {
					// Only Download mode lets the user type; Browse is disabled there.
					fileDisplay.setEditable(true);
					chooseButton.setEnabled(false);
					
					doDisplayURL(urlValue);
					
					fileDisplay.setFocus();
				}
			}
		});
		
		label = new Label(container, SWT.NULL);
		label.setText("&Selected Help:");

		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalSpan = 1;
		gd.grabExcessHorizontalSpace = true;

		fileDisplay = new Text(container, SWT.BORDER | SWT.SINGLE);
		fileDisplay.setEditable(false);
		fileDisplay.setLayoutData(gd);
		// Every edit, typed or set in code, re-validates. This is how a typed URL gets checked.
		fileDisplay.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				dialogChanged();
			}
		});
		
		chooseButton = new Button(container, SWT.PUSH);
		chooseButton.setText("Browse...");
		
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.grabExcessHorizontalSpace = false;
		chooseButton.setLayoutData(gd);
		chooseButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}
			
			public void widgetSelected(SelectionEvent e) {
				// Show a file or directory chooser (or perform validation for a URL)
				doShowChooser();
			}
		});
		
		// initialize must run before dialogChanged so File mode is already selected when status is
		// first computed. setControl comes last.
		initialize();
		dialogChanged();
		setControl(container);
	}
	
	/**
	 * Selects the file option and clears the selection display.
	 */
	private void initialize() {
		typeButtonFile.setSelection(true);
		fileDisplay.setText("");
	}
	
	/**
	 * Validates the entered URL when downloading is chosen and updates the page status.
	 */
	private void dialogChanged() {
		// If we are in the URL box...
		if (typeButtonWeb.getSelection() && (fileDisplay.getText().trim().length() > 0)) {
			// ...Make sure the URL specified is valid
			try {
				// This code is necessary to make sure that the URL is really a URL
				URL url = new URL(fileDisplay.getText().trim());
				// toURI rejects some strings the URL constructor accepts, such as ones with
				// spaces, giving a stricter check.
				url.toURI();
				// Only a valid URL is stored. Invalid text leaves the last valid value in place,
				// but the error message blocks completion.
				urlValue = url;
			}
			catch (Exception e) {
				updateStatus("\"" + fileDisplay.getText() + "\" is not a valid URL.");
				// Returns early so the error is not cleared by the updateStatus(null) below.
				return;
			}
		}
		// An empty box in Download mode leaves no URL to import.
		else if (typeButtonWeb.getSelection())
			urlValue = null;
		
		updateStatus(null);
	}
	
	/**
	 * Updates the status line and the page complete state.
	 * @param message The error message to display at the top of this wizard description.
	 */
	private void updateStatus(String message) {
		setErrorMessage(message);
		// The page is complete only with no error and a non-empty selection for the current mode.
		setPageComplete(message == null && isSelectionComplete());
	}
	
	/**
	 * Determines what the current selection type is and makes note of whether or not it is
	 * complete for that type (e.g. complete URL or at least one file) and returns the result.
	 * @return True if the entire selection is complete.
	 */
	public boolean isSelectionComplete() {
		if (isSelectionFile()) {
			File files[] = getSelectedFiles();
			// An empty array, e.g. when every chosen file failed validation, counts as incomplete.
			if (files != null && files.length > 0)
				return true;
		}
		else if (isSelectionURL()) {
			if (getSelectedURL() != null)
				return true;
			else
				return false;
		}
		
		return false;
	}
	
	/**
	 * Returns true if the user has chosen to add a local file or span of files.
	 * @return True if the user has chosen to add a local file or span of files; false otherwise.
	 */
	public boolean isSelectionFile() {
		// getSelectedFiles returns null in Download mode, so this is false there even before the
		// radio buttons are checked.
		return (getSelectedFiles() != null && (typeButtonFile.getSelection() || typeButtonDirectory.getSelection()));
	}
	
	/**
	 * Returns true if the user has chosen to add a URL.
	 * @return True if the user has chosen to add a URL; false otherwise.
	 */
	public boolean isSelectionURL() {
		return typeButtonWeb.getSelection() && (getSelectedURL() != null);
	}

	/**
	 * Gets the currently selected URL.
	 * @return The URL the user selected; <code>null</code> if none has been entered.
	 */
	public URL getSelectedURL() {
		return urlValue;
	}
	
	/**
	 * Gets the currently selected files.  If a URL is selected, returns <code>null</code>.
	 * @return The files the user selected; <code>null</code> if not a File.
	 */
	public File[] getSelectedFiles() {
		if (typeButtonFile.getSelection())
			return fileValues;
		else if (typeButtonDirectory.getSelection())
			return dirValues;
		else
			return null;
	}

	/**
	 * @see WizardPage#setVisible(boolean)
	 */
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		
		chooseButton.setFocus();
	}
	
}
