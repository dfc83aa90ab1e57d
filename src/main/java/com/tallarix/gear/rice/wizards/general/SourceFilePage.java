package com.tallarix.gear.rice.wizards.general;

import com.tallarix.rice.dashboardsuite.util.validator.ValidationStatus;

import java.io.File;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Wizard page that prompts the user for a source configuration file.
 * 
 */
public class SourceFilePage extends WizardPage {
    /* Preference prefixes */
    public static final String PREF_FILE_DIR = "SourceFilePage.FILE_DIR"; //$NON-NLS-1$

    /*----------------------------------------------------
    | Private Attributes                                  |
    ----------------------------------------------------*/
    // Child Widgets
    /** The file path text area **/
    private Text fileDisplay;
    /** The button to browse **/
    private Button chooseButton;

    private Label warningLabel;
    private Text warningLabelText;

    private FontRegistry fontRegistry;
    
    private FileOptions fileOptions;

    /**
     * -1 means the user has not yet picked a filter in this page, so the default index from
     * fileOptions is used; after that the last chosen index wins.
     */
    private int selectedFilterIndex = -1;

    /*----------------------------------------------------
    | Initialization                                      |
    ----------------------------------------------------*/
    /**
     * Constructor
     * 
     * @param pageName
     *            Name of wizard page
     * @param title
     *            Title of wizard page
     * @param description
     *            Description of wizard page
     * @param titleImage
     *            Optional title image
     * @param fileOptions
     *            File information
     */
    public SourceFilePage(final String pageName, final String title,
            final String description, final ImageDescriptor titleImage,
            final FileOptions fileOptions) {
        // Init parent
        super(pageName, title, titleImage);

        // Set initial values
        setDescription(description);

        this.fileOptions = fileOptions;
    }

    /*----------------------------------------------------
    | Show file information                               |
    ----------------------------------------------------*/
    /**
     * Display current fileOptions information
     * 
     * @param file
     *            File to display information about
     */
    protected void doDisplayFile(final File file) {
        // A null file leaves the path box empty.
        final StringBuffer finalPath = new StringBuffer();
        if (file != null) {
            finalPath.append(file.getPath());
        }

        // Update display
        fileDisplay.setText(finalPath.toString());

        // Update the wizard page completion status
        dialogChanged();
    }

    /*----------------------------------------------------
    | Show file dialog                                    |
    ----------------------------------------------------*/
    /**
     * Displays the file selection dialog for the user to select a file
     */
    protected void showFileChooser() {

        // Start from the last selected file or the last used directory
        final FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
        // Start from the last selected file if there is one; otherwise start from the stored
        // directory.
        if (fileOptions.getSelectedFile() != null) {
            dialog.setFileName(fileOptions.getSelectedFile()
                    .getAbsolutePath());
        } else if (fileOptions.getFileDir() != null) {
            // On Linux the directory becomes the filter path, and its first entry is preselected
            // so the GTK dialog opens inside that directory. On other platforms the directory path
            // is passed as the file name.
            if (("linux").equals(Platform.getOS())) {
                final File dirFile = new File(fileOptions.getFileDir());
                if (dirFile.exists() && dirFile.isDirectory()) {
                    dialog.setFilterPath(dirFile.getAbsolutePath());
                    // Little hack to allow the linux GTK dialog to open in
                    // the correct directory
                    final File[] children = dirFile.listFiles();
                    // listFiles returns null on an I/O error. For an empty directory only the
                    // filter path is set.
                    if (children != null && children.length > 0) {
                        dialog.setFileName(children[0].getName());
                    }
                }
            } else {
                dialog.setFileName(fileOptions.getFileDir());
            }
        }

        dialog.setFilterNames(fileOptions
                .getAllowedTypes());
        dialog.setFilterExtensions(fileOptions
                .getFilterExtensions());

        // The index must fall within the filter arrays set above, which both come from
        // fileOptions.
        int filterIndex = fileOptions
                .getDefaultFilterIndex();
        if (selectedFilterIndex >= 0) {
            filterIndex = selectedFilterIndex;
        }
        dialog.setFilterIndex(filterIndex);

        // Show the dialog
        final String fileName = dialog.open();

        // A null result means the dialog was cancelled. Nothing changes, and the previous
        // selection and filter index are kept.
        if (fileName != null) {
            selectedFilterIndex = dialog.getFilterIndex();
            
            // The selection is stored in fileOptions before the validation status is read.
            fileOptions.setSelectedFile(new File(fileName));

            final ValidationStatus status = fileOptions.getValidationStatus();

            if (status.isValid()) {
                if (status.isWarning()) {
                    String warnings = status.getMessage();
                    // Blank or whitespace-only warnings become "". Otherwise they are trimmed and
                    // given a newline, so "File Summary:" always starts its own line. For example,
                    // " bad crc " becomes "bad crc\nFile Summary:\n...".
                    if (warnings == null
                            || warnings.trim().length() == 0) {
                        warnings = ""; //$NON-NLS-1$
                    } else if (warnings.trim().length() > 0) {
                        warnings = warnings.trim() + "\n"; //$NON-NLS-1$
                    }

                    warnings += "File Summary:\n" + //$NON-NLS-1$
                            fileOptions.getSummary();

                    warningLabel.setText("Warnings:");//$NON-NLS-1$
                    warningLabelText.setText(warnings);
                } else {
                    warningLabel.setText(fileOptions.getSummaryLabel());
                    warningLabelText.setText(fileOptions.getSummary());
                }
                doDisplayFile(fileOptions.getSelectedFile());
            } else {
                final String errors = status.getMessage();

                warningLabel.setText("Invalid File:");//$NON-NLS-1$
                warningLabelText.setText(errors);
                // An invalid file empties the path box, and the error text fills the summary area.
                doDisplayFile(null);
            }

        }
    }

    /*----------------------------------------------------
    | Create Control                                      |
    ----------------------------------------------------*/
    /**
     * Creates the widgets for the page
     * 
     * @param parent
     *            The parent of this composite
     */
    public void createControl(final Composite parent) {

        // Registers a monospaced "code" font for the summary text area.
        fontRegistry = JFaceResources.getFontRegistry();
        fontRegistry.put("code", new FontData[] { new FontData("Courier New", 10, //$NON-NLS-1$//$NON-NLS-2$
                SWT.NORMAL) });

        // get the parent and create this composite
        final Composite container = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();

        container.setLayout(layout);
        layout.numColumns = 3;
        layout.verticalSpacing = 9;

        // Source file label
        Label label = new Label(container, SWT.NULL);
        // The leading spaces widen the first column, which also holds the warning label. The &
        // marks the mnemonic.
        label.setText("                    &File:");//$NON-NLS-1$
        label.setAlignment(SWT.RIGHT);

        // Add file display
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.verticalSpan = 1;
        gd.grabExcessHorizontalSpace = true;
        fileDisplay = new Text(container, SWT.BORDER | SWT.SINGLE);
        // The path only changes through Browse. setText still fires the modify listener, so
        // completion is rechecked.
        fileDisplay.setEditable(false);
        fileDisplay.setLayoutData(gd);
        fileDisplay.addModifyListener(new ModifyListener() {
            public void modifyText(final ModifyEvent e) {
                dialogChanged();
            }
        });

        chooseButton = new Button(container, SWT.PUSH);
        chooseButton.setText("Browse...");//$NON-NLS-1$

        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.grabExcessHorizontalSpace = false;
        chooseButton.setLayoutData(gd);
        chooseButton.addSelectionListener(new SelectionListener() {
            public void widgetDefaultSelected(final SelectionEvent e) {
            }

            public void widgetSelected(final SelectionEvent e) {
                showFileChooser();
            }

        });

        warningLabel = new Label(container, SWT.NULL);
        warningLabel.setAlignment(SWT.RIGHT);
        gd = new GridData(GridData.FILL_BOTH);
        gd.grabExcessHorizontalSpace = false;
        gd.grabExcessVerticalSpace = true;
        warningLabel.setLayoutData(gd);

        warningLabelText = new Text(container, SWT.BORDER | SWT.MULTI
                | SWT.V_SCROLL | SWT.H_SCROLL | SWT.WRAP);
        warningLabelText.setFont(fontRegistry.get("code")); //$NON-NLS-1$
        warningLabelText.setEditable(false);
        gd = new GridData(GridData.FILL_BOTH);
        gd.grabExcessHorizontalSpace = true;
        // Spans the path and button columns, so the summary lines up with the path box.
        gd.horizontalSpan = 2;
        gd.grabExcessVerticalSpace = true;
        warningLabelText.setLayoutData(gd);
        // initialize marks the page complete. The real completion state is computed once the page
        // becomes visible.
        initialize();
        dialogChanged();
        setControl(container);
    }

    /**
     * The key is "<prefix>.SourceFilePage.FILE_DIR", or "SourceFilePage.FILE_DIR" when there is no
     * prefix. A missing key yields null, so the chooser then skips the starting directory.
     */
    public void loadSettings() {
        final IDialogSettings settings = getDialogSettings();
        if (settings != null) {
            fileOptions.setFileDir(settings.get((fileOptions
                    .getPreferencesPrefix() != null ? fileOptions
                    .getPreferencesPrefix() + "." : "") //$NON-NLS-1$//$NON-NLS-2$
                    + SourceFilePage.PREF_FILE_DIR)); 
        }
    }

    public void saveSettings() {
        final IDialogSettings settings = getDialogSettings();
        // A null directory is never written, so an earlier stored value survives.
        if (settings != null && fileOptions.getFileDir() != null) {
            settings.put((fileOptions.getPreferencesPrefix() != null ? fileOptions
                    .getPreferencesPrefix() + "." : "") //$NON-NLS-1$ //$NON-NLS-2$
                    + SourceFilePage.PREF_FILE_DIR, fileOptions.getFileDir());
        }
    }

    /*----------------------------------------------------
    | Initialize                                          |
    ----------------------------------------------------*/
    /**
     * Clears the file display and loads the stored settings
     */
    private void initialize() {
        fileDisplay.setText(""); //$NON-NLS-1$
        loadSettings();
        // The page starts out complete
        setPageComplete(true);
    }

    /*----------------------------------------------------
    | Dialog Changed                                      |
    ----------------------------------------------------*/
    /**
     * Updates the page completion status while the page is visible.
     */
    private void dialogChanged() {
        // Completion is only tracked while the page is shown. setVisible decides it when the page
        // is hidden.
        if (getControl() != null && getControl().isVisible()) {
            setPageComplete(isSelectionComplete());
        }
    }

    /**
     * @return If selection meets conditions for page operation completion
     */
    public boolean isSelectionComplete() {
        // You can go next if a file has been selected
        if (fileOptions.getSelectedFile() != null) {
            return true;
        }
        return false;
    }

    /**
     * A hidden page reports complete so the wizard can finish or advance without it. A shown page
     * is complete only once a file is selected.
     */
    @Override
    public void setVisible(final boolean visible) {
        super.setVisible(visible);
        chooseButton.setFocus();
        if (visible) {
            setPageComplete(isSelectionComplete());
        } else {
            // You can advance to the next page even if the file is not found
            setPageComplete(true);
        }
    }
}
