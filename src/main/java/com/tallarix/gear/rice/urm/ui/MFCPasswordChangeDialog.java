/*
 * A modal dialog that collects an old master password, an optional new password with confirmation,
 * a lock option and a set of checked frames for a batch password change. The constructor seeds the
 * state from the first selected frame. createDialogArea builds the widgets and calls valsToUI to
 * push the field values into them. Every edit or check then calls checkProceed, which calls
 * uiToVals to pull widget state back into the fields and sets the OK button. A dispose listener
 * pulls the values once more, so the getters report what the user left when the dialog closed.
 */
package com.tallarix.gear.rice.urm.ui;

import com.tallarix.common.util.NamedChoice;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.param.ParamString;
import com.tallarix.gear.rice.GearRicePlugin;
import com.tallarix.gear.rice.tree.FrameWrapper;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.DecoratingLabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * A dialog for changing the password of a MFC device
 */
public class MFCPasswordChangeDialog  extends TitleAreaDialog {

	/**
	 * Values carried by the NamedChoice entries in the selection combo and switched on in
	 * updateSelection; the combo's display order differs from this numeric order.
	 */
	private static final int CHOICE_SELECT_ALL = 0;
	private static final int CHOICE_SELECT_NONE = 1;
	private static final int CHOICE_SELECT_UNLOCKED = 2;
	private static final int CHOICE_SELECT_LOCKED = 3;
	
	/**
	 * Created lazily in createContents and released only by dispose.
	 */
	private Image titleImage;
	/**
	 * Stays null until createButtonsForButtonBar runs; checkProceed treats null as "too early to
	 * validate".
	 */
	private Button okButton = null;
	
	private ComboViewer selectionCombo;
	private Text oldPasswordWidget;
	private Text newPasswordWidget;
	private Text confirmPasswordWidget;
	private Button enableURMWidget;
	private Button changePasswordWidget;
	private TableViewer frameList;

	/**
	 * Taken from the first selected frame; its value and max length are the reference every other
	 * frame is compared against.
	 */
	private ParamString originalPasswordParam;
	private String originalPasswordValue;
	
	/**
	 * These fields mirror the widgets: valsToUI writes them into the widgets, uiToVals reads them
	 * back, and the getters expose them after the dialog closes.
	 */
	private String oldPassword;
	private String newPassword;
	private String confirmPassword;
	private List<FrameWrapper> frames = new LinkedList<FrameWrapper>();
	private boolean enableURM;
	private boolean changePassword;
	
	/**
	 * Null when the constructor got a null or empty list, which leaves frames empty and the
	 * reference password null.
	 */
	private FrameWrapper firstFrame;

	/**
	 * Utility method to determine if a frame passed in is available for changing the master password
	 * @param originalPasswordValue  the value of the password before modification; null means ignore this check
	 * @param maxPasswordLength  the max length of the original password; negative means ignore this check
	 * @param fw  the frame wrapper object to test for password change
	 * @return  true if this frame wrapper is available for changing its master password
	 */
	public static boolean isPasswordChangeAvailable (String originalPasswordValue, int maxPasswordLength, FrameWrapper fw) {
		// A frame qualifies only if it is connected and online, has a frame object in URM state 1
		// or 2, and has a master password parameter. The parameter must also pass both optional
		// comparisons. Example: maxPasswordLength 8 against a parameter whose max length is 16
		// returns false.
		if ((fw != null) && fw.isConnected() && fw.isOnline()) {
			GearFrame frame = fw.getFrame();
			if (frame != null) {
				int urmState = frame.getURMState();
				if ((urmState == 1) || (urmState == 2)) {
					ParamString passwordParam = frame.getMasterPasswordParam();
					if (passwordParam != null) {
						// A negative length skips this check, so only an exact length match passes
						// otherwise.
						if (((maxPasswordLength >= 0)) && (maxPasswordLength != passwordParam.getMaxLength())) {
							return false;
						}
						// A null reference value skips this check; otherwise the frame's current
						// password must equal it exactly.
						if ((originalPasswordValue != null) &&
								(! originalPasswordValue.equals(passwordParam.getValue(0)))) {
							return false;
						}
						return true;
					}
				}
			}
		}
		return false;
	}
	
	
	/**
	 * Creates a new instance of this dialog that can be used to change master password
	 * @param parentShell The standard parent shell reference
	 * @param selectedFrames The initially selected frames
	 */
	public MFCPasswordChangeDialog(Shell parentShell, List<FrameWrapper> selectedFrames) {
		super(parentShell);
		
		// The caller's list is stored as is, but uiToVals later replaces frames with a fresh list,
		// so the caller's list is not altered by the dialog.
		if ((selectedFrames != null) && !selectedFrames.isEmpty()) {
			this.firstFrame = selectedFrames.iterator().next();
			this.frames = selectedFrames;
		
			int urmState = firstFrame.getFrame().getURMState();
			// State 2 is the state the selection combo calls "locked", so the lock checkbox starts
			// checked only for a locked first frame.
			enableURM = (urmState == 2);
			originalPasswordParam = firstFrame.getFrame().getMasterPasswordParam();
			if (originalPasswordParam != null) {
				originalPasswordValue = originalPasswordParam.getValueAsString(0);
			}
		}
	}

	/**
	 * @see org.eclipse.jface.dialogs.TitleAreaDialog#createContents(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createContents(Composite parent) {
		final Control contents = super.createContents(parent);
		
		setTitle("");
		setTitle("Change Master Password");
		getShell().setText("Change Master Password");
		setMessage("", IMessageProvider.INFORMATION);
		// Names the first frame in the prompt when there is one.
		if (firstFrame == null) {
			setMessage("Please choose and confirm a new master password.", IMessageProvider.INFORMATION);
		} else {
			setMessage("Please choose and confirm a new master password for \""
					+ firstFrame.getDisplayName() + "\".", IMessageProvider.INFORMATION);
		}
		
		// Creating the image only once keeps repeated createContents calls from leaking images.
		if (titleImage == null) {
			titleImage = GearRicePlugin.imageDescriptorFromPlugin("com.tallarix.gear.rice", "icons/openGear-wizard.gif").createImage(true);
		}
		setTitleImage(titleImage);
        return contents;
	}

	/**
	 * Releases the title image.
	 */
	public void dispose() {
		// The null and isDisposed guards let this run more than once; nulling the field makes
		// createContents build a new image next time.
		if ((titleImage != null) && !titleImage.isDisposed()) {
			titleImage.dispose();
			titleImage = null;
		}
	}

	/**
	 * Adds the OK and CANCEL buttons to the button bar.
	 * Updates the enabled state of the OK button.
	 * 
	 * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(Composite)
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		okButton = createButton(parent,
				Window.OK,
				IDialogConstants.OK_LABEL, true);
		createButton(parent,
				Window.CANCEL,
				IDialogConstants.CANCEL_LABEL,
				false);
		// Sets the initial OK state now that the button exists; earlier checks from
		// createDialogArea returned early.
		checkProceed();
	}

	/**
	 * Enables the OK button only when the old password matches, the new password
	 * is confirmed (if being changed) and at least one frame is selected.
	 */
	protected void checkProceed() {
		// JFace builds the dialog area before the button bar, so the setText calls in valsToUI
		// fire modify listeners while okButton is null. Returning here keeps uiToVals from
		// overwriting the fields with half-initialized widget values before they are pushed.
		if (okButton == null) {
			return;
		}
		try {
			uiToVals();
			// If the reference password is null, this never matches, because getText returns a
			// non-null string, so OK stays disabled.
			if (! oldPassword.equals(originalPasswordValue)) {
				okButton.setEnabled(false);
				return;
			}
			// The confirmation only counts while the new password fields are enabled. Example:
			// with the change box checked, new "abc" and confirm "ab" disable OK; with it
			// unchecked, the same text is ignored.
			if (newPasswordWidget.isEnabled() && !newPassword.equals(confirmPassword)) {
				okButton.setEnabled(false);
				return;
			}
			// frames was just rebuilt by uiToVals from the checked rows, so this means no row is
			// checked.
			if (frames.isEmpty()) {
				okButton.setEnabled(false);
				return;
			}
		} catch (RuntimeException e) {
			// do nothing
		}
		okButton.setEnabled(true);
	}

	/**
	 * Creates the main part of this dialog.
     *
     * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    protected Control createDialogArea(final Composite parent) {
    	// Captures the widget contents into the fields as the dialog area is disposed, so the
    	// getters still return the user's input after the dialog closes.
    	parent.addDisposeListener(new DisposeListener() {
    		public void widgetDisposed(DisposeEvent e) {
    			uiToVals();
    		}
    	});

    	Composite retContents = (Composite) super.createDialogArea(parent);
    	// squish a bit.
    	if (retContents.getLayout() instanceof GridLayout) {
    		((GridLayout)retContents.getLayout()).marginWidth = 5;
    	}

        // create composite
        Composite dialogContents = new Composite(retContents, SWT.NONE);
        dialogContents.setLayoutData(new GridData(GridData.FILL_BOTH
                | GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL));
        dialogContents.setFont(parent.getFont());

        GridLayout layout = new GridLayout();
        layout = new GridLayout();
        layout.numColumns = 2;
        layout.verticalSpacing = 5;
        dialogContents.setLayout(layout);

        Label label;
        
        label = new Label(dialogContents, SWT.None);
        label.setText("&Old Password:");
        label.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false, 1, 1));
        oldPasswordWidget = new Text(dialogContents, SWT.PASSWORD | SWT.SINGLE | SWT.BORDER);
        oldPasswordWidget.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 1, 1));
        oldPasswordWidget.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				oldPasswordWidget.selectAll();
			}
        	
        });
        oldPasswordWidget.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				checkProceed();
			}
        	
        });
        
        label = new Label(dialogContents, SWT.None);
        label.setText("");
        label.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false, 1, 1));
        changePasswordWidget = new Button(dialogContents,  SWT.CHECK);
        changePasswordWidget.setText("Change master password");
        changePasswordWidget.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1));
        changePasswordWidget.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				newPasswordWidget.setEnabled(changePasswordWidget.getSelection());
				confirmPasswordWidget.setEnabled(changePasswordWidget.getSelection());
				// Focus moves to the new password only if the old one has already been typed;
				// otherwise the user is sent back to the old password.
				if (newPasswordWidget.isEnabled() && (oldPasswordWidget.getText().length() > 0)) {
					newPasswordWidget.setFocus();
				} else {
					oldPasswordWidget.setFocus();
				}
				checkProceed();
			}
        });
        
        label = new Label(dialogContents, SWT.None);
        label.setText("&New Password:");
        label.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false, 1, 1));
        newPasswordWidget = new Text(dialogContents, SWT.PASSWORD | SWT.SINGLE | SWT.BORDER);
        // The new password may be no longer than the reference parameter allows; without a
        // parameter, SWT's default limit applies.
        newPasswordWidget.setTextLimit((originalPasswordParam != null) ? originalPasswordParam.getMaxLength() : Text.LIMIT);
        newPasswordWidget.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 1, 1));
        // The new and confirm fields start disabled and are enabled only by the change-password
        // checkbox listener.
        newPasswordWidget.setEnabled(false);
        newPasswordWidget.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				newPasswordWidget.selectAll();
			}
        	
        });
        newPasswordWidget.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				checkProceed();
			}
        	
        });
        
        label = new Label(dialogContents, SWT.None);
        label.setText("&Confirm:");
        label.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false, 1, 1));
        confirmPasswordWidget = new Text(dialogContents, SWT.PASSWORD | SWT.SINGLE | SWT.BORDER);
        // The confirmation field uses the same limit as the new password, so a typed match is
        // never truncated differently.
        confirmPasswordWidget.setTextLimit(newPasswordWidget.getTextLimit());
        confirmPasswordWidget.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 1, 1));
        confirmPasswordWidget.setEnabled(false);
        confirmPasswordWidget.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				confirmPasswordWidget.selectAll();
			}
        	
        });
        confirmPasswordWidget.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				checkProceed();
			}
        	
        });
        
        label = new Label(dialogContents, SWT.None);
        label.setText("");
        label.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false, 1, 1));
        enableURMWidget = new Button(dialogContents,  SWT.CHECK);
        enableURMWidget.setText("Prevent unauthorized access to this frame");
        enableURMWidget.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1));
                
        // The table is added to the outer area rather than the two-column grid, so it spans the
        // full dialog width.
        frameList = new TableViewer(retContents, SWT.CHECK | SWT.BORDER);
        frameList.setLabelProvider(new DecoratingLabelProvider(new WorkbenchLabelProvider(), 
        		PlatformUI.getWorkbench().getDecoratorManager().getLabelDecorator()));
        frameList.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL , true, true, 1, 1));
        frameList.setContentProvider(new ArrayContentProvider());
        // The input is every frame wrapper the plugin knows; the filter below narrows it to
        // compatible frames.
        frameList.setInput(GearRicePlugin.getDefault().getFrameWrappers().toArray());
        frameList.addFilter(new ViewerFilter() {
			@Override
			public boolean select(Viewer viewer, Object parentElement,
					Object element) {
				if (element instanceof FrameWrapper) {
					// Every listed frame must share the first frame's current password and max
					// length. If the first frame has no password parameter, 0 is passed, so only
					// frames whose parameter max length is 0 pass.
					return isPasswordChangeAvailable(originalPasswordValue,
							(originalPasswordParam != null) ? originalPasswordParam.getMaxLength() : 0, (FrameWrapper) element);
				}
				return false;
			}
        });
        frameList.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL , true, true, 1, 1));
        // In a CHECK table, toggling a row's checkbox also fires a selection event, so this
        // re-reads the checked rows and revalidates.
        frameList.getTable().addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				checkProceed();
			}
        });

        Composite buttons = new Composite(retContents, SWT.NONE);
        GridLayout gl = new GridLayout(2, false);
        gl.marginWidth = 0;
        buttons.setLayout(gl);
        selectionCombo = new ComboViewer(buttons, SWT.DROP_DOWN | SWT.READ_ONLY);
        NamedChoice selectAllChoice = new NamedChoice(CHOICE_SELECT_ALL,
        		"Select All");
        selectionCombo.add(selectAllChoice);
        selectionCombo.add(new NamedChoice(CHOICE_SELECT_LOCKED,
        		"Select Currently Locked"));
        selectionCombo.add(new NamedChoice(CHOICE_SELECT_UNLOCKED,
        		"Select Currently Unlocked"));

        selectionCombo.add(new NamedChoice(CHOICE_SELECT_NONE,
        		"Select None"));
        // The combo starts on "Select All", which is also what updateSelection assumes when the
        // combo is empty.
        selectionCombo.setSelection(new StructuredSelection(selectAllChoice));
        selectionCombo.getCombo().setLayoutData(new GridData(SWT.FILL, SWT.FILL , true, false, 1, 1));
        
        Button selectButton = new Button(buttons, SWT.PUSH);
        selectButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL , false, false, 1, 1));
        selectButton.setText("Select");
        selectButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The combo only records a choice; nothing changes in the table until this button
				// is pressed.
				updateSelection();
			}
        	
        });
        buttons.setLayoutData(new GridData(SWT.FILL, SWT.FILL , true, false, 1, 1));
        
        label = new Label(retContents, SWT.None);
        label.setAlignment(SWT.CENTER);
        label.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
        label.setText("WARNING: These changes will cause selected MFC(s) to reboot!");
        label.setLayoutData(new GridData(SWT.FILL, SWT.FILL , true, false, 1, 1));
        
        // put the controls in the appropriate initial states
        valsToUI();

        return retContents;
    }
    
    /**
     * Update the list selections based on user input.
     */
    public void updateSelection() {
    	// Defaults to selecting all if the combo has no NamedChoice selected.
    	int selectionType = CHOICE_SELECT_ALL;
    	ISelection sel = selectionCombo.getSelection();
       	if (sel instanceof IStructuredSelection) {
    		if (! sel.isEmpty()) {
    			Object obj = ((IStructuredSelection)sel).getFirstElement();
    			if (obj instanceof NamedChoice) {
    				selectionType = ((NamedChoice)obj).getValue();
    			}
    		}
    	}
    	List<FrameWrapper> newSelection = new LinkedList<FrameWrapper>();
    	for(TableItem item : frameList.getTable().getItems()) {
    		if (item != null) {
    			if (item.getData() instanceof FrameWrapper) {
    				GearFrame gf = ((FrameWrapper)item.getData()).getFrame();
    				if (gf != null) {
    					// State 1 counts as unlocked and state 2 as locked. Example: with "Select
    					// Currently Locked", a row in state 2 is checked and a row in state 1 is
    					// unchecked.
    					int currentState = gf.getURMState();
    					switch(selectionType) {
    					case CHOICE_SELECT_ALL:
    						item.setChecked(true);
    						break;
    					case CHOICE_SELECT_NONE:
    						item.setChecked(false);
    						break;
    					case CHOICE_SELECT_UNLOCKED:
    						item.setChecked(currentState == 1);
    						break;
    					case CHOICE_SELECT_LOCKED:
    						item.setChecked(currentState == 2);
    						break;
    					}
    					// update the actual selection to match the new values of the list
    					// so that uiToVals will update the selection contents to match the
    					// new selection
    					if (item.getChecked()) {
    						newSelection.add((FrameWrapper)item.getData());
    					}
    				}
    			}
    		}
    	}
    	// Replaces the list outright; frames from the earlier selection that no longer have a
    	// visible checked row are dropped. OK then follows the new selection.
    	frames = newSelection;	// we rebuilt the list
    	checkProceed();
    }

    /**
     * Update the internal values from the current Values.
     */
	protected void uiToVals() {
		// Reads every widget into its field and rebuilds frames from scratch, so the result always
		// reflects only the visible checked rows.
		newPassword = newPasswordWidget.getText();
		confirmPassword = confirmPasswordWidget.getText();
		enableURM = enableURMWidget.getSelection();
		oldPassword = oldPasswordWidget.getText();
		changePassword = changePasswordWidget.getSelection();
		List<FrameWrapper> newSelection = new LinkedList<FrameWrapper>();
    	for(TableItem item : frameList.getTable().getItems()) {
    		if (item != null) {
    			if (item.getChecked() && (item.getData() != null) && (item.getData() instanceof FrameWrapper)) {
    				newSelection.add((FrameWrapper)item.getData());
    			}
    		}
    	}
    	frames = newSelection;
	}
	
	/**
     * Update the UI element's displays from the internal values
     */
	protected void valsToUI() {
		// update the UI elements
		oldPasswordWidget.setText((oldPassword == null) ? "" : oldPassword);
		newPasswordWidget.setText((newPassword == null) ? "" : newPassword);
		confirmPasswordWidget.setText((confirmPassword == null) ? "" : confirmPassword);
		enableURMWidget.setSelection(isEnableURM());
		changePasswordWidget.setSelection(isChangePassword());
		for(TableItem item : frameList.getTable().getItems()) {
    		if ((item != null) && (item.getData() != null)) {
				// Rows are checked by list membership, using FrameWrapper equality. Selected
				// frames that the filter hid get no row, so the next uiToVals drops them.
				item.setChecked(frames.contains(item.getData()));
    		}
    	}
		// Only takes effect once the OK button exists.
		checkProceed();
		// If a matching old password was preset, focus skips ahead to the change-password
		// checkbox.
		if ((originalPasswordValue != null) && (originalPasswordValue.equals(oldPassword))) {
			changePasswordWidget.setFocus();
		} else {
			oldPasswordWidget.setFocus();
		}
	}
	
	
	/* Simple accessor methods */

	public String getNewPassword() {
		return newPassword;
	}

	/**
	 * Setters for state shown in the widgets take effect only if called before the dialog area is
	 * built, because valsToUI copies the fields into the widgets once, at creation.
	 */
	public void setNewPassword(String newPassword) {
		this.newPassword = newPassword;
	}

	public String getConfirmPassword() {
		return confirmPassword;
	}

	public void setConfirmPassword(String confirmPassword) {
		this.confirmPassword = confirmPassword;
	}

	/**
	 * Before the dialog opens, this is the list given to the constructor; after any validation or
	 * close, it is a new list of the rows that were checked.
	 */
	public List<FrameWrapper> getFrames() {
		return frames;
	}

	public void setFrames(List<FrameWrapper> frames) {
		this.frames = frames;
	}

	public boolean isEnableURM() {
		return enableURM;
	}

	public void setEnableURM(boolean enableURM) {
		this.enableURM = enableURM;
	}

	public String getOldPassword() {
		return oldPassword;
	}

	public void setOldPassword(String oldPassword) {
		this.oldPassword = oldPassword;
	}

	public boolean isChangePassword() {
		return changePassword;
	}

	public void setChangePassword(boolean changePassword) {
		this.changePassword = changePassword;
	}
}
