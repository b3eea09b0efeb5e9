package br.com.galvidor.commons;

/**
 * Business error runtime exception, it carries an error code for identification and generic
 * payload information for reacting to the failure.
 * <p>
 * Error codes must be integer values, this decouples exceptional signaling from the exception
 * hierarchy.
 * 
 */
public class BusinessException extends RuntimeException {

	private static final long serialVersionUID = 1L;
	private final int code;
	/**
	 * Null when built from a code alone. It can be set later through setViolation.
	 */
	private Object violation;
	
	public BusinessException(int code) {
		super();
		this.code = code;
	}
	
	public BusinessException(int code, Object violation) {
		super();
		this.code = code;
		this.violation = violation;
	}
	
	public void setViolation(Object violation) {
		this.violation = violation;
	}
	
	public int code(){
		return code;
	}
	
	@SuppressWarnings("unchecked")
	public <T> T violation() {
		// The cast is unchecked, so a wrong T surfaces as a ClassCastException where the caller
		// assigns the result, not here.
		return (T) violation;
	}
	
}
