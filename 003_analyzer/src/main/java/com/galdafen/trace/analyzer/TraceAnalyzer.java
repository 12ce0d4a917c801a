/*
 * Reads trace XML from a file, a zip archive of trace files or a stream, and builds one Trace
 * whose instances each hold one Trace.Thread per thread id found in the messages. A TraceScanner
 * turns the input into messages: a begin-of-trace message finishes the running builders and opens
 * a new Instance, and every other message goes by thread id to a TraceBuilder that runs on its own
 * Java thread. Control passes between the analyzing thread and that builder through the builder's
 * monitor, and the fields token and parser are shared between the two sides. Listeners hear when
 * an analysis starts, when each thread or instance is finished and when it ends. Structural
 * failures are counted against a cap, and another thread can poll the number of bytes read.
 */
package com.galdafen.trace.analyzer;

import antlr.Token;
import antlr.TokenStream;

import com.ctc.wstx.exc.WstxEOFException;
import com.galdafen.trace.structure.DumpBeautifiedVisitor;
import com.galdafen.trace.structure.Trace;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.event.EventListenerList;
import javax.xml.stream.XMLStreamException;

import net.sf.ehcache.CacheException;

public class TraceAnalyzer implements TokenStream {

	/**
	 * Holds TraceAnalyzerEventListener registrations for the three fire methods.
	 */
	private EventListenerList listenerList = new EventListenerList();
	
	// max number of structural failures allowed
	private int maxStructuralFailuresCount = 0;
	// real (current) number of structural failures
	private int currentStructuralFailuresCount = 0;

	/**
	 * Must be called before analyze
	 * @param maxStructuralFailuresCount max number of structural failures allowed
	 */
	public void setMaxStructuralFailuresCount(int maxStructuralFailuresCount) {
		// A value of 0 means no cap, as reachedMaxStructuralFailuresCount shows; stopParser raises
		// 0 to 1 after a failure.
		this.maxStructuralFailuresCount = maxStructuralFailuresCount;
	}
	
	/**
	 * Each call moves toward the cap; the analyze loop checks the cap before each message, so the
	 * stream stops at the next message once the cap is reached.
	 */
	void incrementCurrentStructuralFailuresCount() {
		currentStructuralFailuresCount++;
	}
	
	public boolean reachedMaxStructuralFailuresCount() {
		// A max of zero turns the check off. Example: with max 3, counts 0 to 2 give false and 3
		// gives true. The counts are never reset, so once this is true it stays true for later
		// calls on this analyzer.
		return 0 < maxStructuralFailuresCount
				&& maxStructuralFailuresCount <= currentStructuralFailuresCount;
	}	
	
	public void addEventListener(TraceAnalyzerEventListener l) {
		listenerList.add(TraceAnalyzerEventListener.class, l);
	}

	public void removeEventListener(TraceAnalyzerEventListener l) {
		listenerList.remove(TraceAnalyzerEventListener.class, l);
	}
	
	protected void fireTraceAnalyzeStarted(Trace trace) {
		Object[] listeners = listenerList.getListenerList();
		// EventListenerList keeps class and listener pairs in one array, so listeners sit at odd
		// indexes; walking down from the end calls the most recently added listener first.
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			((TraceAnalyzerEventListener) listeners[i + 1]).traceAnalysisStarted(trace);
		}
	}
	
	protected void fireElementCreated(Trace.StructuralElement el) {
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			((TraceAnalyzerEventListener) listeners[i + 1]).elementCreated(el);
		}		
	}
	
	protected void fireTraceAnalyzeFinished(Trace trace) {
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			((TraceAnalyzerEventListener) listeners[i + 1]).traceAnalysisFinished(trace);
		}		
	}

	
	/**
	 * Thread id to builder for the current instance; emptied when the instance is stopped or a new
	 * one is opened.
	 */
	private Map threadIdToParser = new HashMap();
	/**
	 * Thread id to Trace.Thread for the current instance; only initParser clears it.
	 */
	private Map threadIdToTraceThread = new HashMap();
	/**
	 * Created by the first analyze call and reused afterwards, so later streams add instances to
	 * the same trace.
	 */
	private Trace trace = null;
	/**
	 * The instance opened by the latest begin-of-trace; null before one and after stopParser.
	 */
	private Trace.Instance instance = null;
	
	public static boolean checkZipSignature(File file) {
		byte[] signature = new byte[2];
		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(file);
            // A file shorter than two bytes leaves zeros in the array and gives false; a zip local
            // file header begins with 'PK'.
            inputStream.read(signature);
            return signature[0] == 'P' && signature[1] == 'K';
		} catch (IOException e) {
			return false;
		}finally {
			try {
				if (inputStream != null){
					inputStream.close();
				}
			} catch (IOException e) {
				return false;
			}
		}
	}
	
	public void analyze(File file) throws TraceAnalyzerException {
		InputStream inputStream = null;
		try {
			// Only the first call creates the trace, with the file length used for the disk space
			// check.
			if (trace == null) {
				trace = TraceManager.createTrace(file, maxStructuralFailuresCount);
			}	
			inputStream = new FileInputStream(file);
			// checkZipSignature opens its own stream, so this one still starts at byte 0.
			if(checkZipSignature(file)){
				final ZipInputStream zipInputStream = new ZipInputStream(inputStream);
				// Replacing the reference makes the finally block close the zip stream, which also
				// closes the file stream.
				inputStream = zipInputStream;
				ZipEntry entry = null;
				while ((entry = zipInputStream.getNextEntry()) != null) {
					// Each entry is analyzed as a separate stream into the same trace, with the
					// entry name as its description.
					analyze(zipInputStream, entry.getName());
					zipInputStream.closeEntry();
				}
			}else{
				analyze(inputStream, file.getAbsolutePath());
			}
		} catch (TraceAnalyzerException e) {
			// Exceptions that are already of this type pass through; all others are wrapped with
			// their message.
			throw e;
		} catch (Exception e) {
			throw new TraceAnalyzerException(e.getMessage(), e);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					throw new TraceAnalyzerException(e.getMessage(), e); 
				}
			}
		}
	}

	
	/**
	 * Scans one stream until its end or until the failure cap is reached. A failure after a
	 * begin-of-trace is recorded in the trace; a failure before any begin-of-trace is thrown.
	 */
	public void analyze(InputStream input, String description) throws TraceAnalyzerException {
		Trace.StructuralFailure failure = null;
		int line = 0;
		boolean botFound = false;
		try {
			if (trace == null) {
				// With no file, no disk space check is made.
				trace = TraceManager.createTrace(null, maxStructuralFailuresCount);
			}
			trace.setDescription(description);
			fireTraceAnalyzeStarted(trace);
			// Assigned under the analyzer's lock, the same lock getReadBytes holds, so a poller
			// sees the stream and readBytes change together.
			synchronized (this) {
				traceInputStream = new InputStreamWithProgress(input);
			}
			TraceScanner scanner = new TraceScanner(traceInputStream);
			for (;;) {
				if (reachedMaxStructuralFailuresCount()) {
					failure =
						new Trace.StructuralFailure(0,
							"maximum number of structural failures exceeded");
					break;
				}
				TraceMessage message = scanner.nextMessage(); 
				if (message.is_BOT_TOKEN()) {
					checkVersion(message.getProperty("version"));
					botFound = true;
					// Finishes the builders of the previous instance, if there is one; before the
					// first begin-of-trace the map is empty and nothing is stopped.
					stopParser(null, 0);
					initParser();
				} else if (message.is_EOF_TOKEN()) {
					line = message.getLine();
					break;
				} else {
					processMessage(message);					
				}
			}
		} catch (Throwable e) {
			// Walks to the root cause, stopping at an exception that names itself as its cause.
			while (e.getCause() != null && !e.equals(e.getCause())) {
				e = e.getCause();
			}
			// Input that ends early is not recorded as a failure; its line becomes the end line of
			// the open threads.
			if (e instanceof WstxEOFException) {
				line = ((WstxEOFException)e).getLocation().getLineNumber();
			} else if (!botFound) {
				// Before any begin-of-trace there is no instance to attach a failure to.
				throw new TraceAnalyzerException(e);				
			} else { 
				line = e instanceof XMLStreamException ? ((XMLStreamException)e).getLocation().getLineNumber() : 0; 
				failure = new Trace.StructuralFailure(line, e.toString());
			}
		} finally {
			// Runs on every path out of the try, so each builder gets an EOF token and is waited
			// for.
			stopParser(failure, line);
			// Fold this stream's count into the total before dropping the stream, so getReadBytes
			// keeps growing across calls; both at once, as a progress reader sees them.
			synchronized (this) {
				readBytes = getReadBytes();
				traceInputStream = null;
			}
			fireTraceAnalyzeFinished(trace);			
		}
	}

	
	/**
	 * Only prints warnings to stderr; analysis goes on whatever the version is.
	 */
	private void checkVersion(String version) {
		if (version == null || !version.matches("\\d+(\\.\\d+)?")) {
			System.err.println("Wrong trace version format: " + version);			
		} else {
			try {
				int dot = version.indexOf('.');
				// A bare major number, e.g. "2", has minor 0.
				int majorNumber = Integer.parseInt(dot == -1 ? version : version.substring(0, dot));
				int minorNumber = dot == -1 ? 0 : Integer.parseInt(version.substring(dot + 1));
				// Example: "2.3" passes, while "2.4" and "3" warn; "2.10" gives minor 10 and
				// warns.
				if (majorNumber != 2 || minorNumber > 3) {
					System.err.println("This trace version is " + version);					
					System.err.println("Supported trace versions are 2.0-2.3");					
				}
			} catch (Exception e) {
				System.err.println("Wrong trace version format: " + version);			
			}
		}
	}
	
	/**
	 * Counts the bytes passed to the scanner and reports end of input once the terminator says
	 * stop, so the XML reader sees the input end early.
	 */
	private class InputStreamWithProgress extends InputStream {
		private final InputStream inputStream;
		private long readBytes = 0;		
		
		public InputStreamWithProgress(final InputStream inputStream) {
			this.inputStream = inputStream;
		}

		public synchronized int read() throws IOException {
			if (isStoped()) {
				return -1;
			}
			++readBytes;
			return inputStream.read();
		}
		
		public int available() throws IOException {
			return inputStream.available();
		}
		
		public void close() throws IOException {
			inputStream.close();
		}
		
		public synchronized void mark(int readlimit) {
			inputStream.mark(readlimit);
		}
		
		public boolean markSupported() {
			return inputStream.markSupported();
		}
		
		public synchronized int read(byte[] buffer, int off, int len)
				throws IOException {
	    	if (isStoped()) {
	    		return -1;
	    	}
			final int n = inputStream.read(buffer, off, len);
			// End of input (-1) and zero-length reads add nothing to the count.
			if (n > 0) {
				readBytes += n;
			}
			return n;
		}
		
		public synchronized int read(byte[] buffer) throws IOException {
	    	if (isStoped()) {
	    		return -1;
	    	}
			final int n = inputStream.read(buffer);
			if (n > 0) {
				readBytes += n;
			}
			return n;
		}
		
		public synchronized void reset() throws IOException {
			inputStream.reset();
		}
		
		public synchronized long skip(long n) throws IOException {
			readBytes += n;
			return inputStream.skip(n); 
		}
		
		public synchronized long getReadBytes() {
			return readBytes;
		}
	}
	
	private long readBytes = 0;
	
	/**
	 * Bytes of finished streams plus the current stream's count; e.g. 1000 from a first zip entry
	 * and 250 so far in the second give 1250.
	 */
	public synchronized long getReadBytes() {
		return readBytes + (traceInputStream == null ? 0 : traceInputStream.getReadBytes());
	}
	
	public Trace getTrace() {
		return trace;
	}

	public Trace.Instance getMergedTrace() {
		Trace.Instance mergedTrace = new Trace.Instance();
		// The new instance lists the threads of every instance, in instance order.
		for (int i = 0; i < trace.sizeInstances(); ++i) {
			mergedTrace.getThreadList().addAll(trace.getInstances(i).getThreadList());
		}
		return mergedTrace;
	}
	
	private InputStreamWithProgress traceInputStream;
    private ITerminator terminator;
	
    public void setTerminator(ITerminator terminator) {
    	this.terminator = terminator;
    }
    
    public boolean isStoped() {
    	// Without a terminator, the analysis can't be stopped this way.
    	return terminator != null && terminator.isStopped();
    }
    
	/**
	 * Ends the current instance: gives each builder an EOF token, waits for its thread to finish,
	 * then reports each thread and the instance to listeners.
	 */
	private void stopParser(Trace.StructuralFailure failure, int line) {
		if (failure != null) {
			// A failure forces the cap: a max of 0 becomes 1 and the current count is set equal to
			// the max, so the analyze loop ends at its next check.
			if (maxStructuralFailuresCount == 0) {
				maxStructuralFailuresCount = 1;
			}
			currentStructuralFailuresCount = maxStructuralFailuresCount;
		} 
		for (Iterator i = threadIdToParser.values().iterator(); i.hasNext();) {
			parser = (TraceBuilder)i.next();
			int eofLine = line != 0 ? line : parser.getMaxLineNumber() + 1;
			token = TraceMessage.create_EOF_TOKEN(eofLine);
			if (failure != null) {
				parser.addStructuralFailure(failure, true);
			}
			// wake the parser thread until it consumes the EOF token and ends
			while (parser.isAlive()) {
				synchronized (parser) {
					parser.notifyAll();
				}
			}
			parser.getTraceThread().setEndLine(eofLine - 1);
			fireElementCreated(parser.getTraceThread());
		}
		if (instance != null) {
			fireElementCreated(instance);
		}
		// Each builder and instance is stopped once; a later begin-of-trace, also in the next
		// stream, finds nothing left to stop.
		threadIdToParser.clear();
		instance = null;
	}

	/**
	 * Opens a fresh instance for a begin-of-trace; thread ids seen before start new threads in it.
	 */
	private void initParser() {
		threadIdToParser.clear();
		threadIdToTraceThread.clear();
		instance = new Trace.Instance();
		trace.addInstance(instance);
	}

	/**
	 * Shared with the builder threads: the message being handed over, and the builder that
	 * currently holds control.
	 */
	private TraceMessage token;
	private TraceBuilder parser;

	
	private void processMessage(TraceMessage message) {
		String threadId = message.getThreadId();
		// A new thread id creates a Trace.Thread in the current instance and a builder running on
		// a new Java thread; this needs an instance, which only a begin-of-trace message opens.
		if (threadIdToParser.containsKey(threadId)) {
			parser = (TraceBuilder) threadIdToParser.get(threadId);
		} else {
			Trace.Thread traceThread = new Trace.Thread(threadId);
			instance.getThreadList().add(traceThread);
			traceThread.setParent(instance);
			parser = TraceBuilder.create(this, traceThread);
			threadIdToParser.put(threadId, parser);
			threadIdToTraceThread.put(threadId, traceThread);
			// The monitor is held while the thread starts and is released by wait, so the new
			// thread can lock it; the analyzer resumes after the first notify.
			synchronized(parser) {
				Thread th= new Thread(parser); 
				parser.setParserThread(th);
				th.start();    
				try {
					parser.wait();
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
		}
		token = message;
		// Hands the message over: wakes the waiters on the builder's monitor, then waits until
		// control comes back.
		toggle(parser);
	}
	
	/**
	 * TokenStream side of the hand-over: wakes the analyzing thread waiting on the current
	 * builder, waits, and on waking returns the token that processMessage or stopParser stored.
	 */
	public Token nextToken() {
		toggle(parser);
		return token;
	}
	
	/**
	 * Notify and wait happen inside one synchronized block, so the other side can't notify in
	 * between and go unheard.
	 */
	private final void toggle(Object obj) {
		synchronized(obj) {
			obj.notifyAll();
			try {
				obj.wait();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}	

	
	public static void main(String[] args) throws TraceAnalyzerException,
			XMLStreamException, IOException, CacheException {
		InputStream in;
		OutputStream out;
		// No argument or "-" reads stdin and writes stdout; otherwise the output goes to the input
		// name plus ".beauty.xml".
		if (args.length == 0 || "-".equals(args[0])) {
			in = System.in;
			out = System.out;
		} else {
			in = new FileInputStream(args[0]);
			String beautyFileName = args[0] + ".beauty.xml";
			System.err.println("Writing '" + beautyFileName + "'...");
			out = new FileOutputStream(beautyFileName);
		}

		analyzeAndDump(args.length == 0 ? "-" : args[0], in, out);
		
		// Shuts down the shared cache manager that the trace's cache was added to.
		TraceManager.shutdown();
	}

	public static void analyzeAndDump(String description, InputStream in,
			OutputStream out) throws TraceAnalyzerException,
			XMLStreamException, IOException {
		TraceAnalyzer analyzer = new TraceAnalyzer();
		
		analyzer.addEventListener(new TraceAnalyzerEventListener() {
			public void traceAnalysisStarted(Trace trace) {
				System.err.println("Trace file: '" + trace.getFile() + "'");
				System.err.println("Trace description: '"
						+ trace.getDescription() + "'");
				System.err.println("Trace analyzing started.");
			}

			public void elementCreated(Trace.StructuralElement el) {
			}

			public void traceAnalysisFinished(Trace trace) {
				System.err.println("Trace analyzing finished.");
			}
		});

		analyzer.analyze(in, description);

		Trace trace = analyzer.getTrace();

		new DumpBeautifiedVisitor(out, "UTF-8").visit(trace);
		// Standard output is flushed but left open; a file stream is closed.
		if (out == System.out) {
			out.flush();
		} else {
			out.close();
		}

		System.err.println("Written.");
	}	

}
