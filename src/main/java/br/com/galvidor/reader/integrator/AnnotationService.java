/*
 * Groups the annotation calls that go through the inherited CDServices helpers: fetching the pin
 * XML, sending updates and deleting pins. It also has two builders that return lists of
 * annotations with fixed values. IOExceptions on update and remove are printed and swallowed, so
 * callers get no signal that a call failed.
 */
package br.com.galvidor.reader.integrator;

import android.util.Pair;

import br.com.galvidor.renderer.integrator.Annotation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AnnotationService extends CDServices {



	/**
	 * Builds a new list of ten annotations that share the same fixed page set id, type, body, ids,
	 * coordinates, title and user.
	 */
	public static  List<PageAnnotation> pinListForPageId(int _pageId) {

		List<PageAnnotation> ret;

	        ret = new ArrayList<PageAnnotation>();
	        for (int i = 0; i < 10; i++) {
	        	PageAnnotation ann = new PageAnnotation(814708L, Annotation.Type.ADMIN);	        	
	        	ann.setBody("V/SunflowerGrabber.DownloadTask(14513): Download end of: PageSet [id=867227, uid=ps_867227, contentUri=http://content.example/pub_127/ed_11537/richPack_ANDROID-p_867227]");
	        	ann.setBvId(4232);
	        	ann.setEditionId(10768L);
	            ann.setX(0.8f);
	            ann.setY(0.989889f);
                ann.setJournalTitle("Admin");
                ann.setUser("reader.user@mail.example");
	            
	            ret.add(ann);
	        }
		
		
		return ret;

	}
	
	/**
	 * Same pattern with a different set of fixed values and no user.
	 */
	public static  List<PageAnnotation> pinList() {

		List<PageAnnotation> ret;

	        ret = new ArrayList<PageAnnotation>();
	        for (int i = 0; i < 10; i++) {
	        	PageAnnotation ann = new PageAnnotation(15L, Annotation.Type.ADMIN);	        	
	        	ann.setBody("V/SunflowerGrabber.DownloadTask(14513): Download end of: PageSet [id=867227, uid=ps_867227, contentUri=http://content.example/pub_127/ed_11537/richPack_ANDROID-p_867227]");
	        	ann.setBvId(1);
	        	ann.setEditionId(10766L);
	            ann.setX(145f);
	            ann.setY(100f);
                ann.setJournalTitle("teste");
	            
	            ret.add(ann);
	        }
		
		
		return ret;

	}
	
	public static String pinsFromServer() {
		// Returns whatever the inherited get yields for the pins.xml path, unparsed;
		// AnnotationParser can turn that text into annotations.
		return get("pins.xml");
	}
	
	/**
	 * Builds the form fields for an update. pin[id] is added only when the pin already has a
	 * positive server id; page and body follow.
	 */
	private static List<Pair<String, String>> data(PageAnnotation ann, boolean updateBounds) {
		List<Pair<String, String>> data = new ArrayList<Pair<String, String>>();
		if (ann.bvId() > 0)
			data.add(new Pair<String, String>("pin[id]", String.valueOf(ann.bvId())));
		data.add(new Pair<String, String>("pin[page]", String.valueOf(ann.pageSetId())));
		data.add(new Pair<String, String>("pin[body]", ann.body()));
		if (updateBounds) {
			ann.getViewBounds();

		}
		
		return data;
	}
	
	public static void remove(PageAnnotation ann) {
		try {
			// The path is built by joining the inherited cookie, the server id and appId with no
			// separators between them.
			delete("deletePins/" + cookie + ann.bvId() + appId);
		} catch (IOException e) {
			e.printStackTrace();
		} 
	}

	public static void update(PageAnnotation ann, boolean updateBounds) {
		try {
			// The IOException is caught here, so the caller cannot tell a failed update from one
			// that was sent.
			put("updatePins", data(ann, updateBounds));
		} catch (IOException e) {
			e.printStackTrace();
		} 
	}
}
