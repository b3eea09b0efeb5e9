/*
 * Builds a page for a sunflower id from a bundle directory that holds a config.xml. The first two
 * overloads parse that file with AdvertiseParser, set up the pages with the bundle and id, then
 * scale the result, either by a given Matrix or to a container Size. The Size overload first asks
 * the SunflowerCatcher for the bundle and, after scaling, fetches the bundle of every dynamic sub
 * the parser found. The third overload parses nothing and returns a RichPageViewer. A missing
 * config.xml is rethrown as an unchecked UnhandledException.
 */
package br.com.galvidor.renderer.factory;

import android.content.Context;

import br.com.galvidor.commons.util.UnhandledException;
import br.com.galvidor.commons.util.Validate;
import br.com.galvidor.renderer.integrator.AnnotationsManager;
import br.com.galvidor.renderer.model.Advertise;
import br.com.galvidor.renderer.model.Page;
import br.com.galvidor.renderer.model.Sub;
import br.com.galvidor.renderer.parser.AdvertiseParser;
import br.com.galvidor.renderer.util.Matrix;
import br.com.galvidor.renderer.util.Size;
import br.com.galvidor.renderer.view.PageView;
import br.com.galvidor.renderer.view.RichPageViewer;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Factory class that creates pages according to the <code>SunflowerCatcher</code> interface.
 * 
 */
public final class PageFactory {
	
	private PageFactory() { }
	
	/**
	 * Takes the bundle directory directly, does no argument checks and leaves dynamic subs
	 * untouched, unlike the Size overload.
	 */
	public static Page newPage(long sunflowerId, File newSunflowerBundle, Matrix matrix) {
		File configFile = new File(newSunflowerBundle, "config.xml");
		AdvertiseParser parser;
		try {
			parser = new AdvertiseParser(configFile);
		} catch (FileNotFoundException e) {
			// Wrapping the checked exception means callers need no throws clause; the message
			// names the missing file.
			throw new UnhandledException("could not found " + configFile, e);
		}
		Advertise richAdvertise = parser.parse();
		richAdvertise.setupPages(newSunflowerBundle, sunflowerId);
		richAdvertise.stretch(matrix);
		return richAdvertise;
	}
	
	
	/**
	 * An id of 0 passes the check; only negative ids are rejected.
	 */
	public static Page newPage(long sunflowerId, SunflowerCatcher catcher, Size containerSize) {
		Validate.isTrue(sunflowerId >= 0, "sunflowerId must be >= 0");
		Validate.notNull(catcher, "catcher cannot be null");
		Validate.notNull(containerSize, "containerSize cannot be null");
		File newSunflowerBundle = catcher.grabSunflower(sunflowerId);
		File configFile = new File(newSunflowerBundle, "config.xml");
		AdvertiseParser parser;
		try {
			parser = new AdvertiseParser(configFile);
		} catch (FileNotFoundException e) {
			throw new UnhandledException("could not found " + configFile, e);
		}
		Advertise advertise = parser.parse();
		advertise.setupPages(newSunflowerBundle, sunflowerId);
		advertise.stretch(containerSize);
		// Runs after stretching, so the catcher is asked for each target only once the root page
		// is laid out.
		for (Sub sub : parser.dynamicSubs()) {
			Sub.Target target = new Sub.Target(sub.id());
			// The target id must parse as a long, otherwise Long.parseLong throws
			// NumberFormatException; each dynamic sub causes one more grabSunflower call.
			sub.setTarget(catcher.grabSunflower(Long.parseLong(target.id())));
		}
		return advertise;		
	}
	
	/**
	 * Checks only the id and the catcher; the context, the stretch flag and the manager are passed
	 * on as given.
	 */
	public static PageView newPage(Context context, long sunflowerId, SunflowerCatcher2 catcher, boolean stretch, AnnotationsManager mng) {
		Validate.isTrue(sunflowerId >= 0, "sunflowerId must be >= 0");
		Validate.notNull(catcher, "catcher cannot be null");
		return new RichPageViewer(context, sunflowerId, catcher,stretch,mng);
	}
	
}
