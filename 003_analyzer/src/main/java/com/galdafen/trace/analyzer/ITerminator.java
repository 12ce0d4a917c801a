package com.galdafen.trace.analyzer;

/**
 * Single query; the meaning of isStopped is defined by implementers.
 */
public interface ITerminator {
  public boolean isStopped();
}
