package com.galdafen.trace.analyzer;

/**
 * Single query; the meaning of isStoped is defined by implementers.
 */
public interface ITerminator {
  public boolean isStoped();
}
