/*
 * A second shelf cell layout with a name, a subtitle, a price label and buy, details and sign
 * buttons around a DefaultCoverView. The constructor inflates the layout, keeps the widgets, hides
 * details and hides sign unless ShelfSpec allows it. setJournal fills the labels, binds the cover
 * and picks the price label text. The getters and listener setters let callers restyle the cell or
 * rewire its buttons after it is built. Download calls from JournalView are passed to the cover.
 */
package br.com.galvidor.shelves.view;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.galvidor.commons.image.BitmapTransformer;
import br.com.galvidor.commons.util.Command;
import br.com.galvidor.commons.util.Observer;
import br.com.galvidor.renderer.factory.DownloadObserver;
import br.com.galvidor.shelves.R;
import br.com.galvidor.shelves.activity.AbstractNewsstandActivity;
import br.com.galvidor.shelves.application.JournalCoverTransformerFactory;
import br.com.galvidor.shelves.application.ShelfSpec;
import br.com.galvidor.shelves.content.Journal;
import br.com.galvidor.shelves.content.LockedContent;
import br.com.galvidor.shelves.integrator.JournalView;

public class TitledJournalView2 extends LinearLayout implements JournalView {

    private final TextView dateHeader, subtitleHeader, priceView;
    private final DefaultCoverView cover;
    private Journal journal;
    private Button buyContent, details, signButton;
    public BitmapTransformer coverTransformer;

    public TitledJournalView2(Context context) {
        this(context, JournalCoverTransformerFactory.getJournalCoverTransformer(context));
    }

    public TitledJournalView2(Context context,
                              BitmapTransformer journalCoverTransformer) {
        super(context);
        this.coverTransformer = journalCoverTransformer;
        setOrientation(VERTICAL);
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.journal2, this, true);

        dateHeader = (TextView) findViewById(R.id.name);
        subtitleHeader = (TextView) findViewById(R.id.subtitle);
        priceView = (TextView) findViewById(R.id.price);
        signButton = (Button) findViewById(R.id.sign_button);

        dateHeader.setTextColor(Color.parseColor("#979797"));
        subtitleHeader.setTextColor(Color.parseColor("#FFFFFF"));

        cover = (DefaultCoverView) findViewById(R.id.cover_view);

        buyContent = (Button) findViewById(R.id.buy_content);
        details = (Button) findViewById(R.id.details);
        // Details starts hidden, even though the listener below opens the description dialog. A
        // caller has to make it visible, through getDetails for example, for that listener to be
        // reachable.
        details.setVisibility(GONE);

        cover.setDownloadedBitmapTransformation(journalCoverTransformer);
        // Both listeners read the journal field when the tap happens, and both need the context to
        // be an AbstractNewsstandActivity.
        cover.setDownloadedClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((AbstractNewsstandActivity) getContext()).openInReader(journal);
            }
        });

        details.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((AbstractNewsstandActivity) getContext()).showDescriptionDialog(journal, cover);
            }
        });

        cover.setBuyView((TextView) findViewById(R.id.buy_content));

        if (!ShelfSpec.get().hasSign()) {
            signButton.setVisibility(GONE);
        }

        // The background color set next replaces this drawable as the view's background.
        setBackgroundResource(R.drawable.shelf_cover_footer);
        setBackgroundColor(Color.TRANSPARENT);
    }

    public void setCoverListener(View.OnClickListener onClickListener) {
        cover.setOnClickListener(onClickListener);
    }

    /**
     * Replaces the description-dialog listener set in the constructor.
     */
    public void setButtonDetailListener(View.OnClickListener onClickListener) {
        details.setOnClickListener(onClickListener);
    }

    public View inflateLayout(Context context, int layout) {
        LayoutInflater infater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return infater.inflate(layout, this, true);
    }

    public Journal getJournal() {
        return journal;
    }

    public TextView getDateHeader() {
        return dateHeader;
    }

    public Button getDetails() {
        return details;
    }

    public Button getBuyContent() {
        return buyContent;
    }

    public Button getSignButton() {
        return signButton;
    }

    public TextView getSubtitleHeader() {
        return subtitleHeader;
    }

    public TextView getPriceView() {
        return priceView;
    }

    /**
     * Puts the day straight in front of the title with nothing between them: "Mon " and "Daily"
     * give "Mon Daily". setJournal has to have stored a non-null journal first.
     */
    public void addDayOfWeek(final String dayOfWeek) {
        dateHeader.setText(String.format("%s%s", dayOfWeek, journal.title()));
    }

    @Override
    public void journalAvailableForDownloadAgain() {
        cover.journalAvailableForDownloadAgain();
    }

    /**
     * With null, the cell's labels, cover and buy button are hidden and the field is cleared. The
     * price label keeps whatever text it had.
     */
    public void setJournal(final Journal journal, Observer downloadObserver) {
        this.journal = journal;
        if (journal == null) {
            dateHeader.setVisibility(INVISIBLE);
            subtitleHeader.setVisibility(INVISIBLE);
            cover.setVisibility(INVISIBLE);
            findViewById(R.id.buy_content).setVisibility(INVISIBLE);
        } else {
            dateHeader.setVisibility(VISIBLE);
            subtitleHeader.setVisibility(VISIBLE);
            cover.setVisibility(VISIBLE);
            dateHeader.setText(journal.title());
            subtitleHeader.setText(journal.subtitle());

            cover.setJournal(journal, downloadObserver);
            // These checks run in order and each match overwrites the one before. For example,
            // with a null price, authentication on, no in-app purchase and content unlocked, the
            // label ends on liberado_price.
            if (journal.price() == null) {
                priceView.setText(R.string.no_price);
            }
            if (ShelfSpec.get().hasAuthentication() && !ShelfSpec.get().hasInAppPurchase()) {
                priceView.setText(R.string.restrict_price);
            }
            if (LockedContent.newInstance().isContentUnlocked()) {
                priceView.setText(R.string.liberado_price);
            }
            // When the cover later reports a locked state, the price label (the same view as
            // priceView) shows the journal's own price, replacing the text set above.
            cover.onLockedState(new Command() {
                public void execute() {
                    final TextView buyView = (TextView) findViewById(R.id.price);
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

    public Journal journal() {
        return cover().journal();
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
    }
}
