package net.almevan.frp.engine;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The node's settings, kept in a properties file in the working directory so that they outlast a
 * restart of the program.
 */
public class FRPGlobals {
  private static final String _file = "frp.properties";
  private static final String _nodeAutoStart = "node.autostart";
  private static FRPGlobals _instance = null;
  private final Properties _settings = new Properties();

  /**
   * Reads the settings a former run stored; with no file yet, nothing is set.
   */
  private FRPGlobals() {
    try (FileInputStream in = new FileInputStream(_file)) {
      _settings.load(in);
    }
    catch (FileNotFoundException fnfe) {
    }
    catch (IOException ioe) {
      throw new UncheckedIOException(ioe);
    }
  }

  public static synchronized FRPGlobals getInstance() {
    if (_instance == null) {
      _instance = new FRPGlobals();
    }
    return _instance;
  }

  /**
   * The stored auto-start value, null when none was ever set.
   */
  public synchronized String getNodeAutoStart() {
    return _settings.getProperty(_nodeAutoStart);
  }

  public synchronized void setNodeAutoStart(String autoStart) {
    _settings.setProperty(_nodeAutoStart, autoStart);
    try (FileOutputStream out = new FileOutputStream(_file)) {
      _settings.store(out, "FRP node settings");
    }
    catch (IOException ioe) {
      throw new UncheckedIOException(ioe);
    }
  }
}
