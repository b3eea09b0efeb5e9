/*
 * Top bar that inflates the sponsor_logo_top_bar layout. Once setContext is called it shows the
 * sponsor logo and wires a help button that opens HelpActivity with a configuration address built
 * from the publisher id of the ReaderSpec held in the Registry.
 */
package br.com.galvidor.reader.view.bars;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import br.com.galvidor.commons.util.Registry;
import br.com.galvidor.reader.R;
import br.com.galvidor.reader.ReaderActivity;
import br.com.galvidor.reader.activity.HelpActivity;
import br.com.galvidor.reader.application.ReaderSpec;

public class SponsorLogoTopBarView extends RelativeLayout implements TopBarView {
	private final Drawable logo;
	
	private ReaderSpec spec;
	
	public SponsorLogoTopBarView(Context context, Drawable logo) {
		super(context);
		this.logo = logo;
		init();
	}
	
	/**
	 * Only delegates; unlike the bottom bars, it adjusts no child views.
	 */
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
	}
	
	private void init() {
		setFocusable(true);
		LayoutInflater.from(getContext()).inflate(R.layout.sponsor_logo_top_bar, this, true);
		
		// Looked up once here; the help click handler reads publisherId from it at click time.
		spec = (ReaderSpec) Registry.get(ReaderSpec.KEY);
	}
	
	/**
	 * The logo image and the help handler are attached only here, so the bar shows neither until
	 * this is called.
	 */
	public void setContext(ReaderActivity activity) {
		((ImageView)findViewById(R.id.logo)).setImageDrawable(this.logo);
		
		findViewById(R.id.help).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), HelpActivity.class);
				String url = "https://ads.reader-vendor.example" + "/richReader/" + "getAdsXml" + "?publicationId=" + spec.publisherId() + "&device=IPAD&version=1.0";    
				intent.putExtra("config_xml_url", url);
				intent.putExtra("advertise_id", "advertisement_content_about");
			    getContext().startActivity(intent);
			}
		});
	}
	
}
