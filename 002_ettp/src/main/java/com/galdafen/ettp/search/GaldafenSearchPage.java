/*
 * Builds the search dialog page for GaldaFen traces, made of six groups, each a checkbox that
 * enables a label and an editable combo filled from the active trace viewer's search index. When
 * the search runs, performAction turns every enabled combo into one entry of a criteria map and
 * hands the map to a GaldafenSearchQuery that runs in the background. The page looks up the active
 * viewer through GaldafenTraceContributor both when it builds its controls and each time it
 * becomes visible, and it disables the search action when no viewer is active. setContainer must
 * run before createControl and setVisible, since both can use the container.
 */
package com.galdafen.ettp.search;

import com.galdafen.ettp.editors.utt.SearchIndex;
import com.galdafen.ettp.editors.utt.GaldafenTraceContributor;
import com.galdafen.ettp.editors.utt.GaldafenTraceViewer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.search.ui.ISearchPage;
import org.eclipse.search.ui.ISearchPageContainer;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

@SuppressWarnings("deprecation")
public class GaldafenSearchPage extends DialogPage implements ISearchPage {
	  /**
	   * Each kind has a checkbox, a label and a combo; the checkbox decides whether the label and
	   * combo are enabled, and only enabled combos reach the criteria map.
	   */
	  private Button stateButton;
		
	  private Label stateLabel;
		
	  private Combo stateCombo;
		
	  private Button threadButton;
		
	  private Label threadLabel;
		
	  private Combo threadCombo;
		
	  private Button scenarioButton;
	  
	  private Label scenarioLabel;
		
	  private Combo scenarioCombo;
		
	  private Button transitionButton;
		
	  private Label transitionLabel;
		
	  private Combo transitionCombo;
		
	  private Button modelCallButton;
		
	  private Label modelCallLabel;
		
	  private Combo modelCallCombo;
		
	  private Button implementationCallButton;
		
	  private Label implementationCallLabel;
		
	  private Combo implementationCallCombo;
	  
	  private Label traceNameLabel;
	  
	  /**
	   * Set by the search framework through setContainer and used only to turn the search action
	   * off.
	   */
	  private ISearchPageContainer container;

	  /**
	   * The criteria are read from the widgets here, on the UI thread, so the background query
	   * works on a fixed map; returning true lets the dialog close after the search starts.
	   */
	  public boolean performAction() {
		NewSearchUI.activateSearchResultView();
		NewSearchUI.runQueryInBackground(new GaldafenSearchQuery(getSearchCriterias()));
	    return true;
	  }

	  public void setContainer(ISearchPageContainer container) {
	    this.container = container;
	  }

	  public void createControl(Composite parent) {
	    initializeDialogUnits(parent);
	    Composite result = new Composite(parent, SWT.NONE);
	    // Two columns: the trace label and each checkbox span both, while each label and combo
	    // pair shares one row.
	    GridLayout layout = new GridLayout(2, false);
	    layout.horizontalSpacing = 10;
	    result.setLayout(layout);
	    traceNameLabel = new Label(result, SWT.CENTER);  
	    traceNameLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
		          true, 2, 1));
	    GaldafenTraceViewer traceViewer = GaldafenTraceContributor.getGaldafenTraceViewer();
	    SearchIndex searchIndex = null;
	    // With no viewer the action is disabled outright; with a trace still loading, searchIndex
	    // stays null, so the combos stay empty, but the action is not disabled here.
	    if (traceViewer == null) {
	    	traceNameLabel.setText("No active GaldaFen trace viewer.");
	    	traceNameLabel.setForeground(ColorConstants.red);
	    	container.setPerformActionEnabled(false);
	    } else {
	    	if (!traceViewer.getSearchIndex().isInitialized()) {
	    		traceNameLabel.setText("Trace " + traceViewer.getPartName() + " is loading.");
	    		traceNameLabel.setForeground(ColorConstants.red);
	    	} else {
	    		traceNameLabel.setText("Trace: " + traceViewer.getPartName());
	    		searchIndex = traceViewer.getSearchIndex();
	    	}
	    }
	    // Widgets are created in the order they appear in the grid, since createGroup only sets
	    // texts and layout data; reordering these lines reorders the page.
	    threadButton = new Button(result, SWT.CHECK);
	    threadLabel = new Label(result, SWT.CENTER);  
	    threadCombo = new Combo(result, SWT.DROP_DOWN);
	    scenarioButton = new Button(result, SWT.CHECK);
	    scenarioLabel = new Label(result, SWT.CENTER);  
	    scenarioCombo = new Combo(result, SWT.DROP_DOWN);
	    stateButton = new Button(result, SWT.CHECK);
	    stateLabel = new Label(result, SWT.CENTER);  
	    stateCombo = new Combo(result, SWT.DROP_DOWN);
	    transitionButton = new Button(result, SWT.CHECK);
	    transitionLabel = new Label(result, SWT.CENTER);  
	    transitionCombo = new Combo(result, SWT.DROP_DOWN);
	    modelCallButton = new Button(result, SWT.CHECK);
	    modelCallLabel = new Label(result, SWT.CENTER);  
	    modelCallCombo = new Combo(result, SWT.DROP_DOWN);
	    implementationCallButton = new Button(result, SWT.CHECK);
	    implementationCallLabel = new Label(result, SWT.CENTER);  
	    implementationCallCombo = new Combo(result, SWT.DROP_DOWN);
	    createGroup(threadButton, threadLabel, threadCombo, result, "Thread", "Identifier");
	    createGroup(scenarioButton, scenarioLabel, scenarioCombo, result, "Scenario", "Identifier");
	    createGroup(stateButton, stateLabel, stateCombo, result, "State", "Identifier");
	    createGroup(transitionButton, transitionLabel, transitionCombo, result, "Transition", "Identifier");
	    createGroup(modelCallButton, modelCallLabel, modelCallCombo, result, "Model call", "Signature");
	    createGroup(implementationCallButton, implementationCallLabel, implementationCallCombo, result, "Implemenation call", "Signature");
	    addSelectionListeners(threadButton, threadLabel, threadCombo);
	    addSelectionListeners(scenarioButton, scenarioLabel, scenarioCombo);
	    addSelectionListeners(stateButton, stateLabel, stateCombo);
	    addSelectionListeners(transitionButton, transitionLabel, transitionCombo);
	    addSelectionListeners(modelCallButton, modelCallLabel, modelCallCombo);
	    addSelectionListeners(implementationCallButton, implementationCallLabel, implementationCallCombo);
	    // Combos are filled only when the index is ready; otherwise they hold no items and
	    // whatever text the user types is sent as it is.
	    initFields(searchIndex);
	    setControl(result);
	    Dialog.applyDialogFont(result);
	  }

	  /**
	   * Keys are the kind names the query tests, and a kind whose checkbox is off gets no key at
	   * all, which the query reads as unchecked. For example, only State checked with the text
	   * idle gives {State=idle}.
	   */
	  private Map getSearchCriterias() {
	    Map map = new HashMap();
	    fillCriteria(map, "Thread", threadCombo);
	    fillCriteria(map, "Scenario", scenarioCombo);
	    fillCriteria(map, "State", stateCombo);
	    fillCriteria(map, "Transition", transitionCombo);
	    fillCriteria(map, "Model call", modelCallCombo);
	    fillCriteria(map, "Implementation call", implementationCallCombo);
	    return map;
	  }

	  /**
	   * Index 0 is the "<all instances>" entry added by fillCombo. Any other text, picked or
	   * typed, is sent as it is. For example, picking item 2 sends that item's text, typing "ab"
	   * sends "ab", while showing the item of index 0 sends ALL_INSTANCES.
	   */
	  private void fillCriteria(Map map, String criteriaKey, Combo combo) {
	    if (combo.isEnabled()) {
	    	map.put(criteriaKey, combo.indexOf(combo.getText()) != 0 ? combo.getText() : GaldafenSearchResult.ALL_INSTANCES);
	    }
	  }

	  /**
	   * Leaves the group unchecked, with label and combo disabled, so fillCriteria skips it until
	   * the user checks the box.
	   */
	  private void createGroup(Button button, Label label, Combo combo,
	      Composite parent, String buttonText, String labelText) {
	    button.setText(buttonText);
	    button.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2,
	        1));
	    label.setText(labelText);
	    label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
	    combo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
	    button.setSelection(false);
	    combo.setEnabled(false);
	    label.setEnabled(false);
	  }

	  /**
	   * Both callbacks copy the checkbox state onto the label and combo, keeping the combo's
	   * enabled flag equal to the checkbox, which fillCriteria relies on.
	   */
	  private void addSelectionListeners(final Button button, final Label label, final Combo combo) {
	    button.addSelectionListener(new SelectionAdapter() {
	      public void widgetDefaultSelected(SelectionEvent e) {
	          label.setEnabled(button.getSelection());
	          combo.setEnabled(button.getSelection());
	      }

	      public void widgetSelected(SelectionEvent e) {
	          label.setEnabled(button.getSelection());
	          combo.setEnabled(button.getSelection());
	      }
	    });
	  }

	  /**
	   * A null index means no viewer or a trace still loading; the combos are then left with no
	   * items.
	   */
	  private void initFields(SearchIndex searchIndex) {
		if (searchIndex != null) {
			fillCombo(threadCombo, searchIndex.getThreads());
		    fillCombo(scenarioCombo, searchIndex.getScenario());
		    fillCombo(stateCombo, searchIndex.getStates());
		    fillCombo(transitionCombo, searchIndex.getTransitions());
		    fillCombo(modelCallCombo, searchIndex.getModels());
		    fillCombo(implementationCallCombo, searchIndex.getImplementations());
		}
	  }

	  @SuppressWarnings("rawtypes")
	    private void fillCombo(Combo combo, Set values) {
	    // The all-instances entry goes first so it sits at index 0, which fillCriteria maps to
	    // ALL_INSTANCES; the set's values follow in its iteration order, each cast to String.
	    combo.add("<all instances>");
	    for (Iterator iter = values.iterator(); iter.hasNext();) {
	    	combo.add((String) iter.next());
	    }
	    // The add above makes the count at least one, so each filled combo starts by showing the
	    // all-instances entry.
	    if (combo.getItemCount() > 0) {
	    	combo.setText(combo.getItem(0));
	    }
	  }

	  /**
	   * Does nothing before createControl has set the control; after that, it checks the viewer
	   * again each time the page is shown.
	   */
	  public void setVisible(boolean visible) {
	    if (getControl() != null) {
	    	super.setVisible(visible);
	    	updateSearchButton();
	    }
	  }

	  /**
	   * Only ever disables the action: when no viewer is active or its trace player is not
	   * initialized.
	   */
	  private void updateSearchButton() {
		GaldafenTraceViewer traceViewer = GaldafenTraceContributor.getGaldafenTraceViewer();
		if ((traceViewer == null) || !traceViewer.getTracePlayer().isInitialized()) {
			container.setPerformActionEnabled(false);
		}
	  }

	}
