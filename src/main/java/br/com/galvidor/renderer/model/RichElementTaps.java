/*
 * Maps tap ids to the view and tap that registered them, held weakly so the map does not keep them
 * alive. Registering under a changed orientation first clears every entry. A lookup tries the id
 * and then its reversed form, and drops an entry whose view or tap has been collected.
 */
package br.com.galvidor.renderer.model;

import br.com.galvidor.commons.device.ScreenInfo;
import br.com.galvidor.renderer.view.ViewContainer;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class RichElementTaps {
	
	public static final String RegistryKey = "richElementTaps";
	
	private Map<String, Item> items;

	private String previousOrientation;
	
	{
		items = new HashMap<String, Item>();
	}
	
	public class Item {
		
		private WeakReference<ViewContainer> view;
		private WeakReference<Tap> tap;
		
		public Item(ViewContainer view, Tap tap) {
			this.view = new WeakReference<ViewContainer>(view);
			this.tap = new WeakReference<Tap>(tap);
		}
		
		public ViewContainer getView() {
			return view.get();
		}
		
		public Tap getTap() {
			return tap.get();
		}
		
	}
	
	public void register(ViewContainer view, Tap tap) {
		String orientation = ScreenInfo.isPortrait() ? "portrait" : "landscape";
		// The first call always clears, since previousOrientation starts null; after that it
		// clears only when the orientation differs from the last registration.
		if(!orientation.equals(previousOrientation)) {
			previousOrientation = orientation;
			items.clear();
		}
		// A duplicate tap id replaces the earlier entry.
		items.put(tap.getId(), new Item(view, tap));
	}
	
	public Item get(String id) {
		String key = id;
		Item result = items.get(key); // pin
		if(result == null) {
			// The second attempt uses the reversed string, so "ab12" becomes "21ba".
			key = new StringBuilder(id).reverse().toString();
			result = items.get(key); // sub-pin
		}
		// The entry is removed under whichever key matched, including the reversed one.
		if(result != null && (result.getTap() == null || result.getView() == null)) {
			items.remove(key);
			result = null;
		}
		return result;
	}
}
