package com.rentalin.ext;

/**
 * Stand-in for the snaplet framework: the error its broker reports.
 */
public class FrameworkException extends Exception {
  public FrameworkException(String message) {
    super(message);
  }

  public FrameworkException(String message, Throwable cause) {
    super(message, cause);
  }
}
