/*
 * Tracks the framework's UserAdmin services and publishes a Handler for the first one seen, with
 * properties marking it for remote export. start opens the tracker. Its addingService callback
 * registers the Handler while no reference is held, and removedService unregisters it when that
 * same reference goes away. Both callbacks are synchronized because they share uaRef and reg.
 */
package com.zalnoren.mbs.impl.services.remote.useradmin;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.useradmin.UserAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class Activator implements BundleActivator, ServiceTrackerCustomizer {
  
  private static final String PID = "UA";
  /**
   * Single wildcard entry, so every interface of the registered Handler is marked for export.
   */
  private static final String[] STAR = new String[]{"*"};
  /**
   * Each entry is the PID, a slash and a Handler method name, e.g. "UA/createUser".
   */
  private static final String[] EXPORTED_METHODS = new String[]{
    PID + "/createUser",
    PID + "/createGroup",
    PID + "/removeRole",
    PID + "/getRole",
    PID + "/getRoles",
    PID + "/getUsers",
    PID + "/getGroups",
    PID + "/getUser",
    PID + "/addMember",
    PID + "/addRequiredMember",
    PID + "/removeMember",
    PID + "/setPassword",
    PID + "/setProperties",
    PID + "/setDetails",
    PID + "/getMembership",
  };
  
  private BundleContext bundleContext;
  private ServiceReference uaRef;
  private ServiceTracker serviceTracker;
  private ServiceRegistration reg;
  
  public final void start (BundleContext context) {
    this.bundleContext = context;
    serviceTracker = new ServiceTracker (
      context, 
      UserAdmin.class.getName(), 
      this
    );
    serviceTracker.open();
  }

  public final void stop (BundleContext context) {
    if (serviceTracker != null) {
      serviceTracker.close();
      serviceTracker = null;
    }
  }
  
  public final synchronized Object addingService (ServiceReference reference) {
    // Only the first reference is wrapped; services added later register no second Handler.
    if (uaRef == null && reg == null) {
      uaRef = reference;
      Hashtable props = new Hashtable(5);
      props.put("service.pid", PID);
      props.put("service.exported.interfaces", STAR);
      props.put("remote.exported.methods", EXPORTED_METHODS);
      reg = bundleContext.registerService(
        Handler.class.getName(), 
        new Handler (reference, bundleContext), 
        props
      );
    }
    // Non-null here, so the tracker keeps every added service and later reports each to
    // removedService.
    return uaRef;
  }

  public final synchronized void removedService (ServiceReference reference, Object service) {
    // Identity comparison, so only removal of the wrapped reference unregisters the Handler.
    if (reference == uaRef) {
      uaRef = null;
      if (reg != null) {
        reg.unregister();
        reg = null;
      }
    }
    bundleContext.ungetService(reference);
  }

  public final void modifiedService (ServiceReference reference, Object service) {}
}
