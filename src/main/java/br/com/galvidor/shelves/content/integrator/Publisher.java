/*
 * Downloads, caches and reads back a publication's XML pages, edition XMLs and thumbnails. A
 * Publisher takes its ShelfSpec from the Registry and builds a Psd for its publication id; the Psd
 * maps publications, journals and thumbnails to cache files, and the ShelfSpec supplies URLs and
 * request headers. Download paths first write fetched bytes into the cache file and then parse
 * from disk. Read-only lookups such as getJournalByProductId and getJournalNameByEditionId rely on
 * fastAvailablePublication, which merges every cached page. The static publication method follows
 * the same pattern for a publication id and an optional category, using a Psd built from the given
 * spec.
 */
package br.com.galvidor.shelves.content.integrator;

import android.util.Pair;

import br.com.galvidor.commons.device.ConnectivityInfo;
import br.com.galvidor.commons.io.CopyUtils;
import br.com.galvidor.commons.io.FileNavigator;
import br.com.galvidor.commons.io.FileUtils;
import br.com.galvidor.commons.io.IoUtils;
import br.com.galvidor.commons.io.NetworkException;
import br.com.galvidor.commons.log.LogU;
import br.com.galvidor.commons.net.ContentGrabber;
import br.com.galvidor.commons.net.DeliveryResult;
import br.com.galvidor.commons.util.ApplicationException;
import br.com.galvidor.commons.util.Observable;
import br.com.galvidor.commons.util.Observer;
import br.com.galvidor.commons.util.Registry;
import br.com.galvidor.commons.util.StringBuilderUtils;
import br.com.galvidor.commons.util.StringUtils;
import br.com.galvidor.commons.util.UnhandledException;
import br.com.galvidor.commons.util.Validate;
import br.com.galvidor.reader.content.Edition;
import br.com.galvidor.reader.content.integrator.Esd;
import br.com.galvidor.shelves.application.ShelfSpec;
import br.com.galvidor.shelves.content.Journal;
import br.com.galvidor.shelves.content.Publication;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Encapsula as informações sobre publicações de um periódico e as regras de negócio
 * de como o conteúdo é baixado e cacheado no dispositivo do usuário.
 */
public final class Publisher {
	
    private static final String LOG_TAG = "Publisher";
    /**
     * Matches the per-journal XML files that allMyJournals collects while walking the application
     * base directory.
     */
    private static final JournalXmlFilter JOURNAL_XML_FILTER = new JournalXmlFilter();
    private static final Journal.DescDateComparator JOURNAL_COMPARATOR = new Journal.DescDateComparator();
    /**
     * Id used for every cache path and URL of this instance; with newInstance(long) it may differ
     * from spec.publisherId().
     */
    private final long pubId;
    private final Psd psd;
    private final ShelfSpec spec;

    private Publisher(long pubId, ShelfSpec spec) {
        this.pubId = pubId;
        this.spec = spec;
        // The Psd is bound to pubId, so each cache file this instance resolves belongs to that
        // publication.
        this.psd = Psd.newInstance(pubId);
    }

    public static Publisher newInstance() {
        // A ShelfSpec must be in the Registry under "ShelfSpec" before either factory is called;
        // otherwise an IllegalArgumentException is thrown.
        ShelfSpec spec = (ShelfSpec) Registry.get("ShelfSpec");
        if(spec == null)
            throw new IllegalArgumentException("info cannot be null");
        return new Publisher(spec.publisherId(), spec);
    }
    
    public static Publisher newInstance(long pubId) {
        ShelfSpec spec = (ShelfSpec) Registry.get("ShelfSpec");
        if(spec == null)
            throw new IllegalArgumentException("info cannot be null");
        return new Publisher(pubId, spec);
    }

    /**
     * Obtem a publicação de forma síncrona. Se houver conexão, baixa o XML
     * da publicação e devolve as edições carregadas dos XMLs em cache.
     */
    public Publication availablePublication(boolean downloadEvenIfCached) {
        // The download goes into the base publication file, but the result merges the base file
        // with every numbered page file cached after it.
        return publication(psd.publicationXml(pubId), downloadEvenIfCached,
                spec.publicationXmlUrl(pubId));
    }

    public Publication availablePublication(boolean downloadEvenIfCached, int pageIndex) {
        // Writes the download into the file for pageIndex, yet still returns the merged
        // publication read from the base file onward.
        return publication(psd.publicationXml(pubId, pageIndex), downloadEvenIfCached,
                spec.publicationXmlUrl(pubId));
    }

    /**
     * Throws ApplicationException when offline and no cached XML exists.
     */
    private Publication publication(File publicationXml, boolean downloadEvenIfCached, String xmlUrl) {
    	
    	// Fails fast only when offline with nothing cached; offline with a cached file continues
    	// and reads the cache.
    	if(ConnectivityInfo.isOffline() && !publicationXml.exists())
            throw new ApplicationException("not connected to Internet and no cached xml");
    	
		Publication ret = null;
		InputStream is = null;
		
		try {
			
			try {
				
            	// Downloads only when connected and the URL is non-null and non-empty; otherwise
            	// the existing cache file is used as is.
            	if(ConnectivityInfo.isConnected()) {
        			Pair<String, String>[] headers = spec.requestHeaders();
        			if (xmlUrl != null){
	            		if(StringUtils.isNotEmpty(xmlUrl)){
							ContentGrabber cg = new ContentGrabber();
							// The grabbed stream overwrites the cache file in place.
							InputStream rawIs = cg.grab(xmlUrl, headers);
							CopyUtils.copyAndCloseStreams(rawIs, new FileOutputStream(publicationXml));	            			
	            		}
        			}
            	}
            	is = new FileInputStream(publicationXml);
            	// The result comes from all cached pages, not only from the file just written.
            	ret = this.fastAvailablePublication();
            	
        	} catch(final ApplicationException e1) {
                // ApplicationException is rethrown unchanged. Timeouts and NetworkException are
                // wrapped in ApplicationException, and any other failure is logged as an error and
                // wrapped in UnhandledException.
                LogU.w(LOG_TAG, e1, "error when trying to sync publications with id", pubId);
                throw e1;
            } catch(final SocketTimeoutException e2) {
                LogU.w(LOG_TAG, e2, "error when trying to sync publications with id", pubId);
                throw new ApplicationException(e2);
            } catch(final NetworkException e3) {
                LogU.w(LOG_TAG, e3, "error when trying to sync publications with id", pubId);
                throw new ApplicationException(e3);
            } catch (Exception e) {
        		LogU.e(LOG_TAG, e, "error when asking for publication with id", pubId);
        		throw new UnhandledException(e);
        	}
		
		} finally {
			// The stream opened above is used only as an existence probe and is closed on every
			// path.
			IoUtils.close(is);
		}
		
		return ret;
    }
    
    private static boolean shouldDownload(File publicationXml, boolean downloadEvenIfCached) {
    	// Example: online, cache present, not forced gives false, so the caller reads the cache;
    	// online with no cache gives true.
    	return !ConnectivityInfo.isOffline() && (!publicationXml.exists() || downloadEvenIfCached);
    }
    
	/**
	 * Realiza a leitura das de edições (podem ser multiplas paginas),
	 * extrai as informações de capas e retorna com as informações de
	 * todas as edições.
	 * 
	 * @return
	 * Objeto {@link Publication} se houver edições.
	 * Nulo se não houverem edições.
	 */
	public Publication fastAvailablePublication() {

		// Rejects a negative pubId; zero is accepted.
		validate(pubId);

		Publication ret = null;

		// Numbered pages start at 2; the base file plays the part of the first page.
		int i = 2;// se houverem mais paginas para carregar de edições

		File fileTmp = psd.publicationXml(pubId);
		// Stops at the first missing file. For example, if the base file and pages 2 and 3 exist
		// but page 4 does not, three files are read, and a page 5 after that gap is never reached.
		while (fileTmp != null && fileTmp.exists()) {

			// carrega as informações desta pagina
			Publication publicationTmp = loadPublicationFromXml(fileTmp);

			// se houverem mais paginas para carregar de edições
			fileTmp = psd.publicationXml(pubId, i);
			i++;

			// A page that fails to parse yields null and is skipped, but the scan still moves on
			// to the next page number.
			if (publicationTmp != null) {
				if (ret == null) {
					ret = publicationTmp;
				} else {
					// Later pages only add their journals to the list of the first readable page,
					// so that page's other data is what the result carries.
					ret.allJournals().addAll(publicationTmp.allJournals());
				}
			}
		}

		// Null when no page exists or none could be parsed.
		return ret;
	}

    /**
     * Realiza a leitura do XML com as informações de uma publicação (edição).
     * 
     * @return Objeto {@link Publication} se a leitura for bem sucedida. Nulo se a mesma falhar.
     */
    private Publication loadPublicationFromXml(File fileTmp) {
        Publication ret = null;
        InputStream publicationTmpIs = null;
        // A missing file gives null with no log entry.
        if(fileTmp.exists()){
        	try {
        		publicationTmpIs = new FileInputStream(fileTmp);
        		ret = Publication.fromXml(publicationTmpIs);
        	} catch(Exception e) {
        		// Parse errors are swallowed; only a fixed message is logged, without the
        		// exception.
        		LogU.d(LOG_TAG, "Erro carregando publicação");
        	} finally {
        		IoUtils.close(publicationTmpIs);
        	} 
        }	        
		return ret;
	}

	public boolean hasEditionXmlOf(Journal j){
         // Checks the cache only; nothing is downloaded.
         return psd.editionXmlOf(j).exists();
    }

    public boolean hasThumbnailOf(Journal journal) {
    	return psd.cachedThumbOf(journal).exists();
    }
    
    public File doGrabEditionXmlOf(final Journal journal) {
    	
    	// The cache path is resolved first so it can be returned unchanged when offline and
    	// already cached.
    	File ret = psd.editionXmlOf(journal);
    	if(!ConnectivityInfo.isOffline()) {
    	
            FileWriter fw = null;
            FileReader fr = null;
            InputStream is = null;
            File tmp = null;
            try {
                String url=spec.editionXmlUrl(journal.id());
				Pair<String, String>[] headers = spec.requestHeaders();
				// The download goes to a temporary file, so the cached edition is not replaced by
				// a download that fails or does not parse.
				tmp = File.createTempFile("edition","xml");
				ContentGrabber cg = new ContentGrabber();
				InputStream rawIs = cg.grab(url, headers);
				OutputStream os = new FileOutputStream(tmp);

				CopyUtils.copyAndCloseStreams(rawIs, os);

				// valida o XML baixado antes de substituir o arquivo em cache
				Edition.fromXml(tmp);
				
				// The path is kept, the old cache file is deleted, and a File for the same path is
				// rebuilt before the validated content is copied in.
				String filenameWE = ret.getAbsolutePath();
				
				ret.delete();
				
				ret = new File(filenameWE);

				// The copy goes through FileReader/FileWriter, so characters are decoded and
				// re-encoded with the platform default charset.
				fw = new FileWriter(filenameWE);
				fr = new FileReader(tmp);

				char[] buffer = new char[4096];

				int n = 0;
				// read returns -1 at end of file; each pass writes exactly the n characters read.
				while(true){
					n = fr.read(buffer,0,buffer.length);
					if(n==-1) break;
					fw.write(buffer, 0, n);
				}
				// Closing flushes the written characters; the finally block closes again and
				// ignores any error.
				fw.close();

            } catch(final Exception e) {
                // Any failure, including a failed parse of the temp file, becomes
                // UnhandledException. A failure before the delete leaves the old cached edition in
                // place.
                LogU.e(LOG_TAG, e, "Error when downloading", journal);
                throw new UnhandledException(e);
            } finally {
                IoUtils.close(is);
                if(fw != null) try{fw.close();}catch(Exception e){}
                if(fr != null) try{fr.close();}catch(Exception e){}
                // The temporary file is removed on success and on failure.
                if(tmp != null) tmp.delete();
            }
    	    
	    } else if(!ret.exists()) {
            String msg = StringBuilderUtils.build("Can not download ", journal, " when offline");
            LogU.d(LOG_TAG, msg);
            throw new NetworkException(msg);
        }
    	return ret;
    }
    
    public DeliveryResult grabMinimumContentOf(final Journal journal) {
    	// The cast passes null as the varargs array itself rather than as a single null observer.
    	return grabMinimumContentOf(journal, (Observer[]) null);
    }
    
    public DeliveryResult grabMinimumContentOf(final Journal journal, final Observer ... observers) {
        Validate.notNull(journal, "journal cannot be null");
        
        // Download and parse run on the caller's thread and block it until both finish.
        final File edXml = doGrabEditionXmlOf(journal); // FIXME deveria ser assincrono
        final Edition ed = Edition.fromXml(edXml); // FIXME deveria ser assincrono
        return ed.grabMinimumContent(observers);
    }
    
    public File grabThumbnailFileOf(Journal journal, Observable cancelNotifier) {
    	
    	Validate.notNull(journal, "journal cannot be null");
    	
        File cachedThumbFile = psd.cachedThumbOf(journal);
    	// A cached thumbnail is returned with no network access; only a missing one is fetched.
    	if(!cachedThumbFile.exists()) {
    		try {
                ContentGrabber cg = new ContentGrabber();
                // The preview URL is fetched with cancelNotifier and no request headers.
                InputStream rawIs = cg.grab(journal.preview(), cancelNotifier);
                OutputStream os = new FileOutputStream(cachedThumbFile);
                CopyUtils.copyAndCloseStreams(rawIs, os);
            } catch(final ApplicationException e) {
                LogU.w(LOG_TAG, e, "Error when trying to grab thumbnail of", journal,
                		"from network");
                // Each failure path deletes the possibly partial file so that a later call retries
                // instead of returning a truncated thumbnail.
                FileUtils.delete(cachedThumbFile);
                throw e;
            } catch(final SocketTimeoutException e) {
                LogU.w(LOG_TAG, e, "Error when trying to grab thumbnail of", journal,
                		"from network");
                FileUtils.delete(cachedThumbFile);
                throw new ApplicationException(e);
            } catch(final NetworkException e) {
                LogU.w(LOG_TAG, e, "Error when trying to grab thumbnail of", journal,
                		"from network");
                FileUtils.delete(cachedThumbFile);
                throw new ApplicationException(e);
            } catch(final Exception e) {
                LogU.e(LOG_TAG, e, "Error when accessing thumbnail of", journal);
                FileUtils.delete(cachedThumbFile);
                throw new UnhandledException(e);
            }
    	}
    	return cachedThumbFile;
    }

    public List<Journal> allMyJournals() {
        final List<Journal> ret = new ArrayList<Journal>();
        FileNavigator nav = null;
        try {
            nav = new FileNavigator(psd.appBaseDir(), JOURNAL_XML_FILTER);
            while(nav.moveNext()) {
                File journalXmlFile = nav.getCurrent();
                try {
                    Journal j = Journal.fromXml(journalXmlFile);
                    ret.add(j);
                } catch(Exception e) {
                    // A journal file that fails to parse is logged and skipped; the scan
                    // continues.
                    LogU.w(LOG_TAG, e);
                }
            }
            // Newest first. An unreadable journal.xml is skipped. Any other Throwable ends the
            // scan, and the journals read so far are returned unsorted.
            Collections.sort(ret, JOURNAL_COMPARATOR);
        } catch(Throwable e) {
            LogU.w(LOG_TAG, e);
        }
        return ret;
    }

    public Journal getJournalByProductId(String productId) {

    	Journal ret = null;

        // A null productId fails validation.
        Validate.isTrue(productId != null, "product must be != null");
        Publication pub = fastAvailablePublication();
        // Null when no publication page is cached.
        if(pub == null)
            return null;
        List<Journal> j = pub.allJournals();
        for( Journal journal : j){
        	// Returns the first match in merged page order.
        	if(journal.product().equals(productId)){
        		ret = journal;
        		break;
        	}
        }
    	return ret;
    }

    public String getJournalNameByEditionId(String editionId) {

        Validate.isTrue(editionId != null, "product must be != null");
        // Example: "12,null,40" splits into "12", "null" and "40".
        List<String> idlist = Arrays.asList(editionId.split(","));

        try {
            // If nothing is cached, a NullPointerException here is caught below and the method
            // returns null. A non-numeric id has the same outcome through NumberFormatException.
            List<Journal> j = fastAvailablePublication().allJournals();
            // The outer loop runs over journals, so the first journal in publication order that
            // matches any listed id wins, whatever the order of the ids.
            for (Journal journal : j) {
                for (String id : idlist) {
                    // An id of the literal "null" is skipped.
                    if(id.equals("null")) continue;
                    if (Long.valueOf(id).equals(journal.id())) {
                        return journal.title();
                    }
                }
            }
        }catch(Exception e){
            LogU.w(LOG_TAG,e);
        }

        return null;
    }

	public void remove(Journal toBeRemoved) {
    	Validate.notNull(toBeRemoved, "toBeRemoved journal cannot be null");
    	// The edition is parsed before the journal's XML is deleted, so the Edition object can be
    	// handed to Esd.clean afterwards.
    	File edXml = psd.editionXmlOf(toBeRemoved);
		Edition editionToBeRemoved = Edition.fromXml(edXml);    		
		FileUtils.delete(psd.xmlOf(toBeRemoved));
    	Esd.clean(editionToBeRemoved);
	}
	
	
	private static void validate(long publisherId) {
		Validate.isTrue(publisherId >= 0, "publisherId must be >= 0");
	}
	
	private static class JournalXmlFilter implements FileFilter {
		
		@Override
		public boolean accept(File file) {
			// Exact, case-sensitive match on the file name only.
			return "journal.xml".equals(file.getName());
		}
	}


	/**
	 * Realiza a leitura do XML com as informações de uma publicação (edição) específica.
	 * 
	 * @return Objeto {@link Publication} se a leitura for bem sucedida.
	 * 
	 * @exception ApplicationException
	 * Quando não está conectado e não encontra arquivos em cache.
	 */
	public static Publication publication(boolean downloadEvenIfCached, long publicationId,
			Category category, String xmlUrl, ShelfSpec spec, boolean addStandardList) {

		// Unlike instance methods, the Psd here is built from the spec rather than from a
		// publication id.
		Psd psd = Psd.newInstance(spec);

		// Encontra o File para publicationXml em cache
		File publicationXml;
		// With a category the cache file is the category-specific variant for the id.
		if(category == null){
			publicationXml = psd.publicationXmlOf(publicationId);
		}else{
			publicationXml = psd.publicationXmlOf(publicationId, category);
		}

		if(addStandardList){
			// addStandardList uses a sibling file with ".temp" appended (for example pub.xml
			// becomes pub.xml.temp) and always forces a download.
			publicationXml = new File(publicationXml.getParentFile(), publicationXml.getName()+".temp");
		}

		// Carrega publicação de um arquivo previamente em cache
		// Se estiver sem conectividade e NÃO tiver o XML em cache, lanca excessão
		Publication ret;
		// Downloads when online and the cache is missing or the download is forced; otherwise the
		// cached file is parsed.
		if(shouldDownload(publicationXml, downloadEvenIfCached || addStandardList)) {

			// Falta conexão a internet e arquivo não em cache, deve lançar excessão
			if(ConnectivityInfo.isOffline()) {
	            throw new ApplicationException("not connected to Internet and no cached xml");
	        }

			InputStream is = null;

			try {
				
				/*
				 * Falha de rede ao sincronizar: tenta ler o arquivo já existente
				 * para publicationXml; se não houver nada em cache lança
				 * ApplicationException.
				 */
				try {
	            	// When not connected, the download is skipped and the existing file is read.
	            	if(ConnectivityInfo.isConnected()) {
	        			Pair<String, String>[] headers = spec.requestHeaders();
						ContentGrabber cg = new ContentGrabber();
						InputStream is_raw  = cg.grab(xmlUrl, headers);
						CopyUtils.copyAndCloseStreams(is_raw, new FileOutputStream(publicationXml));	            			

	            	}
            		is = new FileInputStream(publicationXml);
            		ret = Publication.fromXml(is);

	        	} catch(final ApplicationException e1) {
	                LogU.w(LOG_TAG, e1, "error when trying to sync publications from", xmlUrl);
	                throw e1;
	            } catch(final NetworkException e3) {
	                // A network failure falls back to the cached file; if none exists, an
	                // ApplicationException is thrown.
	                LogU.w(LOG_TAG, e3, "error when trying to sync publications from", xmlUrl);
	            	try{
	            		ret = Publication.fromXml(publicationXml);
	            	}catch(FileNotFoundException e2){
	            		throw new ApplicationException("error downloading updated version of publication.xml");
	            	}
	            } catch (Exception e) {
	        		LogU.e(LOG_TAG, e, "error when asking for publication from", xmlUrl);
	        		throw new UnhandledException(e);
	        	}

			} finally {
				IoUtils.close(is);
			}

		} else {

			// Carrega de arquivo em cache

			try{
				// A missing cache file becomes ApplicationException.
				ret = Publication.fromXml(publicationXml);
			}catch(FileNotFoundException e2){
        		throw new ApplicationException("publicationXml does not exists");
			}

		}

		return ret;
	}
}
