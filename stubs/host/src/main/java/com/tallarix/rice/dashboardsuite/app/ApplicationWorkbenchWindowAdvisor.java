/* Host application stand-in: the window advisor (size, title, status line). */
package com.tallarix.rice.dashboardsuite.app;

import com.tallarix.rice.dashboardsuite.Activator;
import com.tallarix.rice.dashboardsuite.editor.IdentifiableObjectEditorInput;

import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

public class ApplicationWorkbenchWindowAdvisor extends WorkbenchWindowAdvisor {
	public ApplicationWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		super(configurer);
	}

	public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer configurer) {
		return new ApplicationActionBarAdvisor(configurer);
	}

	public void preWindowOpen() {
		IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
		configurer.setInitialSize(new Point(1100, 750));
		configurer.setShowCoolBar(true);
		configurer.setShowStatusLine(true);
		configurer.setShowProgressIndicator(true);
		configurer.setTitle("Dashboard");
	}

	public void postWindowOpen() {
		Activator.getDefault().getPartStack(getWindowConfigurer().getWindow());
		// An editor's state (e.g. a device page's selection) is kept when it closes, for the next editor on the same object.
		getWindowConfigurer().getWindow().getPartService().addPartListener(new IPartListener2() {
			public void partClosed(IWorkbenchPartReference ref) {
				if (ref.getPart(false) instanceof IEditorPart editor && editor.getEditorInput() instanceof IdentifiableObjectEditorInput input)
					input.editorClosing();
			}
		});
	}
}
