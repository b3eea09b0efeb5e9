/*
 * Dialog offering an edition for purchase, with its cached cover thumbnail and price. The journal
 * constructor stores the thumbnail path, id, price and product in the arguments bundle, onCreate
 * decodes the thumbnail and reads the price from it, and onCreateView wires the buttons. Confirm
 * records the request, dismisses and calls buy on the hosting AbstractDefaultNewsstandActivity,
 * while subscribe starts the subclass's login screen.
 */
package br.com.galvidor.shelves.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.galvidor.commons.analytics.AnalyticsTracker;
import br.com.galvidor.commons.image.Decoder;
import br.com.galvidor.shelves.R;
import br.com.galvidor.shelves.content.Journal;

import java.io.File;

public abstract class BuyJournalDialogFragment extends DialogFragment {
	
	public static final int REQUEST = 30;

	/**
	 * Needed when the framework re-creates the fragment; everything it uses comes from the
	 * arguments bundle, which survives re-creation.
	 */
	public BuyJournalDialogFragment() {}
	
	private Bitmap thumbnail;
	
	private String price;
	
	private Button subscrib;
	
	protected BuyJournalDialogFragment(Journal journal) {
		Bundle args = new Bundle();
		args.putString("thumbnail", journal.cachedThumb().getAbsolutePath());
		args.putLong("journalId", journal.id());
		args.putString("price", journal.price());
		args.putString("product", journal.product());
		
		this.setArguments(args);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		thumbnail = Decoder.decodeImage(new File(getArguments().getString("thumbnail")));
		price = getArguments().getString("price");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		View v = inflater.inflate(R.layout.buy_journal, container, false);
		
		final TextView price_btn = (TextView) v.findViewById(R.id.buy_price);
		final ImageView thumbnailView = (ImageView) v.findViewById(R.id.sale_thumb);
		subscrib = (Button) v.findViewById(R.id.subscriber);
			
		thumbnailView.setImageBitmap(thumbnail);
		// A missing price shows a fixed placeholder text instead.
		if(price != null)
			price_btn.setText(price);
		else
			price_btn.setText("$ 0.00 *");
		
		// The product id is read from the arguments, and the host activity must be an
		// AbstractDefaultNewsstandActivity for the cast to hold.
		v.findViewById(R.id.confirm_buy).setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				AnalyticsTracker.getInstance().purchaseRequest(getArguments().getString("product"));
				dismiss();
				((AbstractDefaultNewsstandActivity) getActivity()).buy(getArguments().getString("product"));
			}});
		
		subscrib.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// Started from the activity rather than the fragment, so the login result goes to
				// the activity under EglLoginActivity.REQUEST_LOGIN.
				getActivity().startActivityForResult(
						new Intent(getActivity(), customLoginActivityClass()), 
						EglLoginActivity.REQUEST_LOGIN);
				dismiss();
			}});
		
		return v;
	}
	
	protected abstract Class<? extends AbstractLoginActivity> customLoginActivityClass();
}
