/*
 * Integer error codes kept as shared constants; the class is abstract with a protected
 * constructor, so it cannot be instantiated directly. Zero means no error. The 100s mix login and
 * account states with binding, saving and mail failures, the 200s flag wrong api parameters, and
 * the 300s flag insert, update and delete failures. 999 is the generic error.
 */
package ch.bribedex.sphcycling.service.data.operation;

public abstract class ErrorCodes {
	
	protected ErrorCodes() {
	}

	public static final int NO_ERROR = 0;
	
	// Errori di Login/Autenticazione 
	public static final int LOGIN_FAILED = 101;
	public static final int USER_BLOCKED = 102;
	public static final int USER_NOT_ACTIVE = 103;
	public static final int APP_TOO_OLD = 106;
	public static final int USER_NOT_FOUND = 105;
	public static final int USER_REGISTERED_BLOCKED = 114;
	public static final int USER_REGISTERED_NOT_ACTIVE = 115;
	public static final int USER_NOT_EXISTS = 121;
	
	// Errori logici di execuzione di Api Functions
	public static final int PARAMS_WRONG_COUNT = 201;
	public static final int PARAMS_WRONG_INPUT = 202;
	
	// Errori programmatici di Api Functions 
	public static final int ERROR_BINDING_DATA = 111;
	public static final int ERROR_SAVING_DATA = 112;
	public static final int MAIL_DELIVERY_FAILED = 113;
	
	public static final int ERROR_INSERTING_DATA = 301;
	public static final int ERROR_UPDATING_DATA = 302;
	public static final int ERROR_DELETING_DATA = 303;
	
	public static final int GENERIC_ERROR = 999;
	
}
