/*
 * Default shelf tile for a journal: a title header above a cover view, on a shelf background. It
 * implements JournalView by passing download calls straight to the DefaultCoverView. A click on a
 * downloaded cover opens the reader for the journal's edition and logs the opening with analytics.
 * setJournal must run before that click, because the listener reads the stored journal.
 */
package br.com.galvidor.shelves.view;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.galvidor.commons.analytics.AnalyticsTracker;
import br.com.galvidor.commons.image.BitmapTransformer;
import br.com.galvidor.commons.util.Observer;
import br.com.galvidor.commons.util.Validate;
import br.com.galvidor.reader.ReaderActivity;
import br.com.galvidor.renderer.factory.DownloadObserver;
import br.com.galvidor.shelves.R;
import br.com.galvidor.shelves.application.JournalCoverTransformerFactory;
import br.com.galvidor.shelves.content.Journal;
import br.com.galvidor.shelves.integrator.JournalView;

public class DefaultJournalView extends LinearLayout implements JournalView {
  
  private final TextView dateHeader;
  private final DefaultCoverView cover;
  private Journal journal;
  
  public DefaultJournalView(Context context){
    // When no transformer is given, one is taken from JournalCoverTransformerFactory for this
    // context.
    this(context, JournalCoverTransformerFactory.getJournalCoverTransformer(context));
  }
  public DefaultJournalView(Context context, BitmapTransformer coverTransformer) {
    super(context);
    
    setOrientation(LinearLayout.VERTICAL);
    
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.journal, this, true);
    
    dateHeader = (TextView) findViewById(R.id.thumbnailTitle);
    cover = (DefaultCoverView) findViewById(R.id.cover_view);
    cover.setDownloadedBitmapTransformation(coverTransformer);
    
    // The reader is started without a result and with no page to open at. The analytics event
    // records a free opening, with an empty string and the journal's tag as its other arguments.
    cover.setDownloadedClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent data = new Intent(getContext(), ReaderActivity.class);
        data.putExtra("editionName", journal.editionXmlPath());
        getContext().startActivity(data);
        
        AnalyticsTracker.getInstance().libraryOpenEdition(AnalyticsTracker.PurchaseType.FREE, "", journal.tagGA());
      }
    });
    
    setBackgroundResource(R.drawable.prateleirap);
  }

  @Override public void journalAvailableForDownloadAgain() {
    cover.journalAvailableForDownloadAgain();
  }
  
  /**
   * Validate requires both arguments to be non-null. The title goes into the header, and the
   * journal and observer go to the cover view.
   */
  @Override
  public void setJournal(Journal journal, Observer downloadObserver) {
    this.journal = journal;
    Validate.notNull(journal, "journal cannot be null");
    Validate.notNull(downloadObserver, "adapter cannot be null");
    this.journal = journal;

    dateHeader.setText(journal.title());
    cover.setJournal(journal, downloadObserver);
  }

  @Override public void downloadJournal(DownloadObserver downloadObserver) {
    cover.downloadJournal(downloadObserver);
  }
  
  @Override public void stopDownloadingJournal() {
    cover.stopDownloadingJournal();
  }
  
  @Override public DefaultCoverView cover() { return cover; }
  /**
   * Returns the cover view's journal rather than the field set in setJournal.
   */
  @Override public Journal journal() { return cover().journal(); }
}
