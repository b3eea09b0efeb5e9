package br.com.galvidor.reader.content.grabber;

import br.com.galvidor.commons.concurrent.Computable;
import br.com.galvidor.commons.concurrent.Memoizer;
import br.com.galvidor.commons.util.Event;
import br.com.galvidor.commons.util.Observer;
import br.com.galvidor.commons.util.Validate;
import br.com.galvidor.reader.content.EditionQuery;
import br.com.galvidor.reader.content.integrator.Greenhouse;
import br.com.galvidor.renderer.factory.SunflowerCatcher;

import java.io.File;

/**
 * Creates {@link SunflowerCatcher}s that return {@link File}s representing the requested
 * Sunflowers (page images).
 * <p/>
 * Catchers can be based either on the URI of a bundle content or on an {@link EditionQuery}.
 * Sunflowers grabbed through an {@link EditionQuery} are memoized by page id, so the same
 * page is not grabbed twice until {@link #destroy()} is called.
 */
public final class SunflowerCatcherFactory { 
   
   /**
    * Shared by every catcher from newSunflowerCatcher(EditionQuery) and keyed only by page id,
    * whatever the query. Entries stay until destroy() is called.
    */
   private static final Memoizer<Long, File> pageMemoizer = new Memoizer<Long, File>();
   
   /**
    * Only static factory methods are exposed, so the class is never instantiated.
    */
   private SunflowerCatcherFactory() {    
   }
      
   /**
    * Creates a new instance of {@link SunflowerCatcher} that grabs the <em>Sunflower</em>
    * of the content at the given uri.
    *  
    * @param contentUri - The uri of the content whose Sunflower is grabbed on 
    *        {@link SunflowerCatcher#grabSunflower(long)}.
    *        
    * @return The new instance.
    */   
   public static SunflowerCatcher newSunflowerCatcher(String contentUri) {
      return new RunsInWorkerThreadBundleCatcher(contentUri);
   }
   
   /**
    * Creates a new instance of {@link SunflowerCatcher} that is based on {@link EditionQuery} to grab
    * the page set with the page id requested on {@link SunflowerCatcher#grabSunflower(long)}.
    * Results are memoized by page id.
    * 
    * @param query - The edition query that will be used to find page sets based on a page id.
    * 
    * @return The new instance.      
    */
   public static SunflowerCatcher newSunflowerCatcher(EditionQuery query) {
      return new RunsInWorkerThreadSunflowerCatcher(query);
   }
   
   /**
    * Creates a new instance of {@link SunflowerCatcher} that returns the already available
    * <em>Sunflower</em> of the content at the given uri.
    *  
    * @param contentUri - The uri of the content whose Sunflower is returned on 
    *        {@link SunflowerCatcher#grabSunflower(long)}.
    * 
    * @return The new instance.
    */
   public static SunflowerCatcher newCachedSunflowerCatcher(String contentUri) {
      return new SimpleBundleCatcher(contentUri);
   }
   
   /**
    * Creates a new instance of {@link SunflowerCatcher} that returns the already available
    * <em>Sunflower</em> of the page set found by the given query.
    * 
    * @param query - The edition query that will be used to find page sets based on a page id.
    *        
    * @return The new instance.  
    */
   public static SunflowerCatcher newCachedSunflowerCatcher(EditionQuery query) {
      // A null query is rejected here, at creation, instead of on the first grab.
      Validate.notNull(query, "query cannot be null");
      return new SimpleSunflowerCatcher(query);
   }
   
   /**
    * This method is used to remove all caching entries of this factory.
    */
   public static void destroy() {
      // After clearing, the next grab for any page id computes it again.
      pageMemoizer.clear();
   }
   
   /**
    * Grabs the page set with the given id from the edition, for use as the memoizer's computation.
    */
   private static class SunflowerComputable implements Computable<Long, File> {
      
      private final EditionQuery edition;
      
      SunflowerComputable(EditionQuery edition) {
         this.edition = edition;
      }
      
      @Override
      public File compute(Long sunflowerId) throws InterruptedException {
         
         // Checked before unboxing, since longValue() on a null id would throw.
         Validate.notNull(sunflowerId, "sunflowerId cannot be null");
         
         // Progress events from the grab are ignored; only the returned file matters.
         return Greenhouse.grabSunflowerOf(edition.pageSetWithId(sunflowerId.longValue()), new Observer() {
            @Override
            public void reactTo(Event e) {
               // do nothing
            }
         });
      }
   }
   
   private static class SimpleSunflowerCatcher implements SunflowerCatcher {
      
      private final EditionQuery editionQuery;
      
      public SimpleSunflowerCatcher(EditionQuery query) {
         this.editionQuery = query;
      }

      @Override
      public File grabSunflower(long sunflowerId) {
         return Greenhouse.sunflowerOf(editionQuery.pageSetWithId(sunflowerId));
      }
   }
   
   private static class SimpleBundleCatcher implements SunflowerCatcher {

      private String contentUri;

      public SimpleBundleCatcher(String contentUri) {
         this.contentUri = contentUri;
      }
      
      @Override
      public File grabSunflower(long sunflowerId) {
         // The sunflowerId argument is ignored; this returns the already available Sunflower of
         // the uri.
         return Greenhouse.sunflowerOf(contentUri);
      }
      
   }

   private static class RunsInWorkerThreadBundleCatcher implements SunflowerCatcher {
   
      private String url;
      
      private RunsInWorkerThreadBundleCatcher(String url) {
         this.url = url;
      }
      
      @Override
      public File grabSunflower(long sunflowerId) {
         // The sunflowerId argument is ignored; the url alone selects what is grabbed.
         return Greenhouse.grabSunflowerOf(url);
      }      
   }
    
   private static class RunsInWorkerThreadSunflowerCatcher implements SunflowerCatcher {
      
      private final EditionQuery edition;

      private RunsInWorkerThreadSunflowerCatcher(EditionQuery edition) {
         this.edition = edition;
      }
      
      @Override
      public File grabSunflower(long sunflowerId) {
               
         File file = null;
         try {
            // A new computable is built on every call, but results are stored by sunflowerId
            // alone.
            file = pageMemoizer.compute(new SunflowerComputable(edition), sunflowerId);
         } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see the interruption. The method
            // then returns null.
            Thread.currentThread().interrupt();
         }
         
         // Null when the wait for the memoized result was interrupted.
         return file;
      }
      
   }
}
