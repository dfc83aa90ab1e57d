/* Host application stand-in: the "Users & Permissions" view: the user-rights service's current user, and the permission tree of the node selected in the product tree with that user's rights. */
package com.tallarix.rice.dashboardsuite.views;

import com.tallarix.rice.dashboardsuite.urm.UserRightsService;
import com.tallarix.urm.core.permission.CompletePermissionProperty;
import com.tallarix.urm.core.permission.IPermissionObject;

import java.util.function.Function;

import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.part.ViewPart;

public class UsersView extends ViewPart {
	public static final String ID = "com.tallarix.rice.dashboardsuite.views.UsersView";

	private final UserRightsService service = UserRightsService.getDefault();
	private TreeViewer viewer;
	private final ISelectionListener selectionListener = (part, selection) -> {
		if (selection instanceof IStructuredSelection)
			show(((IStructuredSelection) selection).getFirstElement());
	};

	public void createPartControl(Composite parent) {
		parent.setLayout(new GridLayout(2, false));
		new Label(parent, SWT.NONE).setText("User:");
		Combo users = new Combo(parent, SWT.READ_ONLY);
		users.setItems(service.getUserNames().toArray(new String[0]));
		users.setText(service.getCurrentUser().getName());
		users.addListener(SWT.Selection, e -> {
			service.setCurrentUser(users.getText());
			viewer.refresh();
		});
		viewer = new TreeViewer(parent, SWT.BORDER | SWT.FULL_SELECTION);
		viewer.getTree().setHeaderVisible(true);
		viewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		column("Object", 200, IPermissionObject::getDisplayName);
		column("Type", 190, IPermissionObject::getObjectType);
		column("Identifier", 170, IPermissionObject::getObjectIdentifier);
		column("Rights of the current user", 480, this::rights);
		viewer.setContentProvider(new ITreeContentProvider() {
			public Object[] getElements(Object input) {
				return (Object[]) input;
			}

			public Object[] getChildren(Object element) {
				Object[] children = ((IPermissionObject) element).getChildObjects();
				return children != null ? children : new Object[0];
			}

			public Object getParent(Object element) {
				return null;
			}

			public boolean hasChildren(Object element) {
				return ((IPermissionObject) element).hasChildObjects();
			}
		});
		viewer.setInput(new Object[0]);
		getSite().getPage().addSelectionListener(ProductTreeView.ID, selectionListener);
		IViewPart tree = getSite().getPage().findView(ProductTreeView.ID);
		if (tree != null)
			selectionListener.selectionChanged(tree, tree.getSite().getSelectionProvider().getSelection());
	}

	private void column(String title, int width, Function<IPermissionObject, String> text) {
		TreeViewerColumn column = new TreeViewerColumn(viewer, SWT.NONE);
		column.getColumn().setText(title);
		column.getColumn().setWidth(width);
		column.setLabelProvider(new ColumnLabelProvider() {
			public String getText(Object element) {
				return text.apply((IPermissionObject) element);
			}
		});
	}

	/** Each property of the object, allowed or denied for the current user. */
	private String rights(IPermissionObject object) {
		StringBuilder sb = new StringBuilder();
		for (CompletePermissionProperty p : object.getProperties())
			sb.append(sb.length() == 0 ? "" : ", ").append(p.getName()).append(service.isAllowed(object.getObjectIdentifier(), p.getId()) ? ": yes" : ": no");
		return sb.toString();
	}

	/** The permission tree of the node (null when it has none, e.g. while the service is not set). */
	private void show(Object node) {
		IPermissionObject object = node == null ? null : Adapters.adapt(node, IPermissionObject.class);
		viewer.setInput(object != null ? new Object[] {object} : new Object[0]);
		viewer.expandToLevel(2);
	}

	public void setFocus() {
		viewer.getControl().setFocus();
	}

	public void dispose() {
		getSite().getPage().removeSelectionListener(ProductTreeView.ID, selectionListener);
		super.dispose();
	}
}
