/*
 * Hosts an advertisement screen: it builds an AdvertisementFragment either from a direct
 * "bundle_url" extra or from a config id plus advertisement id, places it in R.id.container, and
 * closes itself when the fragment reports close. The fragment fills its parent only on normal-size
 * screens when the active ReaderSpec is the smart version; otherwise it wraps its content. On
 * close, on back press and on destroy, the "last_object_clicked" preference is reset to an empty
 * string.
 */
package br.com.galvidor.reader.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import br.com.galvidor.commons.device.ScreenInfo;
import br.com.galvidor.commons.util.Command;
import br.com.galvidor.reader.R;
import br.com.galvidor.reader.application.ReaderSpec;
import br.com.galvidor.reader.fragment.AdvertisementFragment;
import br.com.galvidor.renderer.util.Size;

public class HelpActivity extends FragmentActivity {

	public static final String TAG = "HelpActivity";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String url = getIntent().getStringExtra("bundle_url");
		String id = getIntent().getStringExtra("config_xml_url");
		String advertise_id = getIntent().getStringExtra("advertise_id");
		
		
		setContentView(R.layout.helpn);
		

		
		
		
		AdvertisementFragment fragment ; 
		// A non-null URL takes priority; only when it is absent are the config id and
		// advertisement id used, and either may itself be null.
		if(url != null){
			
			if(ScreenInfo.isNormal() && ReaderSpec.get().isSmartVersion())
				fragment = new AdvertisementFragment(url, Size.matchParent());
			else 
				fragment = new AdvertisementFragment(url, Size.wrapContent());

		}else{
			if(ScreenInfo.isNormal() && ReaderSpec.get().isSmartVersion())
				fragment = new AdvertisementFragment(id,advertise_id, Size.matchParent());
			else
				fragment = new AdvertisementFragment(id, advertise_id, Size.wrapContent());
		}
		
		
		
		final FragmentManager fragmentManager = getSupportFragmentManager();
		// If the container already holds an AdvertisementFragment, such as one restored after
		// recreation, the newly built one is dropped and the existing one is kept, so the
		// container never gets a second copy.
		if (fragmentManager.findFragmentById(R.id.container) instanceof AdvertisementFragment) {
			fragment = (AdvertisementFragment) fragmentManager.findFragmentById(R.id.container);
		} else {
			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.add(R.id.container, fragment);
			ft.commit();
		}
		
		// The callback is attached to whichever instance ended up in the container, so the close
		// handling works for a restored fragment too.
		fragment.doOnClose(new Command() {
			@Override
			public void execute() {
				enable_click();
				finish();
			}
		});
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		enable_click();
	}
	
	@Override
	public void onBackPressed() {
		
		super.onBackPressed();
		enable_click();
	}
	
	
	/**
	 * Uses commit() rather than apply(), so the reset is written before returning; running it
	 * twice, as close followed by destroy does, leaves the same empty value.
	 */
	public void enable_click(){
		SharedPreferences settings = getApplicationContext().getSharedPreferences("_prefs",  Activity.MODE_PRIVATE);;
		SharedPreferences.Editor edit = settings.edit();
		edit.putString("last_object_clicked", "");
		edit.commit();
	}
	
	
	
}
