/*
 * Unchecked exception that can carry a message, a cause, both or neither; because it extends
 * RuntimeException, callers need not declare it.
 */
package br.com.galvidor.commons.billing;

public class SecurityApplicationException extends RuntimeException {

    /**
     * Fixed value, so serialized instances stay compatible with this class.
     */
    private static final long serialVersionUID = 7722247650373689176L;

    public SecurityApplicationException() {
        super();
    }

    public SecurityApplicationException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public SecurityApplicationException(String detailMessage) {
        super(detailMessage);
    }

    public SecurityApplicationException(Throwable throwable) {
        super(throwable);
    }
}
