/*
 * Shows one loaded trace as a multi-page editor with FSM, MSC, structure tree and XML pages, all
 * following one shared TracePlayer whose current line each page selects. setInput builds a
 * TraceLoader, registers the representations, structure viewer, search index and an inner
 * listener, then starts loading. When loading finishes, work is posted to the display thread to
 * fill the outline, refresh the FSM page and size the player from the XML line count. createPages
 * uses a reflected structured text editor for the XML page when it can, otherwise a read-only
 * StyledText that a timer polls so caret moves drive the player. dispose and the finishing
 * callback both lock the editor, so the callback skips its work once isDisposed is set.
 */
package com.galdafen.ettp.editors.utt;

import com.galdafen.ettp.editors.utt.fsm.FSMTraceRepresentation;
import com.galdafen.ettp.editors.utt.fsm.FSMViewer;
import com.galdafen.ettp.editors.utt.msc.MSCTraceRepresentation;
import com.galdafen.ettp.editors.utt.msc.MSCViewer;
import com.galdafen.ettp.editors.utt.outline.TraceOutline;
import com.galdafen.ettp.editors.utt.structure.StructureViewer;
import com.galdafen.ettp.player.TracePlayer;
import com.galdafen.ettp.player.TracePlayerListener;
import com.galdafen.ettp.utils.Utilities;
import com.galdafen.trace.analyzer.TraceManager;
import com.galdafen.trace.structure.Trace;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.MultiPageEditorPart;
import org.eclipse.ui.texteditor.AbstractTextEditor;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

/**
 * Editor component responsible for visualization of traces.
 */
public class GaldafenTraceViewer extends MultiPageEditorPart {

  /**
   * Identifier of the editor
   */
	public static final String ID = "com.galdafen.ettp.editor.Trace";

    /**
     * Set under the editor lock in dispose and read under the same lock by the loadingFinished
     * runnable, which then returns without touching released objects.
     */
    private boolean isDisposed = false;

	/**
	 * Current line in the player is 1-based, while StyledText lines are 0-based, hence the plus
	 * and minus one conversions below.
	 */
	private TracePlayer tracePlayer = new TracePlayer();
	
	/**
	 * Order matters: polling and loading are stopped before the objects they feed are cleared.
	 * Label provider disposal and trace release follow super.dispose.
	 */
	@Override
	public void dispose() {
        synchronized (this) {
            if (caretListenerTimer != null) {
                caretListenerTimer.cancel();
            }
            
            if (traceLoader != null) {
                traceLoader.cancelLoading();
                traceLoader = null;
            }
            
            tracePlayer.stop();
            tracePlayer = null;
            
            fsmTraceRepresentation = null;
            
            xmlTraceRepresentation.finish();
            xmlTraceRepresentation = null;
            
            mscTraceRepresentation = null;
            
            searchIndex = null;
            
            traceOutline.dispose();
            traceOutline = null;
            
            isDisposed = true;
            
            super.dispose();
            
            traceLabelProvider.dispose();
            traceLabelProvider = null;
            
            try {
                // Any exception from releasing is swallowed so that trace is still nulled and
                // dispose completes.
                TraceManager.releaseTrace(trace);
            } catch (Exception e) {    
            }
            
            trace = null;
        }
	}

    /**
     * Its short-signature flag is set once by the loader listener, from the "Product Name"
     * property of the first element thread seen.
     */
    private TraceLabelProvider traceLabelProvider = new TraceLabelProvider();

	private FSMTraceRepresentation fsmTraceRepresentation = new FSMTraceRepresentation();
    
	private XMLTraceRepresentation xmlTraceRepresentation = new XMLTraceRepresentation();

	private MSCTraceRepresentation mscTraceRepresentation  = new MSCTraceRepresentation(this);

	private AbstractTextEditor xmlTextEditor;

	private FSMViewer fsmEditor = null;
    
    private StructureViewer structureViewer = new StructureViewer(this);

    private MSCViewer mscViewer = null;
	
	private SearchIndex searchIndex = new SearchIndex();
    
    /**
     * Field initializers run in declaration order, so tracePlayer is already assigned when the
     * outline receives it.
     */
    private TraceOutline traceOutline = new TraceOutline(tracePlayer);
	
	private StyledText styledText;

	/**
	 * 0-based index of the line highlighted in styledText, or -1 before any selection. The caret
	 * polling does nothing while it is -1.
	 */
	private int selectedLine = -1;

	private Timer caretListenerTimer;

	private Trace trace;

	private void xmlViewSelectLine(int line) {
		if (selectedLine != line) {
			if (styledText != null) {
				styledText.setRedraw(false);

				if (selectedLine >= 0) {
					styledText.setLineBackground(selectedLine, 1, styledText.getBackground());
				}

				styledText.setLineBackground(line, 1, ColorConstants.cyan);

				styledText.setSelection(styledText.getOffsetAtLine(line));

				selectedLine = line;

				styledText.setRedraw(true);
			}
		}

	}

	/**
	 * Creates the pages of this multi-page editor.
	 */
	protected void createPages() {

		try {
			
            if (Platform.getBundle("org.eclipse.wst.sse.ui") != null && !Utilities.isPathOfContentType(
                    Utilities.getFileLocation(getEditorInput()), "com.galdafen.ettp.zipTrace")) {
    			// Loaded by reflection only when the org.eclipse.wst.sse.ui bundle is present and the
    			// input is no zip, whose bytes the text editor would show. Any failure leaves
    			// xmlTextEditor null, and createPages then falls back to a read-only StyledText page.
    			Class c = Class.forName("com.galdafen.ettp.editors.utt.TraceStructuredTextEditor");
    			Class[] types = {IEditorPart.class, TracePlayer.class};
    			Constructor cons = c.getConstructor(types);
    			Object[] args = {this, tracePlayer};
    			xmlTextEditor = (AbstractTextEditor) cons.newInstance(args);
            }

		} catch (Exception e) {
			// Library WTP maybe absent.
			// Class for constructing XML editor
			// was not instantiated.
			e.printStackTrace();
			xmlTextEditor = null;
		}

        // Pages get indices in the fixed order FSM 0, MSC 1, Structure 2, XML 3. pageChange and
        // getCurrentViewer switch on these numbers.
        int pageCounter = 0;
        
		try {
			fsmEditor = new FSMViewer(fsmTraceRepresentation, tracePlayer); 
			addPage(fsmEditor, getEditorInput());
			setPageText(pageCounter++, "FSM");
		} catch (PartInitException ex) {
			// A failure on any of the first three pages is rethrown unchecked, so the editor does
			// not open with missing pages.
			throw new RuntimeException("Can not create FSM editor", ex);
		}
		
		try {
			mscViewer = new MSCViewer(
					mscTraceRepresentation,
					getContainer(),
					SWT.DOUBLE_BUFFERED | SWT.H_SCROLL | SWT.V_SCROLL);
			addPage(mscViewer);
			setPageText(pageCounter++, "MSC");
		} catch (Exception ex) {
			throw new RuntimeException("Can not create MSC viewer", ex);
		}		

        try {
            addPage(structureViewer.getTree(getContainer()));
            setPageText(pageCounter++, "Structure");
        } catch (Exception e) {
            throw new RuntimeException("Can not create structure viewer", e);
        }
        
		// Null when the bundle is absent, the input is a zip, or reflection failed.
		if (xmlTextEditor == null) {
			createStyledText();

			addPage(styledText);
			setPageText(pageCounter++, "XML Track");

		} else {
			try {
				addPage(xmlTextEditor, getEditorInput());
				setPageText(pageCounter++, "XML Editor");
			} catch (PartInitException ex) {
				throw new RuntimeException("Can not create XML Editor", ex);
			}
		}
	}
	
	private void createStyledText() {
		styledText = new StyledText(getContainer(), SWT.READ_ONLY | SWT.H_SCROLL
				| SWT.V_SCROLL | SWT.FULL_SELECTION);

		// The cyan line background marks the position instead of the caret.
		styledText.getCaret().setVisible(false);

		// Polls the caret position and moves the player to the line under it
		caretListenerTimer = new Timer(true);
		// A daemon timer polls every 50 ms from the start. Each tick posts its work with
		// asyncExec, because SWT widgets may only be touched on the display thread.
		caretListenerTimer.schedule(new TimerTask(){
            // Last caret offset seen. Only a change in it triggers a player move, so idle ticks
            // cost nothing.
            private int caretOffset = -1;
			
			public void run() {
				Display.getDefault().asyncExec(new Runnable(){
					public void run() {
						
						if (styledText.isDisposed()) {
							return;
						}
						
						if (selectedLine == -1) {
							return;
						}

                        if (styledText.getCaretOffset() != caretOffset) {
                            caretOffset = styledText.getCaretOffset();
                        
                            int line = styledText.getLineAtOffset(caretOffset);
    
                            // Player line count is 0 until loadingFinished calls init, so clicks
                            // before loading ends are ignored.
                            if ((line < 0) || (line >= tracePlayer.getLineCount())) {
                                return;
                            }
    
                            if (line != selectedLine) {
                                // Converts to the player's 1-based numbering. The player's
                                // lineChanged notification then does the highlighting.
                                tracePlayer.setCurrentLine(line + 1);
                            }
                        }
					}
				});
			}
		}, 0, 50);
		
		tracePlayer.addTracePlayerListener(new TracePlayerListener(){

			public void lineChanged(TracePlayer player, int previousLine, int currentLine) {
				if (!styledText.isDisposed() && styledText.isVisible()) {
					xmlViewSelectLine(currentLine - 1);
				}
			}

			// Returns the following line, or -1 at the end or when the text page is hidden or
			// disposed. Example: currentLine 7 of 10 gives 8, and currentLine 10 gives -1.
			public int getNextElementLine(TracePlayer player, int currentLine) {
				
				if (styledText.isDisposed() || !styledText.isVisible()) {
					return -1;
				} 

				if (currentLine == player.getLineCount()) {
					return -1;
				}

				return currentLine + 1;
				
			}

			public int getPreviousElementLine(TracePlayer player, int currentLine) {
				
				if (styledText.isDisposed() || !styledText.isVisible()) {
					return -1;
				} 

				if (currentLine == 1) {
					return -1;
				}

				return currentLine - 1;
			}
			
		});

		// traceLoader is non-null from setInput until the loadingFinished runnable clears it, and
		// only in that span is the content attached here.
		if (traceLoader != null) {
			styledText.setContent(xmlTraceRepresentation);
		}

	}


	@Override
	protected void pageChange(int newPageIndex) {
		
		
		// A value of 0 or less means nothing is selected yet. Otherwise the newly shown page is
		// moved to the player's line, using the page indices fixed in createPages.
		int currentLine = tracePlayer.getCurrentLine();
		if (currentLine > 0) {
		    
			switch (newPageIndex) {
			
    			case 0: // FSM
    				fsmEditor.selectLine(currentLine);
    				break;
    				
    			case 1: // MSC
    				mscViewer.selectLine(currentLine);
    				break;
    
    			case 2: // Structure
    			    structureViewer.selectLine(currentLine);
    			    break;
    			    
    			// Falls through to the XML handling. When the structured editor is used, styledText is
    			// null and xmlViewSelectLine does nothing.
    			case 3: // TraceStructuredTextEditor
    			    
    			case 4: // XML viewer
    				xmlViewSelectLine(currentLine - 1);
    				break;
    				
    			default:	
			
			}
		}
		
		// The page is activated before the container is redrawn and the contributor actions are
		// refreshed for the new context.
		super.pageChange(newPageIndex);

        getContainer().redraw();

        // Обновление кнопок
		GaldafenTraceContributor.zoomInAction.contextChanged();
		GaldafenTraceContributor.zoomOutAction.contextChanged();
		GaldafenTraceContributor.updateActions(tracePlayer);
	}

    /**
     * Returns null for the XML page and for any other index.
     */
    public Object getCurrentViewer() {
        switch (getActivePage()) {
        		case 0: // FSM
        		    return fsmEditor;

        		case 1: // MSC
        			return mscViewer;

        		case 2: // Structure
        		    return structureViewer;

        		default:
            }
	    return null;
    }
	
	/* (non-Javadoc)
	 * Method declared on IEditorPart.
	 */
	public void doSave(IProgressMonitor monitor) {
	}

	/* (non-Javadoc)
	 * Method declared on IEditorPart.
	 */
	public void doSaveAs() {
	}

	/* (non-Javadoc)
	 * Method declared on IEditorPart
	 */
	public boolean isSaveAsAllowed() {
		// doSave and doSaveAs do nothing, and Save As is never offered.
		return false;
	}

	/**
	 * Also nulled by dispose after cancelling, so that loading is cancelled at most once.
	 */
	private TraceLoader traceLoader = null;

	/**
	 * Sets the input of the editor.
	 */
	protected void setInput(IEditorInput input) {
		super.setInput(input);

		String partName = input.getName();

		IPath location = Utilities.getFileLocation(input);

		// For a zipped trace, the part name gets the first entry name appended, e.g. "run.zip (
		// trace.xml )". Without an entry or on an IOException the plain name is kept.
		if (Utilities.isPathOfContentType(location, "com.galdafen.ettp.zipTrace")) {
			File file = location.toFile();

			FileInputStream fis = null;

			try {
				// Only the first entry's name is read. Closing fis in finally releases the file
				// even if reading the entry fails.
				fis = new FileInputStream(file);
				ZipInputStream zis = new ZipInputStream(
						fis);
				ZipEntry ze = zis.getNextEntry();

				if (ze != null)
					partName = partName + " ( " + ze.getName() + " )";

			} catch (IOException e) {

			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
					}
				}
			}

			// Create does not really required file. In
			// the case when other text editor is used
			if (xmlTextEditor == null) {
				// A zipped trace gets no file, so the XML representation is filled only through
				// loader events.
				xmlTraceRepresentation.init(null);
			}

		} else {

			if (xmlTextEditor == null) {
				xmlTraceRepresentation.init(location.toFile());
			}
		}
		
		setPartName(partName);

		// Every listener is registered before startLoading, so none misses the loadingStarted
		// event.
		traceLoader = new TraceLoader(input, partName, this);
		traceLoader.addTraceLoaderListener(fsmTraceRepresentation);
		
		if (xmlTextEditor == null) {
			traceLoader.addTraceLoaderListener(xmlTraceRepresentation);
		}
		traceLoader.addTraceLoaderListener(mscTraceRepresentation);
        traceLoader.addTraceLoaderListener(structureViewer);
		traceLoader.addTraceLoaderListener(searchIndex);
		traceLoader.addTraceLoaderListener(new TraceLoaderListener() {
            private boolean isTraceTechnologySet;
            
            private static final String TECH_CTESK_NAME = "CTesK";
		    
			public void loadingStarted(TraceLoaderEvent event) {
                // Kept so that dispose can hand it back to TraceManager.
                trace = event.getTrace();  
			}

			public void sourceDataRead(TraceLoaderEvent event) {
			}
			
            public void elementCreated(TraceLoaderEvent event) {
                // Detection runs on each element until one has a non-null thread, then stops for
                // good.
                if (!isTraceTechnologySet) {
                    Trace.Thread thread = event.getElement().getTraceThread();
                    if (thread != null) {                        
                        traceLabelProvider.setShortSignatures(TECH_CTESK_NAME.equals(
                                thread.getEnvironmentProperties().getProperty(
                                        "Product Name")));
                        isTraceTechnologySet = true;
                    }
                }
            }


			// May be called off the display thread, so all widget and player work is posted with
			// asyncExec.
			public void loadingFinished(final TraceLoaderEvent event) {
				// The following is executed in the Display event queue

				getSite().getShell().getDisplay().asyncExec(new Runnable() {
                    
                    public void run() {
                        
                        try {
                        
                            synchronized (GaldafenTraceViewer.this) {
                                
                                if (isDisposed) {
                                    return;
                                }
                                
                                traceOutline.setTrace(event.getTrace());
                                traceOutline.showTree();
                                
                                fsmEditor.refresh();
    
                                // Navigation bounds are the XML line count, so all pages step
                                // through the same line range.
                                tracePlayer.init(xmlTraceRepresentation.getLineCount());
                                
                                if (traceLabelProvider.isShortSignatures()) {
                                    // Keeps search matching in line with the signature style shown
                                    // by the label provider.
                                    searchIndex.shortSignatures();
                                }
                                
                                // Marks loading as finished so that dispose does not cancel a
                                // completed loader.
                                traceLoader = null;
                            }
                            
                        } catch (RuntimeException ex) {
                            // Printed before rethrowing, because an exception inside asyncExec may
                            // otherwise be hard to trace.
                            ex.printStackTrace();
                            throw ex;
                        }
                    }
				});
			}

		});

		traceLoader.startLoading();
	}

	/* (non-Javadoc)
	 * Method declared on IEditorPart
	 */
	public Object getAdapter(Class required) {
		// The outline page is built with the shared player, so it follows the same current line.
		if (IContentOutlinePage.class.equals(required)) {
			return traceOutline;			
		} else
			return super.getAdapter(required);
	}
	
	public TracePlayer getTracePlayer() {
		return tracePlayer;
	}
	
	public SearchIndex getSearchIndex() {
	    return searchIndex;
	}
    
    public StructureViewer getStructureViewer() {
        return structureViewer;
    }
    
    public TraceLabelProvider getTraceLabelProvider() {
        return traceLabelProvider;
    }
	
    /**
     * @return FSM editor
     */
	public Object getFSMViewer() {
	    return fsmEditor;
	}
	
    /**
     * @return XML editor
     */
	public IEditorPart getXMLEditor() {
	    // Null when the StyledText fallback is used for the XML page.
	    return xmlTextEditor;
	}
}
