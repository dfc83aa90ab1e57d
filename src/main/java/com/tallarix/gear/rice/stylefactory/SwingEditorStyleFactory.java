/*
 * Returns the Swing components built by the element's embedded editor provider, or null when the
 * provider is missing or not Swing-based. Passing true clears the provider that
 * EmbeddedEditorStyleFactory cached in the element's user data before dispatching here, so a later
 * lookup resolves it again from the objectid attribute.
 */
package com.tallarix.gear.rice.stylefactory;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.IStyledElementFactory;
import com.tallarix.rice.dashboardsuite.editor.IEmbeddedEditorProvider;
import com.tallarix.rice.dashboardsuite.editor.IEmbeddedEditorProviderSwing;

import java.awt.Component;

import org.w3c.dom.Element;

public class SwingEditorStyleFactory implements IStyledElementFactory { 

    public Component[] getStyledElement( Element element, IStyledElementContext context )
        throws OGLMLException
    {
        IEmbeddedEditorProvider provider = EmbeddedEditorStyleFactory.getEditorProvider( element, true, context );
        
        if ( !( provider instanceof IEmbeddedEditorProviderSwing ) )
            return null;
        
        return ( (IEmbeddedEditorProviderSwing) provider ).createContents( element );
    }

}
