/* Stand-in for the maker's dashboard suite: the lock-screen command, a modal "Screen locked" shell over the window until Unlock. */
package com.tallarix.rice.dashboardsuite.handlers;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

public class LockScreenHandler extends AbstractHandler {
	public Object execute(ExecutionEvent event) {
		Shell window = HandlerUtil.getActiveWorkbenchWindow(event).getShell();
		Shell lock = new Shell(window, SWT.APPLICATION_MODAL | SWT.NO_TRIM);
		lock.setText("Screen locked");
		lock.setLayout(new GridLayout());
		Label label = new Label(lock, SWT.NONE);
		label.setText("Screen locked");
		label.setLayoutData(new GridData(SWT.CENTER, SWT.END, true, true));
		Button unlock = new Button(lock, SWT.PUSH);
		unlock.setText("Unlock");
		unlock.addListener(SWT.Selection, e -> lock.dispose());
		unlock.setLayoutData(new GridData(SWT.CENTER, SWT.BEGINNING, true, true));
		lock.setBounds(window.getBounds());
		lock.open();
		return null;
	}
}
