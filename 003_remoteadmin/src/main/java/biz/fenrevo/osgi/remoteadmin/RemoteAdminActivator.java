/*
 * Registers one RemoteAdminWS under its class name, marked as a JAX-RS Whiteboard resource.
 */
package biz.fenrevo.osgi.remoteadmin;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Publishes {@link RemoteAdminWS} as a JAX-RS Whiteboard resource.
 */
public class RemoteAdminActivator implements BundleActivator {

  public void start(final BundleContext context) {
    Dictionary<String, Object> properties = new Hashtable<String, Object>();
    properties.put("osgi.jaxrs.resource", Boolean.TRUE);
    context.registerService(RemoteAdminWS.class.getName(), new RemoteAdminWS(), properties);
  }

  /**
   * Empty: the framework withdraws the registered service itself when the bundle stops.
   */
  public void stop(final BundleContext context) {
  }

}
