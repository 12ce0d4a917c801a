/*
 * Supplies the tool bar for trace viewer editors, with zoom and player actions held as shared
 * statics that setActiveEditor points at whichever trace viewer becomes active. On activation the
 * contributor moves its static state listener from the previous player to the new viewer's player.
 * That player's state changes then flow through the listener into updateActions, which sets each
 * button's target player and its enabled state. The last activated viewer stays in a static field,
 * and getGaldafenTraceViewer clears that field once the viewer no longer has a player.
 */
package com.galdafen.ettp.editors.utt;

import com.galdafen.ettp.actions.ZoomInAction;
import com.galdafen.ettp.actions.ZoomOutAction;
import com.galdafen.ettp.actions.player.BackAction;
import com.galdafen.ettp.actions.player.PlayAction;
import com.galdafen.ettp.actions.player.PlayerContribution;
import com.galdafen.ettp.actions.player.StepBackAction;
import com.galdafen.ettp.actions.player.StepForwardAction;
import com.galdafen.ettp.actions.player.StopAction;
import com.galdafen.ettp.player.TracePlayer;
import com.galdafen.ettp.player.TracePlayerStateListener;

import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.editors.text.TextEditorActionContributor;

public class GaldafenTraceContributor
		extends TextEditorActionContributor
{

	/**
	 * Public and static so other code reaches the same zoom actions the tool bar shows;
	 * setActiveEditor retargets them at the active viewer.
	 */
	public final static ZoomInAction  zoomInAction  = new ZoomInAction();

	public final static ZoomOutAction zoomOutAction = new ZoomOutAction();

	/**
	 * A single instance of each player action is shared by every contributor object, so enabling
	 * or retargeting one changes every tool bar it was added to.
	 */
	private final static PlayAction             playAction     = new PlayAction();
	private final static StopAction             stopAction 		= new StopAction();
	private final static StepBackAction         stepBackAction = new StepBackAction();
	private final static StepForwardAction      stepForwardAction = new StepForwardAction();
	private final static BackAction          	backAction 		= new BackAction();
	private final static PlayerContribution     playerContribution = new PlayerContribution();
	
	/**
	 * Last activated trace viewer; it is kept when an editor of another kind becomes active,
	 * until its own editor is closed.
	 */
	private static GaldafenTraceViewer galdafenTraceViewer = null;
	/**
	 * Per contributor, unlike the listener, so each contributor detaches the listener only from
	 * the player it last attached it to.
	 */
	private TracePlayer player;
	
	/**
	 * The same listener object is used for every player, which lets removeTracePlayerStateListener
	 * find it on the old player before it is added to the new one.
	 */
	private static TracePlayerStateListener tracePlayerStateListener = new TracePlayerStateListener() {
		
		@Override
		public void stateChanged(TracePlayer player) 
		{
			updateActions(player);
		}
	};
	

	/**
	 * Enabled states follow three cases. An uninitialized player disables all five actions. While
	 * the player can stop, only Stop is enabled. Otherwise Back and Step back follow canStepBack,
	 * Step forward and Play follow canStepForward, and Stop is disabled.
	 */
	public static void updateActions(TracePlayer player) {
		backAction.setTracePlayer(player);
		stepBackAction.setTracePlayer(player);
		stepForwardAction.setTracePlayer(player);
		playAction.setTracePlayer(player);
		stopAction.setTracePlayer(player);
		
		if (player.isInitialized())
		{
			if (player.canStop())
			{
				backAction.setEnabled(false);
				stepBackAction.setEnabled(false);
				stepForwardAction.setEnabled(false);
				playAction.setEnabled(false);
				stopAction.setEnabled(true);
			}
			else
			{
				backAction.setEnabled(player.canStepBack());
				stepBackAction.setEnabled(player.canStepBack());
				stepForwardAction.setEnabled(player.canStepForward());
				playAction.setEnabled(player.canStepForward());
				stopAction.setEnabled(false);
			}
		}
		else
		{
			backAction.setEnabled(false);
			stepBackAction.setEnabled(false);
			stepForwardAction.setEnabled(false);
			playAction.setEnabled(false);
			stopAction.setEnabled(false);
		}
	}
	
	

	
	@Override
	public void contributeToToolBar(final IToolBarManager toolBarManager)
	{
		toolBarManager.add(zoomInAction);
		toolBarManager.add(zoomOutAction);
		toolBarManager.add(new Separator());
		// The order of these adds is the button order: Back, Step back, Stop, Step forward, Play,
		// then the player contribution.
		toolBarManager.add(backAction);
		toolBarManager.add(stepBackAction);
		toolBarManager.add(stopAction);
		toolBarManager.add(stepForwardAction);
		toolBarManager.add(playAction);
		toolBarManager.add(playerContribution);
	}
	
	@Override
	public void setActiveEditor(IEditorPart targetEditor)
	{
		// Called first so the base contributor sees the given editor even when it is not a trace
		// viewer.
		super.setActiveEditor(targetEditor);
		
		if (targetEditor instanceof GaldafenTraceViewer)
		{
			galdafenTraceViewer =(GaldafenTraceViewer)targetEditor;	
			// When the viewer has an XML editor, the inherited text actions are rebound to that
			// editor instead of the viewer itself.
			if (galdafenTraceViewer.getXMLEditor() != null)
				super.setActiveEditor(galdafenTraceViewer.getXMLEditor());
			zoomInAction.setTraceViewer(galdafenTraceViewer);
			zoomOutAction.setTraceViewer(galdafenTraceViewer);
			
			// player is null the first time this contributor sees a trace viewer, so there is
			// nothing to detach then.
			if (player != null)
				player.removeTracePlayerStateListener(tracePlayerStateListener);
			player = galdafenTraceViewer.getTracePlayer();
			player.addTracePlayerStateListener(tracePlayerStateListener);
			
			// Refreshed at once, because the listener reacts only to later state changes.
			updateActions(player);
			
			playerContribution.setTracePlayer(player);
		}
		
	}
	
	public static GaldafenTraceViewer getGaldafenTraceViewer()
	{
		// A closed editor's viewer has dropped its player (GaldafenTraceViewer.dispose).
		if (galdafenTraceViewer != null && galdafenTraceViewer.getTracePlayer() == null)
			galdafenTraceViewer = null;
		return galdafenTraceViewer;
	}
}
