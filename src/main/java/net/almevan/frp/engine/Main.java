package net.almevan.frp.engine;

import com.rentalin.ext.Snaplet;

public class Main implements Runnable, Snaplet {
  private Thread _extThread = null;

  public Main() {
    super();
  }

  /**
   * The lock is a local array no other code can reach, so no notify arrives. Only the interrupt
   * from stop() ends the wait.
   */
  public void run() {
    _extThread = Thread.currentThread();

    try {
      byte[] block = new byte[0];
      synchronized (block) {
        if (isAutoStart() && !isNodeRunning()) {
          startNode();
        }
        block.wait();
      }
    }
    catch (InterruptedException ie) { // we've been interrupted
      // After an interrupt the node is stopped and the thread cleared, so isRunning turns false.
      if (isNodeRunning()) {
        stopNode();
      }
      _extThread = null;
    }
  }

  public void stop() {
    if (_extThread != null) {
      _extThread.interrupt();
    }
  }

  public boolean isRunning() {
    // Reports the snaplet thread, not the Engine.
    return (_extThread != null);
  }

  public boolean isNodeRunning() {
    return Engine.getInstance().isRunning();
  }

  public boolean isAutoStart() {
    FRPGlobals globals = FRPGlobals.getInstance();

    String autostart = globals.getNodeAutoStart();
    // A null value or anything other than "true" (any case) means off.
    return "true".equalsIgnoreCase(autostart);
  }

  public void startNode() {
    // don't do anything if we are already running
    if (isNodeRunning()) {
      return;
    }

    // start the node
    Thread t = new Thread(Engine.getInstance());
    t.start();

    // wait 10 seconds for the server to load
    try {
      // Fixed wait; an interrupt ends it early and is passed on, so a stop() reaches run().
      Thread.sleep(10000);
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  public void stopNode() {
    // tell Engine to stop
    Engine.getInstance().stop();

    // wait for Engine to really stop
    while (Engine.getInstance().isRunning()) {
      try {
        Thread.sleep(500);
      }
      catch (InterruptedException e) {
      }
    }
  }

  public void setIsAutoStart(Boolean autoStart) {
    FRPGlobals globals = FRPGlobals.getInstance();
    globals.setNodeAutoStart(autoStart.toString());
  }

  public static void main(String[] args) {
    Main node = new Main();
    node.startNode();
  }
}
