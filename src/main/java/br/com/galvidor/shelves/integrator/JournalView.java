/*
 * Contract for a shelf tile that shows a Journal, starts, stops and resets its download through a
 * DefaultCoverView, and exposes that cover and the journal to callers; KEY is the constant string
 * tied to this view type.
 */
package br.com.galvidor.shelves.integrator;

import br.com.galvidor.commons.util.Observer;
import br.com.galvidor.renderer.factory.DownloadObserver;
import br.com.galvidor.shelves.content.Journal;
import br.com.galvidor.shelves.view.DefaultCoverView;

public interface JournalView {
  public static final String KEY = "journal_view";
  public void setJournal(Journal journal, Observer downloadObserver);
  public void downloadJournal(DownloadObserver observer);
  public void journalAvailableForDownloadAgain();
  public void stopDownloadingJournal();
  public DefaultCoverView cover();
  public Journal journal();
}
