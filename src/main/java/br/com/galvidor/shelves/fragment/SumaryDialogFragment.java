/*
 * Dialog that shows a journal's summary: a WebView filled from an HTML template supplied by the
 * host activity, plus a centered magazine view for the same journal. The journal travels in the
 * arguments Bundle and is read back in onCreate, together with the host activity. onCreateView and
 * html() depend on both, so they need onCreate to have run first.
 */
package br.com.galvidor.shelves.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import br.com.galvidor.commons.util.Observer;
import br.com.galvidor.commons.view.util.LayoutParamsFactory;
import br.com.galvidor.shelves.R;
import br.com.galvidor.shelves.activity.ScrollableNewsstandActivity;
import br.com.galvidor.shelves.content.Journal;
import br.com.galvidor.shelves.view.HtmlMagazineView;
import br.com.galvidor.shelves.view.HtmlMagazineView.AuxMode;
import br.com.galvidor.shelves.view.HtmlMagazineView.DescriptionMode;

import java.util.regex.Matcher;

public class SumaryDialogFragment extends DialogFragment {
    
    /**
     * Argument key for the Parcelable journal: the constructor writes it and onCreate reads it.
     */
    public static final String JOURNAL = "config_xml_url";
    
    public static final String TAG = "sumary_dialog_fragment";
    
    private ScrollableNewsstandActivity activity;
    private Journal journal;
    
    /**
     * Empty constructor for the framework to recreate the dialog from its saved arguments.
     */
    public SumaryDialogFragment() {
    }
    
    public SumaryDialogFragment(Journal journal) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(JOURNAL, journal);
        setArguments(bundle);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        journal =  getArguments().getParcelable(JOURNAL);
        activity = (ScrollableNewsstandActivity) getActivity();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Window features are requested while the dialog is being created, before any content view
        // is set, as the platform requires.
        getDialog().getWindow().requestFeature(Window.FEATURE_PROGRESS);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.sumary, null);
        WebView description = (WebView) layout.findViewById(R.id.html);
        description.loadDataWithBaseURL(null, html(), "text/html", "utf-8", null);
        // Uses the title layout with the summary description and the auxiliary area hidden.
        HtmlMagazineView magazineView = new HtmlMagazineView((ScrollableNewsstandActivity) getActivity(), activity.descriptionTitleHtmlLayout(), DescriptionMode.SUMARY, AuxMode.HIDDEN);
        // The host activity must also implement Observer, or this cast fails.
        magazineView.setJournal(journal, (Observer) getActivity());
        
        RelativeLayout.LayoutParams lp = LayoutParamsFactory.newWrapRelative();
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, -1); //alinha o filho no centro do pai
        ((RelativeLayout) layout.findViewById(R.id.magazine_container)).addView(magazineView, lp);
        
        return layout;
    }
    
    /**
     * Fills the template's first %@ with the subtitle and the next one with the description; for
     * example, "<h1>%@</h1><p>%@</p>" becomes the subtitle in h1 and the description in p, and if
     * there are fewer markers the extra text is simply not inserted.
     */
    private String html() {
        String html = activity.descriptionHtmlLayout();
        // texts are inserted literally, so '$' and '\' in them are not treated as group references
        return html.replaceFirst("%@", Matcher.quoteReplacement(journal.subtitle())).replaceFirst("%@", Matcher.quoteReplacement(journal.description()));        
    }
}
