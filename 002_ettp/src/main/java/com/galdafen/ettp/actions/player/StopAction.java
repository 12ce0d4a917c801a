/*
 * Labels itself from resource keys and, when run, asks the current trace player to stop.
 */
package com.galdafen.ettp.actions.player;

import com.galdafen.ettp.utils.ResourceManager;

/**
 * Stops the trace player
 */
public class StopAction extends TracePlayerAction {

    /**
     * Creates the action
     */
    public StopAction() {
        super();
        setText(ResourceManager.getResourceString("StopAction.text"));
        setToolTipText(ResourceManager.getResourceString("StopAction.tooltip"));
        setImageDescriptor(ResourceManager.getImageDescriptor("icons/action.Player.Stop.gif"));
    }

    /**
     * Stops the player
     */
    public void run() {
        // Needs setTracePlayer first, as getTracePlayer returns null until a player is set.
        getTracePlayer().stop();
    }
}
