/*
 * Drop-down for an object contribution that adds the selected trace files to a test result set.
 * selectionChanged turns the selection into IFile traces and installs this object as the action's
 * menu creator. Each time the submenu opens it is rebuilt from the current sets model, with a
 * new-set entry first. Choosing an entry opens the sets view and adds the traces held at run time.
 */
package com.galdafen.ettp.actions;

import com.galdafen.ettp.models.tests.TestResultSetsModel;
import com.galdafen.ettp.models.tests.TestResultSetsModel.SetNode;
import com.galdafen.ettp.models.tree.TreeNode;
import com.galdafen.ettp.utils.Utilities;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Handles addition to the set of test results
 * 
 */
public class AddToSetAction implements IObjectActionDelegate, IMenuCreator {

	/**
	 * Traces from the last structured selection, read when an entry runs rather than when the menu
	 * is built.
	 */
	private IFile[] fTraces;
	private IAction fDelegateAction;
	private IWorkbenchPart targetPart;

	/*
	 * @see IObjectActionDelegate#setActivePart(IAction, IWorkbenchPart)
	 */
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		this.targetPart = targetPart;
	}

	public void dispose() {
	}

	public Menu getMenu(Control parent) {
		return null;
	}

	public Menu getMenu(Menu parent) {
		Menu menu = new Menu(parent);
		menu.addMenuListener(new MenuAdapter() {
			// Items are disposed and recreated on each show so the list reflects sets added or
			// removed since the last time.
			public void menuShown(final MenuEvent e) {
				Menu menu = (Menu) e.widget;
				MenuItem[] items = menu.getItems();
				for (int i=0;i<items.length;i++) {
					items[i].dispose();
				}
				fillMenu(menu);
			}
		});
		return menu;
	}

	public void run(IAction action) {
	}

	public void selectionChanged(IAction action, ISelection selection) {
		if (selection instanceof IStructuredSelection) {
			// The menu creator is set only when a different action proxy arrives, not on every
			// selection.
			if (fDelegateAction != action) {
				fDelegateAction = action;
				fDelegateAction.setMenuCreator(this);
			}
			List traceList = Utilities.convertTraceContainerSelectionToIFileSelection(selection).toList();
			fTraces = (IFile[]) traceList.toArray(new IFile[traceList.size()]);
			action.setEnabled(true);
		} else {
			action.setEnabled(false);
		}
	}

	protected void fillMenu(Menu menu) {
		// With no traces the submenu stays empty.
		if ((fTraces == null) || (fTraces.length == 0)) {
			return;
		}

		Action action = new AddToNewSetAction();
		ActionContributionItem item = new ActionContributionItem(action);
		item.fill(menu, -1);

		TreeNode[] setNodes = TestResultSetsModel.getInstance().getChildren();
		// The separator appears only when at least one set exists; with none, only the new-set
		// entry is shown.
		if (setNodes.length != 0) {
			new MenuItem(menu, SWT.SEPARATOR);
		}
		for (int i = 0; i < setNodes.length; i++) {
			// Assumes every child of the sets model is a SetNode.
			SetNode setNode = (SetNode) setNodes[i];
			action = new AddToSetItemAction(setNode);
			item = new ActionContributionItem(action);
			item.fill(menu, -1);
		}
	}

	private class AddToNewSetAction extends Action {

		public AddToNewSetAction() {
			setActionDefinitionId(TestResultSetsModel.NEW_SET_NAME);
			setText(TestResultSetsModel.NEW_SET_NAME);
		}

		public void run() {
			Utilities.openTestResultSetsView(targetPart);
			TestResultSetsModel.getInstance().addTraces(fTraces);
		}
	}

	private class AddToSetItemAction extends Action {

		private SetNode setNode;

		public AddToSetItemAction(SetNode setNode) {
			this.setNode = setNode;
			// The set's name serves as both label and definition id.
			setActionDefinitionId(setNode.getName());
			setText(setNode.getName());
		}

		public void run() {
			Utilities.openTestResultSetsView(targetPart);
			TestResultSetsModel.getInstance().addTraces(setNode, fTraces);
		}
	}

}
