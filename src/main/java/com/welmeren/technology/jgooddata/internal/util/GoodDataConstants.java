/*
 * Shared constants for request headers, auth cookie names and service URLs, read through static
 * imports. Most URLs are built by concatenation when the interface is initialized. Two of them can
 * be overridden with system properties.
 */
package com.welmeren.technology.jgooddata.internal.util;

public interface GoodDataConstants {

	// REDEFINING SOME VALUES
	public static final String BLANK = "";
	public static final String SLASH = "/";

	// HEADERS
	public static final String CONTENT_TYPE = "application/json";
	public static final String TOKEN_HEADER_PATH = "/gdc/account";

	/**
	 * Cookie names for the two auth tokens, of the kind passed to HTTPUtils.getCookieValue and
	 * createCookieHeader.
	 */
	public static final String KEY_SS_TOKEN = "GDCAuthSST";
	public static final String KEY_TT_TOKEN = "GDCAuthTT";

	public static final String DATA_SET_PREFIX = "dataset.";
	
	/**
	 * Set by the gooddata.webdav.url system property, which is read only once at initialization.
	 * The property must therefore be set before the interface is first touched.
	 */
	public static final String WEBDAV_URL = System.getProperty("gooddata.webdav.url", "https://na1-di.gooddata.com/uploads");
	public static final String WEBDAV_DEFAULT_FILE_NAME = "upload.zip";

	// GOODDATA DEFAULT ADDRESS
	public static final String BASE_PATH = SLASH + "gdc";
	
	public static final String GD_URL = "https://bi-portal.example";
	/**
	 * HTTPUtils.setUpHeaders adds this as the Host header to every request that its create methods
	 * build.
	 */
	public static final String GD_WELRELIA_HOST = "na1.bi-portal.example";
	
	public static final String GD_API_URL = System.getProperty("gooddata.api.url", "https://na1.secure.gooddata.com");
	/**
	 * Derived from GD_API_URL, so a gooddata.api.url override also moves every URL built on
	 * BASE_URL. For example, LOGIN becomes the overridden API URL plus /gdc/account/login.
	 */
	public static final String BASE_URL = GD_API_URL + BASE_PATH;
	public static final String LOGIN = BASE_URL + "/account/login";
	public static final String TOKEN_URL = BASE_URL + "/account/token";
	public static final String PROFILE_URL = BASE_URL + "/account/profile";
	
	public static final String PROJECT_URL = BASE_URL + "/projects";
	public static final String DATA_URL = BASE_URL + "/md";
	/**
	 * Ends with a slash so that an id can be appended directly.
	 */
	public static final String DATA_LINK_PATH = "/ldm/singleloadinterface" + SLASH;
	public static final String DATA_SET_LIST_PATH = "/query/datasets";
	public static final String START_PROCCESS_PATH = "/etl/pull"; 
	
	// REPORT
	public static final String QUERY_PATH = "/query/reports";
	
	/**
	 * Built on GD_URL rather than GD_API_URL, so the gooddata.api.url override does not change it.
	 */
	public static final String REPORT_WIDGET_PATH = GD_URL + SLASH + "reportWidget.html";
	
}
