package com.tallarix.gear.rice.stylefactory;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.IStyledElementFactory;
import com.tallarix.common.oglml.utils.BasicIDFixer;
import com.tallarix.rice.dashboardsuite.editor.IEmbeddedEditorProvider;
import com.tallarix.rice.dashboardsuite.editor.IEmbeddedEditorProviderSWT;
import com.tallarix.rice.dashboardsuite.editor.IEmbeddedEditorProviderSwing;
import com.tallarix.rice.dashboardsuite.identifiable.IIdentifiableObject;
import com.tallarix.rice.dashboardsuite.identifiable.IdentifiableObjectRegistry;
import com.tallarix.rice.dashboardsuite.identifiable.IdentifiableObjectRegistryFactory;

import java.awt.Component;

import org.eclipse.core.runtime.IAdaptable;
import org.w3c.dom.Element;

/**
 * Dispatches an "editor" element to the Swing or SWT factory, based on the type of provider its
 * object ID resolves to.
 */
public class EmbeddedEditorStyleFactory implements IStyledElementFactory { 

    public static final String TAG_NAME = "editor";

    /**
     * Key for storing the editor provider in the user data of the editor element.
     */
    protected static final String KEY_EDITOR_PROVIDER = "editorProvider";

    
    private IStyledElementFactory swingFactory = new SwingEditorStyleFactory();
    private IStyledElementFactory swtFactory = new SWTEditorStyleFactory();

    
    /**
     * The provider is looked up without clearing it, so it stays cached on the element. The
     * delegate factory then reads it again and clears it.
     */
    public Component[] getStyledElement( Element element, IStyledElementContext context )
        throws OGLMLException
    {
        IEmbeddedEditorProvider provider = getEditorProvider( element, false, context );
        
        if ( provider == null )
            return null;
        
        // A provider that is neither Swing nor SWT gives no component.
        if ( provider instanceof IEmbeddedEditorProviderSwing )
            return swingFactory.getStyledElement( element, context );
        else if ( provider instanceof IEmbeddedEditorProviderSWT )
            return swtFactory.getStyledElement( element, context );
        else
            return null;
    }

    /**
     * Get the editor provider for a XML element. It will be searched for an object attribute. The corresponding
     * {@link IdentifiableObjectRegistry} Object will then be searched for an {@link IEmbeddedEditorProvider}.
     * Unless the user data is to be cleared, the result is stored as user data in the XML element with the key
     * {@link EmbeddedEditorStyleFactory#KEY_EDITOR_PROVIDER}, and will be returned, if the editor provider is of the correct type.
     * </p><p><b>Do not use this as a default method to identify editors. Always use it in the implementation of an
     * {@link IStyledElementFactory}.</b></p>
     * @param element The XML element, which is handled in an {@link IStyledElementFactory#getStyledElement(Element, IStyledElementContext)} method.
     * @param clearUserData Whether the stored user data should be cleared, after this object was retrieved, or not.
     * @param context The current context.
     * @return The {@link IEmbeddedEditorProvider} stored in the element, or if none exists, the editor provider,
     * which matches the ID set in the element. Or <code>null</code> if no valid provider could be found.
     * @throws OGLMLException 
     */
    public static IEmbeddedEditorProvider getEditorProvider( Element element, boolean clearUserData, IStyledElementContext context )
        throws OGLMLException 
    {
        if ( element == null )
            return null;

        // A provider cached by an earlier call takes priority over the registry lookup.
        Object obj = element.getUserData( KEY_EDITOR_PROVIDER );
    	
        // Clearing happens before the type check, so the cached value is removed even if it is not
        // a provider.
        if ( clearUserData )
        	element.setUserData( KEY_EDITOR_PROVIDER, null, null );

        // With clearUserData set, this returns the cached provider one last time.
        if ( obj instanceof IEmbeddedEditorProvider )
            return (IEmbeddedEditorProvider) obj;
        
        // An absent attribute reads as an empty string, so a missing ID gives null here.
        String primaryIdentifier = element.getAttribute( "objectid" );
        if ( primaryIdentifier == null || primaryIdentifier.trim().length() == 0 )
            return null;

        primaryIdentifier = BasicIDFixer.fix( primaryIdentifier, context );

        IdentifiableObjectRegistry reg = IdentifiableObjectRegistryFactory.getIdentifiableObjectRegistry();
        if ( reg == null )
            return null;
        
        IIdentifiableObject iObj = reg.findIdentifiableObject( primaryIdentifier );
        
        IEmbeddedEditorProvider editObj = null;

        // An adapter is preferred. Direct implementation is only the fallback when the adapter
        // returns null.
        if ( iObj instanceof IAdaptable )
            editObj = ( (IAdaptable) iObj ).getAdapter( IEmbeddedEditorProvider.class );

        if ( editObj == null && iObj instanceof IEmbeddedEditorProvider )
            editObj = (IEmbeddedEditorProvider) iObj;

        
        // Only a successful lookup is cached, and never when the caller asked to clear.
        if ( editObj != null && !clearUserData )
            element.setUserData( KEY_EDITOR_PROVIDER, editObj, null );

		return editObj;
    }

}
