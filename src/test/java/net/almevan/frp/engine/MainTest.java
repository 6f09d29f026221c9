/*
 * Tests Main as a program entry and as a snaplet run on its own thread, as the framework does: the
 * node it starts and stops is the Engine singleton, and the auto-start flag it reads is kept in
 * frp.properties through FRPGlobals. The node is shared by every test, so each one ends by
 * stopping it. A new run of the program is imitated by loading Main in a fresh class loader, which
 * reads the settings file again.
 */
package net.almevan.frp.engine;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.After;
import org.junit.Test;

public class MainTest {
  private final Main _main = new Main();

  @After
  public void stopNode() {
    _main.stopNode();
  }

  @Test
  public void mainStartsNodeThatKeepsRunning() throws Exception {
    Main.main(new String[0]);
    // main is expected to return with the node running on a thread of its own, still up half a
    // second later.
    Thread.sleep(500);
    assertTrue(_main.isNodeRunning());
  }

  @Test
  public void snapletWithAutoStartStartsNodeAndStopEndsBoth() throws Exception {
    _main.setIsAutoStart(Boolean.TRUE);
    Thread snaplet = runSnaplet();
    assertTrue(_main.isRunning());
    assertTrue(_main.isNodeRunning());
    assertStopEndsSnapletAndNode(snaplet);
  }

  @Test
  public void stopDuringAutoStartsWaitEndsSnapletAndNode() throws Exception {
    _main.setIsAutoStart(Boolean.TRUE);
    Thread snaplet = new Thread(_main);
    snaplet.start();
    // Polls until the node runs, then stops the snaplet while run may still be in its wait after
    // startNode.
    while (!_main.isNodeRunning()) {
      Thread.sleep(100);
    }
    assertStopEndsSnapletAndNode(snaplet);
  }

  @Test
  public void snapletWithoutAutoStartLeavesNodeStopped() throws Exception {
    _main.setIsAutoStart(Boolean.FALSE);
    Thread snaplet = runSnaplet();
    assertTrue(_main.isRunning());
    assertFalse(_main.isNodeRunning());
    _main.stop();
    snaplet.join(5000);
    assertFalse(_main.isRunning());
  }

  @Test
  public void nodeStartsStopsAndStartsAgain() {
    _main.startNode();
    assertTrue(_main.isNodeRunning());
    // Already running: returns at once, without the 10 s wait.
    long began = System.currentTimeMillis();
    _main.startNode();
    // 5000 ms is well below startNode's 10 s wait, so passing shows the wait was skipped.
    assertTrue(System.currentTimeMillis() - began < 5000);
    _main.stopNode();
    assertFalse(_main.isNodeRunning());
    _main.startNode();
    assertTrue(_main.isNodeRunning());
  }

  @Test
  public void autoStartIsReadBackAlsoByANewRun() throws Exception {
    _main.setIsAutoStart(Boolean.TRUE);
    assertTrue(_main.isAutoStart());
    assertTrue(isAutoStartInNewRun());
    _main.setIsAutoStart(Boolean.FALSE);
    assertFalse(_main.isAutoStart());
    assertFalse(isAutoStartInNewRun());
  }

  @Test
  public void onlyTrueInAnyCaseMeansAutoStart() throws Exception {
    // Only "true" in any case counts: "TRUE" gives auto-start, "yes" does not.
    FRPGlobals.getInstance().setNodeAutoStart("TRUE");
    assertTrue(_main.isAutoStart());
    FRPGlobals.getInstance().setNodeAutoStart("yes");
    assertFalse(_main.isAutoStart());
    // delete returns true only if the file existed; with it gone, a new run finds no value and
    // gives false.
    assertTrue(new File("frp.properties").delete());
    assertFalse(isAutoStartInNewRun());
  }

  /**
   * Runs the snaplet as the framework does and waits until run() waits, past startNode's 10 s.
   */
  private Thread runSnaplet() throws InterruptedException {
    Thread snaplet = new Thread(_main);
    snaplet.start();
    // WAITING means the thread is blocked without a timeout, which in run comes only after the
    // timed startNode has finished.
    while (snaplet.getState() != Thread.State.WAITING) {
      Thread.sleep(100);
    }
    return snaplet;
  }

  /**
   * Stops the snaplet as the framework does; its thread, the snaplet and the node must all end.
   */
  private void assertStopEndsSnapletAndNode(Thread snaplet) throws InterruptedException {
    _main.stop();
    snaplet.join(5000);
    assertFalse(snaplet.isAlive());
    assertFalse(_main.isRunning());
    assertFalse(_main.isNodeRunning());
  }

  /**
   * A new run of the program: Main loaded anew, so its settings are read from the file again.
   */
  private static boolean isAutoStartInNewRun() throws Exception {
    URL classes = Main.class.getProtectionDomain().getCodeSource().getLocation();
    // A null parent makes this loader define Main and FRPGlobals anew, so their singletons start
    // empty and read the file again.
    try (URLClassLoader run = new URLClassLoader(new URL[] { classes }, null)) {
      Object main = run.loadClass(Main.class.getName()).getConstructor().newInstance();
      // Called by reflection, as the newly loaded Main is a different class from this test's Main
      // and cannot be cast to it.
      return (Boolean) main.getClass().getMethod("isAutoStart").invoke(main);
    }
  }
}
