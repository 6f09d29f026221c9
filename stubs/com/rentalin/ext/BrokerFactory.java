package com.rentalin.ext;

import java.net.URL;

/**
 * Stand-in for the snaplet framework: the framework runs in this program, so every broker is on
 * its one registry, which outlives any one page.
 */
public class BrokerFactory {
  private static final FrameworkBroker _broker = new FrameworkBroker();

  public static FrameworkBroker createBroker(URL codeBase) {
    return _broker;
  }
}
