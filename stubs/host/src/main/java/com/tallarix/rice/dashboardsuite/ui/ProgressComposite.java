/* Stand-in for the maker's dashboard suite: the SWT view of a ProgressMonitorUI (task label, progress bar, Cancel). */
package com.tallarix.rice.dashboardsuite.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;

public class ProgressComposite {
	private final Composite control;
	private final Label label;
	private final ProgressBar bar;
	private final Button cancel;

	ProgressComposite(Composite parent, int style, ProgressMonitorUI monitor) {
		control = new Composite(parent, style);
		control.setLayout(new GridLayout(2, false));
		label = new Label(control, SWT.NONE);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		bar = new ProgressBar(control, SWT.HORIZONTAL);
		bar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		cancel = new Button(control, SWT.PUSH);
		cancel.setText("Cancel");
		cancel.addListener(SWT.Selection, e -> monitor.cancelPressed());
		control.addDisposeListener(e -> monitor.removeComposite(this));
	}

	public Composite getControl() {
		return control;
	}

	void update(String text, int total, int done, boolean cancelEnabled) {
		if (control.isDisposed())
			return;
		label.setText(text != null ? text : "");
		bar.setMaximum(Math.max(total, 1));
		bar.setSelection(done);
		cancel.setEnabled(cancelEnabled);
		control.layout();
	}
}
