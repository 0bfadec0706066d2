package com.zalnoren.mbs.impl.services.remote.useradmin;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.useradmin.Group;
import org.osgi.service.useradmin.Role;
import org.osgi.service.useradmin.User;
import org.osgi.service.useradmin.UserAdmin;

/**
 * Handler class for User Admin.
 *
 */
public class Handler {
	/**
	 * Fetched lazily on first use through getUserAdmin. Read it only through that method, never
	 * directly.
	 */
	private UserAdmin userAdmin;

	/** Reference of the User Admin Service */
	private final ServiceReference uaRef;
	/** Reference of the framework's <code>BundleContext</code> */
	private final BundleContext bundleContext;

	/** Whether the User Admin Service has already been obtained */
	private boolean init;

  /**
   * Constructor.
   * 
   * @param uaRef User Admin Service reference
   * @param bundleContext framework's <code>BundleContext</code>
   */
  Handler(ServiceReference uaRef, BundleContext bundleContext) {
    this.uaRef = uaRef;
    this.bundleContext = bundleContext;
  }

	/**
   * Creates a new Role.
   * 
   * @param name role name
   * @param type role type
   * @return the newly created Role or null if it can not be created
   */
  public Role createRole(String name, int type) {
    return getUserAdmin().createRole(name, type);
  }

  /**
   * Creates a new user.
   * 
   * @param name user name
   * @param password user password
   * @return the newly created user or null if it can not be created
   */
  public Role createUser(String name, String password) {
    // If the name is already taken, createRole returns null. No password is then set, and null is
    // returned.
    Role user = getUserAdmin().createRole(name, Role.USER);
		
    if (user != null) {
      setPassword(name, password);
    }
		
    return user;
  }

  /**
   * Creates a new group.
   * 
   * @param name group name
   * @return the newly created group or null if it can not be created
   */
  public Role createGroup(String name) {
    return getUserAdmin().createRole(name, Role.GROUP);
  }

  /**
   * Removes a role.
   * 
   * @param name role name
   * @return <code>true</code> if the role is removed from the User Admin
   * service and <code>false</code> otherwise
   */
  public boolean removeRole(String name) {
    return getUserAdmin().removeRole(name);
  }

  /**
   * Finds a role with a particular name.
   * 
   * @param name role name
   * @return the requested role or null if there is no role with this name
   */
  public Role getRole(String name) {
    Role role = getUserAdmin().getRole(name);
		
    // Groups are returned as MyGroup snapshots, so their members come back as MyMember objects
    // rather than live Role objects.
    if (role != null 
    && role.getType() == Role.GROUP) {
      role = new MyGroup((Group)role);
    }
		
    return role;
  }

  /**
   * Gets roles matching a LDAP filter.
   * 
   * @throws InvalidSyntaxException
   */
  public Role[] getRoles(String filter) throws InvalidSyntaxException {
    return convertRoles(getUserAdmin().getRoles(filter));
  }

  /**
   * Converts array of Roles to array of Roles and MyGroups.
   * 
   * @param roles array of Roles
   * @return array of Roles and MyGroups
   */
  private Role[] convertRoles(Role[] roles) {
    Role[] result = null;
		
    if (roles != null) {
      result = new Role[roles.length];
			
      for (int i = 0; i < roles.length; i++) {
        if (roles[i].getType() == Role.GROUP) {
          result[i] = new MyGroup((Group)roles[i]);
        } else {
          result[i] = roles[i];
        }
      }
    }
		
    return result;
  }

  /**
   * Get roles of necessary type.
   * 
   * @param type seeking type; <code>1</code> - users, <code>2</code> - groups
   * @return roles of the given type
   */
  private Role[] getRoles(int type) {
    // Starts empty so that a filter error yields an empty array rather than null.
    Role[] roles = new Role[0];

    try {
      roles = getUserAdmin().getRoles(null);
    } catch (InvalidSyntaxException e) {
      return roles;
    }
        
    List resultRoles = new ArrayList();
        
    // With a null filter UserAdmin returns every role, but it may return null when there are none.
    // The guard then gives an empty result.
    for (int i = 0; roles != null && i < roles.length; i++) {
      if (roles[i].getType() == type) {
        resultRoles.add(roles[i]);
      }
    }

    Role[] result = new Role[resultRoles.size()];

    return (Role[])resultRoles.toArray(result);
  }

  /**
   * Get all the users in the User Admin Service.
   * 
   * @return array of users that are in the User Admin Service
   */
  public Role[] getUsers() {
    return getRoles(Role.USER);
  }

  /**
   * Get all the groups in the User Admin Service.
   * 
   * @return array of groups that are in the User Admin Service
   */
  public MyGroup[] getGroups() {
    Role[] groups = getRoles(Role.GROUP);
    // An entry stays null if copying that group throws, so callers must allow null elements.
    MyGroup[] mygroups = new MyGroup[groups.length];
		
    for (int i = 0; i < groups.length; i++) {
      try {
        mygroups[i] = new MyGroup((Group)groups[i]);
      } catch (Throwable e) {
        System.out.println("Problem with group[" + i + "]=" + groups[i].getName());
        e.printStackTrace();
      }
    }
		
    return mygroups;
	}

  /**
   * Finds a User Object that has a property with the given key and value.
   * 
   * @param key the property name
   * @param value the property value as a String object
   * @return if there is a User with the given attribute, that user object is
   * returned else null
   */
  public User getUser(String key, String value) {
    return getUserAdmin().getUser(key, value);
  }

  /**
   * Adds a member in a group.
   * 
   * @param group the group name to which the member should be added
   * @param role the member to add
   * @return <code>true</code> if the member is successfully added;
   * <code>false</code> if the member was already in <code>group</code>; 
   * @exception SecurityException if the caller does not have the appropriate
   * <code>UserAdminPermission</code> (<code>UserAdminPermission.GROUP</code> 
   * action), and the Java Runtime Environment supports permissions
   */
  public boolean addMember(String group, String role) {
    // The group name must exist and name a Group. Otherwise this throws NullPointerException or
    // ClassCastException. An unknown member name passes null to the group.
    Group _group = (Group)getUserAdmin().getRole(group);
    Role _role = getUserAdmin().getRole(role);
		
    return _group.addMember(_role);
  }

  /**
   * Adds a required member in a group.
   * 
   * @param group the group name to which the member should be added
   * @param role the member to add
   * @return <code>true</code> if the member is successfully added;
   * <code>false</code> if the member was already in <code>group</code>; 
   * @exception SecurityException if the caller does not have the appropriate
   * <code>UserAdminPermission</code> (<code>UserAdminPermission.GROUP</code> 
   * action), and the Java Runtime Environment supports permissions
   */
  public boolean addRequiredMember(String group, String role) {
    Group _group = (Group)getUserAdmin().getRole(group);
    Role _role = getUserAdmin().getRole(role);
		
    return _group.addRequiredMember(_role);
  }

  /**
   * Removes a member in a group.
   * 
   * @param group the group name from which the member should be removed
   * @param role the member to remove
   * @return <code>true</code> if the member is successfully removed;
   * <code>false</code> if the member was not in <code>group</code>; 
   * @exception SecurityException if the caller does not have the appropriate
   * <code>UserAdminPermission</code> (<code>UserAdminPermission.GROUP</code> 
   * action), and the Java Runtime Environment supports permissions
   */
  public boolean removeMember(String group, String role) {
    Group _group = (Group)getUserAdmin().getRole(group);
    Role _role = getUserAdmin().getRole(role);
		
    return _group.removeMember(_role);
  }

  /**
   * Get the membership from the name of a user.
   * 
   * @param user name of a user
   * @return the name of groups of which the user is a member
   */
  public String[] getMembership(String user) {
    // Returns null for an unknown name, before any group is scanned.
    User _user = (User)getUserAdmin().getRole(user);

    if (_user == null) {
      return null;
    }

    MyGroup[] groups = getGroups();
    List grNames = new ArrayList();
        
    for (int i = 0; i < groups.length; i++) {
      MyMember[] members = groups[i].getMembers();
            
      if (members != null) {
        for (int j = 0; j < members.length; j++) {
          // Only direct basic members are matched by name. Required members and membership through
          // nested groups are not counted.
          if (members[j].getName().equals(user)) {
            grNames.add(groups[i].getName());
          }
        }
      }
    }

    String[] result = new String[grNames.size()];

    return (String[])grNames.toArray(result);
  }

  /**
   * Changes properties of a role.
   * 
   * @param name role name
   * @param properties properties new value(role properties are dictionary)
   */
  public void setProperties(String name, Dictionary[] properties) {
    // Works on the role's own properties dictionary, so changes take effect in place. An unknown
    // name throws NullPointerException.
    Dictionary oldProperties = getUserAdmin().getRole(name).getProperties();
        
    /* erase old properties */
    for (Enumeration keys = oldProperties.keys(); keys.hasMoreElements();) {
      oldProperties.remove(keys.nextElement());
    }
        
    /* set new properties */
    if (properties != null) {
      for (int i = 0; i < properties.length; i++) {
        Dictionary property = properties[i];

        // Each element carries its pair under "key" and "val". For example, {key=dept, val=sales}
        // sets dept to sales. A missing entry makes put throw NullPointerException.
        oldProperties.put(property.get("key"), property.get("val"));
      }
    }
  }

	/**
   * Replaces the properties of a role; for a group also replaces its basic
   * and required members, for a user adds it to the given groups.
   * 
   * @param name role name
   * @param properties array of role properties
   * @param membership array of user membership
   * @param basicMembers array of group basic members
   * @param requiredMembers array of group required members
   */
  public void setDetails(
		String name, 
		Dictionary[] properties, 
		String[] membership, 
		String[] basicMembers, 
		String[] requiredMembers
	) {
    // Properties are replaced for every role type. The role type then decides which arrays are
    // used: membership only for users, basicMembers and requiredMembers only for groups.
    setProperties(name, properties);

    if (getUserAdmin().getRole(name).getType() == Role.GROUP) {
      Group group = (Group)getUserAdmin().getRole(name);
      Role[] members = group.getMembers();
			
      if (members != null) {
        // Both member sets are emptied before re-adding, so the group ends up with exactly the
        // given members. removeMember drops a role from either set.
        for (int i = members.length - 1; i >= 0; i--) {
          group.removeMember(members[i]);
        }
      }
      
      members = group.getRequiredMembers();
			
      if (members != null) {
        for (int i = members.length - 1; i >= 0; i--) {
          group.removeMember(members[i]);
        }
      }
			
      if (basicMembers != null) {
        for (int j = 0; j < basicMembers.length; j++) {
          addMember(name, basicMembers[j]);
        }
      }
			
      if (requiredMembers != null) {
        for (int i = 0; i < requiredMembers.length; i++) {
          addRequiredMember(name, requiredMembers[i]);
        }
      }
    } else {
      // Only adds memberships. Groups the user already belongs to but that are absent from the
      // list are kept.
      if (membership != null) {
        for (int i = 0; i < membership.length; i++) {
          addMember(membership[i], name);
        }
      }
    }
  }

  /**
   * Changes the password of a user.
   * 
   * @param userName name of a user
   * @param password new value for the password
   */
  public void setPassword(String userName, String password) {
    User user = (User)getUserAdmin().getRole(userName);
    // The credentials dictionary is the user's own, so the put stores the password directly. An
    // unknown userName throws NullPointerException.
    Dictionary credentials = user.getCredentials();

    credentials.put("password", password);
  }

	/**
   * Returns the User Admin service, obtaining it on first use.
   * 
   * @return User Admin Service
   */
  private UserAdmin getUserAdmin() {
    // init is set even when getService returns null, so the service is fetched at most once per
    // Handler.
    if (!init) {
      userAdmin = (UserAdmin)bundleContext.getService(uaRef);
      init = true;
    }
		
    return userAdmin;
  }
}
