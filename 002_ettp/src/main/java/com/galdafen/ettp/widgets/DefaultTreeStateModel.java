/*
 * Keeps expanded paths in a set that relies on TreePath equality, so every path starts collapsed.
 * Listeners are told only when the set actually changes, so repeated expand calls are silent.
 */
package com.galdafen.ettp.widgets;

import java.util.HashSet;
import java.util.Set;

public class DefaultTreeStateModel extends AbstractTreeStateModel {
    Set expandedPaths = new HashSet ();
    
    public boolean isExpanded (TreePath path) {
        return expandedPaths.contains (path);
    }
    
    public void expand (TreePath path) {
        if (expandedPaths.add (path)) {
            pathExpanded (path);
        }
    }
    
    public void collapse (TreePath path) {
        if (expandedPaths.remove (path)) {
            pathCollapsed (path);
        }
    }
}
