/*
 * Maps editions, page sets and ad content to files under one base directory on external storage,
 * and deletes them. The base directory is fixed once, when the class loads, from the registered
 * ReaderSpec name. Each edition gets a folder named by its uid, which holds thumbs, greenhouse,
 * search.sqlite and tracking.xml. Directory accessors pass through FileUtils.mkdirs.
 */
package br.com.galvidor.reader.content.integrator;

import br.com.galvidor.commons.device.FileStorage;
import br.com.galvidor.commons.io.FileUtils;
import br.com.galvidor.commons.util.Registry;
import br.com.galvidor.commons.util.Validate;
import br.com.galvidor.reader.application.ReaderSpec;
import br.com.galvidor.reader.content.Edition;
import br.com.galvidor.reader.content.PageSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class Esd {

  private static final File EDITIONS_BASE_DIR;

  /**
   * Same value as GREENHOUSE_DIR_NAME, but this folder sits directly under the base directory
   * rather than inside an edition folder.
   */
  private static final String ADS_DIR_NAME = "greenhouse";

  private static final String EDITIONS_DIR_NAME = "editions";

  private static final String GREENHOUSE_DIR_NAME = "greenhouse";

  private static final String THUMBS_DIR_NAME = "thumbs";

	private static final String SEARCH_SQLITE = "search.sqlite";

  private static final String TRACKING_LMS = "tracking.xml";
  
  static final String LMS_XML = "tracking.xml";
  
  static {
    // Runs on first use of the class; a missing ReaderSpec fails class initialization, so the spec
    // must be registered before any call here.
    ReaderSpec spec = (ReaderSpec) Registry.get(ReaderSpec.KEY);
    if (spec == null) {
      throw new IllegalArgumentException("spec cannot be null");
    }

    String editionsDir = "Android/data/";

    // The base directory is an editions folder inside the location that FileStorage gives for
    // Android/data/br.com.galvidor.<spec name>/reader.
    EDITIONS_BASE_DIR = FileUtils.mkdirs(FileStorage.externalAppStorageDirectory(editionsDir+"br.com.galvidor."+spec.name()+"/reader"), EDITIONS_DIR_NAME);
  }

  private Esd() {
  }

  public static File dirOf(Edition edition) {
    Validate.notNull(edition, "edition cannot be null");
    return FileUtils.mkdirs(EDITIONS_BASE_DIR, edition.uid());
  }

  public static File thumbnailsDirOf(Edition edition) {
    return FileUtils.mkdirs(dirOf(edition), THUMBS_DIR_NAME);
  }

  public static File lmsXmlOf(Edition edition) {
    Validate.notNull(edition, "edition cannot be null");
    return new File(dirOf(edition), TRACKING_LMS);
  }

  public static File sunflowerOf(PageSet pageSet) {
    Validate.notNull(pageSet, "pageSet cannot be null");
    // Resolves to <base>/<edition uid>/greenhouse/<page set uid>.
    return new File(greenhouseOf(pageSet.edition()), pageSet.uid());
  }

	public static File getSearchDatabaseOf(Edition edition) {
		return new File(dirOf(edition), SEARCH_SQLITE);
	}

	public static File getLmsXmlOf(Edition edition) {
		return new File(dirOf(edition), TRACKING_LMS);
	}

  public static boolean clean(Edition edition) {
    // True only when FileUtils.delete reports at least one deleted entry.
    int deleteds = FileUtils.delete(dirOf(edition));
    return deleteds > 0;
  }

  /**
   * The edition is parsed from the XML file to find its folder; a missing file throws before
   * anything is deleted, and a failure while closing is ignored.
   */
  public static boolean clean(String editionXmlPath) throws FileNotFoundException {
    FileInputStream in = new FileInputStream(editionXmlPath);
    try {
      return clean(Edition.fromXml(in));
    } finally {
      try {
        in.close();
      } catch (IOException ignored) {
      }
    }
  }

  /**
   * LIMPA TUDO DENTRO DO DIRETORIO BASE, MENOS O PROPRIO DIRETORIO
   */
  public static void clean() {
    FileUtils.deleteAllExceptRoot(EDITIONS_BASE_DIR);
  }
  
  public static int clearThumbnailsOf(Edition edition) {
    Validate.notNull(edition, "edition cannot be null");
    return FileUtils.delete(thumbnailsDirOf(edition));
  }

	public static void clearSearchDatabaseOf(Edition edition) {
		FileUtils.delete(getSearchDatabaseOf(edition));
	}

  static File greenhouseOf(Edition edition) {
    return FileUtils.mkdirs(dirOf(edition), GREENHOUSE_DIR_NAME);
  }

  public static File adsDir() {
    return FileUtils.mkdirs(EDITIONS_BASE_DIR, ADS_DIR_NAME);
  }

  public static File sunflowerAdOf(String contentUri) {
    Validate.notNull(contentUri, "contentUri cannot be null");
    // The file name is the uri's hashCode in decimal, so it can begin with a minus sign.
    return new File(adsDir(), String.valueOf(contentUri.hashCode()));
  }

  static File zippedSunflowerAdOf(String contentUri) {
    Validate.notNull(contentUri, "pageSet cannot be null");
    return new File(adsDir(), zippedSunflowerNameOf(contentUri));
  }

  static String zippedSunflowerNameOf(String contentUri) {
    Validate.notNull(contentUri, "contentUri cannot be null");
    // The substring keeps the last slash, so a/b/c yields /c-zipped; a uri with no slash makes
    // substring(-1) throw.
    return contentUri.substring(contentUri.lastIndexOf('/')) + "-zipped";
  }

  static String zippedSunflowerNameOf(PageSet pageSet) {
    Validate.notNull(pageSet, "pageSet cannot be null");
    return pageSet.uid() + "-zipped";
  }

  static File zippedSunflowerOf(PageSet pageSet) {
    Validate.notNull(pageSet, "pageSet cannot be null");
    return new File(greenhouseOf(pageSet.edition()), zippedSunflowerNameOf(pageSet));
  }

  public static File editionsBaseDir() {
    return EDITIONS_BASE_DIR;
  }
  
}
