/*
 * A modal settings dialog for report generation that reads its initial state from the plugin
 * preferences and writes it back only when OK is pressed. The constructor builds the controls
 * inside a new application-modal shell. open() centres that shell and runs an event loop until a
 * button disposes it, then returns whether OK was chosen. The output folder combo lists a default
 * folder derived from the traces in the ReportGeneratorOptions summary context, followed by up to
 * seven user folders remembered in a single preference string. The OK, Restore and Cancel handlers
 * share the widget fields, and those fields are filled by initialize() and its tab builders.
 */
package com.galdafen.ettp.actions;

import com.galdafen.ettp.utils.ResourceManager;
import com.galdafen.ettp.utils.Utilities;
import com.galdafen.stargen.model.Context;
import com.galdafen.stargen.model.ReportGeneratorOptions;
import com.galdafen.stargen.model.SummaryContext;
import com.galdafen.stargen.model.TestContext;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Preferences;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

public class GenerateReportDialog extends Composite {
	/**
	 * Cap on the remembered user folders. saveCustomFolderSettings keeps at most this many after
	 * putting the newest folder in front.
	 */
	private static final int MAX_USER_CUSTOM_FOLDERS = 7;
	/**
	 * Source of the trace and context lists from which getDefaultCustomFolder derives the default
	 * output folder.
	 */
	private final ReportGeneratorOptions reportOptions;
	
	/**
	 * Becomes true only in the OK handler, so closing the window or pressing Cancel makes open()
	 * return false.
	 */
	private boolean result = false;
	private Button displayWithShiftCheckBox = null;
	private Button cancelButton = null;
	private Button restoreButton = null;
	private Button okButton = null;
	private TabFolder tabFolder = null;
	
	private Label generationLabel = null;
	private Composite generationComposite = null;
	private Composite reportComposite = null;
	private Button tempFolderRadioButton = null;
	private Label tempFolderLabel = null;
	private Button useCacheCheckBox = null;
	private Label useCacheLabel = null;
	private Button customFolderRadioButton = null;
	private Label customFolderLabel = null;
	/**
	 * Computed on first use by getDefaultCustomFolder and then reused, so the trace scan runs at
	 * most once per dialog.
	 */
	private String defaultCustomFolder = null;
	/**
	 * Loaded lazily from the preference string. After that load it is not reread, so a save during
	 * this dialog does not change its contents.
	 */
	private List userCustomFolders = null;
	private Combo customFolderCombo = null;
	private Button browseButton = null;
	private Button openInBrowserCheckBox = null;
	private Label openInBrowserLabel = null;
	private Button useExternalBrowserCheckBox = null;
	private Label useExternalBrowserLabel = null;
	private Label fLabel = null;
	private Spinner fSpinner = null;
	private Label reportLabel = null;
	private Label reportLabel2 = null;
	private Label ahLabel = null;
	private Spinner ahSpinner = null;
	private Label arLabel = null;
	private Spinner arSpinner = null;
	private Label msfcLabel = null;
	private Spinner msfcSpinner = null;

	/**
	 * The composite is created inside its own shell with the given parent, and getShell() returns
	 * that new shell. initialize() has to run before setDefaultButton because okButton is still
	 * null until initialize() creates it.
	 */
	public GenerateReportDialog(Shell parent, ReportGeneratorOptions reportOptions) {
		super(new Shell(parent, SWT.TITLE | SWT.BORDER | SWT.CLOSE | SWT.RESIZE
				| SWT.APPLICATION_MODAL), SWT.NONE);

		this.reportOptions = reportOptions;
		getShell().setText(
				ResourceManager.getResourceString("GenerateReportDialog.title"));
		getShell().setImage(null);
		getShell().setLayout(new FillLayout());

		initialize();

		getShell().setDefaultButton(okButton);
	}

	/**
	 * Blocks the caller until the dialog shell is disposed. Only the OK and Cancel handlers and
	 * the window close button dispose it. Returns the result flag.
	 */
	public boolean open() {
		Shell shell = getShell();
		// pack() must come before the bounds are read, so the centring math uses the shell's
		// computed size.
		shell.pack();
		Rectangle parentBounds = getShell().getParent().getBounds();
		Rectangle shellBounds = getShell().getBounds();
		// Centred over the parent: setLocation takes display coordinates, so the parent's position
		// is added.
		int x = parentBounds.x + (parentBounds.width - shellBounds.width) / 2;
		int y = parentBounds.y + (parentBounds.height - shellBounds.height) / 2;
		shell.setLocation(x, y);

		shell.open();
		Display display = shell.getParent().getDisplay();

		// Nested event loop. It processes events until disposal and sleeps while nothing is
		// queued, which gives open() its blocking, modal behaviour.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

		return result;
	}
	
	/**
	 * Gives one path per dialog. With a single trace it is a folder named after that trace, next
	 * to it. With several traces it is a fixed report name placed in their shared directory, their
	 * shared project, or the workspace root.
	 */
	private String getDefaultCustomFolder() {
		if (defaultCustomFolder == null) {
			SummaryContext summaryContext = this.reportOptions.getSummaryContext();
			Context[] contexts = summaryContext.getContexts();
			TestContext[] testContexts = summaryContext.getTestContexts();

			if (testContexts.length == 1) {
				// Single trace: report folder sits next to the trace, named after it without extension
				defaultCustomFolder = testContexts[0].getTrace()
						.getAbsolutePath();
				// For example, "/w/p/run.trace" becomes "/w/p/run GaldaFen Report".
				int pos = defaultCustomFolder.lastIndexOf('.');
				// The dot is stripped only when it falls after the last separator. For example, in
				// "/w/p.d/run" the dot is at index 4 and the last separator is at index 6, so
				// nothing is cut. When there is no dot, -1 is never greater than the separator
				// index.
				if (pos > defaultCustomFolder.lastIndexOf(File.separatorChar)) {
					defaultCustomFolder = defaultCustomFolder.substring(0, pos);
				}
				defaultCustomFolder += " GaldaFen Report";
			} else {
				// Several traces: use their common directory, else their common project, else the workspace root
				boolean sameDirectory = true;
				boolean sameProject = true;
				File directory = null;
				IProject project = null;

				// The loop stops early once both flags are false, because by then the workspace
				// root is the only possible outcome.
				for (int i = 0; i < testContexts.length
						&& (sameDirectory || sameProject); ++i) {
					File trace = testContexts[i].getTrace();
					File curDirectory = trace.getParentFile();
					// The first trace sets the reference directory, and every later trace is
					// compared against it.
					if (directory == null) {
						directory = curDirectory;
					} else if (sameDirectory && !curDirectory.equals(directory)) {
						sameDirectory = false;
					}
					// A file location can map to several workspace files. Every one of those files
					// must belong to the same project for sameProject to hold.
					IFile[] traces = ResourcesPlugin.getWorkspace().getRoot()
							.findFilesForLocation(
									new Path(trace.getAbsolutePath()));
					for (int j = 0; j < traces.length && sameProject; ++j) {
						IProject curProject = traces[j].getProject();
						if (project == null) {
							project = curProject;
						} else if (sameProject && !curProject.equals(project)) {
							sameProject = false;
						}
					}
				}

				// The checks run in priority order: a common directory wins over a common project,
				// and project != null excludes traces that no workspace file resolved to.
				if (sameDirectory) {
					defaultCustomFolder = directory.getAbsolutePath();
				} else if (sameProject && project != null) {
					defaultCustomFolder = project.getLocation().toOSString();
				} else {
					defaultCustomFolder = ResourcesPlugin.getWorkspace()
							.getRoot().getLocation().toOSString();
				}
				defaultCustomFolder += File.separator;
				// A single context gives a summary report name, and several contexts give a
				// compare report name.
				if (contexts.length == 1) {
					defaultCustomFolder += "GaldaFen Summary Report";
				} else {
					defaultCustomFolder += "GaldaFen Compare Report";
				}
			}
		}

		return defaultCustomFolder;
	}
	
	/**
	 * Must run while the combo still exists, meaning before the OK handler disposes the shell. It
	 * always stores the combo text as the current folder. It adds the text to the remembered list
	 * only when it is neither the default folder nor already in the list.
	 */
	private void saveCustomFolderSettings() {
		Preferences prefs = Utilities.getPlugin().getPluginPreferences();
		
		String customFolder = this.customFolderCombo.getText();
		
		prefs.setValue("prefs.Galdafen.GenerateReport.CurrentCustomDirectory", customFolder);
		
		if (!customFolder.equals(getDefaultCustomFolder()) && !getUserCustomFolders().contains(customFolder)) {
			List userCustomFolders = getUserCustomFolders();
			int size = userCustomFolders.size();
			// For example, with 7 remembered folders only the first 6 are kept. With the new
			// folder in front, the stored total is 7 again. With fewer than 7, nothing is dropped.
			if (size >= MAX_USER_CUSTOM_FOLDERS) {
				userCustomFolders = userCustomFolders.subList(0, MAX_USER_CUSTOM_FOLDERS - 1);
			}

			// New folder goes first, followed by the remembered ones
			Iterator userCustomFoldersIterator = userCustomFolders.iterator();
			// The folders are joined with the platform path separator, which is the same delimiter
			// getUserCustomFolders uses to split the string again.
			StringBuffer newUserCustomFoldersPath = new StringBuffer();
			newUserCustomFoldersPath.append(customFolder);
			while (userCustomFoldersIterator.hasNext()) {
				newUserCustomFoldersPath.append(File.pathSeparator);
				newUserCustomFoldersPath.append(userCustomFoldersIterator.next());
			}
			prefs.setValue("prefs.Galdafen.GenerateReport.UserCustomDirs",
					newUserCustomFoldersPath.toString());
		}
	}
	
	/**
	 * Splits the stored preference string into folders, keeping their order with the most recent
	 * first. A string with no tokens gives an empty list.
	 */
	private List getUserCustomFolders() {
		if (userCustomFolders == null) {
			userCustomFolders = new LinkedList();
			
			String userCustomFoldersPath = Utilities.getPlugin().getPluginPreferences()
				.getString("prefs.Galdafen.GenerateReport.UserCustomDirs");
			if (userCustomFoldersPath != null) {
				StringTokenizer tokenizer = new StringTokenizer(userCustomFoldersPath,
						File.pathSeparator);
				while(tokenizer.hasMoreTokens()) {
					userCustomFolders.add(tokenizer.nextToken());
				}
			}
		}
		
		return userCustomFolders;
	}
	
	/**
	 * The combo items are the default folder at index 0 followed by each remembered folder. For
	 * example, 3 remembered folders give an array of length 4.
	 */
	private String[] getCustomDirectories() {
		String[] customDirectories = new String[1 + getUserCustomFolders().size()];
		customDirectories[0] = getDefaultCustomFolder();
		System.arraycopy(getUserCustomFolders().toArray(), 0, customDirectories, 1, getUserCustomFolders().size());
		return customDirectories;
	}
	
	/**
	 * The saved current folder is shown only while it is still in the remembered list. In every
	 * other case, including when it equals the default, the default folder is used.
	 */
	private String getCurrentCustomDirectory() {
		String currentCustomDirectory = Utilities.getPlugin().getPluginPreferences().getString("prefs.Galdafen.GenerateReport.CurrentCustomDirectory");
		if ((currentCustomDirectory == null)
			|| !getUserCustomFolders().contains(currentCustomDirectory)) {
			currentCustomDirectory = getDefaultCustomFolder();
		}
		return currentCustomDirectory;
	}

	/**
	 * Lays out a four-column grid. The tab folder spans all four columns in the first row. The
	 * second row holds the shift checkbox, which takes the spare width, followed by OK, Restore
	 * and Cancel in creation order.
	 */
	private void initialize() {
		final Preferences prefs = Utilities.getPlugin().getPluginPreferences();

		this.createTabFolder();

		GridData cancelLayoutData = new GridData();
		cancelLayoutData.horizontalAlignment = GridData.FILL;
		cancelLayoutData.verticalAlignment = GridData.CENTER;

		GridData restoreLayoutData = new GridData();
		restoreLayoutData.horizontalAlignment = GridData.FILL;
		restoreLayoutData.verticalAlignment = GridData.CENTER;

		GridData okLayoutData = new GridData();
		okLayoutData.horizontalAlignment = GridData.FILL;
		okLayoutData.verticalAlignment = GridData.CENTER;

		GridData displayWithShiftLayoutData = new GridData();
		displayWithShiftLayoutData.grabExcessHorizontalSpace = true;
		displayWithShiftLayoutData.verticalAlignment = GridData.CENTER;
		displayWithShiftLayoutData.grabExcessVerticalSpace = false;
		displayWithShiftLayoutData.horizontalAlignment = GridData.FILL;

		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 4;
		gridLayout.makeColumnsEqualWidth = false;

		setLayout(gridLayout);
		setSize(new Point(400, 250));

		this.displayWithShiftCheckBox = new Button(this, SWT.CHECK);
		this.displayWithShiftCheckBox
				.setText(ResourceManager
						.getResourceString("GenerateReportDialog.showWithShiftLabel.text"));
		this.displayWithShiftCheckBox.setSelection(prefs
				.getBoolean("prefs.Galdafen.GenerateReport.ShowDialogWhenShiftPressed"));
		this.displayWithShiftCheckBox
				.setLayoutData(displayWithShiftLayoutData);

		this.okButton = new Button(this, SWT.NONE);
		this.okButton.setText(ResourceManager
				.getResourceString("GenerateReportDialog.okButton.text"));
		this.okButton.setLayoutData(okLayoutData);
		// Writes every control's state under the same keys that the builders read at start-up. It
		// then persists the preferences and closes the dialog, which ends the loop in open().
		this.okButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				GenerateReportDialog.this.result = true;

				prefs
						.setValue(
								"prefs.Galdafen.GenerateReport.UseCustomDirectory",
								GenerateReportDialog.this.customFolderRadioButton
										.getSelection());
				prefs
						.setValue(
								"prefs.Galdafen.GenerateReport.UseCachedReport",
								GenerateReportDialog.this.useCacheCheckBox
										.getSelection());

				// Placed between the boolean writes and the disposal because it reads the combo's
				// current text.
				saveCustomFolderSettings();

				prefs
						.setValue(
								"prefs.Galdafen.GenerateReport.OpenInBrowser",
								GenerateReportDialog.this.openInBrowserCheckBox
										.getSelection());
				prefs
						.setValue(
								"prefs.Galdafen.GenerateReport.UseExternalBrowser",
								GenerateReportDialog.this.useExternalBrowserCheckBox
										.getSelection());

				prefs.setValue("prefs.Galdafen.GenerateReport.FOption",
						GenerateReportDialog.this.fSpinner.getSelection());

				prefs.setValue("prefs.Galdafen.GenerateReport.AHOption",
						GenerateReportDialog.this.ahSpinner.getSelection());

				prefs.setValue("prefs.Galdafen.GenerateReport.AROption",
						GenerateReportDialog.this.arSpinner.getSelection());

				prefs
						.setValue(
								"prefs.Galdafen.GenerateReport.MSFCOption",
								GenerateReportDialog.this.msfcSpinner
										.getSelection());

				prefs
						.setValue(
								"prefs.Galdafen.GenerateReport.ShowDialogWhenShiftPressed",
								GenerateReportDialog.this.displayWithShiftCheckBox
										.getSelection());

				// Without this call the values set above could be lost when the workbench exits.
				Utilities.getPlugin().savePluginPreferences();

				getShell().dispose();
			}
		});

		this.restoreButton = new Button(this, SWT.NONE);
		this.restoreButton.setText(ResourceManager
				.getResourceString("GenerateReportDialog.restoreButton.text"));
		this.restoreButton.setLayoutData(restoreLayoutData);
		// Resets the controls to the preference defaults without writing any preference. Cancel
		// after Restore therefore leaves the stored settings as they were. The enable states
		// mirror what the radio listeners would set for the default radio choice.
		this.restoreButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				boolean defaultUseCustomDir = prefs
						.getDefaultBoolean("prefs.Galdafen.GenerateReport.UseCustomDirectory");
				GenerateReportDialog.this.tempFolderRadioButton
						.setSelection(!defaultUseCustomDir);
				GenerateReportDialog.this.useCacheCheckBox
						.setEnabled(!defaultUseCustomDir);
				GenerateReportDialog.this.customFolderRadioButton
						.setSelection(prefs
								.getDefaultBoolean("prefs.Galdafen.GenerateReport.UseCustomDirectory"));
				GenerateReportDialog.this.customFolderCombo
						.setEnabled(defaultUseCustomDir);
				GenerateReportDialog.this.browseButton
						.setEnabled(defaultUseCustomDir);
				GenerateReportDialog.this.openInBrowserCheckBox
						.setEnabled(defaultUseCustomDir);
				GenerateReportDialog.this.useCacheCheckBox
						.setSelection(prefs
								.getDefaultBoolean("prefs.Galdafen.GenerateReport.UseCachedReport"));
				// Only the text is reset. The combo items still include the remembered folders.
				GenerateReportDialog.this.customFolderCombo
						.setText(getDefaultCustomFolder());
				GenerateReportDialog.this.openInBrowserCheckBox
						.setSelection(prefs
								.getDefaultBoolean("prefs.Galdafen.GenerateReport.OpenInBrowser"));
				GenerateReportDialog.this.useExternalBrowserCheckBox
						.setSelection(prefs
								.getDefaultBoolean("prefs.Galdafen.GenerateReport.UseExternalBrowser"));

				GenerateReportDialog.this.fSpinner.setSelection(prefs
						.getDefaultInt("prefs.Galdafen.GenerateReport.FOption"));
				GenerateReportDialog.this.ahSpinner
						.setSelection(prefs
								.getDefaultInt("prefs.Galdafen.GenerateReport.AHOption"));
				GenerateReportDialog.this.arSpinner
						.setSelection(prefs
								.getDefaultInt("prefs.Galdafen.GenerateReport.AROption"));
				GenerateReportDialog.this.msfcSpinner
						.setSelection(prefs
								.getDefaultInt("prefs.Galdafen.GenerateReport.MSFCOption"));
				
				GenerateReportDialog.this.displayWithShiftCheckBox
						.setSelection(prefs
								.getDefaultBoolean("prefs.Galdafen.GenerateReport.ShowDialogWhenShiftPressed"));
			}
		});

		this.cancelButton = new Button(this, SWT.NONE);
		this.cancelButton.setText(ResourceManager
				.getResourceString("GenerateReportDialog.cancelButton.text"));
		this.cancelButton.setLayoutData(cancelLayoutData);
		// Closes the dialog without touching the preferences, so open() returns false.
		this.cancelButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				getShell().dispose();
			}
		});
	}

	/**
	 * Both composites are created as children of the tab folder before their TabItems, because
	 * setControl requires a control whose parent is that folder.
	 */
	private void createTabFolder() {
		GridData tabFolderLayoutData = new GridData();
		tabFolderLayoutData.grabExcessHorizontalSpace = true;
		tabFolderLayoutData.horizontalAlignment = GridData.FILL;
		tabFolderLayoutData.verticalAlignment = GridData.FILL;
		tabFolderLayoutData.horizontalSpan = 4;
		tabFolderLayoutData.grabExcessVerticalSpace = true;

		this.tabFolder = new TabFolder(this, SWT.NONE);
		this.tabFolder.setLayoutData(tabFolderLayoutData);

		createGenerationComposite();
		createReportComposite();

		TabItem generationTabItem = new TabItem(this.tabFolder, SWT.NONE);
		generationTabItem.setControl(this.generationComposite);
		generationTabItem.setText(ResourceManager
				.getResourceString("GenerateReportDialog.generationTabItem.text"));

		TabItem reportTabItem = new TabItem(this.tabFolder, SWT.NONE);
		reportTabItem.setControl(this.reportComposite);
		reportTabItem.setText(ResourceManager
				.getResourceString("GenerateReportDialog.reportTabItem.text"));
	}

	/**
	 * Two-column grid. The radio buttons, checkboxes and the open-in-browser option span both
	 * columns, while the combo and the Browse button share one row. Both radio buttons sit in the
	 * same composite, so SWT makes them mutually exclusive.
	 */
	private void createGenerationComposite() {
		final Preferences prefs = Utilities.getPlugin().getPluginPreferences();

		GridData useExternalBrowserLayoutData = new GridData();
		useExternalBrowserLayoutData.horizontalSpan = 2;
		useExternalBrowserLayoutData.verticalAlignment = GridData.CENTER;
		useExternalBrowserLayoutData.horizontalAlignment = GridData.FILL;

		GridData openInBrowserLayoutData = new GridData();
		openInBrowserLayoutData.horizontalSpan = 2;
		openInBrowserLayoutData.verticalAlignment = GridData.CENTER;
		openInBrowserLayoutData.horizontalIndent = 15;
		openInBrowserLayoutData.horizontalAlignment = GridData.FILL;

		GridData browseLayoutData = new GridData();
		browseLayoutData.horizontalAlignment = GridData.FILL;
		browseLayoutData.verticalAlignment = GridData.CENTER;

		GridData customFolderComboLayoutData = new GridData();
		customFolderComboLayoutData.horizontalAlignment = GridData.FILL;
		customFolderComboLayoutData.grabExcessHorizontalSpace = true;
		customFolderComboLayoutData.horizontalIndent = 15;
		customFolderComboLayoutData.widthHint = SWT.DEFAULT;
		customFolderComboLayoutData.heightHint = SWT.DEFAULT;
		customFolderComboLayoutData.verticalAlignment = GridData.CENTER;

		GridData customFolderRadioLayoutData = new GridData();
		customFolderRadioLayoutData.horizontalSpan = 2;
		customFolderRadioLayoutData.verticalAlignment = GridData.CENTER;
		customFolderRadioLayoutData.horizontalAlignment = GridData.FILL;

		GridData useCacheLayoutData = new GridData();
		useCacheLayoutData.horizontalSpan = 2;
		useCacheLayoutData.horizontalAlignment = GridData.FILL;
		useCacheLayoutData.verticalAlignment = GridData.CENTER;
		useCacheLayoutData.horizontalIndent = 15;

		GridData tempFolderLayoutData = new GridData();
		tempFolderLayoutData.horizontalSpan = 2;
		tempFolderLayoutData.horizontalAlignment = GridData.FILL;
		tempFolderLayoutData.verticalAlignment = GridData.CENTER;
		tempFolderLayoutData.grabExcessHorizontalSpace = false;

		GridLayout generationLayout = new GridLayout();
		generationLayout.numColumns = 2;

		this.generationComposite = new Composite(this.tabFolder, SWT.NONE);
		this.generationComposite.setLayout(generationLayout);

		this.tempFolderRadioButton = new Button(this.generationComposite,
				SWT.RADIO);
		this.tempFolderRadioButton.setLayoutData(tempFolderLayoutData);
		this.tempFolderRadioButton
				.setSelection(!prefs
						.getBoolean("prefs.Galdafen.GenerateReport.UseCustomDirectory"));
		this.tempFolderRadioButton
				.setText(ResourceManager
						.getResourceString("GenerateReportDialog.tempFolderRadioButton.text"));
		// SWT also sends a selection event to the radio button that loses its selection, so this
		// listener runs when the custom-folder radio is picked too.
		this.tempFolderRadioButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				GenerateReportDialog.this.useCacheCheckBox
						.setEnabled(GenerateReportDialog.this.tempFolderRadioButton
								.getSelection());
			}
		});

		this.useCacheCheckBox = new Button(this.generationComposite, SWT.CHECK);
		this.useCacheCheckBox.setLayoutData(useCacheLayoutData);
		this.useCacheCheckBox.setSelection(prefs
				.getBoolean("prefs.Galdafen.GenerateReport.UseCachedReport"));
		this.useCacheCheckBox
				.setText(ResourceManager
						.getResourceString("GenerateReportDialog.useCacheCheckBox.text"));
		// The initial enable states here and below copy the radio state, so the dialog opens with
		// the same dependencies that the listeners enforce later.
		this.useCacheCheckBox.setEnabled(this.tempFolderRadioButton
				.getSelection());

		this.customFolderRadioButton = new Button(this.generationComposite,
				SWT.RADIO);
		this.customFolderRadioButton.setLayoutData(customFolderRadioLayoutData);
		this.customFolderRadioButton
				.setSelection(prefs
						.getBoolean("prefs.Galdafen.GenerateReport.UseCustomDirectory"));
		this.customFolderRadioButton
				.setText(ResourceManager
						.getResourceString("GenerateReportDialog.customFolderRadioButton.text"));
		this.customFolderRadioButton
				.addSelectionListener(new SelectionAdapter() {
					// The combo, Browse and open-in-browser are usable only with the custom
					// folder. The external-browser checkbox is never disabled.
					public void widgetSelected(SelectionEvent e) {
						GenerateReportDialog.this.customFolderCombo
								.setEnabled(GenerateReportDialog.this.customFolderRadioButton
										.getSelection());
						GenerateReportDialog.this.browseButton
								.setEnabled(GenerateReportDialog.this.customFolderRadioButton
										.getSelection());
						GenerateReportDialog.this.openInBrowserCheckBox
								.setEnabled(GenerateReportDialog.this.customFolderRadioButton
										.getSelection());
					}
				});

		// DROP_DOWN without READ_ONLY keeps the field editable, so a typed path can be saved even
		// if it is not among the items.
		this.customFolderCombo = new Combo(this.generationComposite,
				SWT.DROP_DOWN | SWT.BORDER);
		this.customFolderCombo.setLayoutData(customFolderComboLayoutData);
		this.customFolderCombo
				.setEnabled(this.customFolderRadioButton.getSelection());
		// The items are set first, and then the text picks the current folder, which may match one
		// of the items.
		this.customFolderCombo.setItems(getCustomDirectories());
		this.customFolderCombo.setText(getCurrentCustomDirectory());
		this.customFolderCombo.setVisibleItemCount(8);

		this.browseButton = new Button(this.generationComposite, SWT.NONE);
		this.browseButton.setLayoutData(browseLayoutData);
		this.browseButton.setText(ResourceManager
				.getResourceString("GenerateReportDialog.browseButton.text"));
		this.browseButton.setEnabled(this.customFolderRadioButton
				.getSelection());
		this.browseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The chooser starts at the combo's path. A null return means the chooser was
				// cancelled and the combo text stays as it was.
				DirectoryDialog d = new DirectoryDialog(getShell());
				d.setMessage(ResourceManager
						.getResourceString("GenerateReportDialog.directoryDialog.message"));
				d.setFilterPath(GenerateReportDialog.this.customFolderCombo
						.getText());

				String newDir = d.open();
				if (newDir != null) {
					GenerateReportDialog.this.customFolderCombo.setText(newDir);
				}
			}
		});

		this.openInBrowserCheckBox = new Button(this.generationComposite,
				SWT.CHECK);
		this.openInBrowserCheckBox.setSelection(prefs
				.getBoolean("prefs.Galdafen.GenerateReport.OpenInBrowser"));
		this.openInBrowserCheckBox.setLayoutData(openInBrowserLayoutData);
		this.openInBrowserCheckBox
				.setText(ResourceManager
						.getResourceString("GenerateReportDialog.openInBrowserCheckBox.text"));
		this.openInBrowserCheckBox.setEnabled(this.customFolderRadioButton
				.getSelection());

		this.useExternalBrowserCheckBox = new Button(this.generationComposite,
				SWT.CHECK);
		this.useExternalBrowserCheckBox.setSelection(prefs
				.getBoolean("prefs.Galdafen.GenerateReport.UseExternalBrowser"));
		this.useExternalBrowserCheckBox.setLayoutData(useExternalBrowserLayoutData);
		this.useExternalBrowserCheckBox
				.setText(ResourceManager
						.getResourceString("GenerateReportDialog.useExternalBrowserCheckBox.text"));
	}

	/**
	 * Label and spinner pairs fill a two-column grid one row each. The labels take the spare
	 * width. Each spinner starts from its preference value, and the OK handler writes it back
	 * under the same key.
	 */
	private void createReportComposite() {
		Preferences prefs = Utilities.getPlugin().getPluginPreferences();

		GridData msfcLabelLayoutData = new GridData();
		msfcLabelLayoutData.horizontalAlignment = GridData.FILL;
		msfcLabelLayoutData.grabExcessHorizontalSpace = true;
		msfcLabelLayoutData.verticalAlignment = GridData.CENTER;

		GridData arLabelLayoutData = new GridData();
		arLabelLayoutData.horizontalAlignment = GridData.FILL;
		arLabelLayoutData.grabExcessHorizontalSpace = true;
		arLabelLayoutData.verticalAlignment = GridData.CENTER;

		GridData ahLabelLayoutData = new GridData();
		ahLabelLayoutData.grabExcessHorizontalSpace = true;
		ahLabelLayoutData.verticalAlignment = GridData.CENTER;
		ahLabelLayoutData.horizontalAlignment = GridData.FILL;

		GridData fLabelLayoutData = new GridData();
		fLabelLayoutData.grabExcessHorizontalSpace = true;
		fLabelLayoutData.verticalAlignment = GridData.CENTER;
		fLabelLayoutData.horizontalAlignment = GridData.FILL;

		GridLayout reportLayout = new GridLayout();
		reportLayout.numColumns = 2;

		this.reportComposite = new Composite(this.tabFolder, SWT.NONE);
		this.reportComposite.setLayout(reportLayout);

		this.fLabel = new Label(this.reportComposite, SWT.NONE);
		this.fLabel
				.setText(ResourceManager
						.getResourceString("GenerateReportDialog.fLabel.text"));
		this.fLabel.setLayoutData(fLabelLayoutData);

		this.fSpinner = new Spinner(this.reportComposite, SWT.BORDER);
		this.fSpinner.setSelection(prefs
				.getInt("prefs.Galdafen.GenerateReport.FOption"));

		this.ahLabel = new Label(this.reportComposite, SWT.NONE);
		this.ahLabel
				.setText(ResourceManager
						.getResourceString("GenerateReportDialog.ahLabel.text"));
		this.ahLabel.setLayoutData(ahLabelLayoutData);

		this.ahSpinner = new Spinner(this.reportComposite, SWT.BORDER);
		this.ahSpinner.setSelection(prefs
				.getInt("prefs.Galdafen.GenerateReport.AHOption"));

		this.arLabel = new Label(this.reportComposite, SWT.NONE);
		this.arLabel
				.setText(ResourceManager
						.getResourceString("GenerateReportDialog.arLabel.text"));
		this.arLabel.setLayoutData(arLabelLayoutData);

		this.arSpinner = new Spinner(this.reportComposite, SWT.BORDER);
		this.arSpinner.setSelection(prefs
				.getInt("prefs.Galdafen.GenerateReport.AROption"));

		this.msfcLabel = new Label(this.reportComposite, SWT.NONE);
		this.msfcLabel
				.setText(ResourceManager
						.getResourceString("GenerateReportDialog.msfcLabel.text"));
		this.msfcLabel.setLayoutData(msfcLabelLayoutData);

		this.msfcSpinner = new Spinner(this.reportComposite, SWT.BORDER);
		this.msfcSpinner.setSelection(prefs
				.getInt("prefs.Galdafen.GenerateReport.MSFCOption"));
	}
}
