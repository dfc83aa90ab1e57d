/*
 * Shows a frame's configuration page in an embedded SWT browser inside an Eclipse editor, with a
 * refresh button above it. init checks the input type and builds a decorating label provider whose
 * change events refresh the cached title image. createPartControl builds the controls and
 * registers for delayed input. When the input delivers a FrameWrapper, inputInitialized stores it
 * and createFramePage attaches status, identifier and tree listeners that all feed
 * updateInformation, which does its work on the UI thread. Until then a placeholder page is shown.
 * unload disposes the controls and detaches the listeners but keeps the parent, so reload can
 * rebuild through createPartControl.
 */
package com.tallarix.gear.rice.editors;

import com.tallarix.common.oglml.utils.IUnloadable;
import com.tallarix.common.oglml.utils.UnloadableException;
import com.tallarix.gear.rice.tree.FrameWrapper;
import com.tallarix.rice.dashboardsuite.editor.IDelayedInput;
import com.tallarix.rice.dashboardsuite.editor.IDelayedInputListener;
import com.tallarix.rice.dashboardsuite.editor.IdentifiableObjectEditorInput;
import com.tallarix.rice.dashboardsuite.identifiable.IIdentifiableObjectListener;
import com.tallarix.rice.dashboardsuite.identifiable.IdentifiableObjectEvent;
import com.tallarix.rice.dashboardsuite.tree.ITreeObjectListener;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.util.IStatusListener;
import com.tallarix.rice.dashboardsuite.util.IStatusProvider;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.DecoratingLabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.LabelProviderChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.eclipse.ui.part.EditorPart;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The editor meant to contain the framePage.  
 *
 */
public class FrameEditor extends EditorPart implements IDelayedInputListener, IUnloadable {

	/**
	 * The id of this editor.
	 */
	public static final String ID = "com.tallarix.gear.rice.editors.FrameEditor"; //$NON-NLS-1$
	
	/**
	 * The editors logger
	 */
	private static Logger cat = LoggerFactory.getLogger(FrameEditor.class);
	
	/**
	 * The framewrapper contained in the editor.
	 */
	private FrameWrapper frameW;
	
	/**
	 * The main composite.
	 */
	private Composite top = null;
	
	/**
	 * The status listener.
	 */
	private IStatusListener statusListener = null;

	/**
	 * The tree object listener.
	 */
	private ITreeObjectListener treeObjectListener = null;
	
	/**
	 * The identifiable object listener.
	 */
	private IIdentifiableObjectListener identifiableObjectListener = null;

	/**
	 * The browser where the frame runs.
	 */
	private Browser browser;
	
	/**
	 * A refresh button.
	 */
	private Button refreshButton;
	
	/**
	 * The editor label provider.
	 */
	private LabelProvider labelProvider;
	
	/**
	 * The label provider listener.
	 */
	private ILabelProviderListener lpListener;
	
	/**
	 * The cached title image.
	 */
	private Image imageCache;
	
	/**
	 * Check for unloading.
	 */
	private boolean unloaded = false;
	
	/**
	 * Keep track of the parent when unloaded.
	 */
	private Composite rememberParent;
	
	/**
	 * Saving is not supported.
	 */
	public void doSave(IProgressMonitor monitor) {
		// no
	}

	/**
	 * Saving is not supported.
	 */
	public void doSaveAs() {
		// no
	}

	/**
	 * The editor is never dirty.
	 */
	public boolean isDirty() {
		// Returning false means the workbench never prompts to save this editor on close.
		return false;
	}

	/**
	 * Saving is not supported.
	 */
	public boolean isSaveAsAllowed() {
		return false;
	}

	
	/**
	 * Initializes this editor with the workbench site and input.
	 * 
	 * @param site is the editor site.
	 * @param input is the editor input
	 * @throws PartInitException if there is an initialization exception
	 */
	public void init(IEditorSite site, IEditorInput input)
			throws PartInitException {
		// Site and input are stored before the type check because the label provider below reaches
		// the decorator manager through getSite.
		setSite(site);
		setInput(input);
		
		// Every later cast of getEditorInput to IdentifiableObjectEditorInput depends on this
		// check.
		if (!(input instanceof IdentifiableObjectEditorInput))
			throw new PartInitException("Invalid editor input"); //$NON-NLS-1$
	
		// Wrapping the workbench label provider in a decorating one adds decorator overlays to
		// images, and decorator updates arrive as label-change events handled by the listener
		// below.
		labelProvider = new DecoratingLabelProvider(new WorkbenchLabelProvider(),
				getThis().getSite().getWorkbenchWindow().getWorkbench().getDecoratorManager());
	    
		lpListener= new ILabelProviderListener() {
			public void labelProviderChanged(LabelProviderChangedEvent event) {
				Object[] elems = event.getElements();
				for (int i= 0; i < elems.length; i++) {
					// Only events naming this editor's wrapper matter; the first match refreshes
					// the cached image and fires PROP_TITLE so the workbench re-reads
					// getTitleImage, then the loop stops.
					if(elems[i].equals(frameW)) {
						imageCache = labelProvider.getImage(frameW);
						firePropertyChange(PROP_TITLE);
						break;
					}
				}
			}
		};
		// The listener is removed again in dispose, before the provider itself is disposed.
		labelProvider.addListener(lpListener);
	}
	
	/**
	 * Get the primary identifier of the editor input.
	 * 
	 * @return the identifier.
	 */
	private String getIdentifier() {
		// The cast holds because init rejects any other input type.
		return ((IdentifiableObjectEditorInput)getEditorInput()).getPrimaryIdentifier();
	}

	/**
	 * Create the frame page.
	 */
	private void createFramePage() {
		// Status changes pass false, so the browser is re-pointed only if its current URL no
		// longer starts with the config URL.
		statusListener = new IStatusListener() {
			public void statusChanged(IStatusProvider provider, int statusLevel, String message) {
				updateInformation(false);
			}
		};
		
		// Identifier changes pass true, so the browser reloads the config URL even if it is
		// already showing it.
		identifiableObjectListener = new IIdentifiableObjectListener() {
			public void identifiersChanged(IdentifiableObjectEvent event) {
				updateInformation(true);
			}

			// Registers again for delayed input so a later delivery can reach inputInitialized;
			// the placeholder is shown only while frameW is still null.
			public void objectClosed(IdentifiableObjectEvent event) {
				((IDelayedInput)getThis().getEditorInput()).addDelayedInputListener(getThis());

				if(frameW == null) {
					getThis().setPartName(getEditorInput().getName());
					
					browser.setText("<html><body><center><strong>Attempting to locate frame...</strong><br/>"+getEditorInput().getName()+"<br/>"+((IdentifiableObjectEditorInput)getEditorInput()).getPrimaryIdentifier()+"</center></body></html>"); //$NON-NLS-1$
				}
			}
		};
		
		treeObjectListener = new ITreeObjectListener() {
			public void treeObjectClosed(TreeObject obj) {
				// nothing
			}
			
			public void treeObjectUpdated(TreeObject obj) {
				updateInformation(false);
			}
			
			public void replaceTreeObject(TreeObject oldObject, TreeObject newObject) {
				// nothing
			}
		};

		// These listeners are attached only after inputInitialized has set frameW; dispose and
		// unload detach the same three instances.
		frameW.addStatusListener(statusListener);
		frameW.addIdentifiableObjectListener(identifiableObjectListener);
		frameW.addTreeObjectListener(treeObjectListener);
		
		// Performs the first update at once, so the browser loads the config URL if the frame
		// already has one.
		updateInformation(false);
	}

	/**
	 * Create the part controls
	 * {@inheritDoc}
	 */
	@Override
	public void createPartControl(Composite parent) {
		// Kept so reload can rebuild the controls on the same parent after unload has disposed
		// top.
		rememberParent = parent;
		// A single column with no margins or spacing stacks the button above the browser, edge to
		// edge.
		GridLayout layout = new GridLayout();
		layout.makeColumnsEqualWidth = true;
		layout.numColumns = 1;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;

		top = new Composite(parent, SWT.NONE);
		top.setLayout(layout);

		GridData gridData = new GridData();
		
		gridData.verticalAlignment = GridData.FILL;
		gridData.horizontalAlignment = SWT.FILL;
		// The button does not take extra height; the browser below takes all of it.
		gridData.grabExcessVerticalSpace = false;
		gridData.grabExcessHorizontalSpace = true;
		refreshButton = new Button(top, SWT.PUSH | SWT.FLAT);
		refreshButton.setText("Refresh"); //$NON-NLS-1$
		refreshButton.setLayoutData(gridData);

		refreshButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				// nothing here
			}

			public void widgetSelected(SelectionEvent e) {
				refreshPage();
			}
		});
		
		browser = new Browser(top, SWT.NONE);
		// Listen for a delayed input deliverance.  
		((IDelayedInput)getEditorInput()).addDelayedInputListener(this);
		
		// Until inputInitialized supplies the wrapper, the tab shows the input name and the
		// browser shows a placeholder with the name and primary identifier.
		if(frameW == null) {
			setPartName(getEditorInput().getName());
			
			browser.setText("<html><body><center><strong>Attempting to locate frame...</strong><br/>"+getEditorInput().getName()+"<br/>"+((IdentifiableObjectEditorInput)getEditorInput()).getPrimaryIdentifier()+"</center></body></html>"); //$NON-NLS-1$
		}
		
		gridData = new GridData();
		gridData.verticalAlignment = GridData.FILL;
		gridData.horizontalAlignment = SWT.FILL;
		// The browser grabs the remaining space in both directions.
		gridData.grabExcessVerticalSpace = true;
		gridData.grabExcessHorizontalSpace = true;
		browser.setLayoutData(gridData);
	}
	
	/**
	 * Refresh the page.
	 */
	protected void refreshPage() {
		// Forcing relocation points the browser at the config URL with a new timestamp parameter;
		// refresh then reloads the current page.
		updateInformation(true);
		browser.refresh();
	}
	
	/**
	 * Clean up.
	 */
	@Override
	public void dispose() {
		((IdentifiableObjectEditorInput)getEditorInput()).editorClosed();
		// frameW stays null if the input never delivered a FrameWrapper, and then no listeners
		// were added.
		if(frameW != null) {
			frameW.removeStatusListener(statusListener);
			frameW.removeIdentifiableObjectListener(identifiableObjectListener);
			frameW.removeTreeObjectListener(treeObjectListener);
		}
		labelProvider.removeListener(lpListener);
		labelProvider.dispose();
		// top and refreshButton are null while the editor is unloaded
		if(top != null)
			top.dispose();
		if(refreshButton != null)
			refreshButton.dispose();
        super.dispose();
    }

	/**
	 * Update the information.
	 * 
	 * @param forcePageRelocate true to force relocating the frame, false to not
	 */
	public void updateInformation(final boolean forcePageRelocate) {
		// Once unload or dispose has removed the controls there is nothing to update.
		if(top == null || top.isDisposed())
			return;
		
		Runnable runnable = new Runnable() {
			public void run() {
				// Checked again because, when posted with asyncExec, the controls may have been
				// disposed by the time this runs.
				if(top != null && !top.isDisposed()) {
					// Reads the field once, so all the checks and uses below see the same wrapper.
					FrameWrapper frameW = FrameEditor.this.frameW;
					if(frameW != null && frameW.getFrame() != null && frameW.getFrame().hasConfigURL()
							&& browser != null && !browser.isDisposed()) {
						setPartName(frameW.getDisplayName() + " (" + frameW.getFrame().getConfigURL().replaceFirst("^[a-zA-Z]+://", "") + ")"); //$NON-NLS-1$ //$NON-NLS-2$
						String configURL = frameW.getFrame().getConfigURL();
						if((configURL != null) && 
							(forcePageRelocate || browser.getUrl() == null || !(browser.getUrl().startsWith(configURL)))) {
							if(configURL.indexOf('?')<0) {
								configURL = configURL + "?dbreftime=" + System.currentTimeMillis(); //$NON-NLS-1$
							} else {
								configURL = configURL + "&dbreftime=" + System.currentTimeMillis(); //$NON-NLS-1$
							}
							// Stops any load in progress before navigating to the new URL.
							browser.stop();
							browser.setUrl(configURL);
						}
							
						if(imageCache == null) {
							imageCache = labelProvider.getImage(frameW);
						} else {
							labelProvider.getImage(frameW);
						}
					} else if(frameW != null && (frameW.getFrame() == null || !frameW.getFrame().hasConfigURL())) {
						// The wrapper is known but has no frame or config URL yet, so the
						// placeholder is shown again.
						getThis().setPartName(getEditorInput().getName());

						browser.setText("<html><body><center><strong>Attempting to locate frame...</strong><br/>"+getEditorInput().getName()+"<br/>"+((IdentifiableObjectEditorInput)getEditorInput()).getPrimaryIdentifier()+"</center></body></html>"); //$NON-NLS-1$
					} else {
						// With no wrapper the title comes from the primary identifier, with each
						// "<br>" replaced by " - ".
						setPartName("Unknown Frame (" + getIdentifier().replace("<br>", " - ") + ")"); //$NON-NLS-1$
					}
					
					// Makes the workbench re-read both the part name and the title image.
					firePropertyChange(IWorkbenchPart.PROP_TITLE);
				}
			}
		};

		// A non-null current display means the caller is on a UI thread, so the update runs now;
		// otherwise it is queued on top's display.
		if(Display.getCurrent() != null) {
			runnable.run();
		} else {
			top.getDisplay().asyncExec(runnable);
		}
	}

	/**
	 * Get this editor.
	 * @return this editor.
	 */
	private FrameEditor getThis() {
		return this;
	}
	
	/**
	 * Close the editor.
	 */
	public void closeEditor() {
		// Closing is queued with asyncExec so it runs on the UI thread whichever thread calls
		// this; nothing happens once the controls are gone.
		if(top != null && !top.isDisposed()) {
			top.getDisplay().asyncExec(new Runnable() {
				public void run() {
					getSite().getWorkbenchWindow().getActivePage().closeEditor(getThis(), true);
				}});
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setFocus() {
		// browser is null while the editor is unloaded.
		if(browser != null)
			browser.setFocus();
	}

	/**
	 * Input is initialized.
	 * {@inheritDoc}
	 */
	public void inputInitialized(IDelayedInput input) {
		// Only a FrameWrapper builds the frame page; any other object leaves the placeholder in
		// place.
		if(input instanceof IdentifiableObjectEditorInput) {
			IdentifiableObjectEditorInput editorInput = (IdentifiableObjectEditorInput)input;
			if(editorInput.getIdentifiableObject() instanceof FrameWrapper) {
				frameW = (FrameWrapper) editorInput.getIdentifiableObject();
				createFramePage();
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Object getAdapter(Class adapter) {
		Object adapted = super.getAdapter(adapter);

		// Falls back to the editor input's own adapters when the part supplies none.
		if ((adapted == null) && (getEditorInput() instanceof IAdaptable)) {
			adapted = ((IAdaptable) getEditorInput()).getAdapter(adapter);
		}

		return adapted;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Image getTitleImage() {
		// The part's default image is used until the label provider has supplied one.
		if(imageCache != null) {
			return imageCache;
		}
		return super.getTitleImage();
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isUnloadable() {
		return !isUnloaded();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void unload() throws UnloadableException {
		// A second unload while already unloaded does nothing.
		if(!isUnloadable()) {
			return;
		}
		
		// Off the UI thread the call posts itself to top's display and returns, and any exception
		// from the retry is only logged; if top is null nothing happens.
		if(Display.getCurrent() == null) {
			if(top != null) {
				top.getDisplay().asyncExec(new Runnable() {
					public void run() {
						try {
							unload();
						} catch(UnloadableException e) {
							cat.warn("Unable to unload panel " + e.getMessage()); //$NON-NLS-1$
						}
					}
				});
			}
			return;
		}
		unloaded = true;

		if(frameW != null) {
			frameW.removeStatusListener(statusListener);
			frameW.removeIdentifiableObjectListener(identifiableObjectListener);
			frameW.removeTreeObjectListener(treeObjectListener);
		}
		// Disposing top also disposes the browser and button inside it; the fields are then
		// nulled, which makes updateInformation, setFocus and dispose skip them.
		top.dispose();
		browser = null;
		top = null;
		refreshButton = null;
		// The "^" prefix marks the tab as unloaded.
		setPartName("^" + getEditorInput().getName()); //$NON-NLS-1$
	}

	/**
	 * {@inheritDoc}
	 */
	public void reload() throws UnloadableException {
		if(!isUnloaded()) {
			return;
		}
		// Same thread hop as unload, but through rememberParent because top is null while
		// unloaded.
		if(Display.getCurrent() == null) {
			if(rememberParent != null) {
				rememberParent.getDisplay().asyncExec(new Runnable() {
					public void run() {
						try {
							reload();
						} catch(UnloadableException e) {
							cat.warn("Unable to reload panel " + e.getMessage()); //$NON-NLS-1$
						}
					}
				});
			}
			return;
		}
		// Rebuilds top, button and browser and registers for delayed input again; the placeholder
		// is skipped when frameW is already set.
		createPartControl(rememberParent);
		// Lays out the parent so the newly created composite gets a size.
		top.getParent().layout();
		unloaded = false;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isUnloaded() {
		return unloaded;
	}

}
