/* Stand-in for the maker's graph navigator library: base factory for page elements made of SWT widgets inside the Swing page. */
package com.tallarix.rice.graphnav.extendedtags;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.AbstractElementFactory;
import com.tallarix.gear.device.debug.DebugInfoFactory;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Element;

/**
 * The panel holds an AWT canvas; once the canvas is displayable an SWT shell is made on it on the SWT thread and
 * handed to createSWTComponents. The panel is registered with the context, which closes (disposes) it with the page.
 */
public abstract class SWTStyleElementFactory extends AbstractElementFactory {
	public Component[] getStyledElement(Element element, IStyledElementContext<Component> context) throws OGLMLException {
		SWTDisposePanel panel = createDisposePanel(context);
		panel.setLayout(new BorderLayout());
		panel.setOpaque(false);
		Canvas canvas = new Canvas();
		canvas.setMinimumSize(new Dimension(0, 0));
		canvas.setPreferredSize(new Dimension(300, 300));
		panel.add(canvas, BorderLayout.CENTER);
		fixComponentStyle(element, context, canvas);
		context.addElementToCleanUp(panel);
		canvas.addHierarchyListener(new HierarchyListener() {
			public void hierarchyChanged(HierarchyEvent e) {
				if ((e.getChangeFlags() & HierarchyEvent.DISPLAYABILITY_CHANGED) != 0 && canvas.isDisplayable() && !panel.isClosed()) {
					canvas.removeHierarchyListener(this);
					Display.getDefault().asyncExec(() -> createShell(panel, canvas, element, context));
				}
			}
		});
		return new Component[] { panel };
	}

	private void createShell(SWTDisposePanel panel, Canvas canvas, Element element, IStyledElementContext<Component> context) {
		if (panel.isClosed() || !canvas.isDisplayable())
			return;
		Shell shell = SWT_AWT.new_Shell(Display.getDefault(), canvas);
		shell.setLayout(new FillLayout());
		panel.setShell(shell);
		try {
			createSWTComponents(panel, shell, element, context);
		} catch (OGLMLException e) {
			DebugInfoFactory.reportException("OGLMLException while creating components", e);
		}
		shell.setSize(canvas.getWidth(), canvas.getHeight());
		shell.layout(true, true);
	}

	protected SWTDisposePanel createDisposePanel(IStyledElementContext<Component> context) {
		return new SWTDisposePanel(context, getBackgroundImage());
	}

	protected Image getBackgroundImage() {
		return null;
	}

	public abstract void createSWTComponents(SWTDisposePanel swingParent, Composite parent, Element element, IStyledElementContext<Component> context) throws OGLMLException;
}
