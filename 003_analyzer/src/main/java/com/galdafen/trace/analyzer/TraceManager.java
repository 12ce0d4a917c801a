package com.galdafen.trace.analyzer;

import com.galdafen.trace.structure.Trace;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.ObjectExistsException;

/**
 * Trace manager is supplying interface for getting traces
 * 
 */
public final class TraceManager {

    private static final int CACHE_MAX_SIZE = 100;
    private static final String CACHE_FILE_PREFFIX = "stargen.cache.";
    
    /**
     * This is the factory method for creating a new Trace instance in the system
     * @return trace
     */
    static Trace createTrace(File file, int maxStructuralFailuresCount) throws IOException, IllegalStateException, ObjectExistsException, CacheException, TraceAnalyzerException {
    	if (file != null) {
	    	//TODO: Change 3 to XML data compression ratio
	    	checkDiskSpace(file.length() * 3);
    	}
		// Temp file names are unique, so the derived cache name does not clash with an existing
		// cache, which addCache would reject.
		String cacheName = createNewCacheName();

        // Keeps up to CACHE_MAX_SIZE elements in memory and overflows the rest to disk; elements
        // never expire.
        Cache cache = new Cache(cacheName, CACHE_MAX_SIZE, true, true, 0, 
        		0, false, 0);
        CacheManager.getInstance().addCache(cache);
    	Trace trace = new Trace();
    	if (file != null) {
    		trace.setFile(file);
    	}
        trace.setCache(cache);
        trace.setMaxStrucuturalFailuresCount(maxStructuralFailuresCount);
    	return trace;
    }

	private static String createNewCacheName() throws IOException {
		File tempFile = File.createTempFile(CACHE_FILE_PREFFIX, ".data");
		String fileName = tempFile.getName();
		// e.g. "stargen.cache.123.data" gives "stargen.cache.123".
		return fileName.substring(0, fileName.lastIndexOf('.'));
	}  

	/**
	 * This method MUST be used at the end of work to destroy system resources used in getting the trace
	 * @param trace trace that is no longer of interest
	 */	
    public static void releaseTrace(Trace trace) throws IllegalStateException, CacheException {
    	CacheManager.getInstance().removeCache(trace.getCache().getName());
    }
    
    /**
     * Probes free space by growing a temp file to requiredSpace + 1 bytes, which a file system with
     * sparse files allocates no space for, so the usable space is compared too; the file is deleted
     * afterwards either way.
     */
    public static void checkDiskSpace(long requiredSpace) throws TraceAnalyzerException {
    	File checkFile = null;
    	RandomAccessFile raf = null;
    	try {
    		checkFile = File.createTempFile("traceanalizer", "checkspace");
    		raf = new RandomAccessFile(checkFile, "rw");
    		if (checkFile.getUsableSpace() <= requiredSpace) {
    			throw new IOException("Usable space " + checkFile.getUsableSpace());
    		}
    		raf.seek(requiredSpace);
    		raf.write(' ');
    	} catch (IOException e) {
    		throw new TraceAnalyzerException("Could not analyze trace. " +
    				"Either temporary directory access is denied or not enough space on the disk. " +
    				"Required disk space ~ " + (requiredSpace / 1024) + " Kbytes.", e);
    	} finally {
    		if (raf != null) {
    			try {
					raf.close();
				} catch (IOException e) {
		    		throw new TraceAnalyzerException("Could not analyze trace. " +
		    				"Either temporary directory access is denied or not enough space on the disk. " +
		    				"Required disk space ~ " + (requiredSpace / 1024) + " Kbytes.", e);
				}
    		}
    		if (checkFile != null) {
    			checkFile.delete();
    		}
    	}
    }

	public static void shutdown() throws CacheException {
		if (CacheManager.getInstance().getStatus() != CacheManager.STATUS_SHUTDOWN) {
			CacheManager.getInstance().shutdown();
		}
	}

}
