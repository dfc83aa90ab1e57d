/* Host application stand-in: the File and Help menus (with the "additions" marker) and a small tool bar. */
package com.tallarix.rice.dashboardsuite.app;

import com.tallarix.rice.dashboardsuite.actions.OpenFileAction;

import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.ICoolBarManager;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.ActionFactory.IWorkbenchAction;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;

public class ApplicationActionBarAdvisor extends ActionBarAdvisor {
	private IWorkbenchAction newWizard, newDropDown, save, saveAs, refresh, quit, dynamicHelp;
	private OpenFileAction openFile;

	public ApplicationActionBarAdvisor(IActionBarConfigurer configurer) {
		super(configurer);
	}

	protected void makeActions(IWorkbenchWindow window) {
		newWizard = register(ActionFactory.NEW.create(window));
		newWizard.setText("&New...");
		newDropDown = register(ActionFactory.NEW_WIZARD_DROP_DOWN.create(window));
		save = register(ActionFactory.SAVE.create(window));
		saveAs = register(ActionFactory.SAVE_AS.create(window));
		refresh = register(ActionFactory.REFRESH.create(window));
		quit = register(ActionFactory.QUIT.create(window));
		dynamicHelp = register(ActionFactory.DYNAMIC_HELP.create(window));
		openFile = new OpenFileAction(window);
	}

	private IWorkbenchAction register(IWorkbenchAction action) {
		super.register(action);
		return action;
	}

	protected void fillMenuBar(IMenuManager menuBar) {
		MenuManager file = new MenuManager("&File", IWorkbenchActionConstants.M_FILE);
		file.add(newWizard);
		file.add(new GroupMarker(IWorkbenchActionConstants.NEW_EXT));
		file.add(openFile);
		file.add(new Separator());
		file.add(save);
		file.add(saveAs);
		file.add(new GroupMarker(IWorkbenchActionConstants.SAVE_EXT));
		file.add(new Separator());
		file.add(refresh);
		file.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
		file.add(new Separator());
		file.add(quit);
		MenuManager help = new MenuManager("&Help", IWorkbenchActionConstants.M_HELP);
		help.add(dynamicHelp);
		help.add(new GroupMarker(IWorkbenchActionConstants.HELP_END));
		menuBar.add(file);
		menuBar.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
		menuBar.add(help);
	}

	protected void fillCoolBar(ICoolBarManager coolBar) {
		IToolBarManager tools = new ToolBarManager(SWT.FLAT | SWT.RIGHT);
		tools.add(newDropDown);
		tools.add(save);
		coolBar.add(new ToolBarContributionItem(tools, "main"));
	}
}
