package com.galdafen.ettp.widgets;

import java.util.EventListener;

/**
 * Listener interested in changes in expansion state of 
 * tree nodes.
 */
public interface TreeStateListener extends EventListener {
    void nodeExpanded (TreeStateEvent event);
    
    void nodeCollapsed (TreeStateEvent event);
}
