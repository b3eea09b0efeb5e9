package br.com.galvidor.commons.io;

/**
 * The network could not be reached or the server did not answer with the content.
 */
public class NetworkException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public NetworkException() {
		super();
	}

	public NetworkException(String message) {
		super(message);
	}

	public NetworkException(Throwable cause) {
		super(cause);
	}
}
