/*
 * An SWT demo window with a scrolled column of multi-line text rows and four buttons below it.
 * Clicking a row highlights it and stores it in the shared `selected` field, which Move, Remove
 * and Two-Fer then act on. Each action that changes the rows resets the scrolled composite's
 * minimum size to the column's computed size and lays the column out again, so the scroll range
 * follows the content. run() owns the Display and blocks in its event loop until the shell is
 * disposed.
 */
package com.tallarix.gear.rice.wizards.batchupload.progress;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ScrolledCompositeTest {

	/**
	 * The highlighted row, written by each row's mouse listener and read by the button actions. It
	 * is null until the first click and may still refer to a row that has since been disposed.
	 */
	private Control selected = null;
	public void run() {
		Display display = new Display();
		Shell shell = new Shell(display);
		createContents(shell);
		shell.open();
		// Set up the event loop.
		while (!shell.isDisposed()) {
			// readAndDispatch returns false when the queue is empty, so the thread sleeps until
			// the next event instead of spinning.
			if (!display.readAndDispatch())  {
				// If no more entries in event queue
				display.sleep();
			}
		}
		display.dispose();
	}
	
	/**
	 * Every control is built here; the scrolled content only gets its size and settings after all
	 * four buttons have been added.
	 */
	private void createContents(Composite parent) {
		parent.setLayout(new GridLayout(1, false));

        final ScrolledComposite sc = new ScrolledComposite(parent, SWT.H_SCROLL|SWT.V_SCROLL|SWT.BORDER);
        final Composite child = new Composite(sc, SWT.NONE);
        child.setLayout(new GridLayout(1, false));
        // The buttons belong to parent, not child, so they stay below the scroll area in the
        // one-column grid.
        Button button = new Button(parent, SWT.PUSH);
        button.setText("Add" );
        button.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {	}
			public void widgetSelected(SelectionEvent e) {
				final Text l = new Text(child, SWT.MULTI  );
				// Each row's text begins with the platform line delimiter followed by a fixed
				// string decoded from bytes in the default charset.
				l.setText(l.getLineDelimiter()+new String(new byte[]{83, 108, 111, 116, 32, 52, 58, 32, 68, 97, 116, 97, 83, 97, 102,
						101, 32, 105, 115, 32, 78, 79, 84, 32, 100, 111, 110, 101, 10, 83, 108, 111, 116, 32, 56, 58,
						32, 68, 97, 116, 97, 83, 97, 102, 101, 32, 105, 115, 32, 78, 79, 84, 32, 100, 111, 110, 101, 10,
						83, 108, 111, 116, 32, 54, 58, 32, 68, 97, 116, 97, 83, 97, 102, 101, 32, 105, 115, 32, 78, 79,
						84, 32, 100, 111, 110, 101, 10, 83, 108, 111, 116, 32, 55, 58, 32, 68, 97, 116, 97, 83, 97, 102,
						101, 32, 105, 115, 32, 78, 79, 84, 32, 100, 111, 110, 101, 10, 83, 108, 111, 116, 32, 49, 54,
						58, 32, 68, 97, 116, 97, 83, 97, 102, 101, 32, 105, 115, 32, 78, 79, 84, 32, 100, 111, 110, 101,
						10, 83, 108, 111, 116, 32, 49, 52, 58, 32, 68, 97, 116, 97, 83, 97, 102, 101, 32, 105, 115, 32,
						78, 79, 84, 32, 100, 111, 110, 101, 10, 83, 108, 111, 116, 32, 49, 55, 58, 32, 68, 97, 116, 97,
						83, 97, 102, 101, 32, 105, 115, 32, 78, 79, 84, 32, 100, 111, 110, 101, 10, 83, 108, 111, 116,
						32, 57, 58, 32, 68, 97, 116, 97, 83, 97, 102, 101, 32, 105, 115, 32, 78, 79, 84, 32, 100, 111,
						110, 101, 10, 83, 108, 111, 116, 32, 49, 49, 58, 32, 68, 97, 116, 97, 83, 97, 102, 101, 32, 105,
						115, 32, 78, 79}));
				// Rows fill the column's width but keep their own height.
				l.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,false, 1,1 ) );
				l.addMouseListener(new MouseListener() {
					public void mouseDoubleClick(MouseEvent e) {
					}
					public void mouseDown(MouseEvent e) {
						// The previous row is only reset if it is another row that is still live,
						// since setting a colour on a disposed widget throws.
						if ( selected != null && selected != l ) {
							if ( !selected.isDisposed() ) 
								selected.setBackground( Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND) );
						}
						selected = l;						
						selected.setBackground( Display.getCurrent().getSystemColor(SWT.COLOR_LIST_SELECTION) );
					}
					public void mouseUp(MouseEvent e) {
					}
				});
				// Recomputed after each add so the scroll range covers the new row.
				sc.setMinSize(child.computeSize(SWT.DEFAULT, SWT.DEFAULT));
				child.layout(true);				
			}
        	
        });
        button.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,true,false) );
        button = new Button(parent, SWT.PUSH);
        button.setText("Move" );
        button.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {	}
			public void widgetSelected(SelectionEvent e) {
				move( sc, child );
			}
        });
        button.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,true,false) );
        button = new Button(parent, SWT.PUSH);
        button.setText("Remove" );
        button.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {	}
			public void widgetSelected(SelectionEvent e) {
				remove( sc, child );
			}        	
        });
        button.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,true,false) );
        button = new Button(parent, SWT.PUSH);
        button.setText("Two-Fer" );
        button.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {	}
			public void widgetSelected(SelectionEvent e) {
				twoFer( sc, child );
			}        	
        });
        button.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,true,false) );
        sc.setContent(child);
        // With both expand flags set, the content fills the viewport, and scrollbars appear only
        // when the viewport is smaller than this minimum; later actions replace it with the
        // column's computed size.
        sc.setMinSize(400, 400);
		sc.setExpandHorizontal(true);
		sc.setExpandVertical(true);
		sc.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true) );

	}
	
	/**
	 * The loop skips the first and last rows. With rows a,b,c,d and c selected (i=2), c moves
	 * above b, giving a,c,b,d; then children[3], still d from the array taken earlier, is
	 * disposed, leaving a,c,b.
	 */
	public void twoFer( ScrolledComposite sc, Composite comp ){
		if ( selected != null && !selected.isDisposed() ) {
			Control[] children = comp.getChildren();
			for ( int i = 1; i < children.length-1; i++ ) {
				if (children[i] == selected) {	
					selected.moveAbove(children[i-1]);
					children[i+1].dispose();
					sc.setMinSize(comp.computeSize(SWT.DEFAULT, SWT.DEFAULT));
					comp.layout(true);
					return;
				}	
			}
		}
	}
	
	/**
	 * Moves the selected row up one place. With rows a,b,c and b selected (i=1), the result is
	 * b,a,c; the top row never matches, so it stays put.
	 */
	public void move ( ScrolledComposite sc, Composite comp ) {
		if ( selected != null && !selected.isDisposed() ) {
			Control[] children = comp.getChildren();
			for ( int i = 1; i < children.length; i++ ) {
				if (children[i] == selected) {	
					selected.moveAbove(children[i-1]);
					sc.setMinSize(comp.computeSize(SWT.DEFAULT, SWT.DEFAULT));
					comp.layout(true);
					return;
				}	
			}
		}
	}
	
	public void remove ( ScrolledComposite sc, Composite comp ) {
		if ( selected != null && !selected.isDisposed() ) {
			// selected keeps pointing at the disposed row, which later calls skip through the
			// isDisposed() check.
			selected.dispose();
		}
		// Runs even when nothing was removed.
		sc.setMinSize(comp.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		comp.layout(true);
	}

	public static void main (String[] args) {
		new ScrolledCompositeTest().run();
	}
}
