/*
 * Contract for sessions and user accounts. It covers login and logout; creating, finding, updating
 * and deleting users; changing their status; and listing a project's users.
 */
package com.welmeren.technology.jgooddata.service.api;

import com.welmeren.technology.jgooddata.exception.GDInvalidLoginException;
import com.welmeren.technology.jgooddata.exception.GDSecurityException;
import com.welmeren.technology.jgooddata.exception.GoodDataException;
import com.welmeren.technology.jgooddata.resources.GDSession;
import com.welmeren.technology.jgooddata.resources.GDStatus;
import com.welmeren.technology.jgooddata.resources.GDUser;

import java.io.Serializable;
import java.util.Collection;

public interface GDUserService extends Serializable {

	/**
	 * Returns a GDSession with the user id and tokens. Rejected credentials raise
	 * GDInvalidLoginException, and other failures raise GoodDataException.
	 */
	public GDSession login(String userName, String password, boolean keepConnected) throws GDInvalidLoginException, GoodDataException;

	public void logout(String userName) throws GoodDataException;

	public String createUser(GDUser user, String password) throws GDSecurityException;

	public GDUser findUser(String idUser) throws GoodDataException;

	public void updateUser(String idUser, GDUser user) throws GDSecurityException;

	/**
	 * Takes GDStatus.ENABLED or DISABLED, changing the account's state without deleting it.
	 */
	public void updateUserStatus(String idUser, GDStatus status) throws GDSecurityException;

	public void deleteUser(String idUser) throws GDSecurityException;

	/**
	 * Takes a project id, not a user id.
	 */
	public Collection<GDUser> listUsers(String idProject);

}
