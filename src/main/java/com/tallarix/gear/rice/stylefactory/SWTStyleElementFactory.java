/*
 * Base class for factories that show SWT content inside a Swing layout. getStyledElement returns a
 * DisposePanel holding an AWT Canvas. Once the canvas is displayable, an SWT shell is created on
 * it through the SWT_AWT bridge on the SWT display thread and handed to the subclass's
 * createSWTComponents. CanvasHierarchyListener drives the timing: runAWTInit either waits for
 * hierarchy changes or posts the creation to the display thread, and its run hands back to the
 * Swing side if the canvas lost displayability meanwhile. The DisposePanel's isClosed flag is
 * checked at every step, so closing the panel at any point stops creation; close disposes the
 * shell on the display thread.
 */
package com.tallarix.gear.rice.stylefactory;

import com.tallarix.common.lnf.rice.util.SafeSwingInvokeAndWait;
import com.tallarix.common.oglml.IMustBeClosed;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.AbstractElementFactory;
import com.tallarix.gear.device.debug.DebugInfoFactory;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

import javax.swing.JPanel;

import org.eclipse.swt.SWTException;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public abstract class SWTStyleElementFactory extends AbstractElementFactory {
	
	private static Logger cat = LoggerFactory.getLogger(SWTStyleElementFactory.class);
 
    /**
     * Swing holder for the embedded SWT shell. Its close flag lets pending creation steps give up.
     */
    protected class DisposePanel extends JPanel implements IMustBeClosed {

        private static final long serialVersionUID = -8237211747203658772L;

        /**
         * Set on the display thread once the shell exists; close disposes it.
         */
        private Control swtComponent = null;
        
        /**
         * Volatile because the Swing thread and the SWT display thread both read and write it.
         */
        private transient volatile boolean isClosed = false;
        
        /**
         * The flag is set first, so creation steps still pending stop. Disposal is posted to the
         * display thread because SWT widgets may only be disposed there.
         */
        public void close()
        {
            isClosed  = true;
            
            if ( swtComponent != null && !swtComponent.isDisposed() )
            {
                Display.getDefault().asyncExec(new Runnable()
                {                    
                    @Override
                    public void run()                     
                    {                      
                        // Checked again on the display thread, since the shell may have been
                        // disposed between posting and running.
                        if(!swtComponent.isDisposed())
                        {
                            try{                          
                                swtComponent.dispose();
                            }
                            catch (SWTException e)
                            {        
                                // A concurrent dispose may already have happened.
                            }
                        }
                    }
                });

            }
        }
        
        public boolean isClosed()
        {
            return isClosed;
        }
        
        public Control getSwtComponent() {
            return swtComponent;
        }

        public void setSwtComponent(Control swtComponent) {
            this.swtComponent = swtComponent;
        }
        
        
    }

    /**
     * Listener for the SWT/AWT-Bridge canvas, to detect, when the SWT-Component
     * can be instantiated.
     */
    protected static class CanvasHierarchyListener implements HierarchyListener, Runnable
    {
        private DisposePanel panel;
        private Runnable myRunnable;
        private Canvas canvas;
        /**
         * Tracks whether this object is registered on the canvas, so it is added at most once and
         * removed once the canvas is displayable.
         */
        private volatile boolean listenerInstalled = false;
        
        /**
         * Create a new Listener.
         * @param panel The panel, which will be stored in the hierarchy.
         * @param runnable The runnable, which will be run when the canvas becomes displayable.
         * @param canvas The canvas, holding the SWT/AWT-Bridge.
         */
        public CanvasHierarchyListener( DisposePanel panel, Runnable runnable, Canvas canvas )
        {
            this.panel = panel;
            this.canvas = canvas;
            this.myRunnable = runnable;
        }
        
        /**
         * Check whether the Canvas is displayable. It may be added, if necessary.
         * Once it is displayable, the code to create the SWT components is run.
         */
        public void runAWTInit()
        {
            if ( panel.isClosed() )
                return;

            // A displayable canvas has a native peer, which the SWT_AWT bridge needs, so creation
            // can proceed.
            if ( canvas.isDisplayable() )
            {
                if ( listenerInstalled )
                {
                    canvas.removeHierarchyListener( this );
                    listenerInstalled = false;
                }

                // Shell creation runs on the SWT display thread via run.
                Display.getDefault().asyncExec( this );
            }
            else
            {
                // The canvas is not displayable yet, so creation waits for a hierarchy change such
                // as the panel being added to a shown window.
                if ( !listenerInstalled )
                {
                    listenerInstalled = true;
                    canvas.addHierarchyListener( this );
                }
            }
        }
        
        /* (non-Javadoc)
         * @see java.awt.event.HierarchyListener#hierarchyChanged(java.awt.event.HierarchyEvent)
         */
        @Override
        public void hierarchyChanged( HierarchyEvent e )
        {
            runAWTInit();
        }

        /* (non-Javadoc)
         * @see java.lang.Runnable#run()
         */
        @Override
        public void run()
        {
            if ( panel.isClosed() )
                return;
            
            // The canvas lost its peer between posting and running. If no listener is waiting,
            // runAWTInit is dispatched to the Swing side so it can install one and retry later.
            if ( !canvas.isDisplayable() )
            {
                if ( !listenerInstalled )
                {
                    SafeSwingInvokeAndWait.dispatch( new Runnable() {
                        
                        @Override
                        public void run()
                        {
                            runAWTInit();
                        }
                    } );
                }
                return;
            }
            
            // Only the creation runnable from getStyledElement is run here, and it repeats the
            // closed and displayable checks itself.
            myRunnable.run();
        }
    }
    
    /**
     * The panel is returned at once, while the SWT content appears later, once the canvas is
     * shown.
     */
    public Component[] getStyledElement( final Element element, final IStyledElementContext context )
        throws OGLMLException
    {
        final DisposePanel panel = new DisposePanel();
        panel.setVisible( true );
        panel.setOpaque( false );
        panel.setLayout( new BorderLayout() );

        fixComponentStyle( element, context, panel );

        final Canvas canvas = new Canvas();
        canvas.setMinimumSize( new Dimension( 0, 0 ) );
        
        int width = 0;
        int height = 0;
        
        // Non-numeric width or height values make Integer.parseInt throw a NumberFormatException.
        String sizeStr = element.getAttribute( "width" );
        if ( sizeStr != null && sizeStr.length() > 0 )
            width = Integer.parseInt( sizeStr );
        
        sizeStr = element.getAttribute( "height" );
        if ( sizeStr != null && sizeStr.length() > 0 )
            height = Integer.parseInt( sizeStr );
        
        // For example, width="400" and height="200" give a 400x200 canvas. With only width="400",
        // or with either value not positive, the canvas defaults to 300x300.
        if ( width > 0 && height > 0 )
            canvas.setPreferredSize( new Dimension( width, height ) );
        else
            canvas.setPreferredSize( new Dimension( 300, 300 ) );
        
        panel.add( canvas, BorderLayout.CENTER );
        panel.setMinimumSize( new Dimension( 0, 0 ) );

        // With swt.disabled set to "true", the panel holds only the empty canvas and no SWT shell
        // is ever made.
        if ( "true".equals( System.getProperty( "swt.disabled" ) ) )
            return new Component[] { panel };
        
        Runnable myRunnable = new Runnable() {
            public void run()
            {
                if ( panel.isClosed() )
                    return;
                
                if ( !canvas.isDisplayable() )
                    return;

                // Creates a shell embedded in the AWT canvas.
                Shell top = SWT_AWT.new_Shell( Display.getDefault(), canvas );
                
                // The shell is registered before anything else, so a close from now on can dispose
                // it.
                panel.setSwtComponent( top );
                
                // The FillLayout lets the subclass's top-level content fill the whole shell.
                top.setLayout( new FillLayout() );
                if ( top.isDisposed() )
                    return;  // Was closed just in this moment.
                
                try {
                    // Errors are logged, reported and printed; the shell still gets sized below,
                    // possibly empty.
                    createSWTComponents( top, element, context );
                } catch ( OGLMLException e ) {
                    cat.error("OGLMLException while creating components", e);
                    DebugInfoFactory.reportException( "OGLMLException while creating components", e );
                    e.printStackTrace();
                }

                if ( panel.isClosed() )
                {
                    // Was closed just in this moment, maybe before the shell was registered, so
                    // close() may not have disposed it.
                    top.dispose();
                    return;
                }

                top.setMinimumSize( 0, 0 );
                // The shell takes the canvas's current size, so the embedded content matches the
                // area Swing laid out.
                top.setSize( new Point( canvas.getWidth(), canvas.getHeight() ) );
            }
        };
        
        // Starts the displayable check on the calling thread; the listener keeps itself alive
        // through the canvas registration or the posted runnable.
        new CanvasHierarchyListener( panel, myRunnable, canvas ).runAWTInit();
        
        return new Component[] { panel };
    }
    
    /**
     * Called on the SWT display thread with the embedded shell as top, before the shell is sized.
     * Implementations add their widgets to top.
     */
    public abstract void createSWTComponents( Composite top, Element element, IStyledElementContext context )
        throws OGLMLException;

}
