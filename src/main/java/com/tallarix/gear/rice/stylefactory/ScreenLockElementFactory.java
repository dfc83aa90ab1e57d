/*
 * Builds a Swing button for "lock" elements, labeled with the resolved name attribute and showing
 * lockicon.png, that runs the workbench's lock screen command when clicked. The click arrives on
 * the Swing thread, so lockScreen reposts itself onto the SWT display thread before asking the
 * workbench handler service to execute the command. Failures in running the command are silently
 * ignored.
 */
package com.tallarix.gear.rice.stylefactory;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.AbstractElementFactory;
import com.tallarix.common.oglml.utils.BasicIDFixer;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.NotEnabledException;
import org.eclipse.core.commands.NotHandledException;
import org.eclipse.core.commands.common.NotDefinedException;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.w3c.dom.Element;

public class ScreenLockElementFactory extends AbstractElementFactory {

    /**
     * Executes the lock screen command on the SWT display thread.
     */
    private void lockScreen() {
        // Off the display thread, Display.getCurrent() is null. While the default display is
        // alive, the method re-enters itself on that thread.
        if ( Display.getCurrent() == null && !Display.getDefault().isDisposed() )
        {           
            Display.getDefault().asyncExec( new Runnable() {
                public void run()
                {
                    lockScreen();
                }
            });
            // The rest runs only on the display thread.
            return;
        }

        // Reached on the display thread, or on another thread once the default display is
        // disposed; then there is nothing left to lock.
        if ( Display.getCurrent() == null || Display.getCurrent().isDisposed() )
            return;

        IHandlerService handServ = PlatformUI.getWorkbench().getService(IHandlerService.class);
        // Without a handler service, for example while the workbench is closing, the click does
        // nothing.
        if ( handServ == null )
            return;
    
        try {
            // Any failure to define, enable, handle or execute the command is swallowed, so the
            // click has no visible effect.
            handServ.executeCommand( "com.tallarix.rice.dashboardsuite.commands.lockScreenCommand", null);
        } catch ( ExecutionException e ) {
        } catch ( NotDefinedException e ) {
        } catch ( NotEnabledException e ) {
        } catch ( NotHandledException e ) {
        }
    }
    
    
    @Override
    public Component[] getStyledElement(Element element, IStyledElementContext context)
            throws OGLMLException 
    {
        String nodeType = element.getNodeName().toLowerCase();
        
        // The label is resolved before the tag check, so BasicIDFixer runs even for elements that
        // are not lock elements.
        String labelName = BasicIDFixer.fix( element.getAttribute( "name" ), context );
        boolean lock = "lock".equals( nodeType );
        
        // Only "lock" elements, in any letter case, get a button; for others null is returned.
        if ( !lock )
            return null;
        
        JButton button = new JButton( labelName );
        button.addActionListener( new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                lockScreen();
            }
        } );
        
        try {
            // getResource looks the icon up next to this class's package. An IOException leaves
            // the button without an icon.
            button.setIcon( new ImageIcon( ImageIO.read( getClass().getResource("lockicon.png"))));
        } catch (IOException e1) {
        }
        // The element's style settings are applied after the icon, and the button is returned as
        // the only component.
        fixComponentStyle( element, context, button );
        return new Component[] { button };
    }
}
