/*
 * Uploads one file to many devices at once and shows their progress in an SWT view.
 * setCheckedDevices turns the selected online devices into per-device upload dialogs, each with an
 * HTTP or OGP sender. send then starts a polling thread that folds their progress into one overall
 * monitor, plus worker runnables that take dialogs from a shared queue under a global limit and a
 * per-frame limit. Each finished upload's result string goes to the UI thread, where a
 * CompletionInfo swaps the dialog's progress widgets for a coloured status line and may reboot the
 * device or offer a reboot button. Done, cancel availability and resolved reboots are published as
 * property change events, and setCheckedDevices must run before send.
 */
package com.tallarix.gear.rice.wizards.batchupload.progress;

import com.tallarix.common.connection.util.IQueueThread;
import com.tallarix.common.connection.util.QueueThread;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.device.OgpDevice;
import com.tallarix.gear.ogp.FileUpload;
import com.tallarix.gear.rice.GearRicePlugin;
import com.tallarix.gear.rice.wizards.paramrestore.tree.DeviceNode;
import com.tallarix.gear.upload.FileSenderHTTP;
import com.tallarix.gear.upload.FileSenderOGP;
import com.tallarix.gear.upload.IFileSender;
import com.tallarix.rice.dashboardsuite.ui.IProgressMonitorDashBoard;
import com.tallarix.rice.dashboardsuite.ui.ProgressComposite;
import com.tallarix.rice.dashboardsuite.ui.ProgressMonitorUI;
import com.tallarix.rice.dashboardsuite.util.validator.ValidationStatus;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for running multiple file uploads.
 */
public class UpgradeProgressRunner {
    /**
     * Logs an upload file that cannot be read as an OGP upload, failures while building senders,
     * and exceptions thrown during an upload.
     */
    private static Logger           cat = LoggerFactory.getLogger(UpgradeProgressRunner.class);

    /*
     * Constants
     */

    public static final String      SYS_PROP_OLD_UPLOAD            = "openGear.oldUpload";                                    //$NON-NLS-1$
    /**
     * System property that send reads for the global cap on concurrent uploads; a missing,
     * unparsable, zero or negative value leaves DEFAULT_MAX_UPLOADS in place.
     */
    public static final String      SYS_PROP_MAX_UPLOADS           = "openGear.maxUploads";                                   //$NON-NLS-1$
    /**
     * System property for the cap on concurrent uploads to devices sharing one frame, keyed by the
     * frame's primary identifier; bad values fall back to DEFAULT_MAX_UPLOADS_PER_FRAME the same
     * way.
     */
    public static final String      SYS_PROP_MAX_UPLOADS_PER_FRAME = "openGear.maxUploadsPerFrame";                           //$NON-NLS-1$
    public static final int         DEFAULT_MAX_UPLOADS            = 5;
    public static final int         DEFAULT_MAX_UPLOADS_PER_FRAME  = 2;

    /**
     * Property names fired through propSupport. PropertyChangeSupport drops an event whose old and
     * new values are equal, so listeners hear only real changes.
     */
    public static final String      PROP_CANCEL_ENABLED            = "cancelEnabled";                                         //$NON-NLS-1$
    public static final String      PROP_DONE                       = "done";                                                  //$NON-NLS-1$
    public static final String      PROP_REBOOTS_RESOLVED           = "rebootsResolved";                                       //$NON-NLS-1$
    public static final String      PROP_AUTO_CLOSE_PREFERENCE      = "autoClose";                                             //$NON-NLS-1$

    /**
     * Defaults to "Started " plus the short date and time at construction, so runners started at
     * different moments group under different titles.
     */
    private String title;

    /**
     * Only stored here and announced through PROP_AUTO_CLOSE_PREFERENCE; acting on it is left to
     * listeners.
     */
    private boolean                 autoClosePreference            = false;

    /**
     * true = so far so good, false = we found something not ok
     */
    private boolean                 errorFree                      = true;

    /**
     * Get title for grouping of upgrade progress dialogs.
     *
     * @return the title of this instance.
     */
    public String getTitle() {
        return title;
    }

    /**
     * Set title for grouping of upgrade progress dialogs.
     *
     * @param title the title to set
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /*
     * Members
     */

    private Collection<CompletionInfo>         unresolvedReboots =
        new CopyOnWriteArrayList<CompletionInfo>();

    /**
     * Maps each finished dialog to its completion view. setDone fills it on the UI thread, and
     * addControls checks it to choose between a completion line and a live progress bar.
     */
    private Map<ProgressMonitorFileUploadDialog,CompletionInfo> completionInfo =
        new HashMap<ProgressMonitorFileUploadDialog,CompletionInfo>();


    /**
     * Sums every device's progress; its canceled flag also ends the polling loop in send and makes
     * isDone report true.
     */
    private ProgressMonitorUI                 overallProgress =
        new ProgressMonitorUI(true);

    /**
     * Filled by setCheckedDevices. send copies it into the worker queue, so dialogs added after
     * send are never uploaded, and its size fixes the overall task total.
     */
    private Collection<ProgressMonitorFileUploadDialog> individualProgressCol =
        new LinkedList<ProgressMonitorFileUploadDialog>();

    /**
     * Every event this class fires is delivered on the thread that caused it, which for done and
     * cancelEnabled is the polling thread started by send.
     */
    private PropertyChangeSupport      propSupport     = new PropertyChangeSupport(this);
    private boolean                    done            = false;

    /**
     * Prompt the user on the reboot recommendation of devices.
     *
     * @param shell - the shell to use
     * @param numDevices - the number of devices needing reboot
     * @return The user response, which will be one of: SWT.YES SWT.NO SWT.CANCEL
     */
    public static int promptForReboots(Shell shell, int numDevices) {
        // With no devices to reboot, no dialog is shown and YES is returned so callers carry on as
        // if the user agreed.
        if (numDevices > 0) {
            MessageBox mb = new MessageBox(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO | SWT.CANCEL);
            mb.setText("Reboot Question");
            mb.setMessage(new StringBuilder().append(numDevices).append(" device(s) need to reboot.\n").append("Reboot them now?").toString());
            int choice = mb.open();
            // Any result other than YES or NO, such as CANCEL, is reported as CANCEL.
            switch (choice) {
                case SWT.YES:
                    return SWT.YES;
                case SWT.NO:
                    return SWT.NO;
                case SWT.CANCEL:
                default:
                    return SWT.CANCEL;
            }
        }
        return SWT.YES;
    }

    /**
     * UpgradeProgressRunner constructor.
     */
    public UpgradeProgressRunner () {
        // The locale's short date and time style keeps the title compact for grouping progress
        // views.
        title  = new StringBuilder()
        .append("Started ")
        .append(SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT).format(new Date(System.currentTimeMillis())))
        .toString();
    }

    /**
     * Cancel availability lives in the overall monitor rather than in a field here, so this
     * reflects whatever the polling thread last set.
     */
    public boolean isCancelEnabled() {
        return overallProgress.isCancelEnabled();
    }

    public boolean isCanceled() {
        return overallProgress.isCanceled();
    }

    /**
     * @param cancelEnabled - boolean
     */
    public void setCancelEnabled(boolean cancelEnabled) {
        // Fires only on an actual change; since the value is boolean, the old value is always the
        // negation of the new one.
        if (cancelEnabled != overallProgress.isCancelEnabled()) {
            overallProgress.setCancelEnabled(cancelEnabled);
            propSupport.firePropertyChange(PROP_CANCEL_ENABLED, !cancelEnabled, cancelEnabled);
        }
    }

    public boolean isDone() {
        // A canceled overall monitor counts as done even if worker threads are still finishing
        // their current upload.
        if (!done && (overallProgress==null || !overallProgress.isCanceled())) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * @param done - boolean
     */
    public void setDone(boolean done) {
        // Guarded so PROP_DONE fires once when the polling thread sets it, not on every repeated
        // call.
        if (done != this.done) {
            this.done = done;
            propSupport.firePropertyChange(PROP_DONE, !done, done);
        }
    }

    /**
     * Builds the view under parent: the overall progress bar on top and a vertically scrolling
     * list below with one row per dialog. Can be called again later to build another copy;
     * finished rows are rebuilt from stored completion info.
     */
    public Composite addControls(Composite parent) {
        Composite top = new Composite(parent, SWT.NONE);
        GridLayout gridLayout = new GridLayout(1, false);
        gridLayout.horizontalSpacing=0;
        gridLayout.verticalSpacing=1;
        gridLayout.marginHeight=0;
        gridLayout.marginWidth=0;
        top.setLayout(gridLayout);

        // The overall bar stretches horizontally but keeps its natural height; the scrolled list
        // below takes all remaining vertical space.
        overallProgress.createProgressComposite(top, SWT.NONE).getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
        ScrolledComposite scrollContainer = new ScrolledComposite(top, SWT.V_SCROLL | SWT.BORDER);

        final Composite scroller = new Composite(scrollContainer, SWT.NONE);

        // Wrapped labels change height with width, so the scroll area's minimum height must follow
        // the scroller's width. Resize events are coalesced: while one recalculation is pending,
        // further events are ignored.
        scroller.addListener(SWT.Resize, new Listener() {
            boolean awaitingResize = false;
            int width = -1;
            int height = -1;

            @Override
            public void handleEvent(Event e) {
                if (awaitingResize) {
                    return;
                }

                // The flag is set before posting, so a burst of resize events during one layout
                // pass queues a single asyncExec.
                awaitingResize = true;
                Display.getCurrent().asyncExec(new Runnable() {
                    public void run() {
                        // The view may be closed before the posted runnable runs; touching a
                        // disposed ScrolledComposite would throw.
                        if( scrollContainer.isDisposed() ) return;
                        awaitingResize = false;

                        int newWidth = scroller.getSize().x;
                        int newHeight = scroller.getSize().y;
                        // The new minimum height is computed for the current width, so rows whose
                        // labels wrap onto more lines make the area scroll instead of being
                        // clipped.
                        if (newWidth != width || newHeight != height) {
                            scrollContainer.setMinHeight(scroller.computeSize(newWidth, SWT.DEFAULT).y);
                            width = newWidth;
                            height = scrollContainer.getMinHeight();
                        }
                    }
                });
            }
        });

        // Children inherit the list colours, so rows without their own background blend with the
        // scroller.
        scroller.setBackgroundMode(SWT.INHERIT_DEFAULT);
        scroller.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
        scroller.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_LIST_FOREGROUND));
        gridLayout = new GridLayout(1, false);
        gridLayout.horizontalSpacing = 0;
        gridLayout.verticalSpacing = 0;
        gridLayout.marginHeight = 0;
        gridLayout.marginWidth = 0;
        scroller.setLayout(gridLayout);

        // Rows follow the order in which setCheckedDevices added the dialogs.
        for (ProgressMonitorFileUploadDialog dialog : individualProgressCol) {
            CompletionInfo compInfo = completionInfo.get(dialog);
            // Finished dialogs get a completion row with status text and maybe a reboot button.
            // Unfinished ones with a ProgressMonitorUI get another live progress composite, which
            // CompletionInfo.init later replaces in place.
            if (compInfo != null) {
                compInfo.createComposite(scroller, SWT.BORDER, null);
            } else if (dialog.getProgressMonitor() instanceof ProgressMonitorUI) {
                ((ProgressMonitorUI) dialog.getProgressMonitor()).createProgressComposite(scroller, SWT.BORDER).getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
            }
        }
        // Packing here gives the scroller an initial size before it becomes the scrolled content.
        scroller.pack();

        scroller.setData( "MyName", "Scroller" ); //$NON-NLS-1$//$NON-NLS-2$
        scrollContainer.setData( "MyName", "Scroll Container" ); //$NON-NLS-1$//$NON-NLS-2$

        // Expanding both ways makes the content fill the viewport; the resize listener's minimum
        // height decides when the vertical scrollbar appears.
        scrollContainer.setContent(scroller);
        scrollContainer.setExpandVertical(true);
        scrollContainer.setExpandHorizontal(true);

        scrollContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        return top;
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        propSupport.addPropertyChangeListener(l);
    }

    public void addPropertyChangeListener(String prop, PropertyChangeListener l) {
        propSupport.addPropertyChangeListener(prop, l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        propSupport.removePropertyChangeListener(l);
    }

    public void removePropertyChangeListener(String prop, PropertyChangeListener l) {
        propSupport.removePropertyChangeListener(prop, l);
    }

    /**
     * Cancel all outstanding activity on this upgrade
     */
    public void cancel() {
        // Cancelling the overall monitor first ends the polling loop. Each unfinished dialog is
        // then cancelled; finished ones keep their result.
        if (overallProgress != null) {
            overallProgress.setCanceled(true);

            for (ProgressMonitorFileUploadDialog dialog : individualProgressCol) {
                if (!dialog.isDone()) {
                    dialog.cancel();
                }
            }
        }
    }

    /**
     * Starts the uploads and a thread tracking the overall progress.
     */
    public void send() {
        // Registering before any thread starts lets the plugin see this runner for the whole
        // upload.
        GearRicePlugin.getDefault().addUpgradeRunner(this);

        // Polls every half second, adding 100 per cancelled or finished dialog plus each running
        // dialog's percent. Example with three dialogs (total 300): one done, one at 40 and one at
        // 0 give 140; with 90 last time, worked(50) is reported.
        Runnable overallProgressRunnable = new Runnable() {
            public void run() {
                int lastProgress = 0;
                // The task is sized at 100 units per device so the summed per-device percentages
                // map directly onto it.
                overallProgress.beginTask(new StringBuilder().append("Uploading to ").append(individualProgressCol.size()).append(" device(s)").toString(), 100 * individualProgressCol.size());
                // Cancel starts disabled and each tick re-enables it only if some running dialog's
                // monitor allows cancelling.
                setCancelEnabled(false);

                while (!overallProgress.isCanceled()) {
                    boolean cancelEnabled = false;
                    int totalCancelled = 0;
                    int totalComplete = 0;
                    int totalProgress = 0;

                    for (ProgressMonitorFileUploadDialog dialog : individualProgressCol) {
                        // Cancelled is checked before done, so a dialog that is both counts as
                        // cancelled.
                        if (dialog.isCancelled()) {
                            totalProgress += 100;
                            totalCancelled++;
                        } else if (dialog.isDone()) {
                            totalProgress += 100;
                            totalComplete++;
                        } else {
                            // Only dialogs still running decide whether the overall cancel button
                            // is enabled.
                            if (dialog.getProgressMonitor() instanceof IProgressMonitorDashBoard
                                    && ((IProgressMonitorDashBoard) dialog.getProgressMonitor()).isCancelEnabled()) {
                                cancelEnabled = true;
                            }
                            totalProgress += dialog.getProgressPercent();
                        }
                    }

                    setCancelEnabled(cancelEnabled);

                    // Example: 5 dialogs with 1 cancelled and 3 complete leave "1 of 5 uploads
                    // remaining".
                    int remaining = individualProgressCol.size() - totalCancelled - totalComplete;
                    overallProgress.subTask(new StringBuilder().append(remaining).append(" of ").append(individualProgressCol.size()).append(" uploads remaining").toString());
                    // worked takes an increment, so only the growth since the previous tick is
                    // passed; lastProgress holds the running total already reported.
                    overallProgress.worked(totalProgress - lastProgress);
                    lastProgress = totalProgress;

                    // With an empty dialog list, remaining is 0 on the first tick, so the runner
                    // is marked done at once.
                    if (remaining == 0) {
                        break; // finished
                    }

                    // An interrupt only shortens this wait; the loop keeps polling until all
                    // uploads end or the overall monitor is cancelled.
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        // do nothing
                    }
                }

                // Reached both on completion and on cancel. Listeners for PROP_DONE are called on
                // this polling thread, not the UI thread.
                setDone(true);
                setCancelEnabled(false);
            }
        };

        // The polling thread starts before the workers are queued, so progress shows from the
        // first upload.
        Thread overallProgressThread = new Thread(overallProgressRunnable);
        overallProgressThread.start();

        // If the property value fails to parse, parseInt throws before the assignment, so this
        // default remains in place.
        int maxAtOnce = DEFAULT_MAX_UPLOADS;

        // Maximum uploads at any one time.
        try {
            String maxAtOnceStr = System.getProperty(SYS_PROP_MAX_UPLOADS, String.valueOf(DEFAULT_MAX_UPLOADS));
            maxAtOnce = Integer.parseInt(maxAtOnceStr);
            // Zero or negative limits would start no workers, so they are replaced by the default.
            if (maxAtOnce <= 0) {
                maxAtOnce = DEFAULT_MAX_UPLOADS;
            }
        } catch (Exception e) {
            // System property or default value parsing problem
        }

        int maxAtOnceFrame = DEFAULT_MAX_UPLOADS_PER_FRAME;
        // Maximum uploads at any one time, for a single frame.
        try {
            String maxAtOnceStr = System.getProperty(SYS_PROP_MAX_UPLOADS_PER_FRAME, String.valueOf(DEFAULT_MAX_UPLOADS_PER_FRAME));
            maxAtOnceFrame = Integer.parseInt(maxAtOnceStr);
            if (maxAtOnceFrame <= 0) {
                maxAtOnceFrame = DEFAULT_MAX_UPLOADS_PER_FRAME;
            }
        } catch (Exception e) {
            // System property or default value parsing problem
        }

        // Shared by all workers: active upload count per frame identifier. Reads and writes are
        // done inside synchronized(inProgress).
        Map<String, Integer> uploadsInProgress =
            new HashMap<String, Integer>();

        // A private work queue that workers drain, leaving individualProgressCol intact for
        // progress polling and the view.
        Collection<ProgressMonitorFileUploadDialog> inProgress = new LinkedList<ProgressMonitorFileUploadDialog>();
        inProgress.addAll(individualProgressCol);


        // No more workers than dialogs. Example: default 5 with 3 dialogs starts 3 workers; with
        // no dialogs none is started.
        maxAtOnce = Math.min(maxAtOnce, inProgress.size());

        IQueueThread thread = new QueueThread("Upload Senders", maxAtOnce, false);
        // Each runnable loops until the queue is empty, so maxAtOnce is the number of uploads that
        // can run at the same moment.
        for (int i = 0; i < maxAtOnce; i++) {
            thread.invokeLater(new UploadSenderRunnable(uploadsInProgress, inProgress, maxAtOnceFrame));
        }

    }

    /**
     * Number of unresolved reboots.
     *
     * @return - number of unresolved reboots.
     */
    public int getNumUnresolvedReboots() {
        // Counts devices whose sender asked for a reboot prompt that is neither done nor
        // dismissed.
        return unresolvedReboots.size();
    }

    /**
     * Prompt to issue reboots to all devices that need reboots. Does not guarantee
     * that the devices have actually rebooted after returning!
     *
     * @param shell - the shell to use
     * @return SWT.CANCEL if the request was cancelled or a reboot failed, else SWT.NO
     */
    public int resolveReboots(Shell shell) {
        // Without pending reboots the user is not asked, and NO is returned.
        int numReboots = unresolvedReboots.size();
        if (numReboots > 0) {
            int result = promptForReboots(shell, numReboots);
            // YES reboots every pending device and returns CANCEL if any reboot fails. NO clears
            // the list, which never fails, so NO results in NO. CANCEL or any other answer returns
            // CANCEL and leaves the list unchanged.
            if ((result == SWT.YES && resolveReboots(true)) || (result == SWT.NO && resolveReboots(false))) {
            } else {
                return SWT.CANCEL;
            }
        }
        return SWT.NO;
    }

    /**
     * Issue reboots to all devices that need reboots.
     *
     * @param reboot - whether to reboot or not
     * @return - true if there were no errors
     */
    public boolean resolveReboots(boolean reboot) {
        // Stays true unless some device's reboot throws; devices that are missing or closed count
        // as successes.
        boolean success = true;
        if (reboot) {
            // Issue reboots
            for (Iterator<CompletionInfo> it = unresolvedReboots.iterator(); it.hasNext();) {
                // The copy-on-write iterator walks a snapshot, so rebootDevice removing entries
                // from unresolvedReboots does not disturb this loop.
                CompletionInfo dev = it.next();
                // A failing reboot leaves its device in the list, so it can be retried from its
                // button or another resolveReboots call.
                if (!dev.rebootDevice()) {
                    success = false;
                }
            }
        } else {
            // Clear reboots
            int oldValue = unresolvedReboots.size();
            // Dismissing only forgets the pending reboots; no device is touched and any reboot
            // buttons stay enabled.
            unresolvedReboots.clear();
            int newValue = 0;
            propSupport.firePropertyChange(PROP_REBOOTS_RESOLVED, oldValue, newValue);
        }
        return success;
    }

    /**
     * Set the devices to be upgraded and the file to be uploaded.
     * Devices whose upload URL is disabled or which are offline are skipped.
     *
     * @param uploadFile - the file to upload
     * @param nodeCollection - the collection of devices to install on
     */
    public void setCheckedDevices(File uploadFile, Collection<DeviceNode> nodeCollection) {
        // A null collection clears all dialogs; otherwise new dialogs are appended to any added
        // before.
        if (nodeCollection == null) {
            individualProgressCol.clear();
            return;
        }

        // The overall cancel button routes to cancel(), which also cancels each unfinished device
        // upload.
        overallProgress.setCancelHandler(new Runnable() {
            public void run() {
                cancel();
            }
        });

		/*
		 * Devices with an HTTP upload URL are uploaded over HTTP, all others over OGP.
		 */
        final FileUpload ogpUpload;
        {
            // One FileUpload is parsed from the file and shared by every OGP device. If parsing
            // fails, the error is logged once and all non-HTTP devices are skipped.
            FileUpload tmpOgpUpload = null;
            try {
                tmpOgpUpload = new FileUpload(uploadFile);
            } catch (Exception e1) {
                cat.error(new StringBuilder().append("Invalid upload file: ").append(uploadFile.getAbsolutePath()).toString()); // log error
            }
            ogpUpload = tmpOgpUpload;
        }

        // A device gets a dialog only if its upload URL is not "Disabled" and it is online;
        // skipped devices are not reported.
        for (DeviceNode devNode : nodeCollection) {
            Device device = devNode.getDestDevice();
            String uploadURL = device.getUploadURL();
            if (!"Disabled".equals(uploadURL)) {
                if (device.isOnline()) {
                    try {
                        // A URL starting with "http", which includes "https", selects the HTTP
                        // sender. A null or other URL selects OGP, which needs a valid shared
                        // FileUpload.
                        if (uploadURL != null && uploadURL.startsWith("http")) { //$NON-NLS-1$
                            // The display name is "<device> on <owner>", prefixed with "<slot> - "
                            // when the device shows slot numbers.
                            IFileSender sender = new FileSenderHTTP(uploadURL, new StringBuilder().append(device.isSlotNumberVisible() ? new StringBuilder().append(device.getSlotName()).append(" - ").toString() : "") //$NON-NLS-1$
                            .append(device.getDeviceName())
                            .append(" on ") //$NON-NLS-1$
                            .append(device.getOwnerName()).toString(), uploadFile);

                            // Each dialog gets its own ProgressMonitorUI, which addControls and
                            // CompletionInfo.init use to place and later replace its widgets.
                            ProgressMonitorFileUploadDialog pm = new ProgressMonitorFileUploadDialog(device, new ProgressMonitorUI(true));
                            pm.setFileSender(sender);
                            individualProgressCol.add(pm);
                        } else if (ogpUpload != null) {
                            // The OGP sender gets the reboot recommendation carried by the parsed
                            // upload file.
                            IFileSender sender = new FileSenderOGP((OgpDevice) device, new StringBuilder().append(device.isSlotNumberVisible() ? new StringBuilder().append(device.getSlotName()).append(" - ").toString() : "")
                            .append(device.getDeviceName()).append(" on ") //$NON-NLS-1$
                            .append(device.getOwnerName()).toString(), ogpUpload, ogpUpload.rebootRecommended());

                            ProgressMonitorFileUploadDialog pm = new ProgressMonitorFileUploadDialog(device, new ProgressMonitorUI(true));
                            pm.setFileSender(sender);
                            individualProgressCol.add(pm);
                        }
                    } catch (IOException e) {
                        // An IOException skips only this device; the loop goes on with the
                        // remaining devices.
                        cat.error("Exception creating progress monitors", e); //$NON-NLS-1$
                    }
                }
            }
        }
    }

    /**
     * Runs sending the file to each selected device.
     */
    protected class UploadSenderRunnable implements Runnable {
        /**
         * Shared with every other worker from the same send call: active uploads per frame
         * identifier.
         */
        private Map<String, Integer>                         activePerFrameMap;
        /**
         * Work queue shared by all workers; it also serves as the lock for both shared structures.
         */
        private Collection<ProgressMonitorFileUploadDialog>  inProgress;
        private int                                          maxPerFrame;
        /**
         * Cleared only when a worker finds the queue empty, which ends its run loop.
         */
        private boolean                                      keepRunning = true;

        /**
         * Constructor for UploadSenderRunnable.
         *
         * @param activePerFrameMap - Map
         * @param inProgress - Collection&lt;ProgressMonitorFileUploadDialog&gt;
         * @param maxPerFrame - int
         */
        public UploadSenderRunnable(Map<String, Integer> activePerFrameMap,
                                    Collection<ProgressMonitorFileUploadDialog> inProgress, int maxPerFrame) {
            this.activePerFrameMap = activePerFrameMap;
            this.inProgress = inProgress;
            this.maxPerFrame = maxPerFrame;
        }

        /**
         * @return boolean
         */
        public boolean attemptRun() {
            // Claims at most one dialog per call and runs it on this worker thread. It returns
            // false when nothing was started, for example when every queued device's frame is
            // already at maxPerFrame.
            ProgressMonitorFileUploadDialog dialog = null;
            // Choosing a dialog and bumping its frame count happen under one lock, so two workers
            // cannot both take the last free slot of a frame.
            synchronized (inProgress) {
                // An empty queue ends this worker for good, even while other workers still run
                // their last uploads.
                if (inProgress.isEmpty()) {
                    keepRunning = false;
                    return false;
                }

                // The scan stops at the first eligible dialog. Example with maxPerFrame 2 and
                // counts {A:2}: queue [d1 on A, d2 on B] skips d1, takes d2, and leaves {A:2, B:1}
                // with d1 still queued.
                for (Iterator<ProgressMonitorFileUploadDialog> it = inProgress.iterator(); (dialog == null) && it.hasNext();) {
                    ProgressMonitorFileUploadDialog candidate = it.next();
                    if (candidate != null) {
                        GearFrame gf = candidate.getDevice().getFrame();
                        // Without a frame identifier the per-frame limit cannot be applied, so the
                        // device is dropped from the queue and marked failed.
                        if ((gf == null) || (gf.getPrimaryIdentifier() == null)) {
                            it.remove();
                            // marked done and failed, so the overall progress still finishes
                            candidate.setVisible(false);
                            // Recording an ERROR result makes the device's row show "Upload
                            // Failed" with the message "Device has no frame".
                            setDone(candidate, candidate.getFileSender(), "ERROR Device has no frame"); //$NON-NLS-1$
                            continue;
                        }

                        int activeCountInt = 0;
                        Integer activeCount = activePerFrameMap.get(gf.getPrimaryIdentifier());
                        if (activeCount != null) {
                            activeCountInt = activeCount.intValue();
                        }

                        // The count is raised before the upload starts, under the lock, and
                        // runDialog lowers it again afterwards.
                        if (activeCountInt < maxPerFrame) {
                            activeCountInt++;
                            activePerFrameMap.put(gf.getPrimaryIdentifier(), activeCountInt);
                            it.remove();
                            dialog = candidate;
                        }
                        // A frame at its limit keeps its dialog queued for a later call.
                        continue;
                    }
                    // Null entries are removed so they are not examined again.
                    it.remove();
                }
            }

            // The upload runs after the lock is released, so other workers can claim dialogs while
            // this one sends.
            if (dialog != null) {
                return runDialog(dialog);
            }

            return false;
        }

        /**
         * @param dialog - ProgressMonitorFileUploadDialog
         * @return boolean
         */
        public boolean runDialog(ProgressMonitorFileUploadDialog dialog) {
            // Runs one upload to the end on the calling worker thread. It returns true only if
            // sendFile finished without throwing, and always releases the frame slot afterwards.
            if (dialog == null) {
                return false;
            }
            boolean retValue = true;
            try {
                // sendFile's result string, such as one starting with OK, WARN, ERROR or SILENT,
                // decides the completion row's colour and text in CompletionInfo.init.
                setDone(dialog, dialog.getFileSender(), dialog.sendFile());
            } catch (Exception e) {
                // The log message names the device's primary identifier when known, e.g.
                // "Exception during upload (<id>):", or ends with " (unknown device)".
                String exception = "Exception during upload"; //$NON-NLS-1$
                Device dev = dialog.getDevice();
                if (dev != null) {
                    String identifier = dev.getPrimaryIdentifier();
                    exception = (identifier != null) ? (new StringBuilder()).append(exception).append(" (").append(identifier).append("):").toString() : exception + " (unknown device)"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                }
                cat.error(exception, e);
                dialog.updateStatus(new StringBuilder().append("Exception: ").append(e.getLocalizedMessage()).toString()); //$NON-NLS-1$
                // An exception becomes an ERROR result, so the row shows "Upload Failed" with the
                // exception message and no automatic or prompted reboot.
                setDone(dialog, dialog.getFileSender(), new StringBuilder().append("ERROR ").append(e.getLocalizedMessage()).toString());
                retValue = false;
            }

            // Runs whether or not the upload failed, so a failed upload still frees its slot on
            // the frame.
            synchronized (inProgress) {
                GearFrame gf = dialog.getDevice().getFrame();
                if ((gf != null) && (gf.getPrimaryIdentifier() != null)) {
                    // Starting from 1 makes a missing entry end at 0 instead of -1.
                    int activeCountInt = 1;
                    Integer activeCount = activePerFrameMap.get(gf.getPrimaryIdentifier());
                    if (activeCount != null) {
                        activeCountInt = activeCount.intValue();
                    }
                    activeCountInt--;
                    activePerFrameMap.put(gf.getPrimaryIdentifier(), activeCountInt);
                }
            }
            return retValue;
        }

        /**
         * Results from worker threads that still wait for the UI thread; each runnable has its own
         * queue.
         */
        private Queue<Object[]> doneQueue = new ConcurrentLinkedQueue<Object[]>();

        /**
         * @param dialog - ProgressMonitorFileUploadDialog
         * @param sender - FileSender
         * @param returnStatus - String
         */
        protected void setDone(final ProgressMonitorFileUploadDialog dialog, final IFileSender sender, final String returnStatus) {
            // CompletionInfo builds and disposes SWT widgets, so it must be created on the UI
            // thread. A worker thread only queues the result and posts a call that re-enters here
            // on the UI thread.
            if (Display.getCurrent() == null) {
                doneQueue.add(new Object[] {
                    dialog, sender, returnStatus
                });
                Display.getDefault().asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        setDone(dialog, sender, returnStatus);
                    }
                });
                return;
            }
            // On the UI thread the queue is drained. The arguments are used only through the
            // queue, so a call made directly on the UI thread shows only results queued earlier.
            // Later posted calls may find it already empty.
            while (!doneQueue.isEmpty()) {
                Object[] objs = doneQueue.remove();
                // Creating the CompletionInfo replaces the dialog's progress widgets, may reboot
                // the device, and registers a prompted reboot, all within its constructor.
                completionInfo.put((ProgressMonitorFileUploadDialog) objs[0], new CompletionInfo((ProgressMonitorFileUploadDialog) objs[0], SWT.BORDER, (IFileSender) objs[1], (String) objs[2]));
            }
        }

        /**
         * @see java.lang.Runnable#run()
         */
        public void run() {
            // Loops until attemptRun finds the queue empty; a successful upload moves straight to
            // the next claim without sleeping.
            while (keepRunning) {
                if (!attemptRun()) {
                    // No upload started, wait a bit before trying again.
                    try {
                        // A one-second wait keeps a worker whose frames are all busy from
                        // spinning; an interrupt only ends the wait early.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
    }

    /**
     * Controls the completion information for a device.
     */
    protected class CompletionInfo {
        /**
         * The finished upload whose device, task name and progress widgets this object reads.
         */
        private ProgressMonitorFileUploadDialog dialog;
        /**
         * Asked in init for its reboot option, which chooses between automatic reboot, a reboot
         * prompt or none.
         */
        private IFileSender                     sender;
        /**
         * The upload result; its prefix chooses the title, text and colour shown.
         */
        private String                          returnStatus;
        /**
         * Every composite, label and button this object has created, so updates reach all copies
         * built by addControls. Dispose listeners remove entries when widgets go away.
         */
        private Collection<Composite>           completeComps = new LinkedList<Composite>();
        private Collection<Label>               statusLabels = new LinkedList<Label>();
        private Collection<Button>              rebootButtons = new LinkedList<Button>();
        /**
         * Last shown title, text and status, kept so createComposite can rebuild a new copy with
         * the same text and colours.
         */
        private String                          taskName;
        private boolean                         rebootPrompt;
        private String                          dialogTitle;
        private String                          dialogText;
        private int                             dialogType;

        /**
         * Constructor for CompletionInfo.
         *
         * @param dialog - ProgressMonitorFileUploadDialog
         * @param flags - int
         * @param sender - FileSender
         * @param returnStatus - String
         */
        public CompletionInfo(ProgressMonitorFileUploadDialog dialog, int flags, IFileSender sender, String returnStatus) {
            // Must be called on the UI thread, since init creates and disposes widgets.
            this.dialog = dialog;
            this.sender = sender;
            this.returnStatus = returnStatus;

            init(flags);
        }

        /**
         * @return boolean
         */
        public boolean rebootDevice() {
            // A missing or closed device is skipped and counts as success, and it stays in
            // unresolvedReboots.
            if ((dialog.getDevice() != null) && !dialog.getDevice().isClosed()) {
                try {
                    // Buttons are disabled only after the reboot call returns without throwing, so
                    // a failed reboot can be retried.
                    dialog.getDevice().reboot();

                    for (Button rebootButton : rebootButtons) {
                        if (!rebootButton.isDisposed()) {
                            rebootButton.setEnabled(false);
                        }
                    }

                    // Sizes are taken around the removal so listeners see the pending count drop,
                    // e.g. from 3 to 2.
                    int oldValue = unresolvedReboots.size();
                    unresolvedReboots.remove(this);
                    int newValue = unresolvedReboots.size();

                    // Success turns every copy of the row to the normal list colours with
                    // "Rebooted" and "Reboot Successfully Sent".
                    updateLabelInfo(taskName, "Rebooted", "Reboot Successfully Sent", ValidationStatus.INFO);

                    propSupport.firePropertyChange(PROP_REBOOTS_RESOLVED, oldValue, newValue);
                } catch (IOException e2) {
                    updateLabelInfo(taskName, "Reboot Failed", e2.getLocalizedMessage(), ValidationStatus.ERROR);
                    setErrorFree(false);
                    return false;
                }
            }
            return true;
        }

        /**
         * @param taskName - String
         * @param dialogTitle - String
         * @param dialogText - String
         * @param validationStatus - 256 for success, 512 for warning, 1024 for error
         */
        public void updateLabelInfo(String taskName, String dialogTitle, String dialogText, int validationStatus) {
            // Any warning or error clears errorFree for the whole runner, and nothing in this
            // class sets it back to true.
            if (validationStatus == ValidationStatus.ERROR || validationStatus == ValidationStatus.WARNING) {
                setErrorFree(false);
            }

            // Stored first so composites created later show the same state.
            this.dialogTitle = dialogTitle;
            this.dialogText = dialogText;
            this.dialogType = validationStatus;
            this.taskName = taskName;

            // Example: task "Upload X", title "Upload Failed", text "timeout" gives "Upload X:
            // Upload Failed" then "timeout" on a second line. A null title gives "Upload X:
            // Complete"; a null text leaves the title alone.
            String labelText = (taskName != null) ? taskName : "<Unknown>";
            if (dialogTitle == null) {
                labelText += ": Complete"; //$NON-NLS-1$
            } else if (dialogText == null) {
                labelText += ": " + dialogTitle; //$NON-NLS-1$
            } else {
                labelText += ": " + dialogTitle + "\n" + dialogText; //$NON-NLS-1$ //$NON-NLS-2$
            }

            // Disposed widgets are skipped, not removed; their dispose listeners remove them from
            // these collections.
            for (Composite completeComp : completeComps) {
                if (completeComp.isDisposed()) {
                    continue;
                }

                // Status 0, used for SILENT or unrecognised results, matches no case and leaves
                // the current colours, as does any other value.
                switch (validationStatus) {
                    case ValidationStatus.INFO:
                        completeComp.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
                        break;
                    case ValidationStatus.WARNING:
                        completeComp.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_YELLOW));
                        break;
                    case ValidationStatus.ERROR:
                        completeComp.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
                        break;
                }
            }

            for (Label statusLabel : statusLabels) {
                if (statusLabel.isDisposed()) {
                    continue;
                }

                // Display.getCurrent() in these branches needs the UI thread, so this method must
                // run there.
                statusLabel.setText(labelText);
                switch (validationStatus) {
                    case ValidationStatus.INFO:
                        statusLabel.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
                        statusLabel.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_LIST_FOREGROUND));
                        break;
                    case ValidationStatus.WARNING:
                        statusLabel.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_YELLOW));
                        statusLabel.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
                        break;
                    case ValidationStatus.ERROR:
                        statusLabel.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
                        statusLabel.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
                        break;
                }
            }
        }

        /**
         * @param parent - Composite
         * @param flags - int
         * @param toDispose - Composite replaced by the new one, or null
         * @return Composite
         */
        public Composite createComposite(Composite parent, int flags, Composite toDispose) {
            // Returns null and creates nothing when the parent is gone, e.g. when the view was
            // closed before the upload ended.
            if ((parent == null) || parent.isDisposed()) {
                return null;
            }

            final Composite completeComp = new Composite(parent, flags);
            // Registered right away so the updateLabelInfo call below already colours this
            // composite.
            completeComps.add(completeComp);

            // A second column holds the reboot button when the sender asked for a reboot prompt.
            GridLayout gridLayout = new GridLayout(rebootPrompt ? 2 : 1, false);
            gridLayout.verticalSpacing = 0;
            gridLayout.marginHeight = 0;
            gridLayout.marginWidth = 5;
            completeComp.setLayout(gridLayout);

            final Label statusLabel = new Label(completeComp, SWT.WRAP);
            statusLabels.add(statusLabel);
            // Refreshes every registered copy, this new label included, from the stored title,
            // text and status.
            updateLabelInfo(taskName, dialogTitle, dialogText, dialogType);
            statusLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

            final Button rebootButton;
            if (rebootPrompt) {
                rebootButton = new Button(completeComp, SWT.PUSH);
                rebootButtons.add(rebootButton);
                rebootButton.setText("Reboot");
                rebootButton.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));

                // Both a click and default selection run rebootDevice for this device only.
                rebootButton.addSelectionListener(new SelectionListener() {
                    @Override
                    public void widgetDefaultSelected(SelectionEvent e) {
                        widgetSelected(e);
                    }

                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        rebootDevice();
                    }
                });
            } else {
                rebootButton = null;
            }
            completeComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

            // The new row takes the replaced widget's place in the parent's order before that
            // widget is disposed, so the list order is kept.
            if (toDispose != null) {
                completeComp.moveAbove(toDispose);
                toDispose.dispose();
            }

            // Unregisters this copy's widgets when it is disposed, so later updates skip it.
            completeComp.addDisposeListener(new DisposeListener() {
                @Override
                public void widgetDisposed(DisposeEvent e) {
                    completeComps.remove(completeComp);
                    statusLabels.remove(statusLabel);
                    if (rebootButton != null) {
                        rebootButtons.remove(rebootButton);
                    }
                }
            });

            // Packing the parent resizes the list to fit the row, which may now be taller or have
            // a button.
            completeComp.getParent().pack(true);
            return completeComp;
        }

        /**
         * @param flags - int value
         */
        protected void init(int flags) {
            // Options are matched by prefix, ignoring case: "AUTO..." reboots at once when the
            // upload did not fail, "PROMPT..." adds a Reboot button and a pending reboot entry.
            String rebootOption = sender.getRebootOption();
            boolean reboot = (rebootOption != null) && rebootOption.toUpperCase().startsWith("AUTO"); //$NON-NLS-1$
            rebootPrompt = (rebootOption != null) && rebootOption.toUpperCase().startsWith("PROMPT"); //$NON-NLS-1$
            dialogTitle = null;
            dialogText = null;
            dialogType = 0;

            if (returnStatus != null) {
                // A failed upload never reboots or prompts, whatever the sender's reboot option.
                if (returnStatus.startsWith("ERROR")) { //$NON-NLS-1$
                    // We shouldn't automatically reboot or anything when there's an error
                    reboot = false;
                    rebootPrompt = false;

                    dialogTitle = "Upload Failed"; //$NON-NLS-1$
                    // The prefix is removed and the rest trimmed. Example: "ERROR  timeout" shows
                    // "Upload Failed" with "timeout"; "OK" alone shows "Upload Succeeded" with
                    // empty text.
                    dialogText = returnStatus.substring("ERROR".length()).trim(); //$NON-NLS-1$
                    dialogType = ValidationStatus.ERROR;
                } else if (returnStatus.startsWith("OK")) { //$NON-NLS-1$
                    dialogTitle = "Upload Succeeded"; //$NON-NLS-1$
                    dialogText = returnStatus.substring("OK".length()).trim(); //$NON-NLS-1$
                    dialogType = ValidationStatus.INFO;
                } else if (returnStatus.startsWith("WARN")) { //$NON-NLS-1$
                    dialogTitle = "Warning"; //$NON-NLS-1$
                    dialogText = returnStatus.substring("WARN".length()).trim(); //$NON-NLS-1$
                    dialogType = ValidationStatus.WARNING;
                } else if (returnStatus.startsWith("SILENT")) { //$NON-NLS-1$
                    // no message
                }
            }

            // The automatic reboot runs here on the UI thread while the completion info is being
            // built; a failure turns the row red with "Reboot Failed".
            if ((dialog.getDevice() != null) && reboot) {
                try {
                    dialog.getDevice().reboot();
                } catch (IOException e) {
                    dialogType = ValidationStatus.ERROR;
                    dialogTitle = "Reboot Failed"; //$NON-NLS-1$
                    dialogText = e.getLocalizedMessage();
                }
            }

            // Only prompted reboots are tracked; automatic reboots are never added.
            if (rebootPrompt) {
                unresolvedReboots.add(this);
            }

            // The task name is taken before the composites are built so their labels show it.
            IProgressMonitor progMon = dialog.getProgressMonitor();
            if (progMon instanceof ProgressMonitorUI) {
                ProgressMonitorUI progUI = (ProgressMonitorUI) progMon;
                taskName = progUI.getTaskName();
                for (ProgressComposite composite : progUI.getProgressComposites()) {
                    // Each progress composite of the dialog, one per addControls call, is replaced
                    // in place by a completion row with the same parent and flags.
                    createComposite(composite.getControl().getParent(), flags, composite.getControl());
                }
            }
        }
    }

    /**
     * Callers read this to decide whether to close the progress view by themselves once done.
     */
    public boolean isAutoClosePreference() {
        return autoClosePreference;
    }

    public void setAutoClosePreference(boolean autoClosePreference) {
        // Fires PROP_AUTO_CLOSE_PREFERENCE only when the value changes.
        if (this.autoClosePreference != autoClosePreference) {

            boolean oldPref = this.autoClosePreference;
            this.autoClosePreference = autoClosePreference;
            propSupport.firePropertyChange(PROP_AUTO_CLOSE_PREFERENCE, oldPref, this.autoClosePreference);
        }
    }


    /**
     * Returns false once a warning or error was reported during the uploads or reboots.
     * The flag is cleared in 'updateLabelInfo' and 'rebootDevice'.
     */
    public boolean isErrorFree() {
        // Starts true and turns false after any warning, error or failed reboot in a completion
        // row.
        return errorFree;
    }

    /**
     * Public so callers can reset the flag; the class itself never sets it back to true.
     */
    public void setErrorFree(boolean errorFree) {
        this.errorFree = errorFree;
    }

}
