package com.galdafen.ettp.actions.player;

import com.galdafen.ettp.utils.ResourceManager;

/**
 * Forces the player to move on one step further.
 */
public class StepForwardAction extends TracePlayerAction {

    /**
     * Creates the action
     */
    public StepForwardAction() {
        super();
        setText(ResourceManager.getResourceString("StepForwardAction.text"));
        setToolTipText(ResourceManager.getResourceString("StepForwardAction.tooltip"));
        setImageDescriptor(ResourceManager.getImageDescriptor("icons/action.Player.StepForward.gif"));
    }

    /**
     * Forces the player to go forward
     */
    public void run() {
        // Expects setTracePlayer to have been called first; with no player set, the player is null
        // and this call throws NullPointerException.
        getTracePlayer().stepForward();
    }
}
