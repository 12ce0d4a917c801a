/*
 * Labels itself from resource keys and, when run, asks the current trace player to step back.
 */
package com.galdafen.ettp.actions.player;

import com.galdafen.ettp.utils.ResourceManager;

/**
 * Moves backward in trace
 */
public class StepBackAction extends TracePlayerAction {

    /**
     * Creates the action
     */
    public StepBackAction() {
        super();
        setText(ResourceManager.getResourceString("StepBackAction.text"));
        setToolTipText(ResourceManager.getResourceString("StepBackAction.tooltip"));
        setImageDescriptor(ResourceManager.getImageDescriptor("icons/action.Player.StepBack.gif"));
    }

    /**
     * Moves player backward
     */
    public void run() {
        // Needs setTracePlayer first; until then getTracePlayer returns null.
        getTracePlayer().stepBack();
    }
}
