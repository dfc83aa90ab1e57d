/* Stand-in for the maker's user-rights library: a user. */
package com.tallarix.urm.core.userprofile;

public interface IUser {
	String getName();
}
