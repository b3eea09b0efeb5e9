/*
 * Shows a journal's details in a dialog with no title bar and one action button. The two-argument
 * constructor copies the journal's fields into the arguments bundle, onCreate reads them back and
 * decodes the cached thumbnail file, and onCreateView binds them to the layout. Tapping the button
 * closes the dialog and then hands control to the cover view passed in, when there is one.
 */
package br.com.galvidor.shelves.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.galvidor.commons.image.Decoder;
import br.com.galvidor.commons.util.StringUtils;
import br.com.galvidor.shelves.R;
import br.com.galvidor.shelves.content.Journal;
import br.com.galvidor.shelves.content.LockedContent;
import br.com.galvidor.shelves.view.DefaultCoverView;

import java.io.File;

/**
 * Lint flags fragments that have a constructor with arguments; this annotation silences that check
 * for the two-argument constructor below.
 */
@SuppressLint("ValidFragment")
public class JournalDescriptionFragment extends DialogFragment {
	
	private Bitmap thumbnail;
	private String description; 
	private String metaInfo;
	private String price;
	private String title;
	private String author;
	private Journal journal;
	private DefaultCoverView cover;
	
	/**
	 * The framework recreates fragments through this constructor, which leaves journal and cover
	 * null; the restored arguments bundle still lets onCreate fill the fields, but the button then
	 * only dismisses.
	 */
	public JournalDescriptionFragment() {
	}
		
	public JournalDescriptionFragment(Journal _journal, DefaultCoverView _cover) {
		this.journal = _journal;
		this.cover = _cover;
		Bundle args = new Bundle();
		// The bundle holds the thumbnail's file path, not the bitmap, and every key here must
		// match the key onCreate reads back.
		args.putString("thumbnail", journal.cachedThumb().getAbsolutePath());
		args.putLong("journalId", journal.id());
		args.putString("title", journal.title());
		args.putString("description", journal.description());
		args.putString("metaInfo", journal.metaInfo());
		args.putString("author", journal.author());
		args.putString("price", journal.price());
		this.setArguments(args);
	}
	
	public static final int REQUEST = 30;
	public static final String TAG = "description_dialog_fragment";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The bitmap is decoded once per fragment creation and kept in a field for onCreateView.
		thumbnail = Decoder.decodeImage(new File(this.getArguments().getString("thumbnail")));
		title = this.getArguments().getString("title");
		description = this.getArguments().getString("description");
		metaInfo = this.getArguments().getString("metaInfo");
		price = this.getArguments().getString("price");
		author = this.getArguments().getString("author");
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// As wide as the screen, so the title and the description wrap there. Set once shown, since
		// the dialog's content sets a floating window to wrap its content.
		this.getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// requestFeature has to run before the dialog's content is set, so it comes ahead of
		// inflating the layout.
		this.getDialog().getWindow().requestFeature(
				Window.FEATURE_NO_TITLE);
		View v  = inflater.inflate(R.layout.journal_details, container,
				false);
		
		TextView journal_name = (TextView) v.findViewById(R.id.edition_name);
		TextView journal_desc = (TextView) v.findViewById(R.id.description);
		TextView journal_metaInfo = (TextView) v.findViewById(R.id.meta_info);
		TextView journal_author = (TextView) v.findViewById(R.id.author);
		
		ImageView thumbnailView = (ImageView) v.findViewById(R.id.journal_thumb);
		
		Button openJournal = (Button) v.findViewById(R.id.open_journal);
		
		thumbnailView.setImageBitmap(thumbnail);
		
		journal_name.setText(title);
		// The description is HTML markup rendered through Html.fromHtml, and the movement method
		// set below lets a long text scroll inside its own box.
		journal_desc.setText(Html.fromHtml(description));
		journal_metaInfo.setText("ISBN:  " + metaInfo);
		journal_author.setText(author);
		journal_desc.setMovementMethod(new ScrollingMovementMethod());
		
		// While content is locked the button shows the price, for example a price string such as
		// "4,90"; once unlocked it shows "Ler".
		if(!LockedContent.newInstance().isContentUnlocked()){
			openJournal.setText(price);
		} else {
			openJournal.setText("Ler");
		}
		
		// A free edition (no price) overrides the lock check, so the button always reads "Ler" in that case.
		if(StringUtils.isEmpty(price)){
			openJournal.setText("Ler");
		}
		
		openJournal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v("DEBUG", "-"+cover);
				// The dialog is dismissed first, then goAction runs, so the cover acts with the
				// dialog already gone.
				JournalDescriptionFragment.this.dismiss();
				if (cover != null) {
					cover.goAction();
				}
			}
		});
		return v;
	}
}
