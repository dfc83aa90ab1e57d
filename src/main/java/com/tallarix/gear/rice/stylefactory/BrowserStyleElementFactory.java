/*
 * Embeds an SWT Browser in the shell the base factory creates, showing either the page at the
 * element's url attribute or the element's text content. Both values pass through BasicIDFixer
 * first. The browser engine is picked from system properties, and the browser's loading is stopped
 * when the enclosing shell is disposed.
 */
package com.tallarix.gear.rice.stylefactory;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.utils.BasicIDFixer;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;
import org.w3c.dom.Element;

public class BrowserStyleElementFactory extends SWTStyleElementFactory { 
    
    public void createSWTComponents( Composite top, Element element, IStyledElementContext context )
        throws OGLMLException {
        
        String urlStr = BasicIDFixer.fix( element.getAttribute( "url" ), context );
        String browserContent = BasicIDFixer.fix( element.getTextContent(), context );
        
        // With neither a URL nor content there is nothing to show, so the shell is left empty.
        if ( ( urlStr == null || urlStr.trim().length() == 0 )
            && ( browserContent == null || browserContent.trim().length() == 0 ) )
        {
            return;
        }
        
        Browser browser = null;
        try
        {
            // The system properties choose the engine: WebKitGTK if forced, else a bundled
            // XULRunner when Mozilla is allowed and no path is given, else XULRunner when Mozilla
            // is set, else the platform default.
            if ( "true".equals( System.getProperty( "org.eclipse.swt.browser.UseWebKitGTK" ) ) )
                browser = new Browser( top, SWT.BORDER );
            else if ( !"false".equals( System.getProperty( "org.eclipse.swt.browser.UseMozilla" ) )
                &&  System.getProperty( "org.eclipse.swt.browser.XULRunnerPath" ) == null )
            {
                // If osgi.install.area is not set, the replace call throws a NullPointerException,
                // which the catch below turns into an empty shell.
                File xulFile = new File( System.getProperty( "osgi.install.area" ).replace( "file:/", "" ) + "/XULRunner" );
                if ( xulFile.exists() )
                {
                    // Setting the path and the Mozilla flag globally means every later browser in
                    // this process uses this XULRunner too.
                    System.setProperty( "org.eclipse.swt.browser.XULRunnerPath", xulFile.getAbsolutePath() );
                    System.setProperty( "org.eclipse.swt.browser.UseMozilla", "true" );
                    browser = new Browser( top, SWT.MOZILLA | SWT.BORDER );
                }
            }
            else if ( "true".equals( System.getProperty( "org.eclipse.swt.browser.UseMozilla" ) ) )
                browser = new Browser( top, SWT.MOZILLA | SWT.BORDER );
            else
                browser = new Browser( top, SWT.BORDER );
    
            // This is reached when the bundled XULRunner folder does not exist, so the platform
            // default engine is used.
            if ( browser == null )
                browser = new Browser( top, SWT.BORDER );
            
        }
        catch ( NullPointerException e )
        {
            // No browser was created, so there is nothing to show and no dispose listener is
            // needed.
            return;
        }
        
        // The anonymous listener needs a final reference to the browser.
        final Browser finalBrowser = browser;
        // Disposing the shell stops any page still loading. The isDisposed check covers the
        // browser having been disposed before the shell.
        top.addDisposeListener( new DisposeListener()
        {
            
            public void widgetDisposed( DisposeEvent e )
            {
                if ( finalBrowser != null && !finalBrowser.isDisposed() )
                    finalBrowser.stop();
            }
        } );
        
        // A non-blank URL wins over the text content; otherwise the content is rendered as HTML.
        if ( urlStr.trim().length() > 0 )
            browser.setUrl( urlStr );
        else
            browser.setText( browserContent, true );
    }

}
