package com.galdafen.ettp.editors.utt;

import com.galdafen.ettp.player.TracePlayer;
import com.galdafen.ettp.player.TracePlayerListener;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.wst.sse.ui.StructuredTextEditor;

public class TraceStructuredTextEditor extends StructuredTextEditor
{
	public TraceStructuredTextEditor(IEditorPart editorPart,
			TracePlayer tracePlayer)
	{
		super();
		this.editorPart = editorPart;
		this.tracePlayer = tracePlayer;
		tracePlayer.addTracePlayerListener(new TracePlayerListener()
		{

			public int getNextElementLine(TracePlayer player, int line) {
				if (line == player.getLineCount())
					return -1;
				return line + 1;
			}

			public int getPreviousElementLine(TracePlayer player, int line) {
				if (line == 1)
					return -1;
				return line - 1;
			}

			public void lineChanged(TracePlayer player, int previousLine, int currentLine) {
				selectLine( currentLine);
			}
			
		});
	}

	private void selectLine( int newLineNumber) {
		IDocument document = getDocumentProvider().getDocument(getEditorInput());
		try
		{
			selectAndReveal( document.getLineOffset(newLineNumber - 1), 0);
		} catch (BadLocationException e)
		{
			e.printStackTrace();
		}
		
	}

	private TracePlayer tracePlayer;

	private IEditorPart editorPart;

	/**
	 * Registered for window-wide post selections in createPartControl and removed in dispose; only
	 * text selections of the trace viewer holding this page, with an initialized player, are
	 * acted on.
	 */
	private ISelectionListener selectionListener = new ISelectionListener() {

		
		// part is compared with the editor passed to the constructor, so selections in other parts
		// and in other trace viewers are ignored.
		public void selectionChanged(IWorkbenchPart part, ISelection selection)
		{
			if ( getEditorInput() == null || part != editorPart)
				return;
			
			if (tracePlayer.isInitialized() && selection instanceof ITextSelection)
			{
				ITextSelection sel = (ITextSelection) selection;
				int line = getLineInDocumentByOffset(sel.getOffset());
				
				if (line  > tracePlayer.getLineCount() - 1)
				{
					selectLine(tracePlayer.getLineCount());
				}
				else
				{
					tracePlayer.setCurrentLine(line + 1);
				}
				
			}
		}

};

	@Override
	public void dispose()
	{
		this.getSite().getWorkbenchWindow()
				.getSelectionService().removePostSelectionListener(selectionListener);
		super.dispose();
	}

	private int getLineInDocumentByOffset(int offset) {
		IDocument document = getDocumentProvider().getDocument(getEditorInput());
		try
		{
			return document.getLineOfOffset(offset);
		} catch (BadLocationException e)
		{
			e.printStackTrace();
		}
		return 0;
	}


	@Override
	public void createPartControl(Composite parent)
	{
		// Registered before the base class builds the controls and removed in dispose, so the
		// listener lives exactly as long as the part.
		this.getSite().getWorkbenchWindow()
				.getSelectionService().addPostSelectionListener(selectionListener);
		super.createPartControl(parent);
	}
	
	/**
	 * Returning false here, together with the read-only input below, keeps the trace text from
	 * being changed.
	 */
	@Override
	public boolean isEditable()
	{
		return false;
	}
	
	@Override
	public boolean isEditorInputReadOnly()
	{
		return true;
	}
}
