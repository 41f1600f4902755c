/*
 * Static entry point that holds one GDService per thread, plus credentials and an authorization
 * token shared across the whole process. getInstance creates the calling thread's service lazily.
 * Passing it a session replaces the existing service.
 */
package com.welmeren.technology.jgooddata.service;

import com.welmeren.technology.jgooddata.internal.service.GDServiceImpl;
import com.welmeren.technology.jgooddata.resources.GDSession;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.UsernamePasswordCredentials;

public final class GDContext {

	/**
	 * Scoped per thread, so each thread builds its own service on its first getInstance call.
	 */
	private static final ThreadLocal<GDService> gdService = new ThreadLocal<>();
	private static String authorizationToken;
	/**
	 * Unlike the service, the token and the credentials are static fields shared by all threads.
	 * The last setter call wins.
	 */
	private static Credentials credentials;
	
	public static void setCredentials(String userName, String password){
		credentials = new UsernamePasswordCredentials(userName, password);
	}
	public static Credentials getCredentials(){
		return credentials;
	}

	public static GDService getInstance() {
		return getInstance(null);
	}

	public static GDService getInstance(GDSession session) {

		// A non-null session always builds a fresh service, even if one already exists. With a
		// null session, an existing service is reused; if there is none, one is made with a null
		// session.
		if (gdService.get() == null || session != null) {
			gdService.set(new GDServiceImpl(session));
		}

		return gdService.get();
	}

	public static GDSession getGDSession() {

		return getInstance().getGDSession();
	}

	public static String getAuthorizationToken() {
		return authorizationToken;
	}

	public static void setAuthorizationToken(String token) {
		authorizationToken = token;
	}
}
