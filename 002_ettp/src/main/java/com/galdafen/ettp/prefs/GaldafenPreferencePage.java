/*
 * Preference page with one checkbox bound to the show-dialog-with-shift preference and a button
 * that schedules a cache-clearing job. The constructor points the page at the plugin's preference
 * store. createContents loads the stored value into the checkbox, performDefaults puts the default
 * into it, and performOk writes it back and saves. The button acts at once, apart from OK or
 * Cancel.
 */
package com.galdafen.ettp.prefs;

import com.galdafen.ettp.actions.ClearCacheJob;
import com.galdafen.ettp.utils.ResourceManager;
import com.galdafen.ettp.utils.Utilities;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class GaldafenPreferencePage
extends PreferencePage
implements IWorkbenchPreferencePage
{
	private Button openWithShiftCheckBox;
	private Button clearCacheButton;

	public GaldafenPreferencePage()
	{
		super();
		// Set before createContents runs, so every getPreferenceStore call in this page returns
		// the plugin's store.
		setPreferenceStore(Utilities.getPlugin().getPreferenceStore());
	}

	protected Control createContents(Composite parent) {
		Composite composite = new Composite(parent, SWT.NULL);
		// A single column with zero margins lets the group span the whole page.
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		Group reportGeneratorGroupPane = new Group(composite, SWT.SHADOW_ETCHED_IN);
		reportGeneratorGroupPane.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Two columns put the checkbox and the clear-cache button side by side.
		reportGeneratorGroupPane.setLayout(new GridLayout(2, false));
		reportGeneratorGroupPane.setText(
		ResourceManager.getResourceString("GaldafenPreferencePage.reportGeneratorGroupPane.text"));
		
		openWithShiftCheckBox = new Button(
		    reportGeneratorGroupPane, SWT.CHECK | SWT.LEFT);
		openWithShiftCheckBox.setText(ResourceManager.getResourceString(
		    "GaldafenPreferencePage.openWithShiftCheckBox.text"));
		// The checkbox starts from the stored value, not the default.
		openWithShiftCheckBox.setSelection(getPreferenceStore().getBoolean(
		    PreferenceConstants.GALDAFEN_GENERATE_REPORT_SHOW_DIALOG_WITH_SHIFT));
		openWithShiftCheckBox.setLayoutData(
		    new GridData(GridData.FILL_BOTH));
		
		clearCacheButton = new Button(reportGeneratorGroupPane, SWT.NONE);
		clearCacheButton.setText(ResourceManager.getResourceString(
            "GaldafenPreferencePage.clearCacheButton.text"));
		clearCacheButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Clearing runs as a background job at the moment of the click; cancelling the
				// page does not undo it.
				new ClearCacheJob().schedule();
			}
		});
		return composite;
	}

	public void init(IWorkbench workbench)
	{
	}

	protected void performDefaults()
	{
		// Only the widget is reset; the store keeps its value until performOk writes the
		// selection.
		openWithShiftCheckBox.setSelection(getPreferenceStore().getDefaultBoolean(
		    PreferenceConstants.GALDAFEN_GENERATE_REPORT_SHOW_DIALOG_WITH_SHIFT));
		super.performDefaults();
	}

	public boolean performOk()
	{
	    getPreferenceStore().setValue(
	        PreferenceConstants.GALDAFEN_GENERATE_REPORT_SHOW_DIALOG_WITH_SHIFT,
	        openWithShiftCheckBox.getSelection());
	    // Saves at once so the choice survives a restart; returning true lets the page close.
	    Utilities.getPlugin().savePluginPreferences();
		return true;
	}
}
