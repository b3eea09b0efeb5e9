package br.com.galvidor.commons.log;

/**
 * Destination for LogU's error-with-throwable and debug messages; LogLogger and FileLogger
 * implement it.
 */
public interface Logger {
    /**
     * Logs an error together with the throwable that caused it.
     * 
     * @param tag
     *            An identifier tag used to group log messages from the same
     *            class or component.
     * @param t
     *            The throwable to be logged.
     * @param piecesOfMessage
     *            The objects that make up the message, joined with spaces.
     */
    public void e(final String tag, final Throwable t, final Object... piecesOfMessage);

    /**
     * Logs a debug message.
     * 
     * @param tag
     *            An identifier tag used to group log messages from the same
     *            class or component.
     * @param piecesOfMessage
     *            The objects that make up the message, joined with spaces.
     */
    public void d(final String tag, final Object... piecesOfMessage);

}
