package com.galdafen.ettp.prefs;

/**
 * Constant definitions for plug-in preferences.
 */
public class PreferenceConstants {
	/**
	 * Generate report to the custom directory flag
	 */
	public static final String GALDAFEN_GENERATE_REPORT_TO_CUSTOM_DIRECTORY =
	    "prefs.Galdafen.GenerateReport.UseCustomDirectory";

	/**
	 * The file name of the current output directory.
	 */
	public static final String GALDAFEN_GENERATE_REPORT_CURRENT_CUSTOM_DIRECTORY =
	    "prefs.Galdafen.GenerateReport.CurrentCustomDirectory";

	/**
	 * The list of the user defined directories.
	 */
	public static final String GALDAFEN_GENERATE_REPORT_USER_CUSTOM_DIRS =
	    "prefs.Galdafen.GenerateReport.UserCustomDirs";

	/**
	 * Open in the browser preference constant
	 */
	public static final String GALDAFEN_GENERATE_REPORT_OPEN_IN_BROWSER =
	    "prefs.Galdafen.GenerateReport.OpenInBrowser";

	/**
	 * Use shift while launching to open the dialog. 
	 */
	public static final String GALDAFEN_GENERATE_REPORT_SHOW_DIALOG_WITH_SHIFT =
	    "prefs.Galdafen.GenerateReport.ShowDialogWhenShiftPressed";

	/**
	 * "Use cached report" preference constant
	 */
	public static final String GALDAFEN_GENERATE_REPORT_USE_CACHED_REPORT =
	    "prefs.Galdafen.GenerateReport.UseCachedReport";

	/**
	 * The external browser preference constant.
	 */
	public static final String GALDAFEN_GENERATE_REPORT_USE_EXTERNAL_BROWSER =
	    "prefs.Galdafen.GenerateReport.UseExternalBrowser";

	/**
	 * The report generator F option.
	 */
	public static final String GALDAFEN_GENERATE_REPORT_F_OPTION =
	    "prefs.Galdafen.GenerateReport.FOption";

	/**
     * The report generator AH option.
     */
    public static final String GALDAFEN_GENERATE_REPORT_AH_OPTION =
        "prefs.Galdafen.GenerateReport.AHOption";

    /**
     * The report generator AR option.
     */
    public static final String GALDAFEN_GENERATE_REPORT_AR_OPTION =
        "prefs.Galdafen.GenerateReport.AROption";

    /**
     * The maximal number of structural failures reported.
     */
    public static final String GALDAFEN_GENERATE_REPORT_MSFC_OPTION =
        "prefs.Galdafen.GenerateReport.MSFCOption";
}
