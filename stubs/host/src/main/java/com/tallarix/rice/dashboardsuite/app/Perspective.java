/* Host application stand-in: the one perspective, product tree view on the left of the editor area. */
package com.tallarix.rice.dashboardsuite.app;

import com.tallarix.rice.dashboardsuite.views.ProductTreeView;
import com.tallarix.rice.dashboardsuite.views.UsersView;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class Perspective implements IPerspectiveFactory {
	public static final String ID = "com.tallarix.rice.dashboardsuite.perspective";

	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(true);
		layout.addView(ProductTreeView.ID, IPageLayout.LEFT, 0.28f, layout.getEditorArea());
		layout.getViewLayout(ProductTreeView.ID).setCloseable(false);
		layout.addView(UsersView.ID, IPageLayout.BOTTOM, 0.72f, layout.getEditorArea());
	}
}
