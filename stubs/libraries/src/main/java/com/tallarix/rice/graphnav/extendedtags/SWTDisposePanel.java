/* Stand-in for the maker's graph navigator library: a Swing panel holding an SWT shell (through SWT_AWT), disposed on close. */
package com.tallarix.rice.graphnav.extendedtags;

import com.tallarix.common.oglml.IMustBeClosed;
import com.tallarix.common.oglml.context.IStyledElementContext;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JPanel;

import org.eclipse.swt.widgets.Shell;

public class SWTDisposePanel extends JPanel implements IMustBeClosed {
	private static final long serialVersionUID = 1L;

	private final transient Image backgroundImage;
	private transient volatile Shell shell;
	private volatile boolean closed;

	public SWTDisposePanel(IStyledElementContext<Component> context, Image backgroundImage) {
		this.backgroundImage = backgroundImage;
	}

	void setShell(Shell shell) {
		this.shell = shell;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (backgroundImage != null)
			g.drawImage(backgroundImage, 0, 0, getWidth(), getHeight(), this);
	}

	public void close() {
		closed = true;
		Shell s = shell;
		if (s != null && !s.isDisposed())
			s.getDisplay().asyncExec(() -> {
				if (!s.isDisposed())
					s.dispose();
			});
	}

	public boolean isClosed() {
		return closed;
	}
}
