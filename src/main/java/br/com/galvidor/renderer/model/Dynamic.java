/*
 * Pairs a landscape page and a portrait page under one id, and picks one of them by the current
 * screen orientation when a view is built. setRoot passes the owning advertise to whichever pages
 * are set. Equality and hashing cover both pages and the id.
 */
package br.com.galvidor.renderer.model;

import android.content.Context;

import br.com.galvidor.commons.device.ScreenInfo;
import br.com.galvidor.renderer.integrator.AnnotationsManager;
import br.com.galvidor.renderer.view.PageView;

/**
 * Represents the ad to be show. A ad for each orientation.
 */
public class Dynamic implements Page {
	
	/**
	 * Identifier for this instance of dynamic ad.
	 */
	private String id;
	
	/**
	 * Ad to be show on landscape orientation.
	 */
	private RichPage adLand;
	
	/**
	 * Ad to be show on portrait orientation.
	 */
	private RichPage adPort;

	public void setId(String id) {
		this.id = id;
	}
	
	public void setLandscapePage(RichPage adLand) {
		this.adLand = adLand;
	}
	
	public void setPortraitPage(RichPage adPort) {
		this.adPort = adPort;
	}
	
	public RichPage landscapePage() {
		return adLand;
	}
	
	public RichPage portraitPage() {
		return adPort;
	}

	public String getId() {
		return id;
	}
	
	@Override
	public PageView newView(Context context, AnnotationsManager mng) {
		// Unlike Advertise.newView, there is no empty-page fallback here: the page for the current
		// orientation must be set, or this call throws NullPointerException.
		return ScreenInfo.isLandscape() ? 
				landscapePage().newView(context, mng) : portraitPage().newView(context, mng);
	}
	
	/**
	 * Null pages are skipped, so this is fine to call when only one orientation page is set.
	 */
	public void setRoot(Advertise advertise) {
		if(landscapePage() != null) {
			landscapePage().setRoot(advertise);
		}
		if(portraitPage() != null) {
			portraitPage().setRoot(advertise);
		}
	}
	
	/**
	 * Uses the same three fields as equals, so equal instances hash alike; for example, with both
	 * pages and the id null the result is 31*(31*(31*1+0)+0)+0 = 29791.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((adLand == null) ? 0 : adLand.hashCode());
		result = prime * result + ((adPort == null) ? 0 : adPort.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Dynamic other = (Dynamic) obj;
		if (adLand == null) {
			if (other.adLand != null)
				return false;
		} else if (!adLand.equals(other.adLand))
			return false;
		if (adPort == null) {
			if (other.adPort != null)
				return false;
		} else if (!adPort.equals(other.adPort))
			return false;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}

}
