/*
 * Fills the SWT shell from the base factory with the contents of the element's embedded editor
 * provider, when that provider is SWT-based. Passing true to getEditorProvider clears the provider
 * cached in the element's user data after it is read. A PartInitException is printed and leaves
 * the shell empty.
 */
package com.tallarix.gear.rice.stylefactory;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.rice.dashboardsuite.editor.IEmbeddedEditorProvider;
import com.tallarix.rice.dashboardsuite.editor.IEmbeddedEditorProviderSWT;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PartInitException;
import org.w3c.dom.Element;

public class SWTEditorStyleFactory extends SWTStyleElementFactory {

    public void createSWTComponents( Composite top, Element element, IStyledElementContext context )
        throws OGLMLException
    {
        IEmbeddedEditorProvider provider = EmbeddedEditorStyleFactory.getEditorProvider( element, true, context );
    
        // A missing provider or a Swing-based one leaves the shell empty.
        if ( !( provider instanceof IEmbeddedEditorProviderSWT ) )
            return;
        
        try {
            ( (IEmbeddedEditorProviderSWT) provider ).createContents( top, element );
        } catch ( PartInitException e ) {
            e.printStackTrace();
        }
    }
}
