/* Stand-in for the maker's look-and-feel library: a Swing root pane embedded in an SWT composite through SWT_AWT. */
package com.tallarix.common.lnf.rice.util;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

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
			// F1 inside the Swing page goes to AWT: hand it to the SWT composite, where setHelp(composite, id) listens.
			rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), "help");
			rootPane.getActionMap().put("help", new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					composite.getDisplay().asyncExec(() -> {
						if (!composite.isDisposed())
							composite.notifyListeners(SWT.Help, new Event());
					});
				}
			});
		});
		parent.layout(true);
	}

	/**
	 * The callback runs on the SWT thread after this returns, so the caller already holds the returned frame when
	 * the callback (and the SWT or Swing work it starts, e.g. an editor's help context on the frame) runs.
	 */
	public static SWTSwingFriendlyFrame createWithSWTCallback(Composite parent, Runnable swtCallback) {
		SWTSwingFriendlyFrame f = new SWTSwingFriendlyFrame(parent);
		parent.getDisplay().asyncExec(() -> {
			if (!parent.isDisposed())
				swtCallback.run();
		});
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
