/*
 * Builds the reader's top bar from an inflated layout, tints its background from a string resource
 * and exposes the logo and bar views as public fields. setContext fills the sponsor container with
 * an advertisement fragment, and setVisibility keeps that container in step with the bar.
 */
package br.com.galvidor.reader.view.bars;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import br.com.galvidor.commons.security.CaesarCypher;
import br.com.galvidor.reader.R;
import br.com.galvidor.reader.ReaderActivity;
import br.com.galvidor.reader.application.ReaderSpec;
import br.com.galvidor.reader.content.Edition;
import br.com.galvidor.reader.fragment.AdvertisementFragment;
import br.com.galvidor.renderer.util.Size;

public class DefaultTopBarView extends RelativeLayout implements TopBarView {
	
	public ImageView logo;
	public FrameLayout topBar;

	public DefaultTopBarView(Context context) {
		super(context);
		init();
	}
	public DefaultTopBarView(Context context, Edition edition) {
		super(context);
		init();
	}
	@Override
	public void setVisibility(int visibility){
		super.setVisibility(visibility);
		// The sponsor container is shown and hidden along with the bar, so the inflated layout
		// must contain this id.
		findViewById(R.id.sponsor_fragment).setVisibility(visibility);
	}

	private void init() {
		setFocusable(true);
		
		// Inflate the layout
        LayoutInflater.from(getContext()).inflate(R.layout.default_reader_top_bar, this, true);
        topBar = (FrameLayout) findViewById(R.id.top_bar);
        logo = (ImageView) findViewById(R.id.journal_logo);
		// Color.parseColor throws IllegalArgumentException if the resource is not a valid color
		// string.
		topBar.setBackgroundColor(Color.parseColor(getContext().getString(R.string.topBarBackground)));
	}

    @Override
    public void setContext(ReaderActivity activity) {
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        AdvertisementFragment fragment = new AdvertisementFragment("https"+"://" + ReaderSpec.get().domainName() +CaesarCypher.unmess("1gljlwdosdjhv1frp1eu2ulfkUhdghu2jhwDgv[poBsxeolfdwlrqLg@") +ReaderSpec.get().publisherId()+"&device=ANDROID&version=1.0","advertisement_reader_sponser_top", Size.wrapContent());
        // replace removes any fragment already in the sponsor container, so a repeated call swaps
        // in a new advertisement instead of adding a second one; commit applies the change
        // asynchronously.
        ft.replace(R.id.sponsor_fragment, fragment);
        ft.commit();
    }
}
