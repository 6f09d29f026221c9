package com.rentalin.s2s.snaplet;

import java.awt.Button;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;

/**
 * The panel's message dialog: one line a label and an OK button that closes it. It is modal, so
 * the caller goes on once it is closed.
 */
public class S2SMessageDialog {
  public static void showS2SMessage(Component parent, String title, String[] lines) {
    // The dialog belongs to the Frame that holds the parent, or to a new one.
    Component owner = parent;
    while (owner != null && !(owner instanceof Frame)) {
      owner = owner.getParent();
    }
    boolean newFrame = (owner == null);
    Frame frame = newFrame ? new Frame() : (Frame) owner;
    Dialog dialog = new Dialog(frame, title, true);
    dialog.setLayout(new GridLayout(0, 1));
    for (String line : lines) {
      dialog.add(new Label(line));
    }
    Button ok = new Button("OK");
    ok.addActionListener(e -> {
      dialog.dispose();
      if (newFrame) {
        frame.dispose();
      }
    });
    dialog.add(ok);
    dialog.pack();
    dialog.setLocationRelativeTo(frame);
    dialog.setVisible(true);
  }
}
