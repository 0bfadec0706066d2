/*
 * Starts one embedded Felix framework for the whole class, holding the Felix bundles from
 * target/bundle plus the project's compiled classes, and tracks the service published under the
 * Handler class name. Each test fetches that service and calls it by method name through
 * reflection, since its class comes from the bundle's class loader rather than the test's and
 * cannot be cast. Roles live in the shared User Admin for the whole run, so each test uses its own
 * name prefix, and a role left by one test stays visible to later ones unless removed.
 */
package com.zalnoren.mbs.impl.services.remote.useradmin;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.service.useradmin.Role;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Calls the Handler that the bundle registers in a Felix framework holding the
 * Felix User Admin, by reflection: its class is the bundle's own.
 */
public class HandlerTest {
  private static Framework framework;
  private static Bundle userAdmin;
  /**
   * Follows Handler services; it is opened with trackAllServices so that services whose class is
   * not the one loaded here are still tracked.
   */
  private static ServiceTracker handlers;
  private Object handler;

  @BeforeClass
  public static void startFramework() throws Exception {
    Map<String, String> config = new HashMap<>();
    config.put(Constants.FRAMEWORK_STORAGE, "target/felix-test");
    // Wipes the storage directory on the first init, so bundles installed by an earlier run are
    // not reloaded.
    config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
    framework = new Felix(config);
    framework.start();
    BundleContext context = framework.getBundleContext();
    List<Bundle> bundles = new ArrayList<>();
    for (File jar : new File("target/bundle").listFiles()) {
      // Installs every Felix jar except the gogo shell ones.
      if (jar.getName().startsWith("org.apache.felix.") && !jar.getName().contains("gogo")) {
        bundles.add(context.installBundle(jar.toURI().toString()));
      }
    }
    // A reference: location makes Felix read the bundle in place from target/classes instead of
    // copying it into its storage.
    bundles.add(context.installBundle("reference:" + new File("target/classes").toURI()));
    // All bundles are installed before any starts, and they start in install order, so the project
    // bundle starts last; the User Admin bundle is kept for the activator test.
    for (Bundle bundle : bundles) {
      bundle.start();
      if (bundle.getSymbolicName().equals("org.apache.felix.useradmin")) {
        userAdmin = bundle;
      }
    }
    handlers = new ServiceTracker(context, Handler.class.getName(), null);
    handlers.open(true);
  }

  @AfterClass
  public static void stopFramework() throws Exception {
    framework.stop();
    // Waits at most 10000 ms for the framework to finish stopping.
    framework.waitForStop(10000);
  }

  @Before
  public void getHandler() throws Exception {
    // Blocks up to 5000 ms for a handler; the activator test restarts User Admin, so the service
    // may be briefly absent.
    handler = handlers.waitForService(5000);
  }

  @Test
  public void activatorRegistersTheHandlerWhileUserAdminIsThere() throws Exception {
    ServiceReference reference = handlers.getServiceReference();
    // The registration must carry these remote-service properties, with method names prefixed by
    // the service pid.
    assertEquals("UA", reference.getProperty("service.pid"));
    assertArrayEquals(new String[] {"*"}, (String[]) reference.getProperty("service.exported.interfaces"));
    assertArrayEquals(new String[] {"UA/createUser", "UA/createGroup", "UA/removeRole", "UA/getRole",
        "UA/getRoles", "UA/getUsers", "UA/getGroups", "UA/getUser", "UA/addMember", "UA/addRequiredMember",
        "UA/removeMember", "UA/setPassword", "UA/setProperties", "UA/setDetails", "UA/getMembership"},
        (String[]) reference.getProperty("remote.exported.methods"));
    // Stopping User Admin must withdraw the handler at once, as the next assertion runs without
    // waiting; restarting it brings the handler back.
    userAdmin.stop();
    assertNull(handlers.getServiceReference());
    userAdmin.start();
    assertNotNull(handlers.waitForService(5000));
  }

  @Test
  public void createUserSetsThePasswordOnce() throws Throwable {
    Object user = ua("createUser", "cu", "secret");
    assertEquals("secret", ((Dictionary) call(user, "getCredentials")).get("password"));
    // A second createUser with an existing name yields null, and the first user's password stays
    // in place.
    assertNull(ua("createUser", "cu", "other"));
  }

  @Test
  public void createGroupMakesAGroup() throws Throwable {
    assertEquals(Role.GROUP, call(ua("createGroup", "cg"), "getType"));
  }

  @Test
  public void removeRoleRemovesOnce() throws Throwable {
    ua("createUser", "rr", "p");
    assertEquals(true, ua("removeRole", "rr"));
    // Removing a role already removed reports false instead of failing.
    assertEquals(false, ua("removeRole", "rr"));
  }

  @Test
  public void getRoleCopiesGroupsWithTheirMembers() throws Throwable {
    ua("createUser", "gr.basic", "p");
    ua("createUser", "gr.required", "p");
    ua("createGroup", "gr");
    ua("addMember", "gr", "gr.basic");
    ua("addRequiredMember", "gr", "gr.required");
    assertEquals(Role.USER, call(ua("getRole", "gr.basic"), "getType"));
    Object group = ua("getRole", "gr");
    assertEquals(MyGroup.class.getName(), group.getClass().getName());
    Object[] members = (Object[]) call(group, "getMembers");
    assertEquals(MyMember.class.getName(), members[0].getClass().getName());
    // Basic and required members come back in separate arrays, each as MyMember copies holding
    // just the name.
    assertEquals(List.of("gr.basic"), names(members));
    assertEquals(List.of("gr.required"), names(call(group, "getRequiredMembers")));
    assertNull(ua("getRole", "gr.unknown"));
  }

  @Test
  public void getRolesFindsMatchingRoles() throws Throwable {
    ((Dictionary) call(ua("createUser", "gf.user", "p"), "getProperties")).put("tag", "gf");
    ((Dictionary) call(ua("createGroup", "gf.group"), "getProperties")).put("tag", "gf");
    Object[] roles = (Object[]) ua("getRoles", "(tag=gf)");
    assertEquals(List.of("gf.group"), names(myGroups(roles)));
    // Both roles match the filter, but only the group is returned as a MyGroup, so the count of 2
    // shows the user comes back in another form.
    assertEquals(2, roles.length);
    // The unbalanced filter surfaces as InvalidSyntaxException because call unwraps the reflective
    // wrapper.
    assertThrows(InvalidSyntaxException.class, () -> ua("getRoles", "(tag=gf"));
  }

  @Test
  public void getUsersListsUsersOnly() throws Throwable {
    ua("createUser", "gu.user", "p");
    ua("createGroup", "gu.group");
    List<String> users = names(ua("getUsers"));
    assertTrue(users.contains("gu.user"));
    assertFalse(users.contains("gu.group"));
    // A null filter returns every role; removing them all clears roles left by other tests too,
    // which the empty-array checks below rely on.
    for (Object role : (Object[]) ua("getRoles", (Object) null)) {
      ua("removeRole", call(role, "getName"));
    }
    assertEquals(0, ((Object[]) ua("getUsers")).length);
    assertEquals(0, ((Object[]) ua("getGroups")).length);
  }

  @Test
  public void getGroupsCopiesGroupsOnly() throws Throwable {
    ua("createUser", "gg.user", "p");
    ua("createGroup", "gg");
    ua("addMember", "gg", "gg.user");
    Object[] groups = (Object[]) ua("getGroups");
    assertEquals(groups.length, myGroups(groups).length);
    // Picks gg by name, since getGroups may also return groups created by other tests.
    Object group = groups[names(groups).indexOf("gg")];
    assertEquals(List.of("gg.user"), names(call(group, "getMembers")));
  }

  @Test
  public void getUserFindsTheUserByProperty() throws Throwable {
    ((Dictionary) call(ua("createUser", "gk", "p"), "getProperties")).put("mail", "gk@example.org");
    assertEquals("gk", call(ua("getUser", "mail", "gk@example.org"), "getName"));
  }

  @Test
  public void membersAreAddedAndRemovedOnce() throws Throwable {
    ua("createUser", "am.basic", "p");
    ua("createUser", "am.required", "p");
    ua("createGroup", "am");
    assertEquals(true, ua("addMember", "am", "am.basic"));
    assertEquals(false, ua("addMember", "am", "am.basic"));
    assertEquals(true, ua("addRequiredMember", "am", "am.required"));
    assertEquals(false, ua("addRequiredMember", "am", "am.required"));
    assertEquals(true, ua("removeMember", "am", "am.basic"));
    assertEquals(false, ua("removeMember", "am", "am.basic"));
  }

  @Test
  public void setPasswordReplacesTheCredential() throws Throwable {
    Object user = ua("createUser", "sp", "old");
    ua("setPassword", "sp", "new");
    assertEquals("new", ((Dictionary) call(user, "getCredentials")).get("password"));
  }

  @Test
  public void setPropertiesReplacesTheProperties() throws Throwable {
    // This Dictionary is the user's live properties, so it reflects later setProperties calls
    // without another lookup.
    Dictionary properties = (Dictionary) call(ua("createUser", "pr", "p"), "getProperties");
    ua("setProperties", "pr", new Dictionary[] {property("a", "1")});
    // Each call replaces the whole property set with the given key/val entries: after {a=1} and
    // then {b=2, c=3}, a is gone and b, c remain.
    ua("setProperties", "pr", new Dictionary[] {property("b", "2"), property("c", "3")});
    assertNull(properties.get("a"));
    assertEquals("2", properties.get("b"));
    assertEquals("3", properties.get("c"));
    // A null array clears every property.
    ua("setProperties", "pr", null);
    assertEquals(0, properties.size());
  }

  @Test
  public void setDetailsReplacesMembersOrAddsMembership() throws Throwable {
    for (String user : new String[] {"sd.old", "sd.oldrequired", "sd.basic", "sd.required", "sd.user"}) {
      ua("createUser", user, "p");
    }
    ua("createGroup", "sd");
    ua("addMember", "sd", "sd.old");
    ua("addRequiredMember", "sd", "sd.oldrequired");
    // The fourth and fifth arguments replace the group's basic and required members, dropping
    // sd.old and sd.oldrequired.
    ua("setDetails", "sd", null, null, new String[] {"sd.basic"}, new String[] {"sd.required"});
    assertEquals(List.of("sd.basic"), names(call(ua("getRole", "sd"), "getMembers")));
    assertEquals(List.of("sd.required"), names(call(ua("getRole", "sd"), "getRequiredMembers")));
    // A user name with a third argument listing groups adds the user to those groups as a basic
    // member.
    ua("setDetails", "sd.user", null, new String[] {"sd"}, null, null);
    assertTrue(names(call(ua("getRole", "sd"), "getMembers")).contains("sd.user"));
  }

  @Test
  public void getMembershipNamesTheGroupsHoldingAUser() throws Throwable {
    ua("createUser", "gm", "p");
    for (String group : new String[] {"gm.basic", "gm.required", "gm.none"}) {
      ua("createGroup", group);
    }
    ua("addMember", "gm.basic", "gm");
    ua("addRequiredMember", "gm.required", "gm");
    // Only basic membership is reported: gm is a required member of gm.required and is still left
    // out. An unknown user yields null.
    assertArrayEquals(new String[] {"gm.basic"}, (String[]) ua("getMembership", "gm"));
    assertNull(ua("getMembership", "gm.unknown"));
  }

  private Object ua(String method, Object... args) throws Throwable {
    return call(handler, method, args);
  }

  /** Calls the public method of that name and arity on an object of the framework's bundles */
  private static Object call(Object target, String method, Object... args) throws Throwable {
    // Matches on name and parameter count only and takes the first public method found, inherited
    // ones included, so overloads of equal arity cannot be told apart.
    for (Method candidate : target.getClass().getMethods()) {
      if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
        // Lifts access checks, since a public method on a non-public class would otherwise fail to
        // invoke.
        candidate.setAccessible(true);
        try {
          return candidate.invoke(target, args);
        } catch (InvocationTargetException e) {
          // Rethrows the handler's own exception, so tests can assert on its type.
          throw e.getCause();
        }
      }
    }
    throw new NoSuchMethodException(method);
  }

  /**
   * Takes an Object because results arrive untyped from call; it must be an array of objects with
   * getName.
   */
  private static List<String> names(Object roles) throws Throwable {
    List<String> names = new ArrayList<>();
    for (Object role : (Object[]) roles) {
      names.add((String) call(role, "getName"));
    }
    return names;
  }

  private static Object[] myGroups(Object[] roles) {
    List<Object> groups = new ArrayList<>();
    for (Object role : roles) {
      // Classes are compared by name, because MyGroup seen from the test and from the bundle are
      // loaded separately.
      if (role.getClass().getName().equals(MyGroup.class.getName())) {
        groups.add(role);
      }
    }
    return groups.toArray();
  }

  /**
   * Builds one entry in the key/val shape that setProperties reads.
   */
  private static Dictionary property(String key, String val) {
    Dictionary property = new Hashtable();
    property.put("key", key);
    property.put("val", val);
    return property;
  }
}
