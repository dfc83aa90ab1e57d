/*
 * Fills the SWT shell that the base factory creates for an element with the display's red system
 * color and adds no widgets, ignoring both the element and the context.
 */
package com.tallarix.gear.rice.stylefactory;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.w3c.dom.Element;

public class BlankSWTStyleElementFactory extends SWTStyleElementFactory { 
    
    public void createSWTComponents( Composite top, Element element, IStyledElementContext context )
        throws OGLMLException {

        top.setBackground( Display.getCurrent().getSystemColor( SWT.COLOR_RED ) );

    }
}
