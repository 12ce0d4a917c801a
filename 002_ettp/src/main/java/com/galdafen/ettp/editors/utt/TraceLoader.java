/*
 * Loads a trace in an Eclipse background job and reports each stage to listeners. startLoading
 * schedules a TraceLoadJob. The job opens the input either as a plain trace file or as the first
 * entry of a zip archive, wraps it in a ProgressInputStream and feeds it to a TraceAnalyzer. The
 * analyzer's callbacks are relayed as loadingStarted and elementCreated events, then as
 * loadingFinished after the visitor walk in visitTrace. The stream meanwhile relays the raw bytes
 * as sourceDataRead events in batches of up to 64 KiB.
 */
package com.galdafen.ettp.editors.utt;

import com.galdafen.ettp.utils.Utilities;
import com.galdafen.trace.analyzer.ITerminator;
import com.galdafen.trace.analyzer.TraceAnalyzer;
import com.galdafen.trace.analyzer.TraceAnalyzerEventListener;
import com.galdafen.trace.analyzer.TraceAnalyzerException;
import com.galdafen.trace.structure.Trace;
import com.galdafen.trace.structure.Trace.CompoundStructuralElement;
import com.galdafen.trace.structure.Trace.StructuralElement;
import com.galdafen.trace.structure.Trace.Trace_Visitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;

public class TraceLoader
{

	// Список слушателей загрузки
	private List<TraceLoaderListener> traceLoaderListeners = new LinkedList<TraceLoaderListener>();
	// Список посетителей событий о старте записи
	private List<Trace_Visitor>       startTraceVisitors   = new LinkedList<Trace_Visitor>();
	// Список посетителей событий о конце записи
	private List<Trace_Visitor>       endTraceVisitors     = new LinkedList<Trace_Visitor>();

	// Отображаемое описание источника трассы
	private String                    description;
	// Задача разбора трассы
	private TraceLoadJob              job                  = null;
	// Разобранная трасса
	private Trace                     trace                = null;

	/**
	 * The constructor requires this to be non-null; its file location's content type decides
	 * between plain and zip reading.
	 */
	private IEditorInput              input;

	/**
	 * Used only to close the editor once the user cancels the load.
	 */
	private GaldafenTraceViewer    galdafenTraceViewer;

	/**
	 * The description is not checked; it only goes into the job name and the progress task name.
	 */
	public TraceLoader( IEditorInput _input, String _description, GaldafenTraceViewer _galdafenTraceViewer )
	{
		if ( _input == null )
			throw new java.lang.IllegalArgumentException( "IEditorInput is null" );

		this.input = _input;
		description = _description;
		this.galdafenTraceViewer = _galdafenTraceViewer;
	}

	public void addTraceLoaderListener( TraceLoaderListener listener )
	{
		if ( listener == null )
			throw new java.lang.IllegalArgumentException( "Listener is null" );

		traceLoaderListeners.add( listener );
	}

	public void removeTraceLoaderListener( TraceLoaderListener listener )
	{
		traceLoaderListeners.remove( listener );
	}

	/**
	 * Returns a copy, so callers can iterate it while listeners are added or removed.
	 */
	public TraceLoaderListener[] getTraceLoaderListeners()
	{
		return traceLoaderListeners
				.toArray( new TraceLoaderListener[traceLoaderListeners
						.size()] );
	}

	public void addStartTraceVisitor( Trace_Visitor visitor )
	{
		if ( visitor == null )
			throw new java.lang.IllegalArgumentException( "Visitor is null" );

		startTraceVisitors.add( visitor );
	}

	public void addEndTraceVisitor( Trace_Visitor visitor )
	{
		if ( visitor == null )
			throw new java.lang.IllegalArgumentException( "Visitor is null" );

		endTraceVisitors.add( visitor );
	}

	public void removeStartTraceVisitor( Trace_Visitor visitor )
	{
		startTraceVisitors.remove( visitor );
	}

	public void removeEndTraceVisitor( Trace_Visitor visitor )
	{
		endTraceVisitors.remove( visitor );
	}

	public String getDescription()
	{
		return description;
	}

	public Trace getTrace()
	{
		return trace;
	}

	/**
	 * Each call creates a new job and overwrites the field, so cancelLoading reaches only the most
	 * recent job.
	 */
	public void startLoading()
	{
		job = new TraceLoadJob();
		job.schedule();
	}

	public void cancelLoading()
	{
		if ( job != null )
			job.cancel();
	}

	/**
	 * The trace is stored before notifying, so getTrace already returns it inside loadingStarted
	 * and in the later elementCreated and sourceDataRead events, which pass getTrace().
	 */
	protected void fireLoadingStarted( Trace trace )
	{
		this.trace = trace;

		TraceLoaderEvent event = new TraceLoaderEvent( this,
																									trace );

		for ( TraceLoaderListener listener : traceLoaderListeners )
			listener.loadingStarted( event );
	}

	protected void fireLoadingFinished( Trace trace )
	{
		TraceLoaderEvent event = new TraceLoaderEvent( this,
																									trace );

		for ( TraceLoaderListener listener : traceLoaderListeners )
			listener.loadingFinished( event );
	}

	/**
	 * The event constructor rejects a null trace, so this depends on fireLoadingStarted having
	 * stored the trace first.
	 */
	protected void fireElementCreated( Trace trace,
																		 StructuralElement element )
	{
		TraceLoaderEvent event = new TraceLoaderEvent( this,
																									trace,
																									element );

		for ( TraceLoaderListener listener : traceLoaderListeners )
			listener.elementCreated( event );
	}

	/**
	 * The event constructor rejects empty data; the stream calls this only with a non-empty batch.
	 */
	protected void fireSourceDataRead( Trace trace,
																		 byte[] data )
	{
		TraceLoaderEvent event = new TraceLoaderEvent( this,
																									trace,
																									data );

		for ( TraceLoaderListener listener : traceLoaderListeners )
			listener.sourceDataRead( event );
	}

	/**
	 * Walks the tree depth-first without recursion. Start visitors run on each element when it is
	 * reached. A compound element's parent iterator is pushed, and the walk descends into its
	 * children. When an iterator runs out, the innermost open compound element gets the end
	 * visitors. For children A(B, C) then D, the order is start A, start B, start C, end A, start
	 * D. The trace itself and non-compound elements get no end visit, and an empty trace visits
	 * nothing.
	 */
	protected void visitTrace( Trace trace )
	{
		Stack<Iterator<StructuralElement>> stack = new Stack<Iterator<StructuralElement>>();
		Stack<StructuralElement> elementStack = new Stack<StructuralElement>();
		Iterator<StructuralElement> currentIterator = null;

		stack.push( trace.getChildren().iterator() );

		while ( stack.size() > 0 )
		{
			currentIterator = stack.pop();

			while ( currentIterator.hasNext() )
			{
				StructuralElement structuralElement = currentIterator.next();

				for ( Trace.Trace_Visitor visitor : startTraceVisitors )
					structuralElement.accept( visitor );

				if ( ( structuralElement instanceof CompoundStructuralElement ) )
				{
					stack.push( currentIterator );
					elementStack.push( structuralElement );
					currentIterator = ( (CompoundStructuralElement) structuralElement ).getChildren()
							.iterator();
				}
			}

			if ( elementStack.size() > 0 )
			{
				StructuralElement savedStructuralElement = elementStack.pop();

				for ( Trace.Trace_Visitor visitor : endTraceVisitors )
					savedStructuralElement.accept( visitor );
			}
		}
	}

	/**
	 * bytesRead and scale are shared between run, which sets scale, and ProgressInputStream, which
	 * advances bytesRead.
	 */
	private class TraceLoadJob
			extends Job
	{

		// Количество прочитанных байт
		private long bytesRead = 0;
		// Коэффициент обработки
		private long scale     = 1;

		public TraceLoadJob()
		{
			super( "Loading trace from " + description );

		}

		/**
		 * Errors from the analyzer become an ERROR status. Any other exception, including a
		 * failure to close the stream, becomes CANCEL if the monitor was cancelled and ERROR
		 * otherwise.
		 */
		@Override
		protected IStatus run( final IProgressMonitor monitor )
		{
			try
			{
				TraceAnalyzer analyzer = new TraceAnalyzer();

				// Registered before analyze runs, so no analyzer callback is missed.
				analyzer.addEventListener( new TraceAnalyzerEventListener() {
					@Override
					public void traceAnalysisStarted( Trace trace )
					{
						fireLoadingStarted( trace );
					}

					@Override
					public void elementCreated( StructuralElement el )
					{
						fireElementCreated( getTrace(),
																el );
					}

					@Override
					public void traceAnalysisFinished( Trace trace )
					{
						// The visitors run before loadingFinished, so listeners of that event see
						// whatever the visitors produced.
						visitTrace( trace );
						fireLoadingFinished( trace );
					}
				} );

				InputStream inputStream = null;
				
				try
				{
					// -1 stands for an unknown size until one of the branches below sets it.
					long size = -1;

					IPath location = Utilities.getFileLocation( input );

					if ( Utilities.isPathOfContentType( location, "com.galdafen.ettp.trace" ) )
					{
						final File file = location.toFile();
						size = file.length();

						inputStream = new FileInputStream( file );
					}
					else
					{
						if ( Utilities.isPathOfContentType( location, "com.galdafen.ettp.zipTrace" ) )
						{
							final File file = location.toFile();
							ZipInputStream zis = new ZipInputStream( new FileInputStream( file ) );
							inputStream = zis;
							// Only the first zip entry is read, because the stream is left
							// positioned at that entry's data; getSize can return -1 when the
							// entry header gives no size.
							ZipEntry ze = zis.getNextEntry();
							if ( ze == null )
								throw new ZipException( file.getName() + " holds no trace" );
							size = ze.getSize();
						}
						else
							throw new IllegalStateException("Unknown content type");
					}
					// Divides the byte count so the task total stays near or below 65536 units.
					// For 200000 bytes, scale = 265536 / 65536 = 4 and the total is 50000. Any
					// size under 65536 keeps scale 1.
					if ( size >= 0 )
					{
						scale = ( size + 65536 ) / 65536;
						size /= scale;
					}

					String description = getDescription();

					// An unknown size stays -1 here, which is IProgressMonitor.UNKNOWN, so the
					// monitor shows indeterminate progress.
					monitor.beginTask( "Reading from " + description,
														 (int) size );

					// The analyzer polls this to stop early. On cancel, the editor close is posted
					// to the display thread with asyncExec, because workbench pages must be
					// touched from the UI thread. The close passes false, so nothing is saved.
					analyzer.setTerminator( new ITerminator() {
						@Override
						public boolean isStopped()
						{
							boolean canceled = monitor.isCanceled();
							if ( canceled )
							{
								Display.getDefault().asyncExec(new Runnable() {
									
									@Override
									public void run() {
										try
										{
											galdafenTraceViewer.getSite().getPage().closeEditor( galdafenTraceViewer, false );
										}
										catch( Exception ex )
										{
											ex.printStackTrace();
										}
									}
								});
							}
							return canceled;
						}

					} );

					analyzer.analyze( new ProgressInputStream( inputStream,
																										 monitor ),
														description );

					// Replaces the trace stored by fireLoadingStarted with the analyzer's final
					// result.
					trace = analyzer.getTrace();
				}
				catch( TraceAnalyzerException ex )
				{
					return new Status( IStatus.ERROR,
																																		 "com.galdafen.ettp",
																																		 0,
																																		 "Trace analyzer error",
																																		 ex );
				}
				finally
				{
					// This runs on success, on analyzer error and on cancel, so the monitor always
					// ends and an opened stream is always closed.
					monitor.done();
					
					if ( inputStream != null )
						inputStream.close();
				}

				return Status.OK_STATUS;
			}
			catch( Exception ex )
			{
				// Pages closed with the editor may fail on the last events of a cancelled load; the
				// load still ends as cancelled.
				if ( monitor.isCanceled() )
					return Status.CANCEL_STATUS;
				return new Status( IStatus.ERROR,
																																	 "com.galdafen.ettp",
																																	 0,
																																	 ex.getMessage(),
																																	 ex );
			}
		}

		/**
		 * Passes bytes through unchanged, reporting progress in scaled units and batching the data
		 * for sourceDataRead.
		 */
		private class ProgressInputStream
				extends InputStream
		{

			// Монитор прогресса
			private final IProgressMonitor monitor;
			// Исходный поток
			private final InputStream      inputStream;
			// Количество прочитано
			private int                    count  = 0;
			// Внутренний буфер для формирования данных для события
			// SourceDataRead
			private byte[]                 buffer = new byte[65536];

			public ProgressInputStream( InputStream inputStream,
																	IProgressMonitor monitor )
			{
				super();

				if ( inputStream == null )
					throw new java.lang.IllegalArgumentException( "Input stream is null" );

				if ( monitor == null )
					throw new java.lang.IllegalArgumentException( "Monitor is null" );

				this.monitor = monitor;
				this.inputStream = inputStream;
			}

			@Override
			public int read()
					throws IOException
			{
				int r = inputStream.read();

				if ( r >= 0 )
					worked( 1,
									new byte[]{(byte) r} );
				else
					done();

				return r;
			}

			/**
			 * read(b) fills from index 0, so worked copies the first r bytes of b.
			 */
			public int read( byte[] b )
					throws IOException
			{
				int r = inputStream.read( b );

				if ( r >= 0 )
					worked( r,
									b );
				else
					done();

				return r;
			}

			public int read( byte[] b,
											 int off,
											 int len )
					throws IOException
			{
				int r = inputStream.read( b,
																	off,
																	len );

				if ( r >= 0 )
					// Прочитанные данные начинаются со смещения off
					worked( r,
									Arrays.copyOfRange( b, off, off + r ) );
				else
					done();

				return r;
			}

			/**
			 * A batch is sent when the new bytes would overflow the buffer. For example, with
			 * 60000 bytes pending and 10000 arriving, the 60000 are sent and the 10000 are
			 * buffered. A single read longer than the buffer is sent on its own after flushing.
			 * Progress counts whole scale steps crossed: with scale 4, the first 3 bytes give 0
			 * units and the next 3 give 6/4 - 3/4 = 1.
			 */
			public void worked( int length,
													byte[] bytes )
			{
				if ( ( ( count + length ) > buffer.length ) &&
						 ( count > 0 ) )
				{
					byte[] b = new byte[count];

					System.arraycopy( buffer,
														0,
														b,
														0,
														count );
					fireSourceDataRead( getTrace(),
															b );

					count = 0;
				}

				if ( length > buffer.length )
				{
					byte[] b = new byte[length];

					System.arraycopy( bytes,
														0,
														b,
														0,
														length );
					fireSourceDataRead( getTrace(),
															b );
				}
				else
				{
					System.arraycopy( bytes,
														0,
														buffer,
														count,
														length );

					count += length;
				}

				long previousBytesRead = bytesRead;
				bytesRead += length;
				int units = (int) ( bytesRead / scale - previousBytesRead / scale );

				if ( units > 0 )
					monitor.worked( units );
			}

			/**
			 * Sends whatever is still buffered. It is called again on every end-of-stream read,
			 * and after the first call those calls do nothing. Because the buffer becomes empty,
			 * any later read is sent directly in worked.
			 */
			public void done()
			{
				if ( count > 0 )
				{
					byte[] b = new byte[count];

					System.arraycopy( buffer,
														0,
														b,
														0,
														count );
					fireSourceDataRead( getTrace(),
															b );

					buffer = new byte[0];
					count = 0;
				}
			}
		}
	}
}
