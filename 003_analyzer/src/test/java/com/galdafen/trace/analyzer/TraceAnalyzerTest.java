/*
 * Runs the analyzer end to end and checks the result. It goes through main on a copy of the
 * example trace, through analyze on a zip of two entries, and through analyze on a stream whose
 * root has no version. The tests check listener calls, merged threads, the byte count and the
 * per-trace caches of TraceManager. TWO_THREADS holds two scenarios on trace ids 'a' and 'b', so
 * each copy of it yields two threads in one instance. Every test releases the traces it builds,
 * and the last one also shuts the cache manager down.
 */
package com.galdafen.trace.analyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galdafen.trace.structure.Trace;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.sf.ehcache.CacheManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The analyzer's command line, its library entry and the trace manager.
 */
public class TraceAnalyzerTest {

    /**
     * A fresh directory per test, deleted afterwards, so the generated .beauty.xml and zip files
     * never collide between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static final String TWO_THREADS = "<trace version='2.3'>"
        + "<scenario_start trace='a' name='S' time='0'/><scenario_start trace='b' name='S' time='0'/>"
        + "<scenario_end trace='b' time='0'/><scenario_end trace='a' time='0'/></trace>";

    @Test
    public void commandLineWritesTheTreeOfTheExample() throws Exception {
        File trace = new File(folder.getRoot(), "example-trace.xml");
        // The source path resolves against the working directory, so the test must run from the
        // module directory; the copy makes main write its output beside the input, inside the
        // temporary folder.
        Files.copy(new File("../examples/example-trace.xml").toPath(), trace.toPath(),
            StandardCopyOption.REPLACE_EXISTING);
        TraceAnalyzer.main(new String[] {trace.getPath()});
        // main writes the tree to the input path plus ".beauty.xml", read back here as UTF-8.
        String tree = new String(
            Files.readAllBytes(new File(trace.getPath() + ".beauty.xml").toPath()), "UTF-8");
        String[] expected = {"\"main\"", "\"worker\"", "QueueScenario", "LoadScenario", "push(int)",
            "ArrayQueue@1a2b", "Postcondition failed: pop returned 7"};
        // Only presence is checked, and each failure message names the missing string, so layout
        // changes in the tree do not break the test.
        for (int i = 0; i < expected.length; ++i) {
            assertTrue(expected[i], tree.indexOf(expected[i]) >= 0);
        }
    }

    @Test
    public void analyzesEveryEntryOfAZipIntoOneTrace() throws Exception {
        File zip = folder.newFile("traces.zip");
        byte[] entry = TWO_THREADS.getBytes("UTF-8");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        for (int i = 0; i < 2; ++i) {
            out.putNextEntry(new ZipEntry("t" + i + ".xml"));
            out.write(entry);
            out.closeEntry();
        }
        out.close();
        final List events = new ArrayList();
        final Set threads = new HashSet();
        TraceAnalyzer analyzer = new TraceAnalyzer();
        // Events are recorded in call order; threads are gathered through elementCreated, which is
        // called for structural elements of every kind, so the instanceof filter is needed.
        analyzer.addEventListener(new TraceAnalyzerEventListener() {
            public void traceAnalysisStarted(Trace trace) {
                events.add("started " + trace.getDescription());
            }

            public void elementCreated(Trace.StructuralElement el) {
                if (el instanceof Trace.Thread) {
                    threads.add(el);
                }
            }

            public void traceAnalysisFinished(Trace trace) {
                events.add("finished");
            }
        });
        analyzer.analyze(zip);
        Trace trace = analyzer.getTrace();
        // Released before the assertions so the trace's cache is dropped even when one of them
        // fails.
        TraceManager.releaseTrace(trace);
        // Each zip entry is a run of its own, started with the entry name as description and
        // finished before the next one starts.
        assertEquals("[started t0.xml, finished, started t1.xml, finished]", events.toString());
        // Two entries times two trace ids give 4 threads, while the trace keeps the zip as its
        // file and one instance per entry.
        assertEquals(4, threads.size());
        assertEquals(zip, trace.getFile());
        assertEquals(2, trace.sizeInstances());
        assertEquals(4, analyzer.getMergedTrace().getThreadList().size());
        // The count is of uncompressed entry bytes: 2 entries of entry.length bytes each.
        assertEquals(2 * entry.length, analyzer.getReadBytes());
    }

    @Test
    public void rootWithoutVersionIsAnalyzedWithAWarning() throws Exception {
        // System.err is swapped for a buffer and restored in finally, so a failing analyze cannot
        // leave later code writing into the buffer.
        PrintStream err = System.err;
        ByteArrayOutputStream warnings = new ByteArrayOutputStream();
        System.setErr(new PrintStream(warnings, true));
        TraceAnalyzer analyzer = new TraceAnalyzer();
        try {
            analyzer.analyze(new ByteArrayInputStream(
                TWO_THREADS.replaceFirst(" version='2.3'", "").getBytes("UTF-8")), "t");
        } finally {
            System.setErr(err);
        }
        TraceManager.releaseTrace(analyzer.getTrace());
        assertEquals(2, analyzer.getMergedTrace().getThreadList().size());
        // The missing version attribute reads as null; analysis goes on, and this one warning line
        // is the whole output.
        assertEquals("Wrong trace version format: null", warnings.toString().trim());
    }

    @Test
    public void traceManagerKeepsOneCachePerTraceUntilReleased() throws Exception {
        Trace[] traces = new Trace[2];
        for (int i = 0; i < traces.length; ++i) {
            TraceAnalyzer analyzer = new TraceAnalyzer();
            analyzer.analyze(new ByteArrayInputStream(TWO_THREADS.getBytes("UTF-8")), "t" + i);
            traces[i] = analyzer.getTrace();
        }
        CacheManager manager = CacheManager.getInstance();
        // Each analyzer's trace owns a distinct cache registered by name in the singleton
        // CacheManager, and releasing one trace removes only that cache.
        assertNotSame(traces[0].getCache(), traces[1].getCache());
        assertTrue(manager.cacheExists(traces[0].getCache().getName()));
        TraceManager.releaseTrace(traces[0]);
        assertFalse(manager.cacheExists(traces[0].getCache().getName()));
        assertTrue(manager.cacheExists(traces[1].getCache().getName()));

        // A small request passes, while one that no disk can offer must throw
        // TraceAnalyzerException.
        TraceManager.checkDiskSpace(1024);
        try {
            TraceManager.checkDiskSpace(Long.MAX_VALUE - 1);
            fail();
        } catch (TraceAnalyzerException expected) {
        }

        // Comes last because it shuts down the same CacheManager instance the earlier assertions
        // queried.
        TraceManager.shutdown();
        assertEquals(CacheManager.STATUS_SHUTDOWN, manager.getStatus());
    }
}
