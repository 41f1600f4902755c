/*
 * Serializable holder for a user id and two auth tokens. The id and the SST token are fixed at
 * construction, and the TT token is set afterwards.
 */
package com.welmeren.technology.jgooddata.resources;

import java.io.Serializable;

public class GDSession implements Serializable {

	private static final long serialVersionUID = -3994493006792987388L;
	private final String userId;
	private final String SSTToken;
	/**
	 * Remains null until setTTToken is called.
	 */
	private String TTToken;

	public GDSession(String userId, String SSTToken) {
		this.userId = userId;
		this.SSTToken = SSTToken;
	}

	public String getTTToken() {
		return TTToken;
	}

	public void setTTToken(String tTToken) {
		TTToken = tTToken;
	}

	public String getUserId() {
		return userId;
	}

	public String getSSToken() {
		return SSTToken;
	}

	/**
	 * Prints both token values in full alongside the user id.
	 */
	@Override
	public String toString() {
		return "GDSession [userId=" + userId + ", SSTToken=" + SSTToken + ", TTToken=" + TTToken + "]";
	}

}
