/* Stand-in for the maker's OGLML page library: base element factory applying the element's style attributes. */
package com.tallarix.common.oglml.elementfactories;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.utils.BasicIDFixer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JComponent;

import org.w3c.dom.Element;

public abstract class AbstractElementFactory implements IStyledElementFactory {

	protected void fixComponentStyle(Element element, IStyledElementContext<?> context, Component c) {
		if (element.hasAttribute("width") && element.hasAttribute("height"))
			c.setPreferredSize(new Dimension(Integer.parseInt(element.getAttribute("width")), Integer.parseInt(element.getAttribute("height"))));
		if (element.hasAttribute("fg"))
			c.setForeground(Color.decode(element.getAttribute("fg")));
		if (element.hasAttribute("bg"))
			c.setBackground(Color.decode(element.getAttribute("bg")));
		if (element.hasAttribute("tooltip") && c instanceof JComponent)
			((JComponent) c).setToolTipText(BasicIDFixer.replaceTokens(element.getAttribute("tooltip"), context));
	}
}
