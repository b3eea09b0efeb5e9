/*
 * Vertical category browser. The top rows are headers for the current category's ancestors down to
 * the category itself, and below them is a list of its children. Opening a child that has children
 * slides the list left; clicking a higher header slides the lower rows right. When either
 * animation ends, a Handler message rebuilds the whole view for the new category. A leaf, or a
 * click on the current category's header, sends the observer an Event named "Category". setANA
 * must be called before setRoot or a state restore, because the current and root categories are
 * stored in the activity's state map.
 */
package br.com.galvidor.shelves.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import br.com.galvidor.commons.anim.AnimationListenerAdapter;
import br.com.galvidor.commons.log.LogU;
import br.com.galvidor.commons.util.Event;
import br.com.galvidor.commons.util.Observer;
import br.com.galvidor.commons.view.util.LayoutParamsFactory;
import br.com.galvidor.shelves.R;
import br.com.galvidor.shelves.activity.AbstractNewsstandActivity;
import br.com.galvidor.shelves.content.integrator.Category;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LinearCategoryView extends LinearLayout {
	
	private static final String LOG_TAG = "LinearCategoryView";
	
	private static final String CURRENT = "current_category";
	
	private static final String ROOT = "root_category";
	
	private AbstractNewsstandActivity context;
	
	private Category current;
	
	private View selectedChild;
	
	private Observer observer;
	
	private View currentSelected;
	
	/**
	 * Animation-end listeners post the target category here, so the rebuild runs as its own
	 * message after onAnimationEnd has returned, and it notifies the observer.
	 */
	private Handler shower = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			show((Category) msg.obj, true);
		}
	};
	
	public LinearCategoryView(Context context, AttributeSet as) {
		super(context, as);
		setOrientation(LinearLayout.VERTICAL);
		// The colour string resource must be in a form Color.parseColor accepts, such as
		// "#RRGGBB".
		setBackgroundColor(Color.parseColor(context.getString(R.string.category_background)));
	}
	
	public void setANA(AbstractNewsstandActivity context) {
		this.context = context;
	}
	
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		super.onRestoreInstanceState(state);
		// Rebuilds from the category saved in the activity state, with notify false so a restore
		// sends the observer nothing.
		show((Category) context.activityState().get(CURRENT), false);
	}
	
	private void show(final Category category, final boolean notify) {
		// Compares by reference, so showing the category already displayed, or null while current
		// is null, does nothing.
		if (current == category) {
			LogU.w(LOG_TAG, "Call show() on the same Category that is being show on screen. Doing nothing");
			return;
		}
		removeAllViews();
		// The state and current are updated before the null check, so showing null clears the rows
		// and records null.
		context.activityState().put(CURRENT, category);
		current = category;
		if (category == null) {
			LogU.w(LOG_TAG, "Unable to inflate a view based on a null root");
			return;
		}
		// Walks up through parent() and reverses, so the root comes first. Showing Sports under
		// root > News gives [root, News, Sports]. The loop starts at index 1, so the root itself
		// never gets a header row: the rows are "News" then "Sports", and Sports is marked
		// selected.
		List<Category> headers = new ArrayList<Category>();
		for (Category tmp = category; tmp != null; tmp = tmp.parent()) {
			headers.add(tmp);
		}
		Collections.reverse(headers);
		for (int i = 1; i < headers.size(); ++i) {
			final Category header = headers.get(i);
			View view = LayoutInflater.from(getContext()).inflate(R.layout.category_header, null);
			((TextView) view.findViewById(R.id.name)).setText(header.name());
			view.setOnClickListener(new OnClickListener() {
				@Override 
				public void onClick(View view) {
					// Clicking the header of the category already shown re-notifies the observer;
					// a higher header navigates back up to that category.
					if (current == header) {
						notifyCategorySelected(header);
					} else {
						showParent(header);
					}
				}
			});
			if (i == headers.size() - 1) {
				setSelected(view);
			}
			addView(view);
		}
		// Weight 1 makes the child list take the height left below the header rows.
		LayoutParams params = LayoutParamsFactory.newLinear(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		params.weight = 1.0f;
		final ListView view = createSubsView(category);
		addView(view, params);
		// The list slides up from a full view height below over 300 ms; the observer is notified
		// only when that ends and only if notify is true.
		TranslateAnimation anim = new TranslateAnimation(0, 0, getHeight(), 0);
		anim.setDuration(300);
		view.startAnimation(anim);
		anim.setAnimationListener(new AnimationListenerAdapter() {
			@Override
			public void onAnimationEnd(Animation animation) {
				if (notify) {
					notifyCategorySelected(category);
				}
			}
		});
	}
	
	/**
	 * The previous header goes back to the light background with a left arrow, and the new one
	 * gets the dark background with a down arrow; both are set to alpha 160 of 255.
	 */
	private void setSelected(View view) {
		if (currentSelected != null) {
			currentSelected.setBackgroundResource(R.drawable.light_detail_base);
			((ImageView) currentSelected.findViewById(R.id.arrow)).setImageResource(R.drawable.mark_c_left);
			currentSelected.getBackground().setAlpha(160);
		}
		currentSelected = view;
		currentSelected.setBackgroundResource(R.drawable.dark_detail_base);
		((ImageView) currentSelected.findViewById(R.id.arrow)).setImageResource(R.drawable.mark_c_down);
		view.getBackground().setAlpha(160);
	}
	
	private ListView createSubsView(Category cat) {
		ListView view = new ListView(getContext());
		view.setDivider(new BitmapDrawable());
		view.setAdapter(new CategoryAdapter(cat.children()));
		return view;
	}
	
	public void setOnItemClickListener(Observer observer) {
		this.observer = observer;
	}
	
	/**
	 * Resets current to null first, so show does not skip when the root equals the category
	 * already shown.
	 */
	public void setRoot(Category root) {
		context.activityState().put(ROOT, root);
		context.activityState().put(CURRENT, null);
		current = null;
		show(root, true);
	}
	
	private void notifyCategorySelected(Category category) {
		if (observer == null) {
			LogU.w(LOG_TAG, "Trying to notify a observer that doesn't has been set");
		} else {
			observer.reactTo(new Event("Category", category));
		}
	}
	
	/**
	 * depth counts the selected category and its ancestors, and children from that index onward
	 * slide right by the view's width. For News under root, depth is 2, so children from index 2
	 * on animate. When the animation ends, the view is rebuilt for the selected category.
	 */
	private void showParent(final Category selected) {
		int depth = 0;
		for (Category tmp = selected; tmp != null; tmp = tmp.parent()) {
			++depth;
		}
		Animation anim = new TranslateAnimation(0, getWidth(), 0, 0);
		anim.setAnimationListener(new AnimationCompletionListener(selected));
		anim.setDuration(300);
		for (int i = depth; i < getChildCount(); ++i) {
			getChildAt(i).startAnimation(anim);
		}
	}
	
	/**
	 * Only the last child, which is the category list, slides left by the full width before the
	 * view is rebuilt for the selected child.
	 */
	private void showChild(final Category selected) {
		Animation anim = new TranslateAnimation(0, -getWidth(), 0, 0);
		anim.setAnimationListener(new AnimationCompletionListener(selected));
		anim.setDuration(300);
		getChildAt(getChildCount() - 1).startAnimation(anim);
	}
	
	private class AnimationCompletionListener extends AnimationListenerAdapter {
		
		private final Category toShow;
		
		public AnimationCompletionListener(Category toShow) {
			this.toShow = toShow;
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			Message msg = new Message();
			msg.obj = toShow;
			shower.sendMessage(msg);
		}
	}
	
	/**
	 * Makes a fresh row for each position and ignores the recycled view. A row click opens a
	 * category that has children, or highlights a leaf and reports it to the observer.
	 */
	private class CategoryAdapter extends BaseAdapter {
		
		private final List<Category> data;
		
		public CategoryAdapter(List<Category> data) {
			this.data = data;
		}
		
		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Category getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, final View ignored, ViewGroup parent) {
			final Category category = getItem(position);
			final View view = LayoutInflater.from(getContext()).inflate(R.layout.category_item, null);
			String text = category.name();
			((TextView) view.findViewById(R.id.name)).setText(text);
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					LogU.v(LOG_TAG, "Category clicked:" + text);
					if (category.hasChildren()) {
						showChild(category);
					} else {
						setSelectedChild(view);
						notifyCategorySelected(category);
					}
				}
			});
			return view;
		}
	}
	
	/**
	 * The previous leaf row goes back to the light background; the new one turns dark at alpha
	 * 160.
	 */
	private void setSelectedChild(View view) {
		if (selectedChild != null) {
			selectedChild.setBackgroundResource(R.drawable.light_detail_base);
		}
		selectedChild = view;
		selectedChild.setBackgroundResource(R.drawable.dark_detail_base);
		selectedChild.getBackground().setAlpha(160);
	}
}
