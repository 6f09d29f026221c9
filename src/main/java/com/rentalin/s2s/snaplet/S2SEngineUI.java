/*
 * An AWT applet that shows and controls a replication node run as a snaplet inside a framework
 * broker. On init it looks up snaplets registered under a fixed class name. It creates and starts
 * one if none exist, or starts the first registered one if it is not running. It then reads the
 * node-running and auto-start flags to build a status label, Start/Stop/Close buttons and an
 * auto-start checkbox. start() repeats the registration check and refreshes those controls, while
 * stop() unregisters the snaplet only when its node is stopped; the two inner listeners call node
 * methods by name through the broker and share _broker, _regName and the widgets, so init must run
 * before any of them.
 */
package com.rentalin.s2s.snaplet;

import com.rentalin.ext.BrokerFactory;
import com.rentalin.ext.FrameworkBroker;
import com.rentalin.ext.FrameworkException;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.net.URL;

public class S2SEngineUI extends Applet {
  /**
   * Class name passed as a string to the broker to find or create the snaplet, so the broker
   * resolves the class itself.
   */
  private static final String _class = "net.almevan.frp.engine.Main";
  private FrameworkBroker _broker;
  /**
   * Default registration name, used only when nothing is registered yet; otherwise it is replaced
   * by the first registered name, and every later invoke targets whatever value it holds.
   */
  private String _regName = "S2S Replication Service";
  private Label statusLabel;
  private Button bStart;
  private Button bStop;
  private Button bClose;
  private Checkbox autoStart;

  public void init() {
    // Every other method uses this broker, so init must run before start, stop or any listener.
    _broker = BrokerFactory.createBroker(getCodeBase());
    jbInit();
  }

  private void jbInit() {
    boolean nodeRunning;
    boolean isAutoStart;

    try {
      // When several snaplets are registered under the class, only names[0] is used below.
      String[] names = _broker.getRegisteredSnaplets(_class);
      if (names.length == 0) {
        _broker.createSnaplet(_class, _regName);
        _broker.startSnaplet(_regName); // this is the Framework Broker not this
                                        // applet
      }
      else {
        _regName = names[0];
        System.out.println(_regName + " already registered");
        // invoke calls a snaplet method by name and returns an Object, so the result is cast to
        // Boolean; a null or non-Boolean result throws and lands in the catch.
        Boolean running = (Boolean) _broker.invoke(_regName, "isRunning", null);
        if (!running.booleanValue()) {
          _broker.startSnaplet(_regName); // this is the Framework Broker not
                                          // this applet
        }
      }
      nodeRunning = ((Boolean) _broker.invoke(_regName, "isNodeRunning", null)).booleanValue();
      isAutoStart = ((Boolean) _broker.invoke(_regName, "isAutoStart", null)).booleanValue();
    }
    catch (Exception e) {
      // Any failure in registration or the two queries falls through to both flags false, so the
      // controls show a stopped node with Start enabled and the checkbox cleared.
      S2SMessageDialog.showS2SMessage(this, _regName + " - Error", new String[] {
        "Error initializing " + _regName
      });
      nodeRunning = false;
      isAutoStart = false;
    }

    setLayout(new GridBagLayout());

    int bgColor;
    try {
      // The parameter is read as hex, e.g. "FFFFFF" gives 0xFFFFFF; a missing parameter makes
      // parseInt throw NumberFormatException, and a zero value also maps to the default gray.
      bgColor = Integer.parseInt(getParameter("BackgroundColor"), 16);
      if (bgColor == 0) {
        bgColor = 0xCCCCCC;
      }
    }
    catch (NumberFormatException nfe) {
      bgColor = 0xCCCCCC;
    }

    setBackground(new Color(bgColor));

    statusLabel = new Label();
    statusLabel.setFont(new Font("Dialog", Font.BOLD, 12));
    statusLabel.setBackground(new Color(bgColor));
    if (nodeRunning) {
      statusLabel.setText("Server to Server Replication is running");
    }
    else {
      statusLabel.setText("Server to Server Replication is stopped");
    }
    // Layout: the label spans three columns in row 0, the three buttons sit in row 2, columns 0 to
    // 2, and the checkbox spans row 3; row 1 holds nothing.
    add(statusLabel, buildGridBagConstraints(0, 0, 3, 1, 0.0, 0.5, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));

    // One listener serves all three buttons and tells them apart by comparing the event source
    // with the button fields.
    ConfigButtonActionListener cbal = new ConfigButtonActionListener(this);

    bStart = new Button("Start");
    // Start and Stop are always enabled opposite to each other, driven by the node state.
    bStart.setEnabled(!nodeRunning);
    bStart.setFont(new Font("Dialog", Font.BOLD, 12));
    bStart.addActionListener(cbal);

    add(bStart, buildGridBagConstraints(0, 2, 1, 1, 1.0, 0.5, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

    bStop = new Button("Stop");
    bStop.setEnabled(nodeRunning);
    bStop.setFont(new Font("Dialog", Font.BOLD, 12));
    bStop.addActionListener(cbal);

    add(bStop, buildGridBagConstraints(1, 2, 1, 1, 1.0, 0.5, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

    bClose = new Button("Close");
    bClose.setFont(new Font("Dialog", Font.BOLD, 12));
    bClose.addActionListener(cbal);

    add(bClose, buildGridBagConstraints(2, 2, 1, 1, 1.0, 0.5, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));

    autoStart = new Checkbox("Auto-start this process if the server reboots");
    autoStart.setBackground(new Color(bgColor));
    autoStart.setFont(new Font("Dialog", Font.BOLD, 12));
    autoStart.setState(isAutoStart);
    autoStart.addItemListener(new AutoStartItemListener(this));

    add(autoStart, buildGridBagConstraints(0, 3, 3, 1, 0.0, 0.5, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
  }

  public void start() {
    try {
      // Same registration sequence as jbInit, so returning to the page re-creates or restarts a
      // snaplet that stop() unregistered; failures here are only printed and the controls keep
      // their previous state.
      String[] names = _broker.getRegisteredSnaplets(_class);
      if (names.length == 0) {
        _broker.createSnaplet(_class, _regName);
        _broker.startSnaplet(_regName);// this is the Framework Broker not this
                                       // applet
      }
      else {
        _regName = names[0];
        System.out.println(_regName + " already registered");
        Boolean running = (Boolean) _broker.invoke(_regName, "isRunning", null);
        if (!running.booleanValue()) {
          _broker.startSnaplet(_regName);// this is the Framework Broker not
                                         // this applet
        }
      }
      boolean nodeRunning = ((Boolean) _broker.invoke(_regName, "isNodeRunning", null)).booleanValue();

      if (nodeRunning) {
        statusLabel.setText("Server to Server Replication is running");
      }
      else {
        statusLabel.setText("Server to Server Replication is stopped");
      }
      bStart.setEnabled(!nodeRunning);
      bStop.setEnabled(nodeRunning);

      boolean isAutoStart = ((Boolean) _broker.invoke(_regName, "isAutoStart", null)).booleanValue();
      autoStart.setState(isAutoStart);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public void stop() {
    try {
      String[] names = _broker.getRegisteredSnaplets(_class);
      // The check uses the registered names, but the query goes to _regName as set by init or
      // start.
      if (names.length != 0) {
        boolean nodeRunning = ((Boolean) _broker.invoke(_regName, "isNodeRunning", null)).booleanValue();
        // A running node keeps its snaplet registered so replication continues after leaving the
        // page; only a stopped one is unregistered.
        if (!nodeRunning) {
          _broker.unRegisterSnaplet(_regName);// this is the Framework Broker
                                              // not this applet
        }
      }
    }
    catch (FrameworkException fe) {
      fe.printStackTrace();
    }
    catch (IOException ioe) {
      ioe.printStackTrace();
    }
  }

  public void destroy() {
  }

  /**
   * Copies the eleven arguments into a new GridBagConstraints, so each add call gets its own
   * constraints object.
   */
  private GridBagConstraints buildGridBagConstraints(int gridx, int gridy, int gridwidth, int gridheight, double weightx, double weighty, int anchor, int fill, Insets insets, int ipadx, int ipady) {
    GridBagConstraints gbc = new GridBagConstraints();

    gbc.gridx = gridx;
    gbc.gridy = gridy;
    gbc.gridwidth = gridwidth;
    gbc.gridheight = gridheight;
    gbc.weightx = weightx;
    gbc.weighty = weighty;
    gbc.anchor = anchor;
    gbc.fill = fill;
    gbc.insets = insets;
    gbc.ipadx = ipadx;
    gbc.ipady = ipady;

    return gbc;
  }

  /**
   * Handles Start, Stop and Close, calling node methods through the broker and updating the label
   * and buttons of the outer applet.
   */
  class ConfigButtonActionListener implements ActionListener {
    private S2SEngineUI parent;

    ConfigButtonActionListener(S2SEngineUI applet) {
      parent = applet;
    }

    public void actionPerformed(ActionEvent actionEvent) {
      Button hotButton = (Button) actionEvent.getSource();
      // The node state is checked first, so an already running node gets no startNode call, yet
      // the label still reports a successful start.
      if (hotButton == bStart) {
        try {
          boolean nodeRunning = ((Boolean) _broker.invoke(_regName, "isNodeRunning", null)).booleanValue();
          if (!nodeRunning) {
            // The wait cursor covers the blocking invoke; if it throws, the reset on the next line
            // is skipped, so the catch restores the cursor.
            parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            _broker.invoke(_regName, "startNode", null); // this is the Framework
                                                         // Broker not this
                                                         // applet
            parent.setCursor(Cursor.getDefaultCursor());
          }
        }
        catch (Exception ex) {
          parent.setCursor(Cursor.getDefaultCursor());
          statusLabel.setText("Server to Server Replication was not started successfully");
          statusLabel.setSize(statusLabel.getPreferredSize());
          // After a failed start the buttons offer Start again.
          bStart.setEnabled(true);
          bStop.setEnabled(false);
          S2SMessageDialog.showS2SMessage(parent, _regName + " - Error", new String[] {
            "Unable to start the " + _regName, ex.getMessage()
          });
          return;
        }

        statusLabel.setText("Server to Server Replication has started successfully");
        // Resizing to the preferred size keeps the new, longer text from being clipped to the
        // width the layout gave the label.
        statusLabel.setSize(statusLabel.getPreferredSize());
        bStart.setEnabled(false);
        bStop.setEnabled(true);
      }
      else if (hotButton == bStop) {
        try {
          boolean nodeRunning = ((Boolean) _broker.invoke(_regName, "isNodeRunning", null)).booleanValue();
          if (nodeRunning) {
            parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            _broker.invoke(_regName, "stopNode", null); // this is the Framework
                                                        // Broker not this
                                                        // applet
            parent.setCursor(Cursor.getDefaultCursor());
          }
        }
        catch (Exception ex) {
          parent.setCursor(Cursor.getDefaultCursor());
          bStop.setEnabled(true);
          // After a failed stop, Stop stays available and Start stays disabled, since the node is
          // assumed still running.
          bStart.setEnabled(false);
          statusLabel.setText("Server to Server Replication was not stopped successfully");
          statusLabel.setSize(statusLabel.getPreferredSize());
          S2SMessageDialog.showS2SMessage(parent, _regName + " - Error", new String[] {
            "Unable to stop the " + _regName, ex.getMessage()
          });
          return;
        }

        bStop.setEnabled(false);
        bStart.setEnabled(true);
        statusLabel.setText("Server to Server Replication has stopped successfully");
        statusLabel.setSize(statusLabel.getPreferredSize());
        System.out.println(_regName + " stopped and unregistered");
      }
      else if (hotButton == bClose) {
        try {
          // Close first runs the same unregister check as stop(), then navigates to ReturnURL; a
          // missing or malformed URL throws and shows the error dialog.
          parent.stop();
          getAppletContext().showDocument(new URL(getParameter("ReturnURL")));
        }
        catch (Exception ex) {
          S2SMessageDialog.showS2SMessage(parent, _regName + " - Error", new String[] {
            "Unable to open page: " + getParameter("ReturnURL")
          });
        }
      }
    }
  }

  /**
   * Writes the checkbox state to the broker and to the snaplet each time the user toggles it.
   */
  class AutoStartItemListener implements ItemListener {
    private S2SEngineUI parent;

    AutoStartItemListener(S2SEngineUI applet) {
      parent = applet;
    }

    public void itemStateChanged(ItemEvent e) {
      try {
        // Two writes happen in order; if enableAutoStart throws, setIsAutoStart is skipped, and
        // the checkbox is not reset on error, so it can differ from the saved value.
        _broker.enableAutoStart(_regName, autoStart.getState());
        // Boxed because invoke takes an Object array.
        // this is the Framework Broker not this applet
        _broker.invoke(_regName, "setIsAutoStart", new Object[] { new Boolean(autoStart.getState()) });
      }
      catch (FrameworkException fe) {
        S2SMessageDialog.showS2SMessage(parent, _regName + " - Error", new String[] {
          "Error saving Auto Start value"
        });
      }
      catch (IOException ioe) {
        S2SMessageDialog.showS2SMessage(parent, _regName + " - Error", new String[] {
          "Error saving Auto Start value"
        });
      }

      return;
    }
  }
}
