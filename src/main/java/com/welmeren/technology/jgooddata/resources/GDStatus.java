/*
 * Two-value flag that GDUserService.updateUserStatus takes to turn a user account on or off.
 */
package com.welmeren.technology.jgooddata.resources;

public enum GDStatus {

	ENABLED,

	DISABLED

}
