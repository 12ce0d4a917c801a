/*
 * Registers default values in the plugin's preference store. Report-output flags get fixed
 * booleans, and generator options take whatever a freshly constructed ReportGeneratorOptions
 * holds. The store returns a default only for keys with no explicit value.
 */
package com.galdafen.ettp.prefs;

import com.galdafen.ettp.utils.Utilities;
import com.galdafen.stargen.model.ReportGeneratorOptions;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Class used to initialize default preference values.
 */
public class PreferenceInitializer extends AbstractPreferenceInitializer {

	/**
	 * @see org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer#initializeDefaultPreferences()
	 */
	public void initializeDefaultPreferences() {
		IPreferenceStore store = Utilities.getPlugin().getPreferenceStore();
		store.setDefault(PreferenceConstants.GALDAFEN_GENERATE_REPORT_TO_CUSTOM_DIRECTORY, false);
		store.setDefault(PreferenceConstants.GALDAFEN_GENERATE_REPORT_OPEN_IN_BROWSER, true);
		store.setDefault(PreferenceConstants.GALDAFEN_GENERATE_REPORT_SHOW_DIALOG_WITH_SHIFT, false);
		store.setDefault(PreferenceConstants.GALDAFEN_GENERATE_REPORT_USE_CACHED_REPORT , true);
		store.setDefault(PreferenceConstants.GALDAFEN_GENERATE_REPORT_USE_EXTERNAL_BROWSER, false);
		
		// The generator options default to that class's own defaults instead of numbers written
		// here.
		ReportGeneratorOptions defaultOptions = new ReportGeneratorOptions();
		store.setDefault(PreferenceConstants.GALDAFEN_GENERATE_REPORT_F_OPTION, defaultOptions.getJavateskMenuMaximalFailuresNumber());
		store.setDefault(PreferenceConstants.GALDAFEN_GENERATE_REPORT_AH_OPTION, defaultOptions.getJavateskReportShortenPackages());
		store.setDefault(PreferenceConstants.GALDAFEN_GENERATE_REPORT_AR_OPTION , defaultOptions.getJavateskMenuShortenPackages());
		store.setDefault(PreferenceConstants.GALDAFEN_GENERATE_REPORT_MSFC_OPTION, defaultOptions.getMaximalStructuralFailuresCount());

		// The store is saved every time defaults are initialized, not only when the user presses
		// OK.
		Utilities.getPlugin().savePluginPreferences();
	}
}
