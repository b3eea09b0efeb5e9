/*
 * Shows one page annotation: the cover of its edition, an optional page thumbnail, the annotation
 * text and title, and a share button. The constructor builds a facsimile Journal from the
 * annotation's edition data and hands it to a DefaultCoverView. That cover stores the journal once
 * it is downloaded and asks before stopping a download. Tapping the cover or the thumbnail opens
 * the reader through openEdition; the thumbnail first downloads the edition if it has not been
 * delivered. Sharing fetches its text on a background executor and then opens the system share
 * chooser.
 */
package br.com.galvidor.shelves.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.galvidor.commons.activity.LoadingActivity;
import br.com.galvidor.commons.concurrent.AsyncTask;
import br.com.galvidor.commons.io.CopyUtils;
import br.com.galvidor.commons.io.ResourceProvider;
import br.com.galvidor.commons.net.ContentGrabber;
import br.com.galvidor.commons.util.Event;
import br.com.galvidor.commons.util.Observer;
import br.com.galvidor.commons.util.Registry;
import br.com.galvidor.commons.view.ASyncImageView;
import br.com.galvidor.reader.ReaderActivity;
import br.com.galvidor.reader.integrator.PageAnnotation;
import br.com.galvidor.renderer.factory.DownloadObserverAdapter;
import br.com.galvidor.shelves.R;
import br.com.galvidor.shelves.activity.AbstractCategorizedNewstandActivity;
import br.com.galvidor.shelves.content.Journal;
import br.com.galvidor.shelves.content.integrator.Psd;
import br.com.galvidor.shelves.dao.JournalStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class PageAnnotationView extends LinearLayout {

    public PageAnnotationView(final AbstractCategorizedNewstandActivity context,
                              final PageAnnotation pageAnnotation,
                              final Pair<String, String>[] headers, boolean hasThumb) {
        super(context);

        this.context = context;
        this.pageAnnotation = pageAnnotation;
        LayoutInflater.from(context).inflate(R.layout.page_annotation, this, true);

        // Only the edition id, thumbnail, title and type come from the annotation, so this journal
        // carries just enough to draw the cover, download it and open it in the reader.
        Journal.Builder builder =
                new Journal.Builder(pageAnnotation.editionId(), 1l);
        builder.thumbUri(pageAnnotation.editionThumbUri());
        builder.title(pageAnnotation.journalTitle());
        builder.type(Journal.Type.FACSIMILAR);
        final Journal journal = builder.build();

        final DefaultCoverView cover = (DefaultCoverView) findViewById(R.id.cover_view);
        // The observer tells events apart by their "event_name" entry. A finished download saves
        // the journal carried under "journal_key" in the JournalStore. A stop request shows a
        // yes/no dialog that cannot be cancelled, so the user has to pick one of the two.
        cover.setJournal(journal, new Observer() {
            public void reactTo(Event event) {
                if ("journal_downloaded_event".equals(event.get("event_name"))) {
                    {
                        JournalStore store = new JournalStore(context);
                        store.open().add((Journal) event.get("journal_key")).close();
                    }
                }
                if ("ask_confirm_stop_download_event".equals(event.get("event_name"))) {
                    new AlertDialog.Builder(context).
                            setMessage(R.string.dl_stop_downloading_journal_question).
                            setCancelable(false).
                            setPositiveButton(R.string.lb_yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    cover.stopDownloadingJournal();
                                }
                            }).
                            setNegativeButton(R.string.lb_no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).
                            show();
                }
            }
        });
        cover.buyView().setVisibility(GONE);
        // A tap on a downloaded cover opens the edition at page set 0, while a tap on the
        // thumbnail opens it at the annotated page set.
        cover.setDownloadedClickListener(new OnClickListener() {
            public void onClick(View v) {
                openEdition(journal, 0);
            }
        });
        cover.buyView().setVisibility(GONE);

        final ASyncImageView page = (ASyncImageView) findViewById(R.id.page);
        // Without a thumbnail the page view is hidden and gets no provider or click listener, so
        // only the cover can open the edition.
        if (!hasThumb) {
            page.setVisibility(GONE);
        } else {
            page.setResourceUrl(pageAnnotation.pageThumbUri());
            page.setProvider(new ResourceProvider<Bitmap>() {
                // Runs on the executor passed to loadOn. It caches each thumbnail on disk under
                // "anns/" in the publisher's base directory, named after the URL's encoded path
                // with every slash removed. For example, ".../img/p/12.jpg" with encoded path
                // "/img/p/12.jpg" is stored as "imgp12.jpg".
                public Bitmap grab(String url) {
                    final File thumbCache;
                    {
                        Uri uri = Uri.parse(url);
                        thumbCache =
                                new File(Psd.newInstance(journal.publisherId()).appBaseDir(),
                                        "anns/" + uri.getEncodedPath().replaceAll("/", ""));
                    }
                    FileInputStream fis = null;
                    try {
                        // The file is created before the download. If the grab or the copy then
                        // fails, the catch deletes it, so an empty or partial file never counts as
                        // cached on the next call.
                        if (!thumbCache.exists()) {
                            thumbCache.getParentFile().mkdirs();
                            thumbCache.createNewFile();
                            InputStream is = new ContentGrabber().grab(url, headers);
                            CopyUtils.copyAndCloseStreams(is, new FileOutputStream(thumbCache));
                        }
                        fis = new FileInputStream(thumbCache);
                        return BitmapFactory.decodeStream(fis);
                    } catch (Throwable e) {
                        e.printStackTrace();
                        thumbCache.delete();
                        // Every failure, including a failed decode of a cached file, deletes the
                        // cache file and returns the bundled placeholder. This way the image view
                        // always gets a bitmap and the next load tries the network again.
                        return BitmapFactory.decodeResource(context.getResources(),
                                R.drawable.unavailable_thumb);
                    } finally {
                        if (fis != null) {
                            try {
                                fis.close();
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
            page.loadOn(DefaultCoverView.PRESENT_THUMBNAIL_EXECUTOR);
            page.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // If the edition is not on the device yet, the reader opens only after the
                    // cover's download reports that it finished.
                    if (!journal.wasDelivered()) {
                        cover.downloadJournal(new DownloadObserverAdapter() {
                            @Override
                            public void downloadFinished(File destFile) {
                                openEdition(journal, pageAnnotation.pageSetId());
                            }
                        });
                    } else {
                        openEdition(journal, pageAnnotation.pageSetId());
                    }
                }
            });
        }

        TextView text = (TextView) findViewById(R.id.annotation_text);
        text.setText(pageAnnotation.body());

        TextView title = (TextView) findViewById(R.id.annotation_title);
        title.setText(pageAnnotation.journalTitle());

        findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postOnWall();
            }
        });
    }

    /**
     * Puts the edition path, thumbnail, title and starting page set into the intent, and stores
     * the ISBN in the shared Registry before the reader starts. The context has to be an Activity,
     * because the reader is started for a result.
     */
    private void openEdition(Journal journal, long openAtPageSet) {
        Intent intent = new Intent(getContext(), ReaderActivity.class);
        intent.putExtra("editionName", journal.editionXmlPath());
        intent.putExtra("thumb_uri", journal.thumbUri());
        intent.putExtra("title", journal.title());
        intent.putExtra("open_at_page_set", openAtPageSet);
        Registry.put("isbn_key", journal.isbn());
        ((Activity) getContext()).startActivityForResult(intent, ReaderActivity.REQUEST);
    }

    public void postOnWall() {
        // Starts a new task on every call. Each tap therefore shows its own loading screen and
        // then its own chooser.
        new SharingText().executeOnExecutor(getSharings, new Void[0]);
    }

    /**
     * onPreExecute opens the loading screen on the calling thread. doInBackground asks the hosting
     * activity for the text tied to the annotation's bvId. onPostExecute closes the loading screen
     * and sends that text as plain text through a chooser.
     */
    private class SharingText extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            return context.sharingText(pageAnnotation.bvId());
        }

        @Override
        protected void onPreExecute() {
            LoadingActivity.openFor((Activity) getContext());
        }

        @Override
        protected void onPostExecute(String message) {
            LoadingActivity.closeFrom((Activity) getContext());

            final Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
            getContext().startActivity(Intent.createChooser(sendIntent, "Compartilhe a sua anotação: "));
        }
    }

    /**
     * All views share one single thread, so repeated share taps are queued and run one after
     * another.
     */
    private static final Executor getSharings = Executors.newSingleThreadExecutor();
    /**
     * Kept as the concrete activity type because sharingText is called on it, while openEdition
     * and the task reach the same object through getContext.
     */
    private final AbstractCategorizedNewstandActivity context;
    private final PageAnnotation pageAnnotation;

}
