package com.galdafen.ettp.actions.player;

import com.galdafen.ettp.utils.ResourceManager;

/**
 * Causes the trace player to play
 */
public class PlayAction extends TracePlayerAction {

    /**
     * Creates the action
     */
    public PlayAction() {
        super();
        setText(ResourceManager.getResourceString("PlayAction.text"));
        setToolTipText(ResourceManager.getResourceString("PlayAction.tooltip"));
        setImageDescriptor(ResourceManager.getImageDescriptor("icons/action.Player.Play.gif"));
    }

    /**
     * Starts the trace player
     */
    public void run() {
        // Expects setTracePlayer to have been called first; with no player set, getTracePlayer
        // returns null and this call throws NullPointerException.
        getTracePlayer().play();
    }
}
