package com.selradex.testing;

/**
 * Where a line or a message came from: the run's standard output or error, or this library itself.
 */
public enum OutputType {
  STDOUT, STDERR, SYSTEM
}
