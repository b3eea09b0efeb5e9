/*
 * Turns view clicks into Event objects for an Observer. Each click builds an event whose
 * "event_name" entry is EVENT_NAME, stores the clicked view under VIEW and passes the event to the
 * wrapped observer.
 */
package br.com.galvidor.shelves.util;

import android.view.View;

import br.com.galvidor.commons.util.Event;
import br.com.galvidor.commons.util.Observer;

public class OnClickObserver implements View.OnClickListener {

  public static final String EVENT_NAME = "on_click_event";
  public static final String VIEW = "value";
  
  private final Observer observer;

  public OnClickObserver(Observer observer) {
    this.observer = observer;
  }
  
  public void onClick(View view) {
    Event e = new Event("event_name", EVENT_NAME);
    e.put(VIEW, view);
    observer.reactTo(e);
  }
  
}
