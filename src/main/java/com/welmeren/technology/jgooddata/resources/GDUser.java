/*
 * Serializable holder for a GoodData user as getLoggedUser returns it after a login. GDLibraryTest
 * reads the login, names, company and creation date from it, and each new login yields a different
 * object.
 */
package com.welmeren.technology.jgooddata.resources;

import java.io.Serializable;
import java.util.Date;

public class GDUser implements Serializable {

	private static final long serialVersionUID = 6617003561392528870L;
	/**
	 * This is the value passed to logout to end the user's session, and the test expects it to
	 * match the session's user id.
	 */
	private String id;
	private String login;
	private String firstName;
	private String lastName;
	private String email;
	private String company;
	private Date created;
	private Date updated;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * The test expects this to equal the name given to login.
	 */
	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public Date getUpdated() {
		return updated;
	}

	public void setUpdated(Date updated) {
		this.updated = updated;
	}

}
