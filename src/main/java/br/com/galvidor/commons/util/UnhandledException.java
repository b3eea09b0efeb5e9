package br.com.galvidor.commons.util;

/**
 * Wraps a checked or unexpected failure that the caller cannot handle.
 */
public class UnhandledException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UnhandledException(Throwable cause) {
		super(cause);
	}

	public UnhandledException(String message, Throwable cause) {
		super(message, cause);
	}
}
