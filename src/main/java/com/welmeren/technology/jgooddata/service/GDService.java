/*
 * Single facade that combines the user, project, report and data contracts and adds login state on
 * top. GDContext creates and hands out implementations of it, one per thread.
 */
package com.welmeren.technology.jgooddata.service;

import com.welmeren.technology.jgooddata.exception.GDInvalidLoginException;
import com.welmeren.technology.jgooddata.exception.GoodDataException;
import com.welmeren.technology.jgooddata.resources.GDSession;
import com.welmeren.technology.jgooddata.resources.GDUser;
import com.welmeren.technology.jgooddata.service.api.GDDataService;
import com.welmeren.technology.jgooddata.service.api.GDProjectService;
import com.welmeren.technology.jgooddata.service.api.GDReportService;
import com.welmeren.technology.jgooddata.service.api.GDUserService;

public interface GDService extends GDUserService, GDProjectService, GDReportService, GDDataService {

	/**
	 * Unlike the inherited three-argument login, which returns a GDSession, this returns nothing
	 * and adds a loginWebDav flag.
	 */
	void login(String userName, String password, boolean keepConnected, boolean loginWebDav) throws GDInvalidLoginException, GoodDataException;

	GDSession getGDSession();

	GDUser getLoggedUser() throws GoodDataException;

	boolean isLogged();

}
