/*
 * Downloads one page's thumbnail into the edition's thumbnails directory as a cancellable task.
 * call runs grabThumb through a RetryCommand set to retry on ApplicationException and
 * NetworkException, while grabThumb wraps any other failure in UnhandledException. The source and
 * file channels are kept in volatile fields. This lets cancel, reached through the FutureTask from
 * newTask, close them from another thread while a copy runs. A thumbnail file that already exists
 * with non-zero length is left untouched, so later runs skip the download.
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
import br.com.galvidor.reader.content.PageInfo;
import br.com.galvidor.reader.content.integrator.Esd;

import edu.emory.mathcs.backport.java.util.concurrent.FutureTask;
import edu.emory.mathcs.backport.java.util.concurrent.RunnableFuture;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;

public final class GrabPageThumbTask implements CancellableTask {

    /**
     * Passed to RetryCommand as the attempt limit; Integer.MAX_VALUE sets no practical bound.
     */
    private static final int GRAB_PAGE_THUMBNAIL_RETRY_ATTEMPTS = Integer.MAX_VALUE;

    private static final String LOG_TAG = "GrabPageThumbTask";

    private final PageInfo page;

    private final File thumbFile;

    /**
     * Volatile so that cancel, running on another thread, sees the channel grabThumb opened.
     */
    private volatile ReadableByteChannel in = null;

    private volatile FileChannel out = null;

    public GrabPageThumbTask(PageInfo page, Edition edition) {
        Validate.notNull(page, "page cannot be null");
        Validate.notNull(edition, "edition cannot be null");
        this.page = page;
        this.thumbFile = new File(Esd.thumbnailsDirOf(edition), page.thumbFileName());
    }

    public PageInfo page() {
        return this.page;
    }

    public File thumbFile() {
        return this.thumbFile;
    }

    @Override
    public Void call() throws InterruptedException {
        Command cmd = new Command() {
            @Override
            public void execute() {
                GrabPageThumbTask.this.grabThumb();
            }
        };

        // grabThumb rethrows exactly these two types unchanged and wraps every other failure in
        // UnhandledException.
        new RetryCommand.Builder(cmd)
                .retry(GRAB_PAGE_THUMBNAIL_RETRY_ATTEMPTS)
                .when(new ApplicationException()
                        , new NetworkException()
                )
                .consumeException(false)
                .fullStackTrace(true)
                .execute();

        return null;
    }

    /**
     * Synchronized so two calls on the same task cannot write the thumbnail file at the same time.
     */
    private synchronized void grabThumb() {
        // A missing or empty file is fetched, while an existing non-empty thumbnail skips the
        // download entirely.
        if (!thumbFile.exists() || thumbFile.length() <= 0) {
            try {
                // The output file is opened before the download starts, so a failure after this
                // point can leave a partial file, which each catch branch deletes before throwing.
                out = new FileOutputStream(thumbFile).getChannel();
                in = Channels.newChannel(new ContentGrabber().grab(page.thumbUri()));
                CopyUtils.copy(in, out);
            } catch (ApplicationException th) {
                FileUtils.delete(thumbFile);
                throw th;
            } catch (NetworkException th) {
                FileUtils.delete(thumbFile);
                throw th;
            } catch (Exception th) {
                // Failures outside the two retry types are logged here, because they leave wrapped
                // and cannot be matched by the retry command.
                LogU.e(LOG_TAG, th, "Error when downloading thumb of", page.thumbUri());
                FileUtils.delete(thumbFile);
                throw new UnhandledException(th);
            } finally {
                // Each channel is closed in its own try, so a failure closing in still lets out be
                // closed.
                try {
                    IoUtils.close(in);
                } catch (Exception e) {
                    LogU.e("GrabPageThumbMask", e);
                }
                try {
                    IoUtils.close(out);
                } catch (Exception e) {
                    LogU.e("GrabPageThumbMask", e);
                }
            }
        }
    }

    @Override
    public void cancel() {
        // Closing the channels from another thread is how a running download is stopped, and
        // errors raised while closing are ignored.
        try {
            IoUtils.close(in);
            IoUtils.close(out);
        } catch (Exception e) {
        }
    }

    @Override
    public RunnableFuture newTask() {
        // Overrides the future's cancel so the channels are closed first, and super.cancel runs
        // whether or not closing throws.
        return new FutureTask(this) {
            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                LogU.d(LOG_TAG, "specialized task cancel called");
                try {
                    GrabPageThumbTask.this.cancel();
                } catch (Throwable th) {
                    // consume
                    return super.cancel(mayInterruptIfRunning);
                }
                return super.cancel(mayInterruptIfRunning);
            }
        };
    }

}
