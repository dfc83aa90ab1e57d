/*
 * Hosts a Swing user interface inside a DeviceEditor through an SWTSwingFriendlyFrame.
 * createPartControl creates the frame, whose SWT callback builds the inherited part controls.
 * Building the page is left to subclass hooks that run on the Swing event dispatch thread and are
 * followed by a hard refresh, while updateInformation runs on the calling thread. dispose passes
 * AWT cleanup to that thread before disposing the frame and the base editor. contributeHelp stores
 * a help context ID, and getAdapter turns it into an IContextProvider.
 */
package com.tallarix.gear.rice.editors;

import com.tallarix.common.lnf.rice.util.SWTSwingFriendlyFrame;
import com.tallarix.gear.rice.tree.IDeviceWrapper;
import com.tallarix.rice.dashboardsuite.help.IHelpProvider;

import javax.swing.SwingUtilities;

import org.eclipse.core.runtime.Assert;
import org.eclipse.help.HelpSystem;
import org.eclipse.help.IContext;
import org.eclipse.help.IContextProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public abstract class SwingDeviceEditor extends DeviceEditor {

    /**
     * Null until createPartControl runs, and getFrame returns it as it stands.
     */
    private SWTSwingFriendlyFrame swingFrame;
    /**
     * Set by contributeHelp; getAdapter answers IContextProvider only once this is set.
     */
    private String helpContextID = null;

    protected abstract void createDevicePageInEDT(IDeviceWrapper device);

    protected abstract void createUnknownDevicePageInEDT();

    public SwingDeviceEditor() {
        super();
    }

    public SWTSwingFriendlyFrame getFrame() {
        return swingFrame;
    }

    /**
     * The base version only asserts the thread; subclasses override it to release Swing resources
     * there.
     */
    protected void disposeAWTInEDT() {
        Assert.isTrue(SwingUtilities.isEventDispatchThread());
    }

    @Override
    public void dispose() {
        // Off the dispatch thread the AWT cleanup is queued, so it can run after the frame and the
        // base editor below are already disposed.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    disposeAWTInEDT();
                }
            });
        } else {
            disposeAWTInEDT();
        }
        swingFrame.dispose();

        super.dispose();
    }

    /**
     * Creates the Swing-friendly frame inside the given parent; the inherited
     * part control is created through the frame's SWT callback.
     *
     * @param parent the parent Composite to contain the part's control
     */
    public void createPartControl(final Composite parent) {

        // The inherited controls are built by this callback, at whatever point the frame runs it.
        swingFrame = SWTSwingFriendlyFrame.createWithSWTCallback(parent, new Runnable() {
            public void run() {
                SwingDeviceEditor.super.createPartControl(parent);
            }
        });
    }

    /**
     * Create the page from the device wrapper.  The default
     * implementation calls <code>createDevicePageInEDT</code> from
     * the event dispatch thread.
     *
     * @param deviceW is the device wrapper used to create the page.
     */
    protected void createDevicePage(final IDeviceWrapper deviceW) {
        Runnable runnable = new Runnable() {
            public void run() {
                SWTSwingFriendlyFrame frame = getFrame();
                if (frame != null) {
                    // The "part" client property lets Swing code reach this editor from the
                    // frame's root pane.
                    frame.getRootPane().putClientProperty("part", SwingDeviceEditor.this); //$NON-NLS-1$
                }

                createDevicePageInEDT(deviceW);
                hardRefreshInEDT();
            }
        };
        // Runs at once on the dispatch thread, otherwise it is queued; when queued,
        // updateInformation below runs before the page exists.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(runnable);
        } else {
            runnable.run();
        }
        updateInformation();
    }

    protected void hardRefreshInEDT() {
        // Hiding and then showing the root pane makes Swing revalidate and repaint it with the
        // newly added content.
        getFrame().getRootPane().setVisible(false);
        getFrame().getRootPane().setVisible(true);
    }

    /**
     * Create the page if the device wrapper is null.  The default
     * implementation calls <code>createUnknownDevicePageInEDT</code> from
     * the event dispatch thread.
     */
    protected void createUnknownDevicePage() {
        Runnable runnable = new Runnable() {
            public void run() {
                createUnknownDevicePageInEDT();
                hardRefreshInEDT();
            }
        };
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(runnable);
        } else {
            runnable.run();
        }
        updateInformation();
    }

    protected void contributeHelp(IHelpProvider device) {
        // Must run on the SWT UI thread because it touches the frame's composite.
        Assert.isTrue(Display.getCurrent() != null);
        SWTSwingFriendlyFrame frame = getFrame();
        if (frame != null && !frame.isDisposed()) {
            helpContextID = device.getContextID();
            PlatformUI.getWorkbench().getHelpSystem().setHelp(frame.getComposite(), helpContextID);
        }
    }

    @SuppressWarnings("unchecked") //$NON-NLS-1$
    @Override
    public Object getAdapter(Class adapter) {
        // Applies only once a context ID is set; if the help system has no context for it, the
        // adapter falls back to super.
        if (IContextProvider.class.equals(adapter) && helpContextID != null) {
            final IContext context = HelpSystem.getContext(helpContextID);
            if (context == null) {
                return super.getAdapter(adapter);
            }
            return new IContextProvider() {
                public IContext getContext(Object target) {
                    return context;
                }

                public int getContextChangeMask() {
                    // A mask of 0 means no change triggers a new query for the context.
                    return 0;
                }

                public String getSearchExpression(Object target) {
                    return null;
                }
            };
        }
        return super.getAdapter(adapter);
    }

    @Override
    public void setFocus() {
        super.setFocus();
        // The Swing frame takes focus after the inherited controls, unless it is already disposed.
        if (!getFrame().isDisposed()) {
            getFrame().setFocus();
        }
    }
}
