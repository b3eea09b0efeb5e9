/*
 * A shelf cell that shows one journal's title above its cover, backed by a DefaultCoverView.
 * setJournal either hides the title, cover and buy view when the journal is null, or fills them in
 * and registers what the buy view shows once the cover reports a locked state. JournalView
 * download calls are passed straight to the cover. A tap on a downloaded cover asks the hosting
 * AbstractNewsstandActivity to open the journal.
 */
package br.com.galvidor.shelves.view;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.galvidor.commons.image.BitmapTransformer;
import br.com.galvidor.commons.util.Command;
import br.com.galvidor.commons.util.Observer;
import br.com.galvidor.renderer.factory.DownloadObserver;
import br.com.galvidor.shelves.R;
import br.com.galvidor.shelves.activity.AbstractNewsstandActivity;
import br.com.galvidor.shelves.application.JournalCoverTransformerFactory;
import br.com.galvidor.shelves.content.Journal;
import br.com.galvidor.shelves.integrator.JournalView;

public class TitledJournalView extends LinearLayout implements JournalView {

    private final TextView dateHeader;
    private final DefaultCoverView cover;
    private Journal journal;

    public TitledJournalView(Context context) {
        // Takes its cover transformer from the application factory. The second constructor lets a
        // caller supply its own.
        this(context, JournalCoverTransformerFactory.getJournalCoverTransformer(context));
    }

    public TitledJournalView(Context context,
                             BitmapTransformer journalCoverTransformer) {
        super(context);
        setOrientation(VERTICAL);
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.journal, this, true);

        dateHeader = (TextView) findViewById(R.id.thumbnailTitle);
        dateHeader.setTextColor(Color.parseColor("#FFFFFF"));

        cover = (DefaultCoverView) findViewById(R.id.cover_view);
        cover.setDownloadedBitmapTransformation(journalCoverTransformer);
        // Reads the journal field when the tap happens, so it always opens whatever journal
        // setJournal stored last. The context has to be an AbstractNewsstandActivity.
        cover.setDownloadedClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((AbstractNewsstandActivity) getContext()).openInReader(journal);
            }
        });
        cover.setBuyView((TextView) findViewById(R.id.buy_content));

        setBackgroundResource(R.drawable.shelf_middle);
    }

    @Override
    public void journalAvailableForDownloadAgain() {
        cover.journalAvailableForDownloadAgain();
    }

    /**
     * Passing null clears the field and hides the cell but leaves the cover's state alone. The
     * locked-state command captures this journal, so the buy button shows its price with the sale
     * background.
     */
    public void setJournal(final Journal journal, Observer downloadObserver) {
        this.journal = journal;
        if (journal == null) {
            dateHeader.setVisibility(INVISIBLE);
            cover.setVisibility(INVISIBLE);
            findViewById(R.id.buy_content).setVisibility(INVISIBLE);
        } else {
            dateHeader.setVisibility(VISIBLE);
            cover.setVisibility(VISIBLE);
            dateHeader.setText(journal.title());
            cover.setJournal(journal, downloadObserver);
            cover.onLockedState(new Command() {
                public void execute() {
                    final TextView buyView = (TextView) findViewById(R.id.buy_content);
                    buyView.setBackgroundResource(R.drawable.bt_sale);
                    buyView.setText(journal.price());
                }
            });
        }
    }

    @Override
    public void downloadJournal(DownloadObserver downloadObserver) {
        cover.downloadJournal(downloadObserver);
    }

    @Override
    public void stopDownloadingJournal() {
        cover.stopDownloadingJournal();
    }

    public DefaultCoverView cover() {
        return cover;
    }

    /**
     * Asks the cover for its journal rather than returning the field set by setJournal.
     */
    public Journal journal() {
        return cover().journal();
    }
}
