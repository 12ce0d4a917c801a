package com.galdafen.trace.analyzer;

/**
 * A trace could not be analyzed.
 */
public class TraceAnalyzerException extends Exception {

    public TraceAnalyzerException(String message, Throwable cause) {
        super(message, cause);
    }

    public TraceAnalyzerException(Throwable cause) {
        super(cause);
    }
}
