/*
 * Captures a trace file's name, folder, modification date and readable size once, at construction,
 * and exposes them beside the file; equality and hashing rest on the file alone.
 */
package com.galdafen.ettp.models.tests;

import com.galdafen.ettp.utils.Utilities;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Date;

import org.eclipse.core.resources.IFile;

/**
 * <code>TraceElement</code> represents a trace (IFile).
 */
public class TraceElement implements ITraceContainer, Serializable {

	private static final long serialVersionUID = -9067418750182269185L;

	private IFile trace;
	
	private String name;
	
	private String folder;
	
	private String size;
	
	private java.util.Date date;
	
	private final static long KB = 1024;
	
	private final static long MB = KB * 1024;

	private final static long GB = MB * 1024;

	/**
	 * Size uses 1024-based units with at most one fraction digit in the default locale's format:
	 * 500 bytes gives "500 b", 1536 gives "1.5 Kb" in English locales, 3145728 gives "3 Mb".
	 */
	public TraceElement(IFile trace) {
		if (trace == null) {
			throw new NullPointerException();
		}
		this.trace = trace;
		this.name = trace.getName();
		this.folder = Utilities.getFileFolderName(trace);
		this.date = new Date(trace.getLocalTimeStamp());
		long length = trace.getLocation().toFile().length();
		NumberFormat f = NumberFormat.getNumberInstance();
		f.setMaximumFractionDigits(1);
		if (length < KB) {
			size = "" + length + " b";
		} else if (length < MB) {
			size = "" + f.format((double) length / KB) + " Kb";
		} else if (length < GB) {
			size = "" + f.format((double) length / MB) + " Mb";
		} else {
			size = "" + f.format((double) length / GB) + " Gb";
		}
	}
	
	public IFile getTrace() {
		return trace;
	}
	
	public String getName() {
		return name;
	}
	
	public Date getDate() {
		return date;
	}
	
	public String getFolder() {
		return folder;
	}
	
	public String getSize() {
		return size;
	}
	
	/**
	 * Equal when both wrap equal files, consistent with hashCode; captured values are not
	 * compared.
	 */
	public boolean equals(Object o) {
		if (o instanceof TraceElement) {
			return trace.equals(((TraceElement) o).trace);
		}
		return super.equals(o);
	}
	
	public int hashCode() {
		return trace.hashCode();
	}

}
