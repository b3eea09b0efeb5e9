package br.com.galvidor.shelves.integrator;

import android.content.Context;

/**
 * A factory of journal views. Shelves calls this to create journal views to represent its 
 * content.
 * 
 */
public interface JournalViewFactory {
  /**
   * Key string for this factory. It differs from JournalView.KEY.
   */
  public static final String KEY = "journal_view_factory_key";
  /** 
   * Returns a new view of the JournalView type.
   */
  public JournalView newView(Context context);
}
