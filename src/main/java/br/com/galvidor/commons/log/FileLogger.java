/*
 * Appends timestamped log lines to a file and echoes each line to the Android log through a
 * LogLogger.
 */
package br.com.galvidor.commons.log;

import br.com.galvidor.commons.util.StringBuilderUtils;
import br.com.galvidor.commons.util.UnhandledException;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileLogger implements Logger {

    private File        logFile;
    private PrintStream stream;
    private LogLogger   consoleLog;

    /**
     * Creates the file if it is missing; PrintStream(File) then truncates it, so earlier content
     * is lost on each construction. An IOException is rethrown wrapped in UnhandledException.
     */
    public FileLogger(File file) {
        this.logFile = file;
        try {
            if (!logFile.exists()) {
                logFile.createNewFile();
            }
            this.stream = new PrintStream(this.logFile);
        } catch (IOException e) {
            throw new UnhandledException(e);
        }
        consoleLog = new LogLogger();
    }

    @Override
    public void e(final String tag, final Throwable t, final Object... piecesOfMessage) {
        // The line is tag, ": ", the timestamp and the joined pieces. That whole line, not just
        // the pieces, also goes to the console logger.
        final String message = StringBuilderUtils.buildWithSpace(tag, ": ", now(),
                StringBuilderUtils.buildWithSpace(piecesOfMessage));
        stream.println(message);
        if (t != null) {
            t.printStackTrace(stream);
        }
        // Flushing after each entry keeps the file current if the process stops.
        stream.flush();
        consoleLog.e(tag, t, message);
    }

    @Override
    public void d(final String tag, final Object... piecesOfMessage) {
        final String message = StringBuilderUtils.buildWithSpace(tag, ": ", now(),
                StringBuilderUtils.buildWithSpace(piecesOfMessage));
        stream.println(message);
        stream.flush();
        consoleLog.d(tag, message);
    }

    private String now() {
        // A formatter is created per call because SimpleDateFormat is not thread-safe; the pattern
        // gives day-month-year and 24-hour time.
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        return formatter.format(new Date(System.currentTimeMillis()));
    }
}
