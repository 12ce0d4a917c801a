/*
 * Checked exception for trace XML that could not be read; its three constructors pass a message, a
 * cause or both to Exception.
 */
package com.galdafen.trace.analyzer;

/**
 * The trace XML could not be read.
 */
public class TraceScannerException extends Exception {

    public TraceScannerException(String message) {
        super(message);
    }

    public TraceScannerException(String message, Throwable cause) {
        super(message, cause);
    }

    public TraceScannerException(Throwable cause) {
        super(cause);
    }
}
