/*
 * Shows one bookmark as a cover tile and opens the reader at the bookmarked page set when the
 * downloaded cover is clicked. The constructor inflates the layout, builds a Journal whose
 * thumbnail points either at the remote page-set image or, offline, at a cached file, and hands it
 * to the cover view. The click listener then calls openJournal with that journal and the bookmark.
 * ThumbPageSetLoaderTask downloads a page-set image and writes it into the same cache folder that
 * the offline branch reads from.
 */
package br.com.galvidor.shelves.fragment.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import br.com.galvidor.commons.concurrent.AsyncTask;
import br.com.galvidor.commons.device.ConnectivityInfo;
import br.com.galvidor.commons.device.FileStorage;
import br.com.galvidor.commons.net.ContentGrabber;
import br.com.galvidor.commons.util.Event;
import br.com.galvidor.commons.util.Observer;
import br.com.galvidor.reader.ReaderActivity;
import br.com.galvidor.reader.application.ReaderSpec;
import br.com.galvidor.reader.content.Bookmark;
import br.com.galvidor.shelves.R;
import br.com.galvidor.shelves.application.ShelfSpec;
import br.com.galvidor.shelves.content.Journal;
import br.com.galvidor.shelves.view.DefaultCoverView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class BookmarkView extends LinearLayout {
  
  private static final Executor networkExecutor = Executors.newSingleThreadExecutor();
  /**
   * Relative path under external storage, shared by the offline lookup and the cache writer. The
   * reader name from ReaderSpec keeps each app's cache apart: a reader named x gives
   * "Android/data/br.com.galvidor.x/shelf/bookmarks/pages".
   */
  private static String storage = "Android/data/br.com.galvidor."+ ReaderSpec.get().name() +"/shelf/bookmarks/pages";
  
  private Bookmark bookmark;
  private Journal journal;
  
  public BookmarkView(final Context context, Bookmark bookmark) {
    super(context);
    this.bookmark = bookmark;
    LayoutInflater.from(context).inflate(R.layout.bookmark_view, this, true);
    DefaultCoverView coverView = (DefaultCoverView) findViewById(R.id.cover_view);

    // The journal is keyed by the bookmark's edition and the shelf's publisher, and openJournal
    // later reads the edition XML path from it.
    final Journal.Builder b = new Journal.Builder(bookmark.editionId(), ShelfSpec.get().publisherId());
    
    // Online, the cover shows the page-set image, and realThumbUri holds the edition cover.
    // Offline, only the cached file named after the page-set id (for example 7.jpg) is offered, so
    // it must have been written earlier.
    if(!ConnectivityInfo.isOffline()){
      b.thumbUri("https://sunflower.example/api/pageSet/" + bookmark.pageSetId() + ".jpg");
      b.realThumbUri("https://sunflower.example/api/edition/" + bookmark.editionId() + ".jpg");
    }else{
      // Offline: use the locally cached page set thumbnail
      File imgFile = Environment.getExternalStoragePublicDirectory(storage+"/"+bookmark.pageSetId()+".jpg");
      b.thumbUri("file://"+imgFile.toString());
    }
  
    journal = b.build();
    
    coverView.setSelectedThumbnailLayer(new BitmapDrawable());
    
    // The observer ignores every event, so download events from the cover view are not acted on
    // here.
    coverView.setJournal(journal, new Observer() {
      public void reactTo(Event anEvent) {
      }
    });
    
    coverView.setDownloadedClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {        
        openJournal(bookmark());
      }
    });
    
  }
  
  /**
   * The context must be an Activity because the reader is started for a result. The reader gets
   * the edition XML path and the page set to open at, and its result returns to that activity
   * under ReaderActivity.REQUEST.
   */
  private void openJournal(Bookmark bookmark){
    Intent data = new Intent(getContext(), ReaderActivity.class);
    data.putExtra("editionName", journal.editionXmlPath());
    data.putExtra("open_at_page_set", bookmark.pageSetId());
    ((Activity)getContext()).startActivityForResult(data, ReaderActivity.REQUEST);
  }

  public Bookmark bookmark() {
    return bookmark;
  }
  
  /**
   * Fetches one page-set image on a background thread and refreshes its cached copy. onPostExecute
   * does nothing, so the written file is the only lasting effect.
   */
  private static class ThumbPageSetLoaderTask extends AsyncTask<Void, Void, Bitmap> {
    private final long pageSetId;

    ThumbPageSetLoaderTask(long pageSetId) {
        this.pageSetId = pageSetId;
    }
 
    @Override
    protected Bitmap doInBackground(Void... params) {
        Bitmap bitmap = null;
        
        // When offline, both the download and the write are skipped and null is returned.
        if(!ConnectivityInfo.isOffline()){
          
          try {
            bitmap = BitmapFactory.decodeStream(new ContentGrabber().grab("https://sunflower.example/api/pageSet/"+pageSetId+".jpg"));
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
          
          File externalPublicDir = FileStorage.externalAppStorageDirectory(storage);
          File imgFile = new File(externalPublicDir, pageSetId+".jpg");
          
          // Any older copy is deleted so that the new JPEG, compressed at quality 90, replaces it.
          // Write errors are printed, and the downloaded bitmap is still returned.
          if(imgFile.exists())
            imgFile.delete();
          
          FileOutputStream out;
          try {
            out = new FileOutputStream(imgFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
        
        return bitmap;
    }
 
    @Override protected void onPostExecute(Bitmap bitmap) {
  }

}

}
