/*
 * Builds a four-column table of the workspace's trace files and keeps it current while the view is
 * open. createPartControl walks the whole workspace once to fill the traces list, hands that list
 * to the viewer, then registers a POST_CHANGE listener whose three callbacks all go through
 * update. update edits the same list in place and refreshes the viewer, and the label provider
 * reads each TraceElement out of it by column index. dispose unregisters the listener and the
 * selection provider made in createPartControl, so it relies on that method having run first.
 */
package com.galdafen.ettp.views;

import com.galdafen.ettp.models.tests.TestResultsChangeListener;
import com.galdafen.ettp.models.tests.TraceElement;
import com.galdafen.ettp.utils.Logger;
import com.galdafen.ettp.utils.Utilities;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/**
 * The trace files of the workspace as TraceElements: name, folder, size and date. The rows follow
 * workspace changes, and the view's selection is published as files through a
 * TraceSelectionProvider, so the popup actions on traces apply to it.
 */
public class TestResultsView extends ViewPart {

	/**
	 * COLUMNS and WIDTHS are parallel by index: column i gets header COLUMNS[i] and width
	 * WIDTHS[i] pixels. getColumnText switches on the same indexes, with 0 for name, 1 for folder,
	 * 2 for size and anything else for the date.
	 */
	private static final String[] COLUMNS = { "Name", "Folder", "Size", "Date" };

	private static final int[] WIDTHS = { 200, 250, 80, 160 };

	private TableViewer viewer;

	private TraceSelectionProvider selectionProvider;

	/**
	 * This same list object is the viewer's input, so update can add and remove rows in it and a
	 * refresh is enough; assigning a new list here would leave the viewer showing the old one.
	 */
	private final List traces = new ArrayList(); // <TraceElement>

	private IResourceChangeListener listener;

	public void createPartControl(Composite parent) {
		// MULTI lets several rows be selected at once, and that whole selection reaches the
		// provider from hookViewer.
		viewer = new TableViewer(parent, SWT.MULTI | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
		Table table = viewer.getTable();
		for (int i = 0; i < COLUMNS.length; i++) {
			TableColumn column = new TableColumn(table, SWT.NONE);
			column.setText(COLUMNS[i]);
			column.setWidth(WIDTHS[i]);
		}
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setLabelProvider(new TraceElementLabelProvider());

		try {
			// visit returns true for every resource, so the walk descends into each project and
			// folder, and each file that passes the Utilities trace check becomes one row.
			ResourcesPlugin.getWorkspace().getRoot().accept(new IResourceVisitor() {
				public boolean visit(IResource resource) {
					if (resource.getType() == IResource.FILE && Utilities.isGaldafenTrace(resource)) {
						traces.add(new TraceElement((IFile) resource));
					}
					return true;
				}
			});
		} catch (CoreException e) {
			// A failing walk is only logged; the view still opens, showing the rows gathered
			// before the exception.
			Logger.log(e);
		}
		// The input is set after the walk, so the first paint already shows every trace that was
		// found.
		viewer.setInput(traces);

		// The handlers run on the UI thread (TestResultsChangeListener posts them with asyncExec).
		listener = new TestResultsChangeListener() {
			// Added and changed files both rebuild their row, so an edited trace shows its new
			// size and date; the movedFrom and movedTo paths are not used.
			protected void traceAdded(IFile file, IPath movedFrom) {
				update(file, true);
			}

			protected void traceRemoved(IFile file, IPath movedTo) {
				update(file, false);
			}

			protected void traceChanged(IFile file, IPath movedFrom) {
				update(file, true);
			}
		};
		// Only POST_CHANGE events are requested, i.e. after the workspace has applied a change.
		ResourcesPlugin.getWorkspace().addResourceChangeListener(listener, IResourceChangeEvent.POST_CHANGE);

		// The provider is kept so dispose can release it along with the listener.
		selectionProvider = TestResultSetsView.hookViewer(this, viewer);
	}

	/**
	 * Drops the row of the file, then adds a fresh one (new size and date) if the file is there.
	 */
	private void update(IFile file, boolean exists) {
		// A handler posted to the display can run after the part is closed; this guard drops those
		// late changes instead of touching a disposed table.
		if (viewer.getControl().isDisposed()) {
			return;
		}
		// Every row whose trace equals the file is removed, duplicates included, and the
		// iterator's own remove keeps the loop valid while the list shrinks.
		for (Iterator i = traces.iterator(); i.hasNext();) {
			if (((TraceElement) i.next()).getTrace().equals(file)) {
				i.remove();
			}
		}
		// Example: an edited trace arrives here with exists true, loses its old row, and gets a
		// fresh element appended at the end, so it moves to the last row because no sorter is set.
		if (exists) {
			traces.add(new TraceElement(file));
		}
		viewer.refresh();
	}

	public void setFocus() {
		viewer.getControl().setFocus();
	}

	public void dispose() {
		// The listener goes first so no further update reaches a part that is being torn down.
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(listener);
		selectionProvider.dispose();
		super.dispose();
	}

	private static class TraceElementLabelProvider extends LabelProvider implements ITableLabelProvider {

		/**
		 * One formatter per provider, with the default locale's date and time style, formats
		 * column 3.
		 */
		private final DateFormat dateFormat = DateFormat.getDateTimeInstance();

		public Image getColumnImage(Object element, int columnIndex) {
			if (columnIndex == 0) {
				// Only the Name column carries an icon, the workbench's shared file image.
				return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FILE);
			}
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			TraceElement trace = (TraceElement) element;
			switch (columnIndex) {
			case 0:
				return trace.getName();
			case 1:
				return trace.getFolder();
			case 2:
				return trace.getSize();
			// The default branch covers index 3 and any other index past the size column.
			default:
				return dateFormat.format(trace.getDate());
			}
		}
	}
}
