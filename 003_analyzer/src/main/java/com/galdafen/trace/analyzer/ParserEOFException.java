package com.galdafen.trace.analyzer;

/**
 * Thrown by TraceBuilder.reportError on an unexpected end of file to abort parsing.
 */
public class ParserEOFException extends RuntimeException {
}
