/*
 * Shared helpers for the plugin: ids and constants, the plugin instance, file name and location
 * helpers, content type checks, selection conversion and editor, view and file operations. The
 * plugin must be stored through setPlugin before other code here or in ResourceManager asks for
 * it. The selection converters replace each ITraceContainer with its trace, so views can offer
 * plain resources to other parts of the workbench.
 */
package com.galdafen.ettp.utils;

import com.galdafen.ettp.models.tests.ITraceContainer;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.core.runtime.content.IContentTypeManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IActionFilter;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.editors.text.ILocationProvider;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class Utilities {

	public static final String PLUGIN_ID = "com.galdafen.ettp";

	public static final String VIEW_TEST_RESULT_SETS_ID = "com.galdafen.ettp.view.Galdafen.TestResultSets";
	
	public static final String COMMAND_OPEN_TRACE = "com.galdafen.ettp.command.Trace.Open";

	public static final String CONTEXT_UNITESKVIEW = "com.galdafen.ettp.context.GaldafenView";
	
	public static final String FILE_JAVATESK_EXT = "sej";

	public static final String TRACE_CONTENT_TYPE = "com.galdafen.ettp.trace";

	public static final String ZIP_TRACE_CONTENT_TYPE = "com.galdafen.ettp.zipTrace";

	/**
	 * Stays null until setPlugin runs; getPlugin callers such as openInEditor and ResourceManager
	 * call methods on it.
	 */
	private static AbstractUIPlugin plugin;

	public static void setPlugin(AbstractUIPlugin plugin) {
		Utilities.plugin = plugin;
	}

	public static AbstractUIPlugin getPlugin() {
		return plugin;
	}

	public static String getFileNameWithoutExt(IFile file) {
		String name = file.getName();
		// Only the last extension is removed: "a.b.sej" gives "a.b", and ".project" gives ""
		// because the dot is at index 0.
		int dot = name.lastIndexOf(".");
		if (dot < 0)
			return name;
		return name.substring(0, dot);
	}

	public static String getFileFolderName(IFile file) {
		String projectName = file.getProject().getName();
		IPath p = file.getProjectRelativePath().removeLastSegments(1);
		// A file at proj/src/x.sej gives "proj/src", and a file at the project root gives just
		// "proj".
		return (p.segmentCount() == 0 ? projectName : projectName + "/" + p);
	}

	/**
	 * A workspace IFile adapter is tried first; inputs without one fall back to an
	 * ILocationProvider. When neither yields a path, an IllegalArgumentException is thrown rather
	 * than null returned.
	 */
	public static IPath getFileLocation(IEditorInput input) {
		IPath location = null;
		IFile file = input.getAdapter(IFile.class);
		if (file != null) {
			location = file.getLocation();
		} else {
			ILocationProvider locationProvider = input
					.getAdapter(ILocationProvider.class);
			if (locationProvider != null) {
				location = locationProvider.getPath(input);
			}
		}
		if (location == null) {
			throw new IllegalArgumentException(
					"cannot determine location of edited file");
		}
		return location;
	}

	public static boolean isPathOfContentType(IPath path,
			String contentType) {
		IContentTypeManager ctm = org.eclipse.core.runtime.Platform
				.getContentTypeManager();
		IContentType ct = ctm.getContentType(contentType);
		// Only the last path segment, the file name, is matched, and contentType must be the id of
		// a registered content type.
		return ct.isAssociatedWith(path.lastSegment());
	}

	public static boolean isResourceOfContentType(IResource resource,
			String contentTypeId) {
		// The resource's action filter is asked about its "contentTypeId" attribute, and resources
		// without such an adapter report false.
		IActionFilter filter = resource
				.getAdapter(IActionFilter.class);
		if (filter == null) {
			return false;
		}
		return filter.testAttribute(resource, "contentTypeId", contentTypeId);
	}

	/**
	 * Plain and zipped traces both count as traces.
	 */
	public static boolean isGaldafenTrace(IResource resource) {
		return isResourceOfContentType(resource, TRACE_CONTENT_TYPE)
				|| isResourceOfContentType(resource, ZIP_TRACE_CONTENT_TYPE);
	}

	/**
	 * Opens the test result sets view.
	 * 
	 * @param targetPart
	 *            the part to which the newly shown view should be related
	 */
	public static void openTestResultSetsView(IWorkbenchPart targetPart) {
		// Shows the view by id in the target part's window.
		try {
			// The view opens in the active page of the target part's window, and a failure to
			// create it is logged, not thrown.
			targetPart.getSite().getWorkbenchWindow().getActivePage().showView(VIEW_TEST_RESULT_SETS_ID);
		} catch (PartInitException e) {
			Logger.log(e);
		}
	}

	public static boolean selectionHasOnlyElementsOfType(IStructuredSelection s,
			Class c) {
		// An empty selection gives false, so true means at least one element and every element an
		// instance of c.
		if (s.isEmpty())
			return false;
		Iterator i = s.iterator();
		while (i.hasNext())
			if (!c.isInstance(i.next()))
				return false;
		return true;
	}

	/**
	 * The selection must be an IStructuredSelection. Order is kept, each trace container becomes
	 * its trace, and every other element is passed through unchanged.
	 */
	public static IStructuredSelection convertTraceContainerSelectionToIFileSelection(
			ISelection s) {
		List selection = new LinkedList();
		Iterator i = ((IStructuredSelection) s).iterator();
		while (i.hasNext()) {
			Object o = i.next();
			if (o instanceof ITraceContainer) {
				selection.add(((ITraceContainer) o).getTrace());
			} else {
				selection.add(o);
			}
		}
		return new StructuredSelection(selection);
	}

	/**
	 * Unlike the method above, elements that are not trace containers are dropped. Every getTrace
	 * result must be an IResource for the array copy to succeed.
	 */
	public static IResource[] convertTraceContainerSelectionForDropSource(
			ISelection s) {
		List selection = new LinkedList();
		Iterator i = ((IStructuredSelection) s).iterator();
		while (i.hasNext()) {
			Object o = i.next();
			if (o instanceof ITraceContainer) {
				selection.add(((ITraceContainer) o).getTrace());
			}
		}
		return (IResource[]) selection.toArray(new IResource[selection.size()]);
	}

	/**
	 * Returns null for a null file or when the active window has no active page; IDE picks the
	 * editor that fits the file.
	 */
	public static IEditorPart openInEditor(IFile file, boolean activate)
			throws PartInitException {
		if (file != null) {
			IWorkbenchPage p = Utilities.getPlugin()
					.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			if (p != null) {
				return IDE.openEditor(p, file, activate);
			}
		}
		return null;
	}
	
	/**
	 * Children are deleted before their directory, because File.delete fails on a directory that
	 * is not empty. listFiles returns null for plain files, so the loop is skipped for them. With
	 * &=, a failed delete does not stop the remaining ones, and true comes back only if every
	 * delete succeeded.
	 */
	public static boolean deleteRecursively(File file) {
		boolean allDeleted = true;
		File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			allDeleted &= Utilities.deleteRecursively(files[i]);
		}
		allDeleted &= file.delete();
		return allDeleted;
	}

}
