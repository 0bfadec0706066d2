package com.zalnoren.mbs.impl.services.remote.useradmin;

import java.util.Dictionary;

import org.osgi.service.useradmin.Group;
import org.osgi.service.useradmin.Role;

/**
 * Copy of an OSGi Group, exposed through the Role interface.
 *
 */
public class MyGroup implements Role {
	/** name of the group */
	private String name;
	/** properties of the group */
	private Dictionary properties;
	/** role type: user - 1, group - 2 */
	private int type;
	/** credentials of the group */
	private Dictionary credentials;
	/** basic members of the group */
	private MyMember[] bmembers;
	/** required members of the group */
  private MyMember[] rmembers;

	/** 
   * Constructor constructs MyGroup object from Group object.
   * 
   * @param group Group object
   */
  public MyGroup(Group group) {
    this.name = group.getName();
    this.properties = group.getProperties();
    this.type = group.getType();
    this.credentials = group.getCredentials();
        
    Role[] bmem = group.getMembers();
        
    // The group reports no basic members as null. bmembers then stays null, and getMembers returns
    // null rather than an empty array.
    if (bmem != null) {
      bmembers = new MyMember[bmem.length];
            
      for (int i = 0; i < bmem.length; i++) {
        bmembers[i] = new MyMember(bmem[i]);
      }
    }
        
    Role[] rmem = group.getRequiredMembers();
        
    // Same null rule as for basic members: no required members leaves rmembers null.
    if (rmem != null) {
      rmembers = new MyMember[rmem.length];
            
      for (int i = 0; i < rmem.length; i++) {
        rmembers[i] = new MyMember(rmem[i]);
      }
    }
  }

	/**
   * Returns name of a group.
   * 
   * @return name of the group
   */
  public String getName() {
    return this.name;
  }

  /**
   * Returns properties of a group.
   * 
   * @return properties of the group
   */
  public Dictionary getProperties() {
    return this.properties;
  }

  /**
   * Returns type of a group.
   * 
   * @return type of the group
   */
  public int getType() {
    return this.type;
  }

  /**
   * Returns credentials of a group.
   * 
   * @return credentials of the group
   */
  public Dictionary getCredentials() {
    return this.credentials;
  }

  /**
   * Returns basic members of a group.
   * 
   * @return basic members of the group
   */
  public MyMember[] getMembers() {
    return this.bmembers;
  }

  /**
   * Returns required members of a group.
   * 
   * @return required members of the group
   */
  public MyMember[] getRequiredMembers() {
    return this.rmembers;
  }
}
