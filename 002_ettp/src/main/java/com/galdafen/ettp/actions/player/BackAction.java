package com.galdafen.ettp.actions.player;

import com.galdafen.ettp.utils.ResourceManager;

/**
 * Takes the trace player back
 */
public class BackAction extends TracePlayerAction {

    /**
     * Creates the action
     */
    public BackAction() {
        super();
        setText(ResourceManager.getResourceString("BackAction.text"));
        setToolTipText(ResourceManager.getResourceString("BackAction.tooltip"));
        setImageDescriptor(ResourceManager.getImageDescriptor("icons/action.Player.Back.gif"));
    }

    /**
     * Causes the player to go back
     */
    public void run() {
        // Expects setTracePlayer to have been called first; with no player set, getTracePlayer
        // returns null and this call throws NullPointerException.
        getTracePlayer().back();
    }
}
