/*
 * Builds a Swing button for "ext" elements that, when clicked, opens the workbench editor of each
 * object the element refers to. The IDs come either from an objectid attribute holding a comma- or
 * semicolon-separated list, or from nested objectid elements, and are resolved with BasicIDFixer.
 * For each non-blank ID, revealElements looks the object up in the identifiable object registry
 * and adapts or casts it to an editable object. It then posts the editor opening to the SWT
 * display thread with asyncExec, because the click arrives on the Swing thread. Failures are
 * printed and do not stop the remaining IDs.
 */
package com.tallarix.gear.rice.stylefactory;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.AbstractElementFactory;
import com.tallarix.common.oglml.utils.BasicIDFixer;
import com.tallarix.rice.dashboardsuite.editor.IEditableObject;
import com.tallarix.rice.dashboardsuite.identifiable.IIdentifiableObject;
import com.tallarix.rice.dashboardsuite.identifiable.IdentifiableObjectRegistry;
import com.tallarix.rice.dashboardsuite.identifiable.IdentifiableObjectRegistryFactory;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ExternalRevealElementFactory extends AbstractElementFactory {

    public static final String TAG = "ext";

    /**
     * Create a thread safe SWT Runnable, which opens the corresponding editors.
     * @param primaryIdentifier The identifier of the object.
     */
    protected void revealElements(String primaryIdentifier, final IStyledElementContext context ) throws OGLMLException {
        // The ID is resolved again here, so callers may pass either a raw or an already resolved
        // ID.
        primaryIdentifier = BasicIDFixer.fix( primaryIdentifier, context );

        IdentifiableObjectRegistry reg = IdentifiableObjectRegistryFactory.getIdentifiableObjectRegistry();
        if ( reg == null )
            return;
        
        IIdentifiableObject iObj = reg.findIdentifiableObject( primaryIdentifier );
        
        IEditableObject tmpEditObj = null;

        // The adapter is tried first; a direct instance is used only when the adapter yields
        // nothing.
        if ( iObj instanceof IAdaptable )
            tmpEditObj = ( (IAdaptable) iObj ).getAdapter( IEditableObject.class );

        if ( tmpEditObj == null && iObj instanceof IEditableObject )
            tmpEditObj = (IEditableObject) iObj;
        

        // The enablement check here avoids posting work for disabled editors. The display check
        // avoids posting to a display that is already shut down.
        if ( tmpEditObj != null && tmpEditObj.isEditorEnabled() && !Display.getDefault().isDisposed() )
        {
            final IEditableObject editObj = tmpEditObj;
            Display.getDefault().asyncExec( new Runnable() {
                public void run()
                {
                    // Conditions can change between posting and running, so the display, the
                    // workbench and the editor's enablement are all checked again on the display
                    // thread.
                    if ( Display.getCurrent().isDisposed() )
                        return;
                    if ( !PlatformUI.isWorkbenchRunning() )
                        return;
                    if ( !editObj.isEditorEnabled() )
                        return;
                    IWorkbenchWindow win = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
                    // Without an active window or page, for example while the workbench is
                    // closing, nothing is opened.
                    if ( win != null && win.getActivePage() != null )
                    {
                        try {
                            // The true argument activates the opened editor.
                            win.getActivePage().openEditor(
                                    editObj.getEditorInput(),
                                    editObj.getEditorID(),
                                    true );
                        } catch ( PartInitException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } );
        }
    }

    
    @Override
    public Component[] getStyledElement(Element element, final IStyledElementContext context)
            throws OGLMLException 
    {
        // The name is lowercased, so "EXT" and "Ext" are handled too.
        String nodeType = element.getNodeName().toLowerCase();
        
        if ( !TAG.equals( nodeType ) )
            return null;
        
        // The resolved name attribute becomes the button label.
        String labelName = BasicIDFixer.fix( element.getAttribute( "name" ), context );
        String[] tmpRevealIDs = null;

        if ( element.hasAttribute( "objectid" ) )
        {
            // For example, "a;b,c" yields the three IDs a, b and c. An empty segment such as in
            // "a,,b" becomes a blank entry that the click handler skips.
            tmpRevealIDs = BasicIDFixer.fix( element.getAttribute( "objectid" ), context ).split( "[,;]" );
        }
        else
        {
            // getElementsByTagName collects every objectid descendant in document order, not only
            // direct children.
            NodeList nl = element.getElementsByTagName( "objectid" );
            if ( nl != null )
            {
                tmpRevealIDs = new String[nl.getLength()];
                for ( int i = 0; i < tmpRevealIDs.length; i++ )
                {
                    tmpRevealIDs[i] = BasicIDFixer.fix( nl.item( i ).getTextContent(), context );
                }
            }
        }

        // Without any ID, no button is created for the element.
        if ( tmpRevealIDs == null || tmpRevealIDs.length == 0 )
            return null;
        
        final String[] revealIDs = tmpRevealIDs;
        
        final JButton button = new JButton( labelName );
        button.addActionListener( new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // A click while the button's dragStart client property is Boolean.TRUE opens
                // nothing.
                if ( Boolean.TRUE.equals( button.getClientProperty( "dragStart" ) ) )
                    return;

                // Blank IDs, such as from "a,,b", are skipped. An exception is reported and the
                // remaining IDs are still revealed.
                for ( String id : revealIDs )
                {
                    try
                    {
                        if ( id.trim().length() > 0 )
                            revealElements( id, context );
                    } catch ( OGLMLException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        } );
        
        // The element's style settings are applied to the button before it is returned as the only
        // component.
        fixComponentStyle( element, context, button );
        return new Component[] { button };
    }
}
