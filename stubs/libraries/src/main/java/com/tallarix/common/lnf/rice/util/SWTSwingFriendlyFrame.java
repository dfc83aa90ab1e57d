/* Stand-in for the maker's look-and-feel library: a Swing root pane embedded in an SWT composite through SWT_AWT. */
package com.tallarix.common.lnf.rice.util;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JRootPane;

import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.widgets.Composite;

public class SWTSwingFriendlyFrame {
	static {
		// Lets page elements embed SWT in AWT canvases (XEmbed sockets) on X11.
		System.setProperty("sun.awt.xembedserver", "true");
	}
	private final Composite composite;
	private final Frame frame;
	private JRootPane rootPane;

	private SWTSwingFriendlyFrame(Composite parent) {
		composite = new Composite(parent, SWT.EMBEDDED | SWT.NO_BACKGROUND);
		frame = SWT_AWT.new_Frame(composite);
		SafeSwingInvokeAndWait.dispatch(() -> {
			rootPane = new JRootPane();
			frame.setLayout(new BorderLayout());
			frame.add(rootPane, BorderLayout.CENTER);
			frame.validate();
		});
		parent.layout(true);
	}

	/**
	 * The callback runs at once on the SWT thread. Swing work it posts waits until the SWT thread is back in its
	 * event loop, so by then the caller holds the returned frame.
	 */
	public static SWTSwingFriendlyFrame createWithSWTCallback(Composite parent, Runnable swtCallback) {
		SWTSwingFriendlyFrame f = new SWTSwingFriendlyFrame(parent);
		CountDownLatch returned = new CountDownLatch(1);
		EventQueue.invokeLater(() -> {
			try {
				returned.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		parent.getDisplay().asyncExec(returned::countDown);
		swtCallback.run();
		return f;
	}

	public Container getContentPane() {
		return rootPane.getContentPane();
	}

	public JRootPane getRootPane() {
		return rootPane;
	}

	public Composite getComposite() {
		return composite;
	}

	public boolean isDisposed() {
		return composite.isDisposed();
	}

	public void dispose() {
		if (!composite.isDisposed())
			composite.dispose();
	}

	public void setFocus() {
		if (!composite.isDisposed())
			composite.setFocus();
		EventQueue.invokeLater(() -> rootPane.requestFocusInWindow());
	}
}
