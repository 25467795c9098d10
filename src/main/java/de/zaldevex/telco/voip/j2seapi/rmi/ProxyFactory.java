/*
 * Turns calls on a local Java interface into remote calls sent through a PTTConnector. createProxy
 * wraps the interface in a ProxyHandler. On each call the handler serializes the argument array
 * and sends it with the interface's short name and the method name. It then reads the reply under
 * RESULT_FILTER and either returns the decoded value or throws it when the reply's result code is
 * not 1.
 */
package de.zaldevex.telco.voip.j2seapi.rmi;

import de.zaldevex.telco.voip.api.PTTConnector;
import de.zaldevex.telco.voip.protocol.packets.PTTInvokeRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTInvokeResult;
import de.zaldevex.telco.voip.protocol.rmi.PTTRemoteException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * RMI proxy implementation via reflection.
 */
public class ProxyFactory {
  /**
   * Required prefix of every proxied interface; it is stripped before sending, so
   * "de.zaldevex.telco.voip.protocol.rmi.interfaces.Foo" travels as "Foo".
   */
  public static final String INTF_PACKAGE = "de.zaldevex.telco.voip.protocol.rmi.interfaces.";
  /**
   * A reply may only hold the protocol's own classes (PTTRemoteException extends IOException) and
   * the JDK's lang and collection classes.
   */
  static final ObjectInputFilter RESULT_FILTER = ObjectInputFilter.Config
      .createFilter("java.lang.*;java.util.*;java.io.IOException;de.zaldevex.telco.voip.protocol.**;!*");

  /**
   * The package check is not done here, so a proxy for an interface outside INTF_PACKAGE is
   * created without error and only fails on its first call.
   */
  public static Object createProxy(Class intf, PTTConnector client) {
    return Proxy.newProxyInstance(ProxyFactory.class.getClassLoader(), new Class[] { intf },
        new ProxyHandler(intf, client));
  }

  static class ProxyHandler implements InvocationHandler {
    Class targetInterface;
    PTTConnector client;

    public ProxyHandler(Class targetInterface, PTTConnector c) {
      this.targetInterface = targetInterface;
      client = c;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      String tn = targetInterface.getName();
      // The check runs on every call, before anything is serialized or sent.
      if (!tn.startsWith(INTF_PACKAGE)) {
        throw new IllegalArgumentException("Wrong interface name: " + tn);
      } else {
        tn = tn.substring(INTF_PACKAGE.length());
      }
      String methodName = method.getName();

      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      try {
        ObjectOutputStream o = new ObjectOutputStream(bo);
        // The whole argument array is written as one object; for a no-argument method the proxy
        // machinery passes null, so null is what gets written.
        o.writeObject(args);
        o.close();
      } catch (IOException e) {
        // An argument that cannot be serialized fails here as IllegalArgumentException, and no
        // request is sent.
        throw new IllegalArgumentException(e);
      }
      byte[] data = bo.toByteArray();

      PTTInvokeResult result;
      try {
        // Transport failures and interruption are both turned into PTTRemoteException, so callers
        // see one remote failure type.
        result = (PTTInvokeResult) client.sendRequest(new PTTInvokeRequest(tn, methodName, data));
      } catch (IOException e) {
        throw new PTTRemoteException(e.getMessage());
      } catch (InterruptedException e) {
        throw new PTTRemoteException("Interrupted");
      }

      // A null reply from the connector counts as a lost connection.
      if (result == null)
        throw new PTTRemoteException("Disconnected");

      Object res = null;
      ByteArrayInputStream bi = new ByteArrayInputStream(result.object);
      ObjectInputStream i = new ObjectInputStream(bi);
      // The filter must be installed before readObject; a class it rejects raises an IOException,
      // which surfaces below as a RuntimeException.
      i.setObjectInputFilter(RESULT_FILTER);
      try {
        res = i.readObject();
      } catch (IOException e) {
        throw new RuntimeException(e);
      } catch (ClassNotFoundException e) {
        throw new RuntimeException(e);
      }

      // any result other than 1 carries a thrown exception
      if (result.result != 1)
        throw (Throwable) res;

      return res;
    }

  }
}
