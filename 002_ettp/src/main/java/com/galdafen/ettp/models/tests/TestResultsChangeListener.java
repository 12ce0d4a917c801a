package com.galdafen.ettp.models.tests;

import com.galdafen.ettp.utils.Logger;
import com.galdafen.ettp.utils.Utilities;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

/**
 * <code>TestResultsChangeListener</code> observes file system and detects
 * changes. It ignores changes of files which are not Galdafen traces.
 */
public abstract class TestResultsChangeListener implements IResourceChangeListener {

    /*
     * (non-Javadoc)
     * @see
     * org.eclipse.core.resources.IResourceChangeListener#resourceChanged(org
     * .eclipse.core.resources.IResourceChangeEvent)
     */
    public void resourceChanged(final IResourceChangeEvent event) {
        // The delta is valid only during this call, so it is visited here; the trace handlers are
        // posted with asyncExec and run on the UI thread after this method returns.
        try {
            event.getDelta().accept(
                    new IResourceDeltaVisitor() {

                        // Only the first matching kind bit is reported, checked in
                        // the order ADDED, REMOVED, CHANGED. Returning false after
                        // a trace file stops descent; true keeps visiting the
                        // children of other resources.
                        public boolean visit(IResourceDelta delta) throws CoreException {
                            final IResource resource = delta.getResource();
                            if (resource.getType() == IResource.FILE
                                    && (Utilities.isGaldafenTrace(resource)
                                            // a deleted file has no content to test, so its name decides
                                            || delta.getKind() == IResourceDelta.REMOVED
                                            && (Utilities.isPathOfContentType(resource.getFullPath(), Utilities.TRACE_CONTENT_TYPE)
                                            || Utilities.isPathOfContentType(resource.getFullPath(), Utilities.ZIP_TRACE_CONTENT_TYPE)))) {
                                final int kind = delta.getKind();
                                final IPath movedFrom = delta.getMovedFromPath();
                                final IPath movedTo = delta.getMovedToPath();
                                Utilities.getPlugin().getWorkbench().getDisplay().asyncExec(
                                        new Runnable() {

                                            public void run() {
                                                if ((kind & IResourceDelta.ADDED) != 0) {
                                                    traceAdded((IFile) resource, movedFrom);
                                                } else if ((kind & IResourceDelta.REMOVED) != 0) {
                                                    traceRemoved((IFile) resource, movedTo);
                                                } else if ((kind & IResourceDelta.CHANGED) != 0) {
                                                    traceChanged((IFile) resource, movedFrom);
                                                }
                                            }
                                        });
                                return false;
                            }
                            return true;
                        }
                    });
        } catch (CoreException e) {
        	// Failures are logged rather than rethrown, as before the handlers run.
        	Logger.log(e);
        }
    }

    /**
     * movedFrom is null unless the file arrived by a move or rename.
     */
    protected abstract void traceAdded(IFile file, IPath movedFrom);

    /**
     * movedTo is null unless the file left by a move or rename.
     */
    protected abstract void traceRemoved(IFile file, IPath movedTo);

    protected abstract void traceChanged(IFile file, IPath movedFrom);

}
