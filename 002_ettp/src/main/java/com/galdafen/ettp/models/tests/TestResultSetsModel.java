/*
 * Keeps a persisted two-level tree of named trace sets, each holding nodes that record a trace
 * file's location, and keeps it in step with the workspace. getInstance restores or creates the
 * single model through SaveParticipant, prunes vanished traces, and registers a resource listener
 * that routes moves to traceMoved and deletions to removeTraces. Every change goes through
 * TreeNode, so tree listeners are notified, and dispose clears the statics so the next getInstance
 * rebuilds.
 */
package com.galdafen.ettp.models.tests;

import com.galdafen.ettp.models.tree.TreeNode;
import com.galdafen.ettp.utils.ResourceManager;
import com.galdafen.ettp.utils.SaveParticipant;

import java.util.Arrays;
import java.util.Collection;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Sets model.
 */
@SuppressWarnings("deprecation")
public class TestResultSetsModel extends TreeNode {
	
	private static final long serialVersionUID = -7997425560096887736L;

    private static final String ID = TestResultSetsModel.class.getName();
	
	public static final String NEW_SET_NAME = ResourceManager.getResourceString("TestResultSetsModel.NewSet.name");

	/**
	 * Returns the prefix plus the smallest positive number not already a set name: with sets
	 * prefix+1 and prefix+2 it returns prefix+3, and gaps are reused.
	 */
	private String getNewSetName() {
		Collection setNames = Arrays.asList(getElements());
		for (int i = 1;; i++) {
			String result = NEW_SET_NAME + i;
			if (!setNames.contains(result)) {
				return result;
			}
		}
	}
    
    /**
     * Drops traces whose location no longer resolves to an existing workspace file, then drops
     * sets left empty; the loops walk copied arrays, so removals don't skip entries.
     */
    private void normalize() {
        TreeNode[] setNodes = getChildren();
        for (int i = 0; i < setNodes.length; i++) {
            SetNode setNode = (SetNode) setNodes[i];
            TreeNode[] traceNodes = setNode.getChildren();
            for (int j = 0; j < traceNodes.length; j++) {
                TraceNode traceNode = (TraceNode) traceNodes[j];
                IFile file = traceNode.getTrace();
                if (file == null || !file.exists()) {
                    setNode.removeChildren(new TreeNode [] { traceNode });
                }
            }
            if (!setNode.hasChildren()) {
                removeChildren(new TreeNode [] { setNode });
            }
        }
    }
	
	/**
	 * Creates a uniquely named set, attaches it to the root, then fills it.
	 */
	public void addTraces(IFile[] traces) {
		SetNode setNode = new SetNode();
        setNode.setName(getNewSetName());
        addChildren(new TreeNode[] { setNode }, true);
		addTraces(setNode, traces);
    }
    
    /**
     * A null set forwards to the one-argument overload, which makes a new set. Otherwise
     * addChildren with skipExisting ignores files whose location string the set already holds, so
     * adding one twice leaves one node.
     */
    public void addTraces(SetNode setNode, IFile[] traces) {
        if (setNode == null) {
            addTraces(traces);
        } else {
            TraceNode[] traceNodes = new TraceNode[traces.length];
            for (int i = 0; i < traces.length; i++) {
               traceNodes[i] = new TraceNode();
               traceNodes[i].setTrace(traces[i]);
            }
            setNode.addChildren(traceNodes, true);
        }
    }

    /**
     * Removes matching trace nodes from every set, then sets that became empty; unknown files are
     * ignored.
     */
    public void removeTraces(IFile[] traces) {
        TreeNode[] setNodes = getChildren();
        for (int i = 0; i < setNodes.length; i++) {
            TreeNode setNode = setNodes[i];
            TreeNode[] traceNodes = setNode.getChildren();
            for (int j = 0; j < traceNodes.length; j++) {
                TraceNode traceNode = (TraceNode) traceNodes[j];
                if (Arrays.asList(traces).contains(traceNode.getTrace())) {
                    setNode.removeChildren(new TreeNode [] { traceNode });
                }
            }
            if (!setNode.hasChildren()) {
                removeChildren(new TreeNode [] { setNode });
            }
        }
    }
    
    /**
     * Retargets each node pointing at the old path to the new file, unless its set already lists
     * the new location, in which case the node is removed to avoid a duplicate; empty sets are not
     * pruned here.
     */
    protected void traceMoved(IFile trace, IPath movedFrom) {
        TreeNode [] setNodes = getChildren();
        for (int i = 0; i < setNodes.length; i++) {
            TreeNode setNode = setNodes[i];
            TreeNode [] traceNodes = setNode.getChildren();
            for (int j = 0; j < traceNodes.length; j++) {
                TraceNode traceNode = (TraceNode) traceNodes[j];
                if (traceNode.getTrace().getFullPath().equals(movedFrom)) {
                    Object [] traceLocations = setNode.getElements();
                    if (Arrays.asList(traceLocations).contains(trace.getLocation().toOSString())) {
                        setNode.removeChildren(new TreeNode [] { traceNode });
                    } else {
                        traceNode.setTrace(trace);
                    }
                }
            }
        }
    }

    private static TestResultSetsModel instance;
    
    private static IResourceChangeListener listener;
    
    /**
     * On first call the model is restored from SaveParticipant or created and registered there,
     * then pruned by normalize before the workspace listener is attached.
     */
    public static TestResultSetsModel getInstance() {
        if (instance == null) {
            SaveParticipant p = SaveParticipant.create(ID);
            if (p.getObject() == null) {
                instance = new TestResultSetsModel();
                p.setObject(instance);
            } else {
                instance = (TestResultSetsModel) p.getObject();
            }
            instance.normalize();
            // Only moves and plain deletions matter: adds or changes without a source path, and
            // removals that are half of a move, are ignored.
            listener = new TestResultsChangeListener() {
                
                protected void traceAdded(IFile file, IPath movedFrom) {
                    if (movedFrom != null) {
                        instance.traceMoved(file, movedFrom);
                    }
                }
                
                protected void traceRemoved(IFile file, IPath movedTo) {
                    if (movedTo == null) {
                        instance.removeTraces(new IFile [] { file });
                    }
                }
                
                protected void traceChanged(IFile file, IPath movedFrom) {
                    if (movedFrom != null) {
                        instance.traceMoved(file, movedFrom);
                    }
                }
                
            };
            ResourcesPlugin.getWorkspace().addResourceChangeListener(listener, IResourceChangeEvent.POST_CHANGE);
        }
        return instance;
    }
    
    /**
     * Leaves the workspace alone when no listener was registered.
     */
    public static void dispose() {
        if (listener != null) {
            ResourcesPlugin.getWorkspace().removeResourceChangeListener(listener);
        }
        listener = null;
        instance = null;
    }
    
    /**
     * Its element is the display name, which getElements and checkNewSetName compare.
     */
    public static class SetNode extends TreeNode {

		private static final long serialVersionUID = -98666169983456605L;

		public void setName(String name) {
            setElement(name);
        }
        
        public String getName() {
            return (String) getElement();
        }
        
    }
    
    /**
     * Its element is the trace's absolute OS location string, not the IFile.
     */
    public static class TraceNode extends TreeNode implements ITraceContainer {

		private static final long serialVersionUID = -507132018916874299L;

		public void setTrace(IFile file) {
            setElement(file.getLocation().toOSString());
        }
        
        /**
         * Resolves the stored location on each call; yields null when no workspace file maps to
         * it, which normalize treats as missing.
         */
        public IFile getTrace() {
            return ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(new Path((String)getElement()));
        }

        public Object getAdapter(Class adapter) {
            if (adapter != null && adapter.isAssignableFrom(IFile.class)) {
                return getTrace();
            }
            return null;
        }
        
    }
    
    /**
     * True when no set already uses exactly this name.
     */
    public boolean checkNewSetName(String newSetName) {
        Collection setNames = Arrays.asList(getElements());
        return !setNames.contains(newSetName);
    }

}
