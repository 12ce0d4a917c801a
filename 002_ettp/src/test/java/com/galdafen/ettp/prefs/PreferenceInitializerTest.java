/*
 * Installs a plug-in whose preference store is an in-memory PreferenceStore, runs
 * PreferenceInitializer, and checks the report defaults it sets. Nothing else writes to the store,
 * so each getter returns the default the initializer put there.
 */
package com.galdafen.ettp.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galdafen.ettp.utils.Utilities;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.junit.Test;

/**
 * The defaults the preference page and the report options dialog start from. The plug-in's store
 * is an in-memory one: the instance scope needs the running platform.
 */
public class PreferenceInitializerTest {

	@Test
	public void setsReportDefaults() {
		final IPreferenceStore store = new PreferenceStore();
		// The plug-in is set statically, so the initializer's store lookup through Utilities
		// reaches this store.
		Utilities.setPlugin(new AbstractUIPlugin() {
			public IPreferenceStore getPreferenceStore() {
				return store;
			}
		});

		// Defaults only; no current values are written, and PreferenceStore's getters fall back to
		// them.
		new PreferenceInitializer().initializeDefaultPreferences();

		assertFalse(store.getBoolean(PreferenceConstants.GALDAFEN_GENERATE_REPORT_TO_CUSTOM_DIRECTORY));
		assertTrue(store.getBoolean(PreferenceConstants.GALDAFEN_GENERATE_REPORT_OPEN_IN_BROWSER));
		assertFalse(store.getBoolean(PreferenceConstants.GALDAFEN_GENERATE_REPORT_SHOW_DIALOG_WITH_SHIFT));
		assertTrue(store.getBoolean(PreferenceConstants.GALDAFEN_GENERATE_REPORT_USE_CACHED_REPORT));
		assertFalse(store.getBoolean(PreferenceConstants.GALDAFEN_GENERATE_REPORT_USE_EXTERNAL_BROWSER));
		// The numeric defaults are 10, 0, 0 and 100; any key left without a default would read as
		// 0 or false, so the nonzero values and the true flags confirm the initializer ran.
		assertEquals(10, store.getInt(PreferenceConstants.GALDAFEN_GENERATE_REPORT_F_OPTION));
		assertEquals(0, store.getInt(PreferenceConstants.GALDAFEN_GENERATE_REPORT_AH_OPTION));
		assertEquals(0, store.getInt(PreferenceConstants.GALDAFEN_GENERATE_REPORT_AR_OPTION));
		assertEquals(100, store.getInt(PreferenceConstants.GALDAFEN_GENERATE_REPORT_MSFC_OPTION));
	}
}
