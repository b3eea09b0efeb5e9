/*
 * Downloads an edition's search database from a given URI into the file Esd assigns to that
 * edition, as a cancellable task. call runs grabSearchDatabase through a RetryCommand with an
 * attempt limit of two, set for ApplicationException and NetworkException, and logs each runtime
 * failure before it propagates. The streams sit in volatile fields, so cancel, reached through the
 * FutureTask from newTask, can close them from another thread. Thread interruption is checked
 * before and after the copy. An interrupt seen after the copy deletes the file, so no partial
 * database is kept.
 */
package br.com.galvidor.reader.content.tasks;

import br.com.galvidor.commons.concurrent.CancellableTask;
import br.com.galvidor.commons.io.CopyUtils;
import br.com.galvidor.commons.io.FileUtils;
import br.com.galvidor.commons.io.IoUtils;
import br.com.galvidor.commons.io.NetworkException;
import br.com.galvidor.commons.log.LogU;
import br.com.galvidor.commons.net.ContentGrabber;
import br.com.galvidor.commons.util.ApplicationException;
import br.com.galvidor.commons.util.Command;
import br.com.galvidor.commons.util.RetryCommand;
import br.com.galvidor.commons.util.UnhandledException;
import br.com.galvidor.commons.util.Validate;
import br.com.galvidor.reader.content.Edition;
import br.com.galvidor.reader.content.integrator.Esd;

import edu.emory.mathcs.backport.java.util.concurrent.FutureTask;
import edu.emory.mathcs.backport.java.util.concurrent.RunnableFuture;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class GrabSearchDatabaseTask implements CancellableTask {

    private static final int GRAB_SEARCH_DATABASE_RETRY_ATTEMPTS = 2;

    private static final String LOG_TAG = "GrabPageThumbTask";

    private final String searchUri;

    private final File searchDatabaseFile;

    private volatile InputStream in = null;

    private volatile OutputStream out = null;

    public GrabSearchDatabaseTask(String searchUri, Edition edition) {
        Validate.notEmpty(searchUri, "searchUri cannot be empty");
        Validate.notNull(edition, "edition cannot be null");
        this.searchUri = searchUri;
        // The target path depends only on the edition, so tasks for the same edition write to the
        // same file.
        this.searchDatabaseFile = Esd.getSearchDatabaseOf(edition);
    }

    @Override
    public Void call() {
        Command cmd = new Command() {
            @Override
            public void execute() {
                // Logging here before rethrowing gives every failed attempt its own log entry, not
                // only the last one.
                try {
                    GrabSearchDatabaseTask.this.grabSearchDatabase();
                } catch (RuntimeException t) {
                    LogU.e(LOG_TAG, t);
                    throw t;
                }
            }
        };

        new RetryCommand.Builder(cmd)
                .retry(GRAB_SEARCH_DATABASE_RETRY_ATTEMPTS)
                .when(new ApplicationException()
                        , new NetworkException()
                )
                .consumeException(false)
                .fullStackTrace(true)
                .execute();

        return null;
    }

    private synchronized void grabSearchDatabase() {
        // Any existing file, even a zero-length one, counts as already downloaded.
        if (!searchDatabaseFile.exists()) {
            try {
                // If the thread is interrupted before anything starts, the method returns normally
                // without downloading, so the command ends without an exception.
                if (Thread.currentThread().isInterrupted()) {
                    FileUtils.delete(searchDatabaseFile);
                    return;
                }

                in = new ContentGrabber().grab(searchUri);
                // The file is created only after the download stream has opened, so a failed grab
                // creates no file, and each catch still deletes it in case one exists.
                out = new FileOutputStream(searchDatabaseFile);
                CopyUtils.copy(in, out);
            } catch (ApplicationException th) {
                FileUtils.delete(searchDatabaseFile);
                throw th;
            } catch (NetworkException th) {
                FileUtils.delete(searchDatabaseFile);
                throw th;
            } catch (Exception th) {
                LogU.e(LOG_TAG, th, "Error when downloading search-database from", searchUri);
                FileUtils.delete(searchDatabaseFile);
                throw new UnhandledException(th);
            } finally {
                // An interrupt that arrives during the copy discards what was written, even when
                // the copy itself returned normally.
                if (Thread.currentThread().isInterrupted()) {
                    FileUtils.delete(searchDatabaseFile);
                }
                IoUtils.close(in);
                IoUtils.close(out);
            }
        }
    }

    @Override
    public void cancel() {
        // Reached through the future's cancel. Any exception from closing here goes to that
        // override, which catches it.
        IoUtils.close(in);
        IoUtils.close(out);
    }

    @Override
    public RunnableFuture newTask() {
        // Overrides the future's cancel so the streams are closed first, and super.cancel runs
        // whether or not closing throws.
        return new FutureTask(this) {
            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                LogU.d(LOG_TAG, "specialized task cancel called");
                try {
                    GrabSearchDatabaseTask.this.cancel();
                } catch (Throwable th) {
                    // consume
                    return super.cancel(mayInterruptIfRunning);
                }
                return super.cancel(mayInterruptIfRunning);
            }
        };
    }

}
