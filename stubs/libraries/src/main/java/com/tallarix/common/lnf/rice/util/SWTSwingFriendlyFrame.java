/* Stand-in for the maker's look-and-feel library: a Swing root pane embedded in an SWT composite through SWT_AWT. */
package com.tallarix.common.lnf.rice.util;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.eclipse.jface.bindings.Binding;
import org.eclipse.jface.bindings.keys.KeySequence;
import org.eclipse.jface.bindings.keys.SWTKeySupport;
import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.keys.IBindingService;

public class SWTSwingFriendlyFrame {
	static {
		// Lets page elements embed SWT in AWT canvases (XEmbed sockets) on X11.
		System.setProperty("sun.awt.xembedserver", "true");
	}
	private final Composite composite;
	private final Frame frame;
	private JRootPane rootPane;
	// Keys pressed inside the Swing page never reach SWT: a function key (F2-F12) or Ctrl/Alt key the page does not
	// bind itself runs the workbench's key binding for it (F5 Refresh, Ctrl+S Save, ...).
	private final KeyEventDispatcher keyForwarder = this::forwardKey;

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
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keyForwarder);
		composite.addDisposeListener(e -> KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(keyForwarder));
		parent.layout(true);
	}

	private boolean forwardKey(KeyEvent e) {
		if (e.getID() != KeyEvent.KEY_PRESSED || e.getComponent() != frame && SwingUtilities.getWindowAncestor(e.getComponent()) != frame)
			return false;
		int accelerator = accelerator(e);
		if (accelerator == 0 || boundInSwing(e))
			return false;
		composite.getDisplay().asyncExec(() -> runBinding(accelerator));
		return true;
	}

	private static int accelerator(KeyEvent e) {
		int code = e.getKeyCode(), key;
		if (code >= KeyEvent.VK_F2 && code <= KeyEvent.VK_F12)
			key = SWT.F2 + code - KeyEvent.VK_F2;
		else if (!e.isControlDown() && !e.isAltDown())
			return 0;
		else if (code >= KeyEvent.VK_A && code <= KeyEvent.VK_Z || code >= KeyEvent.VK_0 && code <= KeyEvent.VK_9)
			key = code; // as the workbench's key strokes name it: upper case letter or digit
		else
			return 0;
		return key | (e.isControlDown() ? SWT.CTRL : 0) | (e.isShiftDown() ? SWT.SHIFT : 0) | (e.isAltDown() ? SWT.ALT : 0);
	}

	private boolean boundInSwing(KeyEvent e) {
		KeyStroke stroke = KeyStroke.getKeyStrokeForEvent(e);
		for (java.awt.Component c = e.getComponent(); c != null; c = c.getParent())
			if (c instanceof JComponent && (((JComponent) c).getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).get(stroke) != null
					|| c == e.getComponent() && ((JComponent) c).getInputMap(JComponent.WHEN_FOCUSED).get(stroke) != null))
				return true;
		return rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(stroke) != null;
	}

	private void runBinding(int accelerator) {
		if (composite.isDisposed())
			return;
		Binding binding = PlatformUI.getWorkbench().getService(IBindingService.class)
				.getPerfectMatch(KeySequence.getInstance(SWTKeySupport.convertAcceleratorToKeyStroke(accelerator)));
		if (binding != null && binding.getParameterizedCommand() != null)
			try {
				PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(binding.getParameterizedCommand(), null);
			} catch (Exception e) {
				// the command is not enabled or handled here now
			}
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
