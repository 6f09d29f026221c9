package com.rentalin.s2s.snaplet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import appletviewer.AppletViewer;
import com.rentalin.ext.BrokerFactory;
import com.rentalin.ext.FrameworkBroker;
import com.rentalin.ext.Snaplet;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import net.almevan.frp.engine.Engine;
import net.almevan.frp.engine.FRPGlobals;
import net.almevan.frp.engine.Main;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class S2SEngineUITest {
  /**
   * The class the panel is expected to register; getRegisteredSnaplets matches the registry
   * against it.
   */
  private static final String MAIN = "net.almevan.frp.engine.Main";
  /**
   * The default snaplet name; error dialog titles are expected to start with it too.
   */
  private static final String NAME = "S2S Replication Service";
  /**
   * BrokerFactory ignores the code base and returns one shared broker, so this sees the same
   * registry as the panel.
   */
  private final FrameworkBroker _broker = BrokerFactory.createBroker(null);
  private S2SEngineUI _panel;

  /**
   * A snaplet of another class, to take the panel's default name.
   */
  public static class OtherSnaplet implements Snaplet {
    public void run() {
    }

    public void stop() {
    }
  }

  @Before
  public void autoStartOff() {
    // frp.properties outlasts each test, so this resets the flag the checkbox shows.
    FRPGlobals.getInstance().setNodeAutoStart("false");
  }

  @After
  public void cleanUp() throws Exception {
    // unRegisterSnaplet calls each snaplet's stop before removing it, so a Main snaplet still
    // running ends here.
    for (String name : _broker.getRegisteredSnaplets(MAIN)) {
      _broker.unRegisterSnaplet(name);
    }
    new Main().stopNode();
    // Frame.getFrames also returns pages a test left open and owner frames made for dialogs.
    for (Frame frame : Frame.getFrames()) {
      frame.dispose();
    }
  }

  @Test
  public void openRegistersOrReusesTheSnaplet() throws Exception {
    // With an empty registry, opening is expected to register the panel's snaplet under NAME and
    // show the stopped state.
    AppletViewer page = open();
    assertArrayEquals(new String[] { NAME }, _broker.getRegisteredSnaplets(MAIN));
    assertControls("Server to Server Replication is stopped", true, false);
    assertFalse(checkbox().getState());
    page.leave();

    // A Main snaplet already registered under another name is expected to be reused rather than a
    // second one registered, and the running engine and stored "true" to show on the controls.
    _broker.createSnaplet(MAIN, "Other");
    startEngine();
    FRPGlobals.getInstance().setNodeAutoStart("true");
    open();
    assertArrayEquals(new String[] { "Other" }, _broker.getRegisteredSnaplets(MAIN));
    assertTrue((Boolean) _broker.invoke("Other", "isRunning", null));
    assertControls("Server to Server Replication is running", false, true);
    assertTrue(checkbox().getState());
  }

  @Test
  public void openShowsAnErrorWhenTheFrameworkFails() throws Exception {
    _broker.createSnaplet(OtherSnaplet.class.getName(), NAME);
    try {
      // Started before open, because the error dialog opens while the panel initialises.
      FutureTask<String> dialog = pressOkOnDialog();
      open();
      // The title, then each label line, joined by "|".
      assertEquals(NAME + " - Error|Error initializing " + NAME, dialog.get(10, TimeUnit.SECONDS));
      assertControls("Server to Server Replication is stopped", true, false);
    }
    finally {
      _broker.unRegisterSnaplet(NAME);
    }
  }

  @Test
  public void backgroundColorIsHexRgbElseGrey() {
    // "336699" is read as hex RGB; no value, a value with "#" and "000000" each give the grey
    // 0xCCCCCC.
    assertEquals(0x336699, backgroundOf("BackgroundColor=336699"));
    assertEquals(0xCCCCCC, backgroundOf());
    assertEquals(0xCCCCCC, backgroundOf("BackgroundColor=#336699"));
    assertEquals(0xCCCCCC, backgroundOf("BackgroundColor=000000"));
  }

  @Test
  public void startButtonStartsTheNode() {
    open();
    press("Start");
    assertTrue(Engine.getInstance().isRunning());
    assertControls("Server to Server Replication has started successfully", false, true);
  }

  @Test
  public void stopButtonStopsTheNode() throws Exception {
    startEngine();
    open();
    press("Stop");
    assertFalse(Engine.getInstance().isRunning());
    assertControls("Server to Server Replication has stopped successfully", true, false);
  }

  @Test
  public void buttonsShowFrameworkFailures() throws Exception {
    open();
    // Unregistered after opening, so the panel's later broker calls fail in lookUp and its message
    // becomes the dialog's third line.
    _broker.unRegisterSnaplet(NAME);
    FutureTask<String> dialog = pressOkOnDialog();
    press("Start");
    assertEquals(NAME + " - Error|Unable to start the " + NAME + "|No snaplet is registered as " + NAME, dialog.get(10, TimeUnit.SECONDS));
    assertControls("Server to Server Replication was not started successfully", true, false);
    dialog = pressOkOnDialog();
    press("Stop");
    assertEquals(NAME + " - Error|Unable to stop the " + NAME + "|No snaplet is registered as " + NAME, dialog.get(10, TimeUnit.SECONDS));
    // A failed stop leaves the controls as they were: Start disabled, Stop enabled.
    assertControls("Server to Server Replication was not stopped successfully", false, true);
  }

  @Test
  public void autoStartCheckboxStoresTheFlag() throws Exception {
    open();
    Checkbox autoStart = checkbox();
    autoStart.setState(true);
    // Checkbox.setState fires no item event, so the event is dispatched by hand to reach the
    // panel's listener.
    autoStart.dispatchEvent(new ItemEvent(autoStart, ItemEvent.ITEM_STATE_CHANGED, autoStart, ItemEvent.SELECTED));
    assertEquals("true", FRPGlobals.getInstance().getNodeAutoStart());

    // The framework fails first, so the node's setting stays.
    _broker.unRegisterSnaplet(NAME);
    FutureTask<String> dialog = pressOkOnDialog();
    autoStart.setState(false);
    autoStart.dispatchEvent(new ItemEvent(autoStart, ItemEvent.ITEM_STATE_CHANGED, autoStart, ItemEvent.DESELECTED));
    assertEquals(NAME + " - Error|Error saving Auto Start value", dialog.get(10, TimeUnit.SECONDS));
    assertEquals("true", FRPGlobals.getInstance().getNodeAutoStart());
  }

  @Test
  public void closeButtonUnregistersAndOpensReturnUrl() throws Exception {
    // Close with a ReturnURL reaches the stub's showDocument, which leaves the page and so
    // disposes its frame.
    open("ReturnURL=http://localhost/");
    Frame page = (Frame) _panel.getParent();
    press("Close");
    assertEquals(0, _broker.getRegisteredSnaplets(MAIN).length);
    assertFalse(page.isDisplayable());

    open();
    FutureTask<String> dialog = pressOkOnDialog();
    // Without a ReturnURL, the page to open is null and an error dialog is expected.
    press("Close");
    assertEquals(NAME + " - Error|Unable to open page: null", dialog.get(10, TimeUnit.SECONDS));
  }

  @Test
  public void pageLeftAndShownAgain() throws Exception {
    open();
    // Leaving the page while the node is stopped is expected to unregister the snaplet; showing it
    // again registers it anew.
    _panel.stop();
    assertEquals(0, _broker.getRegisteredSnaplets(MAIN).length);
    startEngine();
    _panel.start();
    assertArrayEquals(new String[] { NAME }, _broker.getRegisteredSnaplets(MAIN));
    assertControls("Server to Server Replication is running", false, true);

    // A running node keeps its snaplet registered.
    _panel.stop();
    assertArrayEquals(new String[] { NAME }, _broker.getRegisteredSnaplets(MAIN));
  }

  private AppletViewer open(String... parameters) {
    _panel = new S2SEngineUI();
    AppletViewer page = new AppletViewer(_panel, parameters);
    page.open();
    return page;
  }

  private int backgroundOf(String... parameters) {
    open(parameters);
    // Masks off the alpha byte: 0xFF336699 & 0xFFFFFF gives 0x336699.
    return _panel.getBackground().getRGB() & 0xFFFFFF;
  }

  /**
   * Starts the node directly, without Main's 10 s wait.
   */
  private static void startEngine() throws InterruptedException {
    new Thread(Engine.getInstance()).start();
    // Polls every 50 ms until run has set the running flag, so the panel opened next sees a
    // running node.
    while (!Engine.getInstance().isRunning()) {
      Thread.sleep(50);
    }
  }

  private Component find(String text) {
    for (Component c : _panel.getComponents()) {
      // Searches only the panel's direct children, matching Buttons and Checkboxes by label.
      if ((c instanceof Button && ((Button) c).getLabel().equals(text)) || (c instanceof Checkbox && ((Checkbox) c).getLabel().equals(text))) {
        return c;
      }
    }
    throw new AssertionError("no " + text);
  }

  private Checkbox checkbox() {
    return (Checkbox) find("Auto-start this process if the server reboots");
  }

  private void press(String button) {
    Component b = find(button);
    // dispatchEvent runs the listeners on this thread before returning, so the asserts that follow
    // see their effect.
    b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, button));
  }

  private void assertControls(String status, boolean startEnabled, boolean stopEnabled) {
    // The status label is expected to be the panel's first component.
    assertEquals(status, ((Label) _panel.getComponent(0)).getText());
    assertEquals(startEnabled, find("Start").isEnabled());
    assertEquals(stopEnabled, find("Stop").isEnabled());
  }

  /**
   * Waits, on a thread of its own, for the next dialog, presses its OK and gives back its title and
   * lines, joined by "|".
   */
  private static FutureTask<String> pressOkOnDialog() {
    FutureTask<String> task = new FutureTask<>(() -> {
      while (true) {
        // Polls every 100 ms over all windows until a showing Dialog appears.
        for (Window window : Window.getWindows()) {
          if (window instanceof Dialog && window.isShowing()) {
            StringBuilder text = new StringBuilder(((Dialog) window).getTitle());
            for (Component c : window.getComponents()) {
              if (c instanceof Label) {
                text.append('|').append(((Label) c).getText());
              }
              else {
                // The press is queued on the event thread, so the loop finishes reading the labels
                // before the dialog closes.
                EventQueue.invokeLater(() -> c.dispatchEvent(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, "OK")));
              }
            }
            return text.toString();
          }
        }
        Thread.sleep(100);
      }
    });
    // Callers bound their wait with get(10, SECONDS), which throws TimeoutException if no dialog
    // shows.
    new Thread(task).start();
    return task;
  }
}
