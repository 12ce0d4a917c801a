package com.galdafen.ettp.views;

import com.galdafen.ettp.models.tests.ITraceContainer;
import com.galdafen.ettp.models.tests.TestResultSetsModel;
import com.galdafen.ettp.models.tests.TestResultSetsModel.SetNode;
import com.galdafen.ettp.models.tree.ITreeListener;
import com.galdafen.ettp.models.tree.TreeChangeEvent;
import com.galdafen.ettp.models.tree.TreeNode;
import com.galdafen.ettp.utils.Logger;
import com.galdafen.ettp.utils.Utilities;

import java.util.Iterator;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/**
 * The sets of TestResultSetsModel with their traces. The view's selection is published as files
 * through a TraceSelectionProvider, so the popup actions on traces apply to it.
 */
public class TestResultSetsView extends ViewPart implements ITreeListener {

	private TreeViewer viewer;

	private TestResultSetsModel model;

	private TraceSelectionProvider selectionProvider;

	public void createPartControl(Composite parent) {
		viewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		viewer.setContentProvider(new ContentProvider());
		viewer.setLabelProvider(new NodeLabelProvider());
		model = TestResultSetsModel.getInstance();
		viewer.setInput(model);
		model.addListener(this);

		selectionProvider = hookViewer(this, viewer);
	}

	/**
	 * Opens the traces of a double-clicked row in the trace editor and publishes the viewer's
	 * selection as files, with a context menu that takes the popup actions on traces. Both test
	 * result views do this.
	 */
	static TraceSelectionProvider hookViewer(ViewPart view, StructuredViewer viewer) {
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				Iterator i = ((IStructuredSelection) event.getSelection()).iterator();
				while (i.hasNext()) {
					Object o = i.next();
					if (o instanceof ITraceContainer) {
						try {
							Utilities.openInEditor(((ITraceContainer) o).getTrace(), true);
						} catch (PartInitException e) {
							Logger.log(e);
						}
					}
				}
			}
		});

		TraceSelectionProvider selectionProvider = new TraceSelectionProvider(viewer);
		view.getSite().setSelectionProvider(selectionProvider);
		MenuManager menuManager = new MenuManager();
		menuManager.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
		viewer.getControl().setMenu(menuManager.createContextMenu(viewer.getControl()));
		view.getSite().registerContextMenu(menuManager, selectionProvider);
		return selectionProvider;
	}

	public void setFocus() {
		viewer.getControl().setFocus();
	}

	/**
	 * The model is changed on the UI thread (menu actions and the workspace listener's asyncExec).
	 */
	public void treeChanged(TreeChangeEvent e) {
		if (!viewer.getControl().isDisposed()) {
			viewer.refresh();
		}
	}

	public void dispose() {
		model.removeListener(this);
		selectionProvider.dispose();
		super.dispose();
	}

	private static class ContentProvider implements ITreeContentProvider {

		public Object[] getElements(Object input) {
			return ((TreeNode) input).getChildren();
		}

		public Object[] getChildren(Object parent) {
			return ((TreeNode) parent).getChildren();
		}

		public Object getParent(Object element) {
			return ((TreeNode) element).getParent();
		}

		public boolean hasChildren(Object element) {
			return ((TreeNode) element).hasChildren();
		}

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
	}

	/**
	 * A set shows its name; a trace shows its file name and folder, or the stored location when no
	 * workspace file maps to it.
	 */
	private static class NodeLabelProvider extends LabelProvider {

		public String getText(Object element) {
			if (element instanceof SetNode) {
				return ((SetNode) element).getName();
			}
			IFile file = ((ITraceContainer) element).getTrace();
			if (file == null) {
				return element.toString();
			}
			return file.getName() + " - " + Utilities.getFileFolderName(file);
		}

		public Image getImage(Object element) {
			return PlatformUI.getWorkbench().getSharedImages().getImage(
					element instanceof SetNode ? ISharedImages.IMG_OBJ_FOLDER : ISharedImages.IMG_OBJ_FILE);
		}
	}
}
