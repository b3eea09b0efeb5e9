/*
 * Joins the message pieces and passes them to android.util.Log, at error level with the throwable
 * or at debug level.
 */
package br.com.galvidor.commons.log;

import android.util.Log;

import br.com.galvidor.commons.util.StringBuilderUtils;

public class LogLogger implements Logger {
    @Override
    public void e(final String tag, final Throwable t, final Object... piecesOfMessage) {
        final String message = StringBuilderUtils.buildWithSpace(piecesOfMessage);
        Log.e(tag, message, t);
    }

    @Override
    public void d(final String tag, final Object... piecesOfMessage) {
        final String message = StringBuilderUtils.buildWithSpace(piecesOfMessage);
        Log.d(tag, message);
    }
}
