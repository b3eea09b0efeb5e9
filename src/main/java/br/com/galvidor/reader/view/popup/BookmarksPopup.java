/*
 * Shows a popup that lists one edition's bookmarks and lets the user add, open and mark them for
 * removal. buildHeader and buildBody lay out the title, the list and one or two add buttons.
 * onShow loads the stored bookmarks once, then sets each add button's label and enabled state from
 * the current page set and the orientation. Adding goes through BookmarkManager and the inner
 * adapter together, so the list and storage stay in step. Rows toggled for deletion are only
 * collected while the popup is open, and onDismiss removes them from the manager.
 */
package br.com.galvidor.reader.view.popup;

import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import br.com.galvidor.commons.analytics.AnalyticsTracker;
import br.com.galvidor.commons.device.ScreenInfo;
import br.com.galvidor.commons.view.SimplePopup;
import br.com.galvidor.commons.view.ViewUtils;
import br.com.galvidor.reader.R;
import br.com.galvidor.reader.ReaderActivity;
import br.com.galvidor.reader.application.ReaderSpec;
import br.com.galvidor.reader.content.Bookmark;
import br.com.galvidor.reader.content.EditionQuery;
import br.com.galvidor.reader.content.PageInfo;
import br.com.galvidor.reader.content.PageSet;
import br.com.galvidor.reader.content.integrator.BookmarkManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class BookmarksPopup extends SimplePopup implements PopupWindow.OnDismissListener {
private Button backBtn;
/**
 * Receives the bookmark the user taps in the list; the popup dismisses itself right after
 * notifying it.
 */
private final PopupSelectionListener<Bookmark> listener;
private final EditionQuery editionQuery;
private ListView bookListView;
private BookmarkAdapter adapter;    
/**
 * Collects bookmarks passed to the adapter's remove method; buildBody creates a fresh list each
 * time it runs.
 */
private ArrayList<Bookmark> bookmarksSel;
private final ReaderActivity context;
private final BookmarkManager manager;  
/**
 * The view that opened the popup; onDismiss deselects it.
 */
private View anchor;
/**
 * Drawables used as delete-button backgrounds: yellow for a kept bookmark, white for one in state
 * 2. The same two instances back the button on every row.
 */
private final Drawable BOOKMARK_YELLOW;
private final Drawable BOOKMARK_WHITE;

public BookmarksPopup(View picker, ReaderActivity context,EditionQuery edition, PopupSelectionListener<Bookmark> listener) {
super(picker, context);
this.context = context;
this.editionQuery = edition;
this.listener = listener;
this.manager = BookmarkManager.getInstance(getContext());
this.anchor = picker;   
// Registering itself makes onDismiss the one place where marked bookmarks are deleted, whether the
// popup closes from the back button or from a row tap.
setOnDismissListener(this);     
BOOKMARK_YELLOW = getContext().getResources().getDrawable(R.drawable.bookmark_btn_yellow);
BOOKMARK_WHITE = getContext().getResources().getDrawable(R.drawable.bookmark_btn);
}

@Override
protected final void buildHeader(LinearLayout header) {
TextView view = new TextView(getContext());
view.setText(getContext().getString(R.string.favoritos));
view.setTextSize(15);
LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
params.gravity = Gravity.CENTER;
header.addView(view, params);
}


@Override
protected final void buildBody(LinearLayout body) {        
body.setOrientation(LinearLayout.VERTICAL);
LayoutInflater.from(getContext()).inflate(R.layout.bookmark_popup_body, body, true);    

// On normal-size screens, a landscape activity is asked to switch to portrait while the body is
// built.
if (ScreenInfo.isLandscape()  && ScreenInfo.isNormal()){
((ReaderActivity) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
}

// The selection list and adapter are recreated whenever the body is built, so loaded data and
// pending deletions from an earlier adapter are not carried over.
bookmarksSel  = new ArrayList<Bookmark>();
adapter = new BookmarkAdapter();
bookListView = (ListView) findViewById(R.id.bookmarks_list);
bookListView.setAdapter(adapter);

  // The back button is looked up only on normal screens in the smart version; in every other case
  // backBtn stays null.
  if(ScreenInfo.isNormal()){
    if(ReaderSpec.get().isSmartVersion()){
        backBtn = (Button) findViewById(R.id.back_bookamrks_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
     }
  }

// The main add button targets the activity's current page set, which is read at click time.
final Button addButton = (Button) findViewById(R.id.add_button);               

addButton.setOnClickListener(new View.OnClickListener() {
@Override
public void onClick(View v) {                   
showAddBookmarkDialogFor(addButton, context.currentPageSetBookmark());
}
});


// In landscape, the right button bookmarks the page set after the current one. It is hidden when
// there is no current page set, and this is checked only once, while the body is built.
if (ScreenInfo.isLandscape()) {
	  //Recognize left and right pages set
      final Button addButtonRight = (Button) findViewById(R.id.add_button_right);
      
	Log.e("list9", (ReaderActivity) getContext() +" context");
	Log.e("list9", ((ReaderActivity) getContext()).currentPageSetBookmark() +" context.currentPageSetBookmark()");
	
		if(	((ReaderActivity) getContext()).currentPageSetBookmark() == null){
      		addButtonRight.setVisibility(View.GONE);
      	}else{          		
      		addButtonRight.setVisibility(View.VISIBLE);
      		addButtonRight.setOnClickListener( new View.OnClickListener() {
      			@Override
      			public void onClick(View v) {
      				PageSet pageSetRight = editionQuery.nextPageSet(((ReaderActivity) getContext()).currentPageSetBookmark());
      				showAddBookmarkDialogFor(addButtonRight, pageSetRight);
      			}
      		});    		
      	}
}



}

/**
 * Creates a bookmark with an empty title and index pageLabel minus one; for example, a page set
 * labelled 5 gets index 4. It then stores the bookmark, inserts it into the sorted list, reports
 * it and re-runs updateButtonState on the pressed button.
 */
private void showAddBookmarkDialogFor(Button addButton, PageSet pageSet) {
int pageSetNumber = editionQuery.allPageSets().indexOf(pageSet);
Bookmark bookmark = new Bookmark(pageSet, "", pageSet.pageLabel() - 1);    

manager.addToBookmark(bookmark);
adapter.add(bookmark);        

// The analytics page comes from the portrait page of the page set looked up by the bookmark's id.
AnalyticsTracker.getInstance().readerBookmarkAdd(editionQuery.tag(), editionQuery.pageSetWithId(bookmark.pageSetId()).portraitPage().analyticsPage());
updateButtonState(addButton, pageSet);
}

/**
 * Runs on every showing, but bookmarks are read from the manager only the first time. An edition
 * whose orientation string is Landscape gets a single add_page button for the current page set.
 * Otherwise, portrait screens get that single button and landscape screens may split it into left
 * and right buttons.
 */
@Override protected void onShow() {
AnalyticsTracker.getInstance().readerBookmarkShow();
adapter.loadBookmarksIfNotLoadedYet();        
TextView addButton = (TextView) findViewById(R.id.add_button);
final PageSet pageSetLeft = context.currentPageSetBookmark();


TextView addButtonRight = (TextView) findViewById(R.id.add_button_right);
if(editionQuery.orientation().equals("Landscape")) {
String addButtonTitle = getContext().getString(R.string.add_page);
addButton.setText(addButtonTitle);
updateButtonState(addButton, pageSetLeft);
}
else{
if (ScreenInfo.isPortrait() ) {
String addButtonTitle = getContext().getString(R.string.add_page);
addButton.setText(addButtonTitle); 
updateButtonState(addButton, pageSetLeft);
}    

if(ScreenInfo.isLandscape()){
// The checks below run in order, and later ones override earlier visibility and labels. Example: a
// left page set with displayOrder 0 and a right one present ends with one add_page button and the
// right button hidden. With displayOrder 3 and a right page set, both buttons show with left and
// right labels, each enabled only if not yet bookmarked.
if( pageSetLeft != null){
final PageSet pageSetRight = editionQuery.nextPageSet(pageSetLeft);
//Adicionar Favorito da pagina da direita
String addButtonLeftTitle = getContext().getString(R.string.add_page_left);                      
addButton.setText(addButtonLeftTitle);

String addButtonRightTitle = getContext().getString(R.string.add_page_right);                       
addButtonRight.setText(addButtonRightTitle);            

if(!isBlank(pageSetLeft)){
addButtonRight.setVisibility(View.VISIBLE);
updateButtonState(addButton, pageSetLeft);                  
}                   
if(isBlank(pageSetLeft)){
addButtonRight.setVisibility(View.GONE); 
String addButtonTitle = getContext().getString(R.string.add_page);
addButton.setText(addButtonTitle);
updateButtonState(addButton, pageSetLeft);
}                 
if( pageSetRight != null && !isBlank(pageSetLeft)) {
addButtonRight.setVisibility(View.VISIBLE);
updateButtonState(addButtonRight, pageSetRight);    
}                   
if( pageSetRight == null){
addButtonRight.setVisibility(View.GONE);
String addButtonTitle = getContext().getString(R.string.add_page);
addButton.setText(addButtonTitle);      
}
}
else{
// Without a current page set, the single button gets the add_page label and updateButtonState
// disables it because the page set is null.
String addButtonTitle = getContext().getString(R.string.add_page);
addButton.setText(addButtonTitle);
updateButtonState(addButton, pageSetLeft);
}    
}

}    
}

/**
 * A page set with displayOrder 0 counts as blank, and onShow then offers only one add button for
 * it.
 */
private boolean isBlank(PageSet pageSetLeft) {
return ( pageSetLeft.displayOrder() == 0 )
? true
:false;
}

/**
 * Enables the button only for an existing page set that the manager has no bookmark for yet. The
 * background alpha of 250 versus 50 gives the visual cue alongside setEnabled.
 */
private void updateButtonState(TextView addButton, PageSet pageSet) {
if (pageSet == null)
disableButton(addButton);
else if (manager.hasBookmarkFor(pageSet.id()))
disableButton(addButton);
else {
addButton.setEnabled(true); 
addButton.getBackground().setAlpha(250);
}
}

private void disableButton(TextView addButton) {
addButton.setEnabled(false);        
addButton.getBackground().setAlpha(50);        
}

/**
 * Deselects the anchor, then removes every bookmark marked for deletion while the popup was open.
 */
@Override public void onDismiss() {
anchor.setSelected(false);
adapter.deleteCommiteds();
}

/**
 * Backs the list with its own data list: getCount and getItem read from it, and add, addAll,
 * remove and clear change it instead of the superclass storage.
 */
private class BookmarkAdapter extends ArrayAdapter<Bookmark> {
/**
 * Set once the manager's bookmarks have been copied into data, so showing the same popup again
 * does not add them twice.
 */
private boolean loaded = false;
/**
 * Bookmarks the user marked for deletion; they leave storage only in deleteCommiteds.
 */
private List<Bookmark> commiteds = new ArrayList<Bookmark>();
private final List<Bookmark> data = new ArrayList<Bookmark>();
BookmarkAdapter() { 
super(BookmarksPopup.this.getContext(), R.layout.bookmark_row); 
}

/**
 * Removes each pending bookmark from data and from the manager, reports it, and empties the
 * pending list through the iterator, so a later dismiss has nothing to repeat.
 */
public void deleteCommiteds(){
Iterator<Bookmark> entries = commiteds.iterator();

while (entries.hasNext()) {
Bookmark bookmark = entries.next();

data.remove(bookmark);
manager.removeFromBookmarks(bookmark);
AnalyticsTracker.getInstance().readerBookmarkRemove(editionQuery.tag(), editionQuery.pageSetWithId(bookmark.pageSetId()).portraitPage().analyticsPage());
entries.remove();
}
}

/**
 * Appends without checking for duplicates; removeFromCommiteds then drops every entry that has the
 * same page set id.
 */
public void addToCommiteds(Integer position, Bookmark bookmark){
commiteds.add(bookmark);
}

public void removeFromCommiteds(Bookmark bookmark){
Iterator<Bookmark> entries = commiteds.iterator();

while (entries.hasNext()) {
Bookmark entry = entries.next();

// Matching is by page set id, not by object identity.
if(entry.pageSetId() == bookmark.pageSetId()){
entries.remove();
}
}
}


void loadBookmarksIfNotLoadedYet() {
if (!loaded) {
data.addAll(manager.allBookmarksOf(editionQuery));
loaded = true;
}
}

public int getCount() {
return data.size();
}

public void add(Bookmark object) {                  
data.add(object);           

// Keeps data in ascending page set index order. The comparator returns the difference cast to int;
// for example, indices 3 and 7 give -4, so 3 comes first.
Collections.sort(data, new Comparator<Bookmark>() {
@Override
public int compare(Bookmark first, Bookmark  second) {        
return (int) (first.indexOfPageSet() - second.indexOfPageSet());
}
});

notifyDataSetChanged();
// Scrolls the list to the new bookmark's position after sorting.
bookListView.setSelection(data.indexOf(object));
}

public Bookmark getItem(int position) {
return data.get(position);
}

public void addAll(List<Bookmark> bookmarks) {    
data.addAll(bookmarks);
notifyDataSetChanged();
}

/**
 * Removes the bookmark at once from data and from storage, instead of going through the deferred
 * deletion used by the row delete buttons.
 */
public void remove(Bookmark object) {                                                            
data.remove(object);        
bookmarksSel.add(object);
manager.rawRemove(object);
manager.removeFromBookmarks(object);        
notifyDataSetChanged();
}

/**
 * Empties only the shown list; storage is left as it is.
 */
public void clear() {
data.clear();
}

public View getView(final int position, View convertView, ViewGroup parent) {

FrameLayout row;
// Each row is a FrameLayout wrapping the inflated row layout, so a recycled convertView can be
// cast back to it.
if (convertView == null) {
row = new FrameLayout(getContext());
LayoutInflater.from(getContext()).inflate(R.layout.bookmark_row, row, true);
} else {
row = (FrameLayout) convertView;
}

final Bookmark bookmarked = getItem(position);
ImageView image = (ImageView) row.findViewById(R.id.row_thumb);
TextView textView = (TextView) row.findViewById(R.id.row_text);
// A tap notifies the listener with the item at this position and then dismisses, which also
// triggers the pending deletions in onDismiss.
row.setOnClickListener(new View.OnClickListener() {
public void onClick(View v) {                
listener.notifySelected(adapter.getItem(position));                
dismiss();
AnalyticsTracker.getInstance().readerBookmarkOpen(editionQuery.tag(), editionQuery.pageSetWithId(bookmarked.pageSetId()).portraitPage().analyticsPage());
     }
});

Button mDeleteButton = (Button) row.findViewById(R.id.delete_button);
// The button is restored from the bookmark's stored state, so a recycled row shows the right mark.
mDeleteButtonSelection(mDeleteButton, bookmarked.getCurrentState());
mDeleteButton.setOnClickListener(new View.OnClickListener() {                	    
@Override
public void onClick(View v) { 
Button button = (Button) v;   
// A selected button means the bookmark is kept: the first tap marks it for deletion and the next
// tap unmarks it.
boolean isSelected = ((Button) v).isSelected(); 

// state 2 marks the bookmark for deletion on dismiss, state 1 keeps it
if(isSelected) {
bookmarked.setCurrentState(2);
mDeleteButtonSelection(button, 2);
addToCommiteds(position, bookmarked);
} else {
bookmarked.setCurrentState(1);
mDeleteButtonSelection(button, 1);
removeFromCommiteds(bookmarked);
}
}
});

// A bookmark whose page set no longer exists in the edition is dropped from the list and storage
// at once instead of being shown with a thumbnail.
final PageSet pageSet = editionQuery.pageSetWithId(bookmarked.pageSetId());
if (pageSet == null) {
data.remove(bookmarked);
manager.rawRemove(bookmarked);
manager.removeFromBookmarks(bookmarked);
notifyDataSetChanged();
}      
else {
PageInfo page = pageSet.portraitPage();    
// The image view goes through preventMemoryLeak before it receives the new thumbnail bitmap.
ViewUtils.preventMemoryLeak(image);
image.setImageBitmap(page.thumbnail());
int pageNumber = (int) bookmarked.indexOfPageSet();
}

return row;
}

/**
 * State 2 gives an unselected button with the white drawable; any other state gives a selected
 * button with the yellow one.
 */
private void mDeleteButtonSelection(Button button, int bookmarkState) {
button.setSelected( !(bookmarkState == 2) );
button.setBackgroundDrawable( bookmarkState == 2 ? BOOKMARK_WHITE :BOOKMARK_YELLOW);
}
}
}
