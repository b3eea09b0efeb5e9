/*
 * Turns each click on a view into an Event named by EVENT_NAME, puts the clicked view in it under
 * the VIEW key, and passes it to the observer given at construction.
 */
package br.com.galvidor.reader.util;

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

    @Override
    public void onClick(View view) {
        Event e = new Event("event_name", EVENT_NAME);
        e.put(VIEW, view);
        observer.reactTo(e);
    }
}
