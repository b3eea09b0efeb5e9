/*
 * Abstract configuration for one shelf app, fetched from the Registry under KEY through get().
 * Subclasses provide identity, URLs, layout resources and feature flags. requestHeaders() joins
 * the subclass's publication-request headers with the security headers built here from device
 * hashes, the auth token and the user agent. Public mutable fields hold session data (token,
 * cookie, credentials) and paging state that other code reads and writes directly.
 */
package br.com.galvidor.shelves.application;

import android.util.Pair;

import br.com.galvidor.commons.device.DeviceInfo;
import br.com.galvidor.commons.security.MD5;
import br.com.galvidor.commons.util.ArrayUtils;
import br.com.galvidor.commons.util.Registry;
import br.com.galvidor.shelves.R;
import br.com.galvidor.shelves.activity.AbstractDefaultNewsstandActivity;
import br.com.galvidor.shelves.activity.AbstractNewsstandActivity;

import org.json.JSONObject;

public abstract class ShelfSpec {

	public static final String KEY = "ShelfSpec";
	/**
	 * Builds four headers, passed in this order: per-app device id, global device id (MD5 of the
	 * MAC address), authToken and User-Agent. The token field is read on each call, so a new token
	 * applies to the next request built.
	 */
	public Pair<String,String>[] securityHeaders()
	{
		Pair<String,String> UniqueDeviceIdentifier = new Pair<String,String>("UniqueDeviceIdentifier", uuid());
		Pair<String,String> UniqueDeviceGlobalIdentifier = new Pair<String,String>("UniqueDeviceGlobalIdentifier", MD5.hash(DeviceInfo.getMacAddress()));
		Pair<String,String> userAgent = new Pair<String,String>("User-Agent", userAgent());
		Pair<String,String> userToken = new Pair<String,String>("authToken", token); 
		return ArrayUtils.wrapAsArray(UniqueDeviceIdentifier, UniqueDeviceGlobalIdentifier, userToken, userAgent);
	}

	/**
	 * Uses display names from the default locale, not ISO codes, so the last part reads like
	 * "English_Brazil" rather than "en_BR".
	 */
	public String userAgent() {
		StringBuilder result = new StringBuilder();
		// <name> <version> (Android; <device> <release>; <language>_<country>)
		//@format:off
		result.append(applicationName()).append(" ");
		result.append(applicationVersion()).append(" (Android; ");
		result.append(android.os.Build.DEVICE).append(" ");
		result.append(android.os.Build.VERSION.RELEASE).append("; ");
		result.append(java.util.Locale.getDefault().getDisplayLanguage()).append("_");
		result.append(java.util.Locale.getDefault().getDisplayCountry()).append(")");
		//@format:on
		return result.toString();
	}
	
	/**
	 * Hashes the application name together with the MAC address, so two apps on one device get
	 * different ids; UniqueDeviceGlobalIdentifier hashes the MAC alone and is the same for both.
	 */
	public String uuid() {
		return MD5.hash(applicationName() + DeviceInfo.getMacAddress());
	}
	
	public abstract String name();
	public abstract long publisherId();
	public abstract boolean hasAuthentication();
	public abstract String applicationName();
	public abstract String applicationVersion();
	
	public abstract String publicationXmlUrl(long publisherId);
	public abstract String editionXmlUrl(long publisherId);
	
	protected abstract Pair<String,String>[] headerToRequestPublicationXml();
	/**
	 * Subclass headers fill the start of the array and the security headers follow. For example,
	 * two subclass headers plus the four security headers give six entries, with the security
	 * headers at indices 2 to 5.
	 */
	public Pair<String, String>[] requestHeaders() {
		Pair<String, String>[] headerToRequestPublicationXml = headerToRequestPublicationXml();
		Pair<String, String>[] securityHeaders = securityHeaders();
		@SuppressWarnings("unchecked")
		Pair<String,String>[] result = new Pair[headerToRequestPublicationXml.length+securityHeaders.length];
		for (int i = 0; i < headerToRequestPublicationXml.length; i++) 
			result[i] = headerToRequestPublicationXml[i]; 
		for (int i = 0; i < securityHeaders.length; i++) 
			result[i+headerToRequestPublicationXml.length] = securityHeaders[i]; 
		return result;
	}
	/**
	 * ShelfApplication reads the same registry entry in onCreate.
	 */
	public static ShelfSpec get()
	{
		return (ShelfSpec) Registry.get(KEY);
	}



	/**
	 * Sets the shelf logo by a URI.
	 * @param _url the shelf logo URI.
	 */
	public void setShelfLogo(final String _url)
	{
		this.shelfLogo = _url;
	}

	public boolean hasSign()
	{
		return false;
	}

	public abstract boolean logonActivityChecking();

	/**
	 * Custom newsstand activity class; null when none is set.
	 */
	public Class<? extends AbstractNewsstandActivity> newsstandActivityClass()
	{
		return null;
	}

	public abstract boolean hasCookie();
	/**
	 * Public mutable session fields; securityHeaders sends token as authToken.
	 */
	public String token;
	public String cookie;
	public String credentials;
	public String userLogin;
	public String shelfLogo;
	public AbstractDefaultNewsstandActivity newsstandActivity;
	public JSONObject cactusData;
	public int logonActivtyLimit;
	public boolean logonActivityChecking;
	public abstract boolean logonAutoShow();
	public abstract void setCustomListener(CustomListener customListener);
	public abstract void reportChanged(String url);
	public interface CustomListener
	{
		public  void alert(String transaction);
	}
	public abstract int getNumberColumns();
	public abstract int getShelfBackgroundResource();
	public abstract boolean hasInAppPurchase();
	/**
	 * The left, center and right shelf pieces all default to the same footer drawable; subclasses
	 * override them to differ.
	 */
	public int getShelfLeft()
	{
		return R.drawable.shelf_cover_footer;
	}
	public int getShelfCenter()
	{
		return R.drawable.shelf_cover_footer;
	}
	public int getShelfRight()
	{
		return R.drawable.shelf_cover_footer;
	}
	public abstract int getShelfSeparatorResource();
	/**
	 * Paging and filter state shared through this spec; the page starts at 1 and isLastPage starts
	 * false.
	 */
	public int currentPage=1;
	public String period;
	public String search;
	public boolean isLastPage=false;
	public int pageNumber;
	public int pageCount;
	public int delBtnBg()
	{
		return R.drawable.dpbutton;
	}

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }
	public boolean hasRefreshButton()
	{
		return false;
	}

	public boolean showOnlyUserContentInShelfIfOffline() {
		return true;
	}

	public boolean hasLibraryNames() {
		return false;
	}

	public boolean landscapeOnly()
	{
		return false;
	}

    /**
     * Same hash as the UniqueDeviceGlobalIdentifier header; ShelfApplication passes it to
     * analytics at startup.
     */
    public String UniqueDeviceGlobalIdentifier() {
        return MD5.hash(DeviceInfo.getMacAddress());
    }
}
