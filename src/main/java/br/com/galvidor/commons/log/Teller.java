/*
 * Static logging helpers that write straight to android.util.Log behind their own enabled flag,
 * separate from LogU's flag. Each logging method rejects an empty tag, and the overloads that take
 * a throwable reject a null one. t also requires a Context and forwards a tag-prefixed message to
 * LogU.i, so both flags must be on for it to log.
 */
package br.com.galvidor.commons.log;

import android.content.Context;
import android.util.Log;

import br.com.galvidor.commons.util.StringBuilderUtils;
import br.com.galvidor.commons.util.Validate;

public final class Teller {

    /**
     * Written under LOCK by enableIt and disableIt; the logging methods read it without locking.
     */
    private static boolean enabled = true;

    private static final Object LOCK    = new Object();
    
    private Teller() {
    }

    public static void e(Context ctx, String tag, Object... piecesOfMessage) {
        Validate.notEmpty(tag, "tag cannot be empty");
        if (enabled) {
            final String message = StringBuilderUtils.buildWithSpace(piecesOfMessage);
            Log.e(tag, message);
        }
    }

    public static void e(String tag, Throwable t, Object... piecesOfMessage) {
        // Validation runs before the enabled check, so an empty tag or null throwable throws even
        // while logging is disabled.
        Validate.notEmpty(tag, "tag cannot be empty");
        Validate.notNull(t, "throwable cannot be null");
        if (enabled) {
            Log.e(tag, StringBuilderUtils.buildWithSpace(piecesOfMessage), t);
        }
    }

    public static void w(String tag, Object... piecesOfMessage) {
        Validate.notEmpty(tag, "tag cannot be empty");
        if (enabled) {
            final String message = StringBuilderUtils.buildWithSpace(piecesOfMessage);
            Log.w(tag, message);
        }
    }

    public static void w(String tag, Throwable t, Object... piecesOfMessage) {
        Validate.notEmpty(tag, "tag cannot be empty");
        Validate.notNull(t, "throwable cannot be null");
        if (enabled) {
            final String message = StringBuilderUtils.buildWithSpace(piecesOfMessage);
            Log.w(tag, message, t);
        }
    }

    public static void i(String tag, Object... piecesOfMessage) {
        Validate.notEmpty(tag, "tag cannot be empty");
        if (enabled) {
            final String message = StringBuilderUtils.buildWithSpace(piecesOfMessage);
            Log.i(tag, message);
        }
    }

    public static void d(String tag, Object... piecesOfMessage) {
        Validate.notEmpty(tag, "tag cannot be empty");
        if (enabled) {
            Log.d(tag, StringBuilderUtils.buildWithSpace(piecesOfMessage));
        }
    }

    public static void v(String tag, Object... piecesOfMessage) {
        Validate.notEmpty(tag, "tag cannot be empty");
        if (enabled) {
            final String message = StringBuilderUtils.buildWithSpace(piecesOfMessage);
            Log.v(tag, message);
        }
    }
    
    public static void enableIt() {
        synchronized(LOCK) {
            enabled = true;
        }
    }
    
    public static void disableIt() {
        synchronized(LOCK) {
            enabled = false;
        }
    }

    /**
     * The message becomes "[" + tag + "]:" followed directly by the joined pieces; tag "Sync"
     * yields a line starting "[Sync]:". It is then logged at info level under the same tag through
     * LogU.
     */
    public static void t(String tag, Context ctx, Object... piecesOfMessage) {
        Validate.notEmpty(tag, "tag cannot be empty");
        Validate.notNull(ctx, "Context cannot be null");

        // Only Teller's flag is checked here; LogU.i then applies LogU's own flag.
        if (enabled) {
            String message = "[" + tag + "]:" + StringBuilderUtils.buildWithSpace(piecesOfMessage);
            LogU.i(tag, message);
        }
    }
}
