package it.velvotra.coordinatemobile.model;

/**
 * The JSON body of the login request.
 */
public class LoginRequestObj {

	private String username = null;

	private String password = null;

	/**
	 * @param username  the user's name
	 * @param password  the user's password
	 */
	public LoginRequestObj(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}
