/*
 * Static logging facade that checks a global enabled flag before each call. The
 * error-with-throwable and debug methods go through a Logger chosen once at class load: a
 * FileLogger when log.properties on the classpath sets log.file, otherwise a LogLogger. The other
 * methods call android.util.Log directly. Every logging method rejects an empty tag through
 * Validate, even while logging is disabled.
 */
package br.com.galvidor.commons.log;

import android.util.Log;

import br.com.galvidor.commons.util.StringBuilderUtils;
import br.com.galvidor.commons.util.Validate;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;

public final class LogU {
    private static final String LOG_FILE_PROPERTY         = "log.file";

    private static final String LOG_PROPERTIES_FILE_NAME   = "log.properties";
    /**
     * It is volatile so that a change made by enableIt or disableIt on one thread is seen by
     * logging calls on other threads, which read it without the lock.
     */
    private static volatile boolean enabled = true;
    private static final Object LOCK    = new Object();
    private static          Logger logger;

    static {
        Properties props = new Properties();
        // If the resource is absent, getResourceAsStream yields null and load throws. The catch
        // swallows that, and the fallback below applies.
        try (InputStream in = LogU.class.getClassLoader().getResourceAsStream(
                LOG_PROPERTIES_FILE_NAME)) {
            props.load(in);
        } catch (Exception e) {
            // Do nothing if the file can't be loaded
        }
        String property = props.getProperty(LOG_FILE_PROPERTY);
        // A missing or empty value selects LogLogger; a non-empty value is taken as a file path
        // for FileLogger.
        if (property != null && property.length() > 0) {
            logger = new FileLogger(new File(property));
        } else {
            logger = new LogLogger();
        }
    }

    private LogU() {
    }

    /**
     * Unlike the overload that takes a throwable, this goes straight to Log.e, so a FileLogger
     * never receives it.
     */
    public static void e(String tag, Object... piecesOfMessage) {
        Validate.notEmpty(tag, "tag cannot be empty");
        if (enabled) {
            final String message = StringBuilderUtils.buildWithSpace(piecesOfMessage);
            Log.e(tag, message);
        }
    }

    public static void e(String tag, Throwable t, Object... piecesOfMessage) {
        Validate.notEmpty(tag, "tag cannot be empty");
        if (enabled) {
            logger.e(tag, t, piecesOfMessage);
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
        // Here the throwable must be non-null; the e overload above has no such check.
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

    /**
     * Goes through the configured logger, so with log.file set the message is also written to that
     * file.
     */
    public static void d(String tag, Object... piecesOfMessage) {
        Validate.notEmpty(tag, "tag cannot be empty");
        if (enabled) {
            logger.d(tag, piecesOfMessage);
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
        synchronized (LOCK) {
            enabled = true;
        }
    }

    public static void disableIt() {
        synchronized (LOCK) {
            enabled = false;
        }
    }
}
