/*
 * Popup that lets the user pick one category from a tree, or all categories. buildBody inflates
 * the list and the all-categories button. Each time the popup appears, onShow rebuilds the adapter
 * from the static data list, flattening the tree depth-first so children follow their parent,
 * indented by depth. A pick reports the category id, or null for all, to the listener given at
 * construction, records the name in the static categoryName and dismisses the popup.
 */
package br.com.galvidor.shelves.fragment;

import android.content.Context;
import android.graphics.Color;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import br.com.galvidor.commons.awt.Listener;
import br.com.galvidor.commons.device.ScreenInfo;
import br.com.galvidor.commons.view.SimplePopup;
import br.com.galvidor.shelves.R;
import br.com.galvidor.shelves.content.integrator.Category;

import java.util.ArrayList;
import java.util.List;

public class CategorySelectPopup extends SimplePopup {

	private Listener<String> onCategorySelectedListener;
	public static final int SELECTED = 0;
	public static final int NOT_SELECTED = 1;
	/**
	 * Shared by every instance: the last picked name, or null after "all categories" or before any
	 * pick.
	 */
	public static String categoryName;
	
	public Button allCategories;
	
	private ListView list;
	
	public static final String PERIOD_ID = "period_id";
	
	/**
	 * Must be filled before the popup shows, because the adapter iterates it and every category's
	 * children.
	 */
	public static List<Category> data;

	public CategorySelectPopup(final View anchor, Context context, Listener<String> onCategorySelectedListener) {
		super(anchor, context);
		this.onCategorySelectedListener = onCategorySelectedListener;
	}

	@Override
	protected void buildHeader(LinearLayout layout) {
		layout.setVisibility(View.GONE);

	}

	@Override
	protected void onShow() {
		super.onShow();
		// Built on every show, so changes made to data since the last show appear.
		final CategoryAdapter adapter = new CategoryAdapter(data);
		list.setAdapter(adapter);
		list.setOnItemClickListener(adapter);
	}
	
	@Override
	protected void buildBody(LinearLayout layout) {
		layout.setOrientation(LinearLayout.VERTICAL);
		LayoutInflater.from(getContext()).inflate(
				R.layout.category_popup_body, layout, true);
		list = (ListView) findViewById(R.id.category_list);
		allCategories = (Button) findViewById(R.id.all_categories);
		allCategories.setTextSize(22);
		allCategories.setGravity(Gravity.CENTER_VERTICAL);
		allCategories.setTextColor(Color.BLACK);
		allCategories.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Passes null instead of an id to mean all categories.
				onCategorySelectedListener.on(null);
				categoryName = null;
				dismiss();
			}
		});
		
	}
	
	private class CategoryAdapter extends BaseAdapter implements AdapterView.OnItemClickListener{
		
		final List<Pair<Integer, Category>> data = new ArrayList<Pair<Integer,Category>>();
		
		CategoryAdapter(final List<Category> categories){
			for(final Category cat : categories)
				parseData(0, cat);
		}
		
		/**
		 * Depth-first preorder. A root A with children B and C, where B has a child D, gives A(0),
		 * B(1), D(2), C(1).
		 */
		void parseData(final int level, final Category cat){
			data.add(new Pair<Integer, Category>(level, cat));
			for(final Category child : cat.children())
				parseData(level+1, child);
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Pair<Integer, Category> getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Pair<Integer, Category> thisItem = this.getItem(position);
			final TextView itemView = new TextView(getContext());
		
			// Indent by nesting level
			String x = "";
			
			// Eight spaces per level, so an item at level 2 is prefixed by 16 spaces.
			for (int i = 0; i < thisItem.first; i++){
				x = x + "        ";				
			}
			
			itemView.setText(x + thisItem.second.name());
			itemView.setGravity(Gravity.CENTER_VERTICAL);
			itemView.setTextColor(Color.BLACK);
			itemView.setTextSize(22);
			// Full list width, with a fixed row height taken from ScreenInfo.pixels(60).
			itemView.setLayoutParams(new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ScreenInfo.pixels(60)));
			return itemView;
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			// The listener gets the id before categoryName is updated, so a listener that reads
			// categoryName sees the previous pick.
			onCategorySelectedListener.on(getItem(position).second.id());
			categoryName = getItem(position).second.name();
			dismiss();
			
		}
		
	}
}
