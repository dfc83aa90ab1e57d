/* Stand-in for the maker's look-and-feel library: runs code on the Swing thread and waits, keeping the SWT display pumping meanwhile. */
package com.tallarix.common.lnf.rice.util;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

import org.eclipse.swt.widgets.Display;

public class SafeSwingInvokeAndWait {

	public static void dispatch(Runnable runnable) {
		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
			return;
		}
		final Display display = Display.getCurrent();
		if (display == null) {
			try {
				SwingUtilities.invokeAndWait(runnable);
			} catch (InvocationTargetException | InterruptedException e) {
				throw new RuntimeException(e);
			}
			return;
		}
		final boolean[] done = { false };
		final RuntimeException[] failure = { null };
		SwingUtilities.invokeLater(() -> {
			try {
				runnable.run();
			} catch (RuntimeException e) {
				failure[0] = e;
			} finally {
				synchronized (done) {
					done[0] = true;
				}
				if (!display.isDisposed())
					display.wake();
			}
		});
		while (true) {
			synchronized (done) {
				if (done[0])
					break;
			}
			if (!display.readAndDispatch())
				display.sleep();
		}
		if (failure[0] != null)
			throw failure[0];
	}
}
