/*
 * A top bar that pages through numbered results and submits search queries. The next and previous
 * buttons move a 1-based index that stays between 1 and the total, report it to the page-selection
 * listener and show it as "current/total". A search button or an Enter key press sends the typed
 * text to the query listener once it has at least three characters. Both listeners have to be set
 * before the user taps, because they are called without a null check.
 */
package br.com.galvidor.shelves.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.galvidor.commons.awt.EventListener;
import br.com.galvidor.shelves.R;

public class TopBarView extends LinearLayout {

    public TopBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.top_bar, this, true);

        next = findViewById(R.id.next);
        current = (TextView) findViewById(R.id.current);
        previous = findViewById(R.id.previous);
        search = (Button) findViewById(R.id.search);
        searchText = (EditText) findViewById(R.id.search_txt);

        next.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                nextPage();
            }
        });
        previous.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                previousPage();
            }
        });

        search.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                search(searchText.getText().toString());
            }
        });
        // Returns true for every editor action, so all of them are consumed. A search runs only on
        // an Enter key-down event; actions that come with a null key event do nothing.
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int keyCode, KeyEvent keyEvent) {
                if (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    search(searchText.getText().toString());
                }
                return true;
            }
        });
    }

    private void search(String query) {
        // Checks the length of the field's current text, which both callers also pass as the
        // query. "ab" shows the minimum-length toast, while "abc" goes to the listener.
        if (searchText.length() < 3) {
            Toast.makeText(getContext(), R.string.min_search_lenght, Toast.LENGTH_SHORT).show();
        } else {
            queryListener.reactTo(query);
        }

    }

    private void nextPage() {
        // With total 5 and index 5, next does nothing. With total 0, next never moves the index
        // off 1.
        if (currentIndex >= total) {
            return;
        }
        currentIndex++;
        notifySelection();
    }

    private void previousPage() {
        if (currentIndex == 1) {
            return;
        }
        --currentIndex;
        notifySelection();
    }

    /**
     * The listener is notified before the label changes, so it sees the new index while the old
     * text is still on screen.
     */
    private void notifySelection() {
        pageSelectListener.reactTo(currentIndex);
        current.setText(currentIndex + "/" + total);
    }

    /**
     * Does not clamp the current index, so lowering the total below it shows something like "7/3"
     * until the user pages back.
     */
    public void setTotalItems(int total) {
        this.total = total;
        current.setText(currentIndex + "/" + total);
    }

    public void setPageSelectionListener(EventListener<Integer> listener) {
        this.pageSelectListener = listener;
    }

    public void setQueryListener(EventListener<String> listener) {
        this.queryListener = listener;
    }

    /**
     * Resets only the index; the label keeps its old text until the next setTotalItems or page
     * change.
     */
    public void reset() {
        currentIndex = 1;
    }

    public void clearQuery() {
        searchText.setText("");
    }

    public interface SelectionListener {
        void pageSelected(int index);
    }

    private final View next;
    private final TextView current;
    private final View previous;
    private EventListener<Integer> pageSelectListener;
    private int currentIndex = 1;
    private int total;
    private final View search;
    private final EditText searchText;
    private EventListener<String> queryListener;

}
