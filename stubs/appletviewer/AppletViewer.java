package appletviewer;

import com.rentalin.s2s.snaplet.S2SEngineUI;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the applet host, a browser's part for the S2S control panel: shows the applet in a
 * Frame, gives it the parameters of the command line (Name=value pairs) and the working directory
 * as code base, and calls init/start when the page is shown and stop/destroy when it is left.
 * Showing a document prints its URL and leaves the page.
 */
public class AppletViewer implements InvocationHandler {
  private final Applet _applet;
  private final Frame _frame = new Frame("S2S Replication Service");
  private final Map<String, String> _parameters = new HashMap<>();

  public AppletViewer(Applet applet, String[] args) {
    _applet = applet;
    for (String arg : args) {
      int equals = arg.indexOf('=');
      _parameters.put(arg.substring(0, equals), arg.substring(equals + 1));
    }
    Object host = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { AppletStub.class, AppletContext.class }, this);
    _applet.setStub((AppletStub) host);
    _frame.add(_applet);
    _frame.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        leave();
      }
    });
  }

  public static void main(String[] args) {
    new AppletViewer(new S2SEngineUI(), args).open();
  }

  /**
   * Shows the page.
   */
  public void open() {
    _applet.init();
    _applet.start();
    _frame.pack();
    _frame.setVisible(true);
  }

  /**
   * Leaves the page.
   */
  public void leave() {
    _applet.stop();
    _applet.destroy();
    _frame.dispose();
  }

  /**
   * The members of AppletStub and AppletContext that the applet calls; the others do nothing.
   */
  public Object invoke(Object host, Method method, Object[] args) throws MalformedURLException {
    switch (method.getName()) {
      case "getParameter":
        return _parameters.get(args[0]);
      case "getCodeBase":
      case "getDocumentBase":
        return new File("").getAbsoluteFile().toURI().toURL();
      case "getAppletContext":
        return host;
      case "showDocument":
        System.out.println("Opening " + args[0]);
        leave();
        return null;
      default:
        return null;
    }
  }
}
