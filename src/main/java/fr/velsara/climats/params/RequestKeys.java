/*
 * Integer codes that tell the login, logout and update requests apart.
 */
package fr.velsara.climats.params;

public abstract class RequestKeys {

	public static final int LOGIN_REQUEST = 1;
	public static final int LOGOUT_REQUEST = 2;
	public static final int CHECK_UPDATE_REQUEST = 3;
	public static final int RETRIEVE_UPDATE_REQUEST = 4;
	
}
