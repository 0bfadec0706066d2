package com.zalnoren.mbs.impl.services.remote.useradmin;

import org.osgi.service.useradmin.Role;

/**
 * Copy of a member of an OSGi Group.
 *
 */
public class MyMember {
	/** name of the member */
	private String name;

	/** 
   * Constructor constructs MyMember object from Role object.
   * 
   * @param role member Role object
   */
  public MyMember(Role role) {
    // Only the name is kept, so the copy holds no reference to the Role.
    this.name = role.getName();
  }

	/**
   * Returns name of a member.
   * 
   * @return name of the member
   */
  public String getName() {
    return this.name;
  }
}
