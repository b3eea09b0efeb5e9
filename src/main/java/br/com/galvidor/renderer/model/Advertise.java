package br.com.galvidor.renderer.model;

import android.content.Context;

import br.com.galvidor.commons.device.ScreenInfo;
import br.com.galvidor.commons.util.UnhandledException;
import br.com.galvidor.commons.util.Validate;
import br.com.galvidor.renderer.factory.Stretcher;
import br.com.galvidor.renderer.integrator.AnnotationsManager;
import br.com.galvidor.renderer.parser.AdvertiseParser;
import br.com.galvidor.renderer.util.Matrix;
import br.com.galvidor.renderer.util.Size;
import br.com.galvidor.renderer.view.EmptyPageView;
import br.com.galvidor.renderer.view.PageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * The sunflower.
 */
public class Advertise implements Page {
	
	/**
	 * Name of the configuration file read from the root of a sunflower bundle by the static
	 * lookups below.
	 */
	public static final String CONFIG_XML_FILE = "config.xml";
	
	private String id;
	private String name;
	
	private boolean reloadOrientation;
	
	/**
	 * Page to be shown on portrait orientation.
	 */
	private RichPage portraitPage;
	
	/**
	 * Page to be shown on landscape orientation.
	 */
	private RichPage landscapePage;
	
	/**
	 * Global (to the sunflower) list of dynamic ads.
	 */
	private List<Dynamic> dynamicAds;
	
	private long sunflowerId;
	
	/**
	 * A sub page (section).
	 */
	private List<RichPage> pages = new ArrayList<RichPage>();
	
	public void setReloadOrientation(boolean reloadOrientation) {
		this.reloadOrientation = reloadOrientation;
	}
	
	/**
	 * Sets the page of this sunflower on portrait orientation.
	 * @param portraitPage The page for portrait orientation.
	 */
	public void setPortraitPage(RichPage portraitPage) {
		this.portraitPage = portraitPage;
		// The page must not be null, because it is linked back to this sunflower right after being
		// stored.
		portraitPage.setRoot(this);
	}
	
	/**
	 * Sets the page of this sunflower on landscape orientation.
	 * @param landscapePage The page for landscape orientation.
	 */
	public void setLandscapePage(RichPage landscapePage) {
		this.landscapePage = landscapePage;
		landscapePage.setRoot(this);
	}
	
	/**
	 * Returns if each page should be reload on compulsory orientation.
	 * @return True if compulsory orientation.
	 */
	public boolean isReloadOrientation() {
		return reloadOrientation;
	}
	
	/**
	 * Returns this sunflower's page for portrait orientation.
	 * @return The page for portrait orientation.
	 */
	public RichPage getPortraitPage() {
		return portraitPage;
	}
	
	/**
	 * Returns if this sunflower has a page to portrait orientation.
	 * @return True if has a page to portrait orientation. False otherwise.
	 */
	public boolean hasPortraitPage() {
		return portraitPage != null;
	}
	
	/**
	 * Returns this sunflower's page for landscape orientation.
	 * @return The page for landscape orientation.
	 */
	public RichPage getLandscapePage() {
		return landscapePage;
	}
	
	/**
	 * Returns if this sunflower has a page to landscape orientation.
	 * @return True if has a page to landscape orientation. False otherwise.
	 */
	public boolean hasLandscapePage() {
		return landscapePage != null;
	}
	
	/**
	 * Sets the list of dynamic contents.
	 * @param dynamicAds The list of dynamic contents.
	 * @see Dynamic
	 */
	public void setDynamicAds(List<Dynamic> dynamicAds) {
		this.dynamicAds = dynamicAds;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Returns the list of dynamic contents.
	 * @return The dynamic contents.
	 * @see Dynamic
	 */
	public List<Dynamic> dynamicAds() {
		return dynamicAds;
	}
	
	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
	
	/**
	 * Linear search where the first matching id wins. The match is linked to this sunflower before
	 * it is returned. Expects the dynamic list to have been set.
	 */
	public Dynamic dynamic(String id) {
		for(Dynamic dyn : dynamicAds()) {
			if(dyn.getId().equals(id)) {
				dyn.setRoot(this);
				return dyn;
			}
		}
		return null;
	}
	
	/**
	 * Sets up the addresses to pages. Prepare the pages to be shown. 
	 * @param sunflowerBundle
	 * @param pageSetId
	 */
	public void setupPages(File sunflowerBundle, long pageSetId) {
		// Stored first so that pages added later through addPage receive this id as well.
		this.sunflowerId = pageSetId;
		if(hasLandscapePage()) {
			getLandscapePage().setPath(sunflowerBundle.getAbsolutePath());
			getLandscapePage().setPageSetId(pageSetId);
		}
		if(hasPortraitPage()) {
			getPortraitPage().setPath(sunflowerBundle.getAbsolutePath());
			getPortraitPage().setPageSetId(pageSetId);
		}
		for(RichPage page : pages) {
			page.setPath(sunflowerBundle.getAbsolutePath());
			page.setRoot(this);
			page.setPageSetId(pageSetId);
		}
		// Dynamic ads receive only the bundle path here. Their root is linked when they are looked
		// up through dynamic().
		setupDynamicAdsPath(sunflowerBundle);
	}
	
	private void setupDynamicAdsPath(File sunflowerBundle) {
		for(Dynamic dyn : dynamicAds()) {
			if(dyn.landscapePage() != null) {
				dyn.landscapePage().setPath(sunflowerBundle.getAbsolutePath());
			}
			if(dyn.portraitPage() != null) {
				dyn.portraitPage().setPath(sunflowerBundle.getAbsolutePath());
			}
		}
	}
	
	/**
	 * Depending on current orientation it creates a new view for the respective page.
	 * If does not exist a lanscape or portrait page for a sunflower, it creates an empty page with no pins.
	 * @param context The android context.
	 * @return The visualization of this sunflower.
	 */
	@Override
	public PageView newView(Context context, AnnotationsManager mng) {
		// Falls back to an empty view when the page for the current orientation is missing or has
		// no subs, so a view is always returned.
		return ScreenInfo.isLandscape() ? 
			hasLandscapePage() && !getLandscapePage().isEmpty() ? 
					getLandscapePage().newView(context, mng) : new EmptyPageView(context) :
			hasPortraitPage() && !getPortraitPage().isEmpty() ? 
					getPortraitPage().newView(context, mng) : new EmptyPageView(context);
	}
	
	/**
	 * Add a new subpage (section).
	 * @param page The new subpage.
	 */
	public void addPage(RichPage page) {
		// Takes the id known at this moment, which is 0 before setupPages. setupPages later
		// overwrites it for every page in the list.
		page.setPageSetId(this.sunflowerId);
		pages.add(page);
	}
	
	/**
	 * Finds a subpage (section).
	 * @param id The id of the subpage.
	 * @return The subpage or <code>null</code>.
	 */
	public RichPage getPageById(String id) {
		for(RichPage page : pages) {
			// Subpages are matched on their orientation value, not on their id. The first match
			// wins.
			if(page.getOrientation().equals(id)) {
				page.setRoot(this);
				return page;
			}
		}
		return null;
	}

	/**
	 * Parse the config file and identifies the list of sunflower's pin identifiers to fetch.
	 * @param sunflower The root directory of sunflower.
	 * @return The list of sunflower's pin identifiers.
	 */
	public static List<Long> getSunflowerDependencies(File sunflower) {
		Validate.notNull(sunflower, "sunflowerBundle cannot be null");
		File cfgXml = new File(sunflower, CONFIG_XML_FILE);
		AdvertiseParser parser = null;
		try {
			parser = new AdvertiseParser(cfgXml);
		} catch (FileNotFoundException e) {
			throw new UnhandledException("there's no " + CONFIG_XML_FILE + " in sunflower bundle: " + sunflower, e);
		}
		parser.parse().setupPages(sunflower, 0);
		// Each dynamic sub id is read as a Sub.Target and its id parsed as a long. Non-numeric
		// text throws NumberFormatException.
		List<Sub> dynamicSubs = parser.dynamicSubs();
		List<Long> dependenciesIds = new ArrayList<Long>();
		for(Sub sub : dynamicSubs) {
			dependenciesIds.add(Long.parseLong(new Sub.Target(sub.id()).id()));
		}
		return dependenciesIds;
	}
	
	/**
	 * Each orientation page is stretched to the container, and the resulting matrix is applied to
	 * the same orientation of every dynamic ad, so ads follow their host page. Subpages are left
	 * untouched here.
	 */
	public void stretch(Size containerSize) {
		Matrix matrixP = Stretcher.stretch(portraitPage, containerSize);
		Matrix matrixL = Stretcher.stretch(landscapePage, containerSize);
		for(Dynamic dyn : dynamicAds()) {
			Stretcher.transform(dyn.portraitPage(), matrixP, false);
			Stretcher.transform(dyn.landscapePage(), matrixL, false);
		}
	}
	
	/**
	 * Applies one matrix everywhere. The true flag is passed only for the two orientation pages;
	 * subpages and dynamic ads get false.
	 */
	public void stretch(Matrix matrix) {
		Stretcher.transform(portraitPage, matrix, true);
		Stretcher.transform(landscapePage, matrix, true);
		for(RichPage page : pages) {
			Stretcher.transform(page, matrix, false);
		}
		for(Dynamic dyn : dynamicAds()) {
			Stretcher.transform(dyn.portraitPage(), matrix, false);
			Stretcher.transform(dyn.landscapePage(), matrix, false);
		}
	}

	public static List<Long> getSunflowerLandscapeIds(File sunflower) {
		File cfgXml = new File(sunflower, CONFIG_XML_FILE);
		AdvertiseParser parser = null;
		try {
			parser = new AdvertiseParser(cfgXml);
		} catch (FileNotFoundException e) {
			new UnhandledException("there's no " + CONFIG_XML_FILE + " in sunflower bundle: " + sunflower, e);
		}
		List<Long> list = null;
		if(parser != null) {
			Advertise ad = parser.parse();
			// The portrait page is read first, and the landscape page only when no portrait page
			// was parsed. Returns null when no parser was created.
			list = ad.portraitPage == null ? 
					ad.landscapePage.dynamicIds() : ad.portraitPage.dynamicIds();
		}
		return list;
	}

	public long sunflowerId() {
		return sunflowerId;
	}
}
