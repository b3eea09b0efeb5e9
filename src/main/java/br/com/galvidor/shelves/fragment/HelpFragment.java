/*
 * Shows the help image for the current screen orientation. Each image is decoded from resources
 * once and kept in a process-wide bitmap cache keyed by orientation, so later views reuse it.
 */
package br.com.galvidor.shelves.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import br.com.galvidor.commons.device.ScreenInfo;
import br.com.galvidor.commons.image.BitmapInMemoryCache;
import br.com.galvidor.shelves.R;

public class HelpFragment extends Fragment {
	private static final String HELP_IMAGE_KEY_PORTRAIT = "help_image_key_portrait";
 
	private static final String HELP_IMAGE_KEY_LANDSCAPE = "help_image_key_landscape";
	private static final BitmapInMemoryCache BITMAP_CACHE = BitmapInMemoryCache.get();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ImageView helpView = (ImageView)inflater.inflate(R.layout.help, null);

		Bitmap helpImage = null;
		
		// When the screen reports neither orientation, helpImage stays null and the view shows no
		// image.
		if(ScreenInfo.isPortrait()){
			helpImage = BITMAP_CACHE.get(HELP_IMAGE_KEY_PORTRAIT);
			if(helpImage == null){
				helpImage = BitmapFactory.decodeResource(getResources(), R.drawable.help_portrait_);
				// putIfAbsent keeps whichever bitmap was cached first when two views decode at the
				// same time.
				BITMAP_CACHE.putIfAbsent(HELP_IMAGE_KEY_PORTRAIT, helpImage);
			}
		}else if(ScreenInfo.isLandscape()){
			helpImage = BITMAP_CACHE.get(HELP_IMAGE_KEY_LANDSCAPE);
			if(helpImage == null){
				helpImage = BitmapFactory.decodeResource(getResources(), R.drawable.help_landscape_);
				BITMAP_CACHE.putIfAbsent(HELP_IMAGE_KEY_LANDSCAPE, helpImage);
			}
		}
		
		helpView.setImageBitmap(helpImage);
		return helpView;
	}
}
