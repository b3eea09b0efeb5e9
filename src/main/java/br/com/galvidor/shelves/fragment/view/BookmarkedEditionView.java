/*
 * Shows an edition that has bookmarks as a cover image with a count of its bookmarked pages.
 * BookmarkedEdition groups the Bookmark objects for one edition id. The view shows the size of
 * that list and starts a ThumbLoaderTask, which loads the cover from a local cache, the network or
 * an offline file and sets it on the ImageView when done. All views in the process share one
 * single-thread executor, so covers load one after another.
 */
package br.com.galvidor.shelves.fragment.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.galvidor.commons.concurrent.AsyncTask;
import br.com.galvidor.commons.device.ConnectivityInfo;
import br.com.galvidor.commons.device.FileStorage;
import br.com.galvidor.commons.net.ContentGrabber;
import br.com.galvidor.reader.application.ReaderSpec;
import br.com.galvidor.reader.content.Bookmark;
import br.com.galvidor.shelves.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class BookmarkedEditionView extends LinearLayout {
  
  private static final Executor networkExecutor = Executors.newSingleThreadExecutor();
  /**
   * Cover cache folder relative to external storage, named per reader app; each cover is stored as
   * its edition id plus ".jpg".
   */
  private static String storage = "Android/data/br.com.galvidor."+ReaderSpec.get().name()+"/shelf/bookmarks/capa";
  
  private BookmarkedEdition edition;
  private TextView bookmarkCount;
  
  public BookmarkedEditionView(final Context context, BookmarkedEdition edition) {
    super(context);
    this.edition = edition;
    LayoutInflater.from(context).inflate(R.layout.bookmarked_edition_view, this, true);
    bookmarkCount = (TextView) findViewById(R.id.bookmark_count);
    // Shows how many bookmarks are grouped into the edition, so an empty list shows "0".
    bookmarkCount.setText(String.valueOf(edition.pages.size()));
    new ThumbLoaderTask(edition.editionId, (ImageView) findViewById(R.id.cover_view)).executeOnExecutor(networkExecutor);
  }

  public List<Bookmark> bookmarks() {
    return edition.pages();
  }
  
  /**
   * Holds the target ImageView and a source chosen at construction. The background step returns a
   * bitmap or null, and onPostExecute puts that result on the view.
   */
  private static class ThumbLoaderTask extends AsyncTask<Void, Void, Bitmap> {
    private final ImageView targetView;
    private final long editionId;
    private final String thumbDownloadUrl;
    
    ThumbLoaderTask(long editionId, ImageView imageView) {
      this.targetView = imageView;
      this.editionId = editionId;
      
      if(!ConnectivityInfo.isOffline()){
        thumbDownloadUrl = "https://sunflower.example/api/edition/" + editionId + ".jpg";
      }else{
        File imgFile = Environment.getExternalStoragePublicDirectory(storage+"/"+editionId+".jpg");
        thumbDownloadUrl = imgFile.toString();
      }
    }
 
    @Override
    protected Bitmap doInBackground(Void... params) {
      Bitmap bitmap = null;

      File externalPublicDir = FileStorage.externalAppStorageDirectory(storage);
      File imgFile = new File(externalPublicDir,editionId+".jpg");

      // Prefer the cached cover when present
      if(imgFile.exists()){
        try {
          InputStream in = new FileInputStream(imgFile);
          try {
            bitmap = BitmapFactory.decodeStream(in);
          } finally {
            in.close();
          }
          if (bitmap != null)
            return bitmap;
        }catch (IOException e) {
          e.printStackTrace();
        }
      }

      try {
        if(thumbDownloadUrl.startsWith("https://")){
          InputStream stream = new ContentGrabber().grab(thumbDownloadUrl);
          try {
            bitmap = BitmapFactory.decodeStream(stream);
          } finally {
            // decodeStream may stop before the body's end: closing gives the connection back to the pool
            stream.close();
          }
        }else{
          bitmap = BitmapFactory.decodeFile(thumbDownloadUrl);
        }

        // A null bitmap is returned as it is and leaves the cache file untouched.
        if (bitmap == null){
          bitmap = null;
        }else{
          // A successful load replaces the cache file with a JPEG at quality 90, so the next view
          // takes the cached branch. Any failure here is printed, and the decoded bitmap is still
          // returned.
          if(imgFile.exists())
            imgFile.delete();

          imgFile.createNewFile();
          FileOutputStream out = new FileOutputStream(imgFile);
          bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
          out.flush();
          out.close();
        }
        
      } catch (InterruptedException e) {
        e.printStackTrace();
      } catch (Exception e) {
        e.printStackTrace();
      }

      return bitmap;
    }
 
    /**
     * A null result is set as well, which leaves the ImageView with no image.
     */
    @Override protected void onPostExecute(Bitmap bitmap) {
      targetView.setImageBitmap(bitmap);
    }
  }
  
  /**
   * Groups bookmarks by edition. pages() returns the live list, so callers fill it directly.
   */
  public static class BookmarkedEdition {
    private final List<Bookmark> pages = new ArrayList<Bookmark>();
    private final long editionId;
    public BookmarkedEdition(long editionId) {
      this.editionId = editionId;
    }
    public List<Bookmark> pages() { return pages; }
    
    @Override
    public int hashCode() {
      // The hash is the edition id narrowed to int, so id 42 gives 42. Only the low 32 bits count,
      // so ids that differ only above them share a hash.
      return (int) editionId;
    }
  }
}
