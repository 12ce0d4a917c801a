/*
 * Indexes trace text that arrives as raw byte chunks and serves it read-only to an SWT StyledText
 * through StyledTextContent. init opens the backing file: either a writable temporary file that
 * appendLines fills, or an input file opened read-only that is only indexed, so its bytes must be
 * the ones that arrive. append splits the chunks into lines and carries an unfinished line across
 * calls. appendLines records where each line starts in characters and in bytes, then fires
 * textChanging and textChanged on the display thread, blocking until each has run. Reads seek by
 * byte offset, decode UTF-8 and cache lines; finish closes the file and deletes a temporary one.
 */
package com.galdafen.ettp.editors.utt;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.swt.custom.StyledTextContent;
import org.eclipse.swt.custom.TextChangeListener;
import org.eclipse.swt.custom.TextChangedEvent;
import org.eclipse.swt.custom.TextChangingEvent;
import org.eclipse.swt.widgets.Display;

public class XMLTraceRepresentation extends TraceRepresentation
		implements StyledTextContent {
	private List<TextChangeListener> textChangeListeners = new LinkedList<TextChangeListener>();

	/**
	 * Committed totals for all complete lines; they grow only after the textChanging event for a
	 * batch has been delivered.
	 */
	private int byteCount;
	private int charCount;
	private int lineCount;
	private LineCache lineCache = new LineCache(1024);
	/**
	 * Character offset at which each line starts, counting the delimiters of earlier lines.
	 */
	private IntList lineOffsets = new IntList();
	/**
	 * Byte offset of each line's start in the backing file, used to seek when reading lines back.
	 */
	private IntList lineFileOffsets = new IntList();
	private RandomAccessFile file;
	private File tempFile;
	
	/**
	 * Must run before the first append.
	 */
	void init(File inputFile) {
		try {
			if (inputFile == null) {
				tempFile = File.createTempFile("trace", ".xml");
				file = new RandomAccessFile(tempFile, "rw");
			} else {
				tempFile = null;
				file = new RandomAccessFile(inputFile, "r");
			}
		} catch (IOException ex) {
			throw new RuntimeException("Can not create temporary file", ex);
		}
	}
	
	void finish() {
		try {
			// A close failure is ignored; the temporary file is still deleted below, while an
			// input file is left on disk.
			file.close();
			file = null;
		} catch (IOException ex) {
			
		}
		
		if (tempFile != null) {
			tempFile.delete();
			tempFile = null;
		}
	}

	public void addTextChangeListener(TextChangeListener listener) {
		if (listener == null)
			throw new IllegalArgumentException("Listener is null");
		textChangeListeners.add(listener);
	}

	public int getCharCount() {
		return charCount;
	}

	/**
	 * Returns the line without its \r or \n bytes, which readLines strips; index lineCount is
	 * accepted and yields "".
	 */
	public synchronized String getLine(int lineIndex) {
		if (lineIndex < 0)
			throw new IndexOutOfBoundsException("lineIndex < 0");

		int lineTotal = getLineCount();
		if (lineIndex > lineTotal)
			throw new IndexOutOfBoundsException("lineIndex > lineCount");
		else if (lineIndex == lineTotal)
			return "";

		String cached = lineCache.getLine(lineIndex);
		if (cached != null)
			return cached;

		// Read ahead up to 16 lines until an already cached one
		int i;
		for (i = 1; i < 16; ++i) {
			int nextIndex = lineIndex + i;

			if (nextIndex >= lineCount
					|| lineCache.getLine(nextIndex) != null)
				break;
		}

		String[] lines = readLines(lineIndex, i);
		for (int j = 0; j < i; ++j)
			lineCache.setLine(lines[j], lineIndex + j);
		return lines[0];
	}

	/**
	 * Finds the line whose start is at most offset and whose next start is greater; offset
	 * charCount falls in the last line, and 0 is returned when there are no lines.
	 */
	public synchronized int getLineAtOffset(int offset) {
		// Bounds check
		if (offset < 0)
			throw new IllegalArgumentException("Offset < 0");
		if (offset > getCharCount())
			throw new IllegalArgumentException("offset > charCount");

		int lineCount, low, high, i;
		lineCount = getLineCount();
		low = 0;
		high = lineCount;

		// Binary search until at most four lines remain, then a linear scan;
		// getOffsetAtLine(lineCount) returns charCount, so probing i + 1 or high stays in range.
		while (high - low > 4) {
			i = (high + low) / 2;

			if (getOffsetAtLine(i) > offset)
				high = i;
			else if (getOffsetAtLine(i + 1) > offset)
				return i;
			else
				low = i;
		}

		for (i = low; i <= high; ++i) {
			if (getOffsetAtLine(i) > offset)
				return i - 1;
		}

		if (lineCount == 0)
			return 0;
		else
			return lineCount - 1;
	}

	public int getLineCount() {
		return lineCount;
	}

	public String getLineDelimiter() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Offsets count characters of the decoded text, delimiters included; index lineCount maps to
	 * charCount.
	 */
	public synchronized int getOffsetAtLine(int lineIndex) {
		// Bounds check
		if (lineIndex < 0)
			throw new IndexOutOfBoundsException("lineIndex < 0");

		int lineTotal = getLineCount();
		if (lineIndex > lineTotal)
			throw new IndexOutOfBoundsException("lineIndex >= lineCount");
		else if (lineIndex == lineTotal)
			return getCharCount();
		else
			return lineOffsets.get(lineIndex);
	}

	/**
	 * Lines are taken with their delimiters (getLineWithDelimiter), as the offsets count them.
	 */
	public synchronized String getTextRange(int start, int length) {
		// Exception check
		if (start < 0)
			throw new IllegalArgumentException("start < 0");
		if (length < 0)
			throw new IllegalArgumentException("length < 0");
		if (start + length > getCharCount())
			throw new IllegalArgumentException("start + length > charCount");

		StringBuffer sb = new StringBuffer(length);
		int lineIndex, lineOffset;
		lineIndex = getLineAtOffset(start);
		lineOffset = start - getOffsetAtLine(lineIndex);

		String line = getLineWithDelimiter(lineIndex);

		int segmentLength = length;
		if (segmentLength > line.length() - lineOffset) {
			segmentLength = line.length() - lineOffset;
		}
		sb.append(line.substring(lineOffset, lineOffset + segmentLength));

		length -= segmentLength;
		++lineIndex;
		// Whole lines are added while the rest is at least a line long; the last one is cut at the
		// remaining length, which then drops to zero or below and ends the loop.
		while (length > 0) {
			line = getLineWithDelimiter(lineIndex);
			if (length >= line.length())
				sb.append(line);
			else
				sb.append(line.substring(0, length));
			length -= line.length();
			++lineIndex;
		}

		return sb.toString();
	}

	/**
	 * The line as the file holds it, with its \r and \n bytes; index lineCount yields "".
	 */
	private synchronized String getLineWithDelimiter(int lineIndex) {
		if (lineIndex == getLineCount())
			return "";
		// The line's bytes run to the next line's file offset, or to byteCount for the last line.
		int end = lineIndex + 1 < getLineCount() ? lineFileOffsets.get(lineIndex + 1) : byteCount;
		byte[] bytes = new byte[end - lineFileOffsets.get(lineIndex)];
		try {
			file.seek(lineFileOffsets.get(lineIndex));
			file.readFully(bytes);
			return new String(bytes, "utf-8");
		} catch (IOException ex) {
			throw new RuntimeException("Can not read line", ex);
		}
	}

	public void removeTextChangeListener(TextChangeListener listener) {
		if (listener == null)
			throw new IllegalArgumentException("Listener is null");

		textChangeListeners.remove(listener);
	}

	/**
	 * Text only enters through append, so editing calls are refused.
	 */
	public void replaceTextRange(int start, int replaceLength, String text) {
		throw new UnsupportedOperationException();
	}

	public void setText(String text) {
		throw new UnsupportedOperationException();
	}

	protected synchronized void fireTextChanged() {

		TextChangedEvent event = new TextChangedEvent(this);
		for (TextChangeListener l : textChangeListeners) {
			l.textChanged(event);
		}
	}

	/**
	 * appendLines sends this with replace counts 0, as a pure insertion at the old end of the
	 * text.
	 */
	protected synchronized void fireTextChanging(int newCharCount,
			int newLineCount, String newText, int replaceCharCount,
			int replaceLineCount, int start) {

		TextChangingEvent event = new TextChangingEvent(this);
		event.newCharCount = newCharCount;
		event.newLineCount = newLineCount;
		event.newText = newText;
		event.replaceCharCount = replaceCharCount;
		event.replaceLineCount = replaceLineCount;
		event.start = start;
		for (TextChangeListener l : textChangeListeners) {
			l.textChanging(event);
		}
	}

	protected synchronized void fireTextSet() {
		TextChangedEvent event = new TextChangedEvent(this);
		for (TextChangeListener listener : textChangeListeners) {
			listener.textSet(event);
		}
	}

	/**
	 * Bytes received but not yet closed into a line, kept at the front of this buffer between
	 * append calls.
	 */
	private byte[] incompleteString = new byte[64];
	private int incompleteStringSize = 0;
	/**
	 * A delimiter byte whose line end is not yet decided, or -1 when none is pending.
	 */
	private byte lastDelimeter = -1;

	/**
	 * Grows to twice the needed size and keeps the pending bytes; for example a need of 100 with
	 * capacity 64 gives 200.
	 */
	private void expandIncompleteString(int needSize) {
		if (incompleteString.length >= needSize)
			return;

		if (incompleteStringSize == 0) {
			incompleteString = new byte[needSize * 2];
		} else {
			byte[] old = incompleteString;
			incompleteString = new byte[needSize * 2];
			System.arraycopy(old, 0, incompleteString, 0, incompleteStringSize);
		}
	}

	public synchronized void append(byte[] bytes) {
		IntList endIndices = new IntList();
		int start = 0;
		int oldSize = incompleteStringSize;

		expandIncompleteString(oldSize + bytes.length);
		System.arraycopy(bytes, 0, incompleteString, incompleteStringSize, bytes.length);
		incompleteStringSize += bytes.length;

		// Only the new bytes are scanned; lastDelimeter carries the state of earlier ones. A pair
		// "\r\n" or "\n\r" ends a line after the pair, "\n\n" or "\r\r" ends one line after the
		// first byte, and a lone delimiter ends it at the next other byte, so a line end is only
		// known once the following byte arrives. Example: "ab\r\ncd" records end 4 and keeps "cd"
		// pending.
		for (int i = oldSize; i < incompleteStringSize; i++) {
			if (incompleteString[i] == '\r' || incompleteString[i] == '\n') {
				if (incompleteString[i] == lastDelimeter) {
					start = i;
					endIndices.append(start);
				} else {
					if (lastDelimeter >= 0) {
						lastDelimeter = -1;
						start = i + 1;
						endIndices.append(start);
					} else {
						lastDelimeter = incompleteString[i];
					}
				}
			} else {
				if (lastDelimeter >= 0) {
					lastDelimeter = -1;
					start = i;
					endIndices.append(start);
				}
			}
		}

		appendLines(incompleteString, endIndices);

		// start is the last recorded end, so the unfinished tail moves to the front; with no end
		// found start stays 0 and all bytes are kept.
		incompleteStringSize -= start;
		System.arraycopy(incompleteString, start, incompleteString, 0,
				incompleteStringSize);
	}

	/**
	 * Flushes the pending tail, with any trailing delimiter, as the last line; append can no
	 * longer be used afterwards because the buffer is released.
	 */
	public synchronized void done() {
		if (incompleteStringSize > 0) {
			IntList endIndices = new IntList();
			endIndices.append(incompleteStringSize);
			appendLines(incompleteString, endIndices);
		}

		incompleteString = null;
	}

	private synchronized String[] readLines(int first, int count) {
		int totalLines = getLineCount();
		
		if (first < 0)
			throw new IndexOutOfBoundsException("lineIndex < 0");
		
		if (count < 0)
			throw new IllegalArgumentException("Count < 0");
		
		if (first + count > totalLines)
			throw new IndexOutOfBoundsException("First + count >= lineCount");

		if (count == 0)
			return new String[] {};
		
		// These local arrays hold byte offsets and byte lengths in the file, not the character
		// offsets of the field with the same name.
		int[] lineOffsets = new int[count];
		int[] lineLengths = new int[count];
		int previousOffset = 0;
		
		for (int i = 0; i < count; i++) {
			int offsetAt = lineFileOffsets.get(first + i);
			lineOffsets[i] = offsetAt;
			if (i > 0) lineLengths[i - 1] = offsetAt - previousOffset;
			previousOffset = offsetAt;
		}
		
		int offset = lineOffsets[0];
		int length;

		if (first + count < totalLines) {
			length = lineFileOffsets.get(first + count) - offset;
		} else {
			length = byteCount - offset;
		}
		
		// Example: starts 10, 15, 22 with the following line at 30 give lengths 5, 7 and 8, read
		// as 20 bytes from offset 10.
		lineLengths[count - 1] = offset + length - lineOffsets[count - 1];

		byte[] bytes = new byte[length];
		
		try {
			file.seek(offset);
			file.read(bytes);

			String[] result = new String[count];
			
			for (int i = 0; i < count; i++) {
				
				int curOffset = lineOffsets[i] - offset;
				int curLength = lineLengths[i];
				
				// Trailing \r and \n bytes are dropped so getLine returns lines without
				// delimiters.
				while (curLength > 0) {
					if (
							bytes[curOffset + curLength - 1] == '\n' ||
							bytes[curOffset + curLength - 1] == '\r'
					) {
						curLength--;
					} else {
						break;
					}
				}
				
				result[i] = new String(bytes, curOffset, curLength, "utf-8");
			}
			
			return result;
			
		} catch (Exception ex) {
			throw new RuntimeException("Can not read line", ex);
		}
	}
	
	/**
	 * Must be called off the display thread, since it waits for runnables that the display thread
	 * runs.
	 */
	private synchronized void appendLines(byte[] bytes, IntList endIndices) {
		try {
			int totalByteCount = 0;
			int totalCharCount = 0;
			int totalLineCount = 0;

			StringBuffer sb = new StringBuffer();
			
			int startIndex = 0;
			file.seek(file.length());
			// Each slice ends at a \r or \n byte or at the end of the data, and UTF-8 never uses
			// those byte values inside a multi-byte sequence, so decoding slice by slice does not
			// split a character.
			for (int i = 0; i < endIndices.size(); i++) {
				int endIndex = endIndices.get(i);
				
				// Only the temporary file is written; an input file already holds these bytes.
				if (tempFile != null)
					file.write(bytes, startIndex, endIndex - startIndex);
				
				String text = new String(bytes, startIndex, endIndex
						- startIndex, "utf-8");

				int sliceCharCount = text.length();

				// Starts are added before the counts grow, so getLineCount still hides the new
				// lines while listeners handle textChanging.
				lineOffsets.append(charCount + totalCharCount);
				lineFileOffsets.append(byteCount + totalByteCount);
				
				totalByteCount += endIndex - startIndex;
				totalCharCount += sliceCharCount;
				totalLineCount++;

				startIndex = endIndex;
				
				sb.append(text);
			}

			Display display = Display.getDefault();
			class TextChangingRunnable implements Runnable {
				private int newCharCount;
				private int newLineCount;
				private String newText;
				private int start;
				
				public TextChangingRunnable(int newCharCount, int newLineCount, String newText, int start) {
					this.newCharCount = newCharCount;
					this.newLineCount = newLineCount;
					this.newText = newText;
					this.start = start;
				}

				public void run() {
					synchronized (XMLTraceRepresentation.this) {
						fireTextChanging(newCharCount, newLineCount, newText, 0, 0, start);
						XMLTraceRepresentation.this.notify();
					}
				}
			}
			
			// start is the old charCount, the end of the text where the new lines are inserted.
			display.asyncExec(new TextChangingRunnable(totalCharCount,
					totalLineCount, sb.toString(), charCount));
			
			// wait releases this object's lock, which the posted runnable needs before it can fire
			// and notify; as the lock is held until here, the notify cannot come first.
			this.wait();
			
			// Counts grow between the two events, so listeners see the old content during
			// textChanging and the new during textChanged.
			byteCount += totalByteCount;
			charCount += totalCharCount;
			lineCount += totalLineCount;

			display.asyncExec(new Runnable() {
				public void run() {
					try {
						synchronized (XMLTraceRepresentation.this) {
							fireTextChanged();
							XMLTraceRepresentation.this.notify();
						}
					} catch (RuntimeException ex) {
						ex.printStackTrace();
						throw ex;
					}
				}
			});

			this.wait();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	public void loadingStarted(TraceLoaderEvent event) {
	}

	public void elementCreated(TraceLoaderEvent event) {
	}

	/**
	 * Each chunk of source data from the loader is appended; loadingFinished flushes the last
	 * line.
	 */
	public void sourceDataRead(TraceLoaderEvent event) {
		append(event.getData());
	}

	public void loadingFinished(TraceLoaderEvent event) {
		done();
	}
}
