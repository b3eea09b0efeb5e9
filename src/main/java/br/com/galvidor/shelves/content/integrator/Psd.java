/*
 * Resolves where shelf files live on external storage and copies bundled assets there. Every
 * instance holds one base directory of the form .../shelf/shelf<login>/<publisherId>, or
 * .../shelf/shelf/<publisherId> when no user login is set, and the publication, edition, journal
 * and thumbnail helpers return files inside subfolders of it obtained through dirOfPublisherWith
 * or dirOfPublicationWith. Instances come only from the two newInstance factories. clean removes
 * one journal's files or everything under the base directory, while copyAssets, copyFile and
 * baseDir are static and need no instance.
 */
package br.com.galvidor.shelves.content.integrator;

import android.content.res.AssetManager;

import br.com.galvidor.commons.device.FileStorage;
import br.com.galvidor.commons.io.FileUtils;
import br.com.galvidor.commons.log.LogU;
import br.com.galvidor.commons.util.Registry;
import br.com.galvidor.commons.util.Validate;
import br.com.galvidor.reader.application.ReaderSpec;
import br.com.galvidor.reader.content.integrator.Esd;
import br.com.galvidor.shelves.application.ShelfSpec;
import br.com.galvidor.shelves.content.Journal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@SuppressWarnings("unused")
public final class Psd {

	static final String JOURNAL_XML_FILE_NAME = "journal.xml";
	private static final String EDITION_XML_FILE_NAME = "edition.xml";
	private static final String PUBLICATIONS_XML_FILE_NAME = "publication.xml";
	private static final String PUBLICATIONS_XML_TEMP_FILE_NAME = "temp.xml";
	private static final String PUBLICATIONS_BASE_NAME = "publication";
	private static final String PUBLICATIONS_FILE_EXT = ".xml";
	private static final String JOURNAL_THUMB_NAME = "thumbnail";


	/**
	 * With reader name "x" and user directory "shelfbob", this gives the external path for
	 * "Android/data/br.com.galvidor.x/shelf/shelfbob".
	 */
	private static String getStoragePath(String userDirectory) {
		return FileStorage.externalAppStorageDirectory("Android/data/br.com.galvidor." + ReaderSpec.get().name() + "/shelf/" + userDirectory).getAbsolutePath();
	}
	private final File appBaseDir;

	/**
	 * The spec argument does not affect the path; the user folder comes from
	 * ShelfSpec.get().userLogin, so login bob gives shelfbob and a null login gives shelf.
	 */
	private Psd(ReaderSpec spec) {
		String userDirectory;
		if (ShelfSpec.get().userLogin == null){
			userDirectory = "shelf";
		} else {
			userDirectory = "shelf" + ShelfSpec.get().userLogin;
		}
		appBaseDir = new File(getStoragePath(userDirectory));
	}

	/**
	 * Same user-folder rule as above with the publisher id added as another path segment, so
	 * publisher 12 for login bob ends in shelf/shelfbob/12.
	 */
	private Psd(ReaderSpec spec, long publisherId) {
		String userDirectory;
		if (ShelfSpec.get().userLogin == null){
			userDirectory = "shelf";
		} else {
			userDirectory = "shelf" + ShelfSpec.get().userLogin;
		}
		appBaseDir = new File(getStoragePath(userDirectory) + "/" + publisherId);
	}

	/**
	 * Builds the same path as the ReaderSpec variant; only the parameter type differs, which is
	 * what lets newInstance(ShelfSpec) reach it.
	 */
	private Psd(ShelfSpec spec, long publisherId) {
		String userDirectory;
		if (ShelfSpec.get().userLogin == null){
			userDirectory = "shelf";
		} else {
			userDirectory = "shelf" + ShelfSpec.get().userLogin;
		}
		appBaseDir = new File(getStoragePath(userDirectory) + "/" + publisherId);
	}

	public static Psd newInstance(long publisherId) {
		// A ReaderSpec must be registered under ReaderSpec.KEY before this is called, otherwise
		// this throws IllegalArgumentException.
		ReaderSpec spec = (ReaderSpec) Registry.get(ReaderSpec.KEY);
		if (spec == null) {
			throw new IllegalArgumentException("name cannot be null");
		}
		return new Psd(spec, publisherId);
	}

	public static Psd newInstance(ShelfSpec spec) {
		if (spec == null) {
			throw new IllegalArgumentException("spec cannot be null");
		}
		// The publisher id is taken from the spec itself rather than passed in.
		return new Psd(spec, spec.publisherId());
	}

	/**
	 * Each publisher has its own publisher_<id> folder under the base directory, so id 5 gives
	 * publisher_5/publication.xml; negative ids are rejected by Validate.
	 */
	public File publicationXml(long publisherId) {
		Validate.isTrue(publisherId >= 0, "publisherId must be >= 0");
		return new File(dirOfPublisherWith(publisherId), PUBLICATIONS_XML_FILE_NAME);
	}

	/**
	 * Lives beside publication.xml in the same publisher folder, under the name temp.xml.
	 */
	public File publicationTempXml(long publisherId) {
		Validate.isTrue(publisherId >= 0, "publisherId must be >= 0");
		return new File(dirOfPublisherWith(publisherId), PUBLICATIONS_XML_TEMP_FILE_NAME);
	}

	/**
	 * Paged files always go into publisher_0 and put the page number after the extension, so
	 * position 3 gives publication.xml3; position 0 or below is rejected.
	 */
	public File publicationXmlOf(long position) {
		Validate.isTrue(position > 0, "page must be > 0");
		String newPublicationsXmlName = PUBLICATIONS_XML_FILE_NAME + position;
		return new File(dirOfPublisherWith(0), newPublicationsXmlName);
	}

	/**
	 * With category id 7 and position 3 the name is publication7.xml3, also inside publisher_0.
	 */
	public File publicationXmlOf(long position, Category category) {
		Validate.isTrue(position > 0, "page must be > 0");
		Validate.notNull(category, "category cannot be null");
		String newPublicationsXmlName = PUBLICATIONS_BASE_NAME + category.id() + PUBLICATIONS_FILE_EXT + position;
		return new File(dirOfPublisherWith(0), newPublicationsXmlName);
	}

	/**
	 * Category files add an underscore and the category id, so publisher 5 and category 7 give
	 * publisher_5/publication.xml_7.
	 */
	public File publicationXml(long publisherId, Category category) {
		Validate.isTrue(publisherId >= 0, "publisherId must be >= 0");
		Validate.notNull(category, "category cannot be null");
		String newPublicationsXmlCategoryName = PUBLICATIONS_XML_FILE_NAME +
				"_" + category.id();
		return new File(dirOfPublisherWith(publisherId), newPublicationsXmlCategoryName);
	}

	/**
	 * Same naming as the Category overload, but the id is passed directly as an int.
	 */
	public File publicationXml(long publisherId, int category) {
		Validate.isTrue(publisherId >= 0, "publisherId must be >= 0");
		Validate.notNull(category, "category cannot be null");
		String newPublicationsXmlCategoryName = PUBLICATIONS_XML_FILE_NAME +
				"_" + category;
		return new File(dirOfPublisherWith(publisherId), newPublicationsXmlCategoryName);
	}

	/**
	 * Journal files sit in a folder named after the journal's uid under the base directory; see
	 * dirOf.
	 */
	public File editionXmlOf(Journal journal) {
		Validate.notNull(journal, "journal cannot be null");
		return new File(dirOf(journal), EDITION_XML_FILE_NAME);
	}

	public File xmlOf(Journal journal) {
		Validate.notNull(journal, "journal cannot be null");
		return new File(dirOf(journal), JOURNAL_XML_FILE_NAME);
	}

	public File cachedThumbOf(Journal journal) {
		Validate.notNull(journal, "journal cannot be null");
		return new File(dirOf(journal), JOURNAL_THUMB_NAME);
	}

	public File appBaseDir() {
		return appBaseDir;
	}

	/**
	 * Unlike appBaseDir, this path stops at the user folder with no publisher segment, and it is
	 * computed fresh from ShelfSpec on each call.
	 */
	public static File baseDir() {
		String userDirectory;
		if (ShelfSpec.get().userLogin == null){
			userDirectory = "shelf";
		} else {
			userDirectory = "shelf" + ShelfSpec.get().userLogin;
		}
		return new File(getStoragePath(userDirectory));
	}

	/**
	 * Copies each entry listed under sourceDir in the app assets into targetDir, creating
	 * targetDir first; an existing file of the same name is replaced.
	 */
	public static void copyAssets(AssetManager assets, String sourceDir, String targetDir) {                                    

		AssetManager assetManager = assets;

		File target = new File(targetDir);
		target.mkdirs();

		String[] files = null;

		try {                                                                                                                       
			files = assetManager.list(sourceDir);
		} catch (IOException e) {                                                                                                   
			LogU.e("tag", "Failed to get asset file list.", e);                                                                     

		}                                                                                                                           
		for (String filename : files) {                                                                                             
        InputStream in = null;                                                                                                  
        OutputStream out = null;                                                                                                
        String finalDir = targetDir + "/" + filename;
        String sourcePath = sourceDir + "/" + filename;                                                                                                
        try {                                                                                                                   
            in = assetManager.open(sourcePath);
            File outFile = new File(targetDir, filename); 
            // if file already exists, delete it
            if (outFile.exists()) {
            	outFile.delete(); 
            }
            // create a new file
            outFile.createNewFile(); 
            out = new FileOutputStream(outFile);                                                                           
            copyFile(in, out);                                                                                                  
            // Closing and nulling the streams here marks them as handled, so the finally block
            // only closes streams left open by an exception.
            in.close();                                                                                                         
            in = null;                                                                                                          
            out.flush();                                                                                                        
            out.close();                                                                                                        
            out = null;                                                                                                         
        } catch(IOException e) {
        	// the entry may be a directory: copy its contents recursively
        	copyAssets(assetManager, sourcePath, finalDir);
        	// The failure is logged after the recursive copy has run, so an entry that was a
        	// directory is logged here too.
        	LogU.e("tag", "Failed to copy asset file: " + filename, e);                                                             
        } finally {                                                                                                             
            if (in != null) {                                                                                                   
                try {                                                                                                           
                    in.close();                                                                                                 
                } catch (IOException e) {                                                                                       
                    e.printStackTrace();                                                                                        
                }                                                                                                               
            }                                                                                                                   
            if (out != null) {                                                                                                  
                try {                                                                                                           
                    out.close();                                                                                                
                } catch (IOException e) {                                                                                       
                    e.printStackTrace();                                                                                        
                }                                                                                                               
            }                                                                                                                   
        }
		}                                                                                                                           
	} 

	/**
	 * Moves data through a 1024-byte buffer until read returns -1; neither stream is flushed or
	 * closed here, so callers such as copyAssets handle that.
	 */
	public static void copyFile(InputStream source, OutputStream target) throws IOException {
		byte[] buffer = new byte[1024];                                                                                         
		int read;                                                                                                               
		while((read = source.read(buffer)) != -1) {                                                                                           
			target.write(buffer, 0, read);                                                                                          
		}
	}

	public void clean(Journal journal) {
		// Each step has its own catch so a failure in one, such as a missing edition file, still
		// lets the later deletions run; the journal folder is deleted last, after the files inside
		// it.
		try { Esd.clean(journal.editionXmlPath()); } catch (Throwable t) { LogU.e("Psd", t); }
		try { FileUtils.delete(journal.editionXml()); } catch (Throwable t) { LogU.e("Psd", t); }
		try { FileUtils.delete(xmlOf(journal)); } catch (Throwable t) { LogU.e("Psd", t); }
		try { FileUtils.delete(dirOf(journal)); } catch (Throwable t) { LogU.e("Psd", t); }
	}

	/**
	 * Deletes everything below appBaseDir but keeps the directory itself, so the instance's base
	 * path stays usable afterwards.
	 */
	public void clean() {
		FileUtils.deleteAllExceptRoot(appBaseDir);
	}

	/**
	 * The journal's uid is used directly as the folder name under appBaseDir.
	 */
	File dirOf(Journal journal) {
		Validate.notNull(journal, "journal cannot be null");
		return dirOfPublicationWith(journal.uid());
	}

	/**
	 * Returns the folder FileUtils.mkdirs gives for appBaseDir plus the name; every file helper
	 * above goes through this or dirOfPublisherWith.
	 */
	File dirOfPublicationWith(String publicationName) {
		return FileUtils.mkdirs(appBaseDir, publicationName);
	}

	/**
	 * Publisher folders are named publisher_<id>, so the paged publication files, which pass 0,
	 * all share publisher_0.
	 */
	File dirOfPublisherWith(long publisherId) {
		return FileUtils.mkdirs(appBaseDir, "publisher_" + publisherId);
	}

}
