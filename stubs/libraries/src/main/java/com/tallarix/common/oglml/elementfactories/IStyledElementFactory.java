/* Stand-in for the maker's OGLML page library: builds the Swing components for one layout element. */
package com.tallarix.common.oglml.elementfactories;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;

import java.awt.Component;

import org.w3c.dom.Element;

public interface IStyledElementFactory {
	Component[] getStyledElement(Element element, IStyledElementContext<Component> context) throws OGLMLException;
}
