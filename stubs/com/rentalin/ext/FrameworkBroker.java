package com.rentalin.ext;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the snaplet framework: the broker that registers snaplets by name, runs them, calls
 * their methods and unregisters them, all in this program.
 */
public class FrameworkBroker {
  private final Map<String, Registration> _registry = new LinkedHashMap<>();

  /**
   * A registered snaplet, the thread that runs it and its auto-start flag.
   */
  private static class Registration {
    private final Snaplet _snaplet;
    private Thread _thread = null;
    private boolean _autoStart = false;

    Registration(Snaplet snaplet) {
      _snaplet = snaplet;
    }
  }

  FrameworkBroker() {
    super();
  }

  public synchronized String[] getRegisteredSnaplets(String className) throws FrameworkException, IOException {
    List<String> names = new ArrayList<>();
    for (Map.Entry<String, Registration> entry : _registry.entrySet()) {
      if (entry.getValue()._snaplet.getClass().getName().equals(className)) {
        names.add(entry.getKey());
      }
    }
    return names.toArray(new String[0]);
  }

  public synchronized void createSnaplet(String className, String name) throws FrameworkException, IOException {
    if (_registry.containsKey(name)) {
      throw new FrameworkException("A snaplet is already registered as " + name);
    }
    Object snaplet;
    try {
      snaplet = Class.forName(className).getConstructor().newInstance();
    }
    catch (ReflectiveOperationException | LinkageError e) {
      throw new FrameworkException("Unable to create the snaplet " + className + ": " + e, e);
    }
    if (!(snaplet instanceof Snaplet)) {
      throw new FrameworkException(className + " is not a snaplet");
    }
    _registry.put(name, new Registration((Snaplet) snaplet));
  }

  /**
   * Runs the snaplet on a thread of its own, unless that thread already runs.
   */
  public synchronized void startSnaplet(String name) throws FrameworkException, IOException {
    Registration registration = lookUp(name);
    if (registration._thread == null || !registration._thread.isAlive()) {
      registration._thread = new Thread(registration._snaplet, name);
      registration._thread.start();
    }
  }

  /**
   * Calls the snaplet's public method of that name with the arguments (null for none) and gives
   * back its result. The broker is not locked meanwhile, as a call may take long.
   */
  public Object invoke(String name, String method, Object[] args) throws FrameworkException, IOException {
    Snaplet snaplet = lookUp(name)._snaplet;
    Object[] arguments = (args == null) ? new Object[0] : args;
    for (Method candidate : snaplet.getClass().getMethods()) {
      if (candidate.getName().equals(method) && candidate.getParameterCount() == arguments.length) {
        try {
          return candidate.invoke(snaplet, arguments);
        }
        catch (InvocationTargetException ite) {
          throw new FrameworkException(method + " failed in " + name + ": " + ite.getCause(), ite.getCause());
        }
        catch (IllegalAccessException | IllegalArgumentException e) {
          throw new FrameworkException("Unable to call " + method + " in " + name + ": " + e, e);
        }
      }
    }
    throw new FrameworkException(name + " has no method " + method);
  }

  public synchronized void unRegisterSnaplet(String name) throws FrameworkException, IOException {
    lookUp(name)._snaplet.stop();
    _registry.remove(name);
  }

  public synchronized void enableAutoStart(String name, boolean on) throws FrameworkException, IOException {
    lookUp(name)._autoStart = on;
  }

  private synchronized Registration lookUp(String name) throws FrameworkException {
    Registration registration = _registry.get(name);
    if (registration == null) {
      throw new FrameworkException("No snaplet is registered as " + name);
    }
    return registration;
  }
}
