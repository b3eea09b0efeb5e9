/*
 * Shows the (id, label) pairs from the static data field as a pick list and highlights the entry
 * whose id equals the period held in ShelfSpec. Picking a row stores its id back into ShelfSpec
 * and returns it to the caller under PERIOD_ID with result SELECTED. Leaving any other way ends
 * with NOT_SELECTED, including the case where data was never filled. Callers must assign data
 * before starting the activity.
 */
package br.com.galvidor.shelves.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.galvidor.commons.device.ScreenInfo;
import br.com.galvidor.shelves.R;
import br.com.galvidor.shelves.application.ShelfSpec;

import java.util.List;

public class CustomActivity extends FragmentActivity {
	
    public static final String PERIOD_ID = "period_id";
    
    /**
     * Setting the result before onCreate makes NOT_SELECTED the outcome whenever the activity
     * finishes without a row click, such as on back press or the null-data exit below.
     */
    public CustomActivity() {
        setResult(NOT_SELECTED);
    }
    
    /**
     * Static, so every instance shares it; each pair holds the period id in first and the shown
     * label in second, and null means the list has not been loaded yet.
     */
    public static List<Pair<String, String>> data;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (data == null) {
        	Toast.makeText(this, "A lista de bimestres ainda não foi atualizada", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            setContentView(R.layout.category_popup_body);
            ListView list = (ListView) findViewById(R.id.category_list);
            // The adapter is also the click listener, so rows and clicks resolve the same list by
            // position.
            CategoryAdapter adapter = new CategoryAdapter(data);
            list.setAdapter(adapter);
            list.setOnItemClickListener(adapter);
        }
    }
    
    private class CategoryAdapter extends BaseAdapter implements  AdapterView.OnItemClickListener{
        final List<Pair<String, String>> data;
        
        CategoryAdapter(List<Pair<String, String>> data) {
            this.data = data;
        }
        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Pair<String, String> getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Pair<String, String> _elem = getItem(position);
            // A fresh TextView is built for every row and convertView is never reused, so each
            // call allocates a view.
            TextView view = new TextView(CustomActivity.this);
            view.setText(_elem.second);
            view.setGravity(Gravity.LEFT);
            view.setTextColor(Color.WHITE);
            view.setTextSize(22f);
            // Rows are matched on the pair's first value; with no period set in ShelfSpec, no row
            // is highlighted.
            if (ShelfSpec.get().period != null && ShelfSpec.get().period.equals(_elem.first)){
                view.setBackgroundColor(Color.parseColor("#027cc7"));
            }
            view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenInfo.pixels(60)));
            return view;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // ShelfSpec is updated before finishing, so the next time the list opens this row is
            // the highlighted one.
            ShelfSpec.get().period = getItem(position).first;
            Intent resultData = new Intent();
            resultData.putExtra(PERIOD_ID, getItem(position).first);
            setResult(SELECTED, resultData);
            finish();
        }
    }
    
    /**
     * SELECTED is the platform's RESULT_OK, so callers can test either constant.
     */
    public static final int SELECTED = RESULT_OK;
    public static final int NOT_SELECTED = 1;
}
