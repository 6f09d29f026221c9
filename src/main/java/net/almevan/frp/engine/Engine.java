package net.almevan.frp.engine;

/**
 * The FRP replication node. There is one instance; it runs on a thread of its own until stop() is
 * called, and a stopped node can be run again on a new thread.
 */
public class Engine implements Runnable {
  private static final Engine _instance = new Engine();
  private boolean _running = false;
  private boolean _stopRequested = false;

  private Engine() {
    super();
  }

  public static Engine getInstance() {
    return _instance;
  }

  /**
   * Marks the node running and waits, without spinning, until stop() is called.
   */
  public synchronized void run() {
    _running = true;
    _stopRequested = false;
    System.out.println("FRP node started");
    try {
      while (!_stopRequested) {
        wait();
      }
    }
    catch (InterruptedException ie) {
    }
    _running = false;
    System.out.println("FRP node stopped");
  }

  public synchronized void stop() {
    _stopRequested = true;
    notifyAll();
  }

  public synchronized boolean isRunning() {
    return _running;
  }
}
