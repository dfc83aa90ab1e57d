/* Stand-in for the maker's dashboard suite: a thread-safe progress monitor shown in any number of ProgressComposites. */
package com.tallarix.rice.dashboardsuite.ui;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class ProgressMonitorUI implements IProgressMonitorDashBoard {
	private final List<ProgressComposite> composites = new CopyOnWriteArrayList<>();
	private volatile String taskName = "";
	private volatile String subTask = "";
	private volatile int total = 100;
	private volatile double worked;
	private volatile boolean canceled;
	private volatile boolean cancelEnabled;
	private volatile Runnable cancelHandler;

	public ProgressMonitorUI(boolean cancelEnabled) {
		this.cancelEnabled = cancelEnabled;
	}

	public ProgressComposite createProgressComposite(Composite parent, int style) {
		ProgressComposite c = new ProgressComposite(parent, style, this);
		composites.add(c);
		refresh();
		return c;
	}

	void removeComposite(ProgressComposite c) {
		composites.remove(c);
	}

	public Iterable<ProgressComposite> getProgressComposites() {
		return List.copyOf(composites);
	}

	public String getTaskName() {
		return taskName;
	}

	void cancelPressed() {
		if (!cancelEnabled)
			return;
		setCanceled(true);
		Runnable h = cancelHandler;
		if (h != null)
			new Thread(h, "Cancel").start();
	}

	private void refresh() {
		Display display = Display.getDefault();
		if (display.isDisposed())
			return;
		display.asyncExec(() -> {
			String text = subTask.isEmpty() ? taskName : taskName + ": " + subTask;
			for (ProgressComposite c : composites)
				c.update(text, total, (int) worked, cancelEnabled && !canceled);
		});
	}

	public void beginTask(String name, int totalWork) {
		taskName = name != null ? name : "";
		total = totalWork > 0 ? totalWork : 100;
		worked = 0;
		refresh();
	}

	public void done() {
		worked = total;
		refresh();
	}

	public void internalWorked(double work) {
		worked = Math.min(total, worked + work);
		refresh();
	}

	public boolean isCanceled() {
		return canceled;
	}

	public void setCanceled(boolean value) {
		canceled = value;
		refresh();
	}

	public void setTaskName(String name) {
		taskName = name != null ? name : "";
		refresh();
	}

	public void subTask(String name) {
		subTask = name != null ? name : "";
		refresh();
	}

	public void worked(int work) {
		internalWorked(work);
	}

	public void setCancelHandler(Runnable handler) {
		cancelHandler = handler;
	}

	public boolean isCancelEnabled() {
		return cancelEnabled;
	}

	public void setCancelEnabled(boolean enabled) {
		cancelEnabled = enabled;
		refresh();
	}
}
