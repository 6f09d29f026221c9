package com.rentalin.ext;

/**
 * Stand-in for the snaplet framework: a snaplet, which the framework runs on a thread of its own
 * and stops when it is unregistered.
 */
public interface Snaplet extends Runnable {
  void stop();
}
