/* Stand-in for the maker's dashboard suite: saves the selected node's configuration (IConfigDumpRoot) to a file the user picks, with its save options. */
package com.tallarix.rice.dashboardsuite.actions;

import com.tallarix.rice.dashboardsuite.Activator;
import com.tallarix.rice.dashboardsuite.tree.IConfigDumpRoot;
import com.tallarix.rice.dashboardsuite.tree.IConfigDumpRoot2;
import com.tallarix.swingbean.chooser.IFileChooserParamProvider;
import com.tallarix.swingbean.chooser.IFileChooserParameter;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SaveFolderConfigAction implements IObjectActionDelegate {
	private IWorkbenchPart part;
	private IConfigDumpRoot target;

	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		part = targetPart;
	}

	public void selectionChanged(IAction action, ISelection selection) {
		Object first = selection instanceof IStructuredSelection ? ((IStructuredSelection) selection).getFirstElement() : null;
		target = Adapters.adapt(first, IConfigDumpRoot.class);
		if (action != null)
			action.setEnabled(target != null);
	}

	public void run(IAction action) {
		if (target == null)
			return;
		Shell shell = part != null ? part.getSite().getShell() : PlatformUI.getWorkbench().getModalDialogShellProvider().getShell();
		String[] extensions = target.getFileExtensions();
		String[] filters = new String[extensions.length];
		for (int i = 0; i < extensions.length; i++)
			filters[i] = "*" + extensions[i];
		FileDialog dialog = new FileDialog(shell, SWT.SAVE);
		dialog.setText("Save Configuration");
		dialog.setFilterExtensions(filters);
		dialog.setFilterNames(target.getFileExtensionNames());
		dialog.setOverwrite(true);
		String path = dialog.open();
		if (path == null)
			return;
		String extension = extensions[Math.max(0, dialog.getFilterIndex())];
		for (String e : extensions)
			if (path.toLowerCase().endsWith(e.toLowerCase()))
				extension = e;
		String name = new File(path).getName();
		if (target instanceof IConfigDumpRoot2 && name.indexOf('.') > 0 && !path.toLowerCase().endsWith(extension.toLowerCase()))
			extension = name.substring(name.lastIndexOf('.')).toLowerCase(); // another kind typed by the user: the node says whether it writes it
		else if (!path.toLowerCase().endsWith(extension.toLowerCase()))
			path += extension;
		Map<String, Object> options = askOptions(shell);
		if (options == null)
			return;
		File file = new File(path);
		try {
			boolean ok;
			if (target instanceof IConfigDumpRoot2) {
				ok = ((IConfigDumpRoot2) target).dumpConfig(file, extension, options);
			} else {
				Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
				Element root = target.dumpToElement(document, new ArrayList<>());
				ok = root != null;
				if (ok) {
					document.appendChild(root);
					Transformer t = TransformerFactory.newInstance().newTransformer();
					t.setOutputProperty(OutputKeys.INDENT, "yes");
					t.transform(new DOMSource(document), new StreamResult(file));
				}
			}
			if (!ok)
				MessageDialog.openError(shell, "Save Configuration", "Nothing was saved to " + file + ".");
			else if (Boolean.TRUE.equals(options.get("filenav.add")))
				Activator.getDefault().getProductTreeManager().addFile(file);
		} catch (Exception e) {
			MessageDialog.openError(shell, "Save Configuration", "Unable to save " + file + ":\n" + e);
		}
	}

	/** The node's save options (check boxes for the Boolean ones); null when the user cancels. */
	private Map<String, Object> askOptions(Shell shell) {
		Map<String, Object> options = new LinkedHashMap<>();
		List<IFileChooserParameter> shown = new ArrayList<>();
		IFileChooserParameter[] params = target instanceof IFileChooserParamProvider ? ((IFileChooserParamProvider) target).getConfigDumpParameters() : null;
		if (params != null)
			for (IFileChooserParameter p : params) {
				options.put(p.getId(), p.getValue());
				if (p.getType() == Boolean.class && p.getLabel() != null)
					shown.add(p);
			}
		if (shown.isEmpty())
			return options;
		List<Button> boxes = new ArrayList<>();
		Dialog d = new Dialog(shell) {
			protected void configureShell(Shell s) {
				super.configureShell(s);
				s.setText("Save Options");
			}

			protected Control createDialogArea(Composite parent) {
				Composite c = (Composite) super.createDialogArea(parent);
				c.setLayout(new GridLayout());
				for (IFileChooserParameter p : shown) {
					Button b = new Button(c, SWT.CHECK);
					b.setText(p.getLabel());
					b.setSelection(Boolean.TRUE.equals(p.getValue()));
					b.setEnabled(p.isEnabled() && p.isEditable());
					boxes.add(b);
				}
				return c;
			}

			protected void okPressed() {
				for (int i = 0; i < shown.size(); i++)
					options.put(shown.get(i).getId(), boxes.get(i).getSelection());
				super.okPressed();
			}
		};
		return d.open() == Dialog.OK ? options : null;
	}
}
