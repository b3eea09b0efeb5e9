/*
 * Shows a popup that lists the pins (page annotations) of one edition. From it the user can jump
 * to a pin's page, add a pin, or show and hide pins. The constructor loads the edition's
 * annotations from AnnotationStore. AnnotationAdapter keeps those that the logged user type may
 * see, read from shared preferences, and draws each as a row with text plus a pin icon or a page
 * thumbnail. Clicks go to the selection listener or become Messages sent through the hosting
 * ReaderActivity. On normal-size screens in the smart version, the activity's side bar also slides
 * away after a pick.
 */
package br.com.galvidor.reader.view.popup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import br.com.galvidor.commons.anim.AnimationListenerAdapter;
import br.com.galvidor.commons.device.ScreenInfo;
import br.com.galvidor.commons.view.SimplePopup;
import br.com.galvidor.reader.R;
import br.com.galvidor.reader.ReaderActivity;
import br.com.galvidor.reader.application.ReaderSpec;
import br.com.galvidor.reader.content.Edition;
import br.com.galvidor.reader.content.EditionQuery;
import br.com.galvidor.reader.content.PageSet;
import br.com.galvidor.reader.integrator.AnnotationStore;
import br.com.galvidor.reader.integrator.PageAnnotation;
import br.com.galvidor.renderer.view.AnnotableImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Popup to show pins. 
 */
public class AnnotationPopup extends SimplePopup {

    /**
     * Has no initializer because the constructor reads it right after super and it is only
     * assigned in buildBody; an initializer would run after super and overwrite that value.
     */
    private ListView pinsList;
    
    /**
     * Must be set through setSelectionListener before any row is clicked, since the row click
     * handler calls it without a null check.
     */
    private PopupSelectionListener<PageSet> selectListener;
    /**
     * Resolves stored page set ids back to PageSet objects, both for navigation and for row
     * thumbnails.
     */
    private final EditionQuery editionQuery;
    
    public AnnotationPopup(View anchor,  Context context, Edition edition) {
        super(anchor, context);
        AnnotationStore annStore = AnnotationStore.getInstance(getContext());
        // The annotations are read in one open/close session of the store, so the list is a
        // snapshot taken when the popup is built.
        List<PageAnnotation> items = annStore.open().annotationsOf(edition);
        annStore.close();
        // Assigns the adapter field, which the row click handler reads later to map a clicked
        // position to its PinEdition.
        pinsList.setAdapter(adapter = new AnnotationAdapter(items));
        
        // Set after the adapter exists, which works because editionQuery is only read later, in
        // click handlers and in getView.
        this.editionQuery = edition;
    }
    
    public void setSelectionListener(PopupSelectionListener<PageSet> listener) {
        this.selectListener = listener;
    }
    
    /*
     * Adds a centered TextView with the pins title.
     */
    @Override protected final void buildHeader(LinearLayout layout) {
        TextView view = new TextView(getContext());
        view.setText(getContext().getString(R.string.pins));
        
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        
        layout.addView(view, params);
    }
    
         /**
          * Builds a slide that moves the side bar left by its full width. Its listener hides the
          * bar and clears ReaderActivity.showingMenu only when the slide ends. Callers set the
          * duration and fill-after themselves.
          */
         private TranslateAnimation collapseMenu() {
        TranslateAnimation anim = new TranslateAnimation(0, -ReaderActivity.sideBar.getWidth(), 0, 0);
        anim.setAnimationListener(new AnimationListenerAdapter() {
            @Override public void onAnimationEnd(Animation animation) {
                ReaderActivity.sideBar.setVisibility(View.GONE);
                ReaderActivity.showingMenu = false;
            }
        });
        return anim;
    }
    
    /**
     * Also left without an initializer, so the value stored by the constructor is not reset.
     */
    private AnnotationAdapter adapter;
    /*
     * Adds the list of pins. 
     */
    @Override protected final void buildBody(LinearLayout layout) {
        LayoutInflater.from(getContext()).inflate(R.layout.anns_popup_body, layout, true);
        // The back button is wired only in this screen and version combination.
        if (ScreenInfo.isNormal() && ReaderSpec.get().isSmartVersion()) {
            Button backBtn = (Button) findViewById(R.id.back_anns_btn);
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    dismiss();
                }
            });
        }
        
        pinsList = (ListView) findViewById(R.id.annotations_list);
        
        // Each click forwards the chosen page set to the listener, collapses the side bar when
        // that applies, then dismisses the popup.
        pinsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PinEdition selected = adapter.getItem(position);
                // Finds the correspondent pageSet given the stored pageSet id
                PageSet selectedPs = editionQuery.pageSetWithId(selected.pageSetId);
                selectListener.notifySelected(selectedPs);
                if (ScreenInfo.isNormal() && ReaderSpec.get().isSmartVersion()) {
                    TranslateAnimation anim = collapseMenu();
                    anim.setDuration(300l);
                    anim.setFillAfter(true);
                    ReaderActivity.sideBar.startAnimation(anim);
                }
                dismiss();
            }
        });
        
        // In landscape two pages are visible, so a dialog asks which one gets the new pin. In
        // portrait the pin is requested at once, and the popup is dismissed along with the side
        // bar collapse.
        findViewById(R.id.add_pin_button).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (ScreenInfo.isLandscape()) {
                    new AlertDialog.Builder(getContext())
                    .setMessage("Adicionar na pagina?")
                    .setPositiveButton("Esquerda", 
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The first button sends ADD_PIN with no data bundle. The
                                    // second adds left_to_right_dispatch_key set to false, so the
                                    // receiver can tell the two pages apart.
                                    Message msg = new Message();
                                    msg.what = AnnotableImageView.ADD_PIN;
                                    ((ReaderActivity)getContext()).dispatchActionMessage(msg);
                                    dialog.dismiss();
                                }
                            }
                    )
                    .setNegativeButton("Direita", 
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Message msg = new Message();
                                    msg.what = AnnotableImageView.ADD_PIN;
                                    Bundle bundle = new Bundle();
                                    bundle.putBoolean("left_to_right_dispatch_key", false);
                                    msg.setData(bundle);
                                    ((ReaderActivity)getContext()).dispatchActionMessage(msg);
                                    dialog.dismiss();
                                }
                            }
                    )
                    .show();
                } else {
                    Message msg = new Message();
                    msg.what = AnnotableImageView.ADD_PIN;
                    ((ReaderActivity)getContext()).dispatchActionMessage(msg);
                    
                    // Only the portrait path collapses the side bar and dismisses the popup; the
                    // landscape dialog leaves both open.
                    if (ScreenInfo.isNormal() && ReaderSpec.get().isSmartVersion()) {
                        TranslateAnimation anim = collapseMenu();
                        anim.setDuration(300l);
                        anim.setFillAfter(true);
                        ReaderActivity.sideBar.startAnimation(anim);
                    }
                    dismiss();
                }
            }
        });
        ToggleButton togglePins = (ToggleButton) findViewById(R.id.toggle_button);
        // The initial check state mirrors the shared static flag.
        togglePins.setChecked(AnnotableImageView.showingPins);
        togglePins.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Local copy of the flag taken when the listener is created and flipped on every
            // change. The message it sends depends on this copy, not on isChecked. Example:
            // starting at true, the first toggle sends HIDE_PINS and the copy becomes false, so
            // the next toggle sends SHOW_PINS.
            private boolean showingPins = AnnotableImageView.showingPins;
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Message msg = new Message();
                msg.what = showingPins ? AnnotableImageView.HIDE_PINS : AnnotableImageView.SHOW_PINS;
                ((ReaderActivity)getContext()).dispatchActionMessage(msg);
                showingPins = !showingPins;
            }
        });
    }
    
    /*
     * Holds the data shown in a pin row.
     */
    static class PinEdition {
        private String body;
        private String type;
        private boolean isMy;
        private long pageSetId;
        
        public PinEdition(PageAnnotation annotation) {
            body = annotation.body();
            type = annotation.type().toString();
            isMy = annotation.isMy();
            pageSetId = annotation.pageSetId();
        }
    }
    
    /*
     * ListAdapter showing the pins visible to the logged user type.
     */
    private class AnnotationAdapter extends BaseAdapter {
        private final List<PinEdition> links = new ArrayList<PinEdition>();
        /**
         * Field initializers run before the constructor body, so type is already loaded when the
         * filtering loop reads it. A missing preference gives "", which matches no role.
         */
        SharedPreferences prefs = getContext().getSharedPreferences("_prefs", Context.MODE_PRIVATE);
        String type = prefs.getString("logged_user_type", "");

        AnnotationAdapter(List<PageAnnotation> annotations) {
            // Keeps an annotation when the user type is allowed to see its type. coordinator sees
            // AUTHOR and TEACHER; teacher sees TEACHER, AUTHOR and ADMIN; author and student see
            // TEACHER and ADMIN; admin sees everything. Any other annotation is kept only if isMy
            // is true. Example: a student with an AUTHOR pin that is not theirs drops it.
            for (PageAnnotation pAnns : annotations) {
                
                if (type.equals("coordinator") && pAnns.type().toString().equals("AUTHOR")) {
                    links.add(new PinEdition(pAnns));
                }   else if (type.equals("coordinator") && pAnns.type().toString().equals("TEACHER")) {
                    links.add(new PinEdition(pAnns));
                }   else if (type.equals("teacher") && pAnns.type().toString().equals("TEACHER")) {
                    links.add(new PinEdition(pAnns));
                }   else if (type.equals("teacher") && pAnns.type().toString().equals("AUTHOR")) {
                    links.add(new PinEdition(pAnns));
                }   else if (type.equals("author") && pAnns.type().toString().equals("TEACHER")) {
                    links.add(new PinEdition(pAnns));
                }   else if (type.equals("teacher") && pAnns.type().toString().equals("ADMIN")) {
                    links.add(new PinEdition(pAnns));
                }   else if (type.equals("author") && pAnns.type().toString().equals("ADMIN")) {
                    links.add(new PinEdition(pAnns));
                }   else if (type.equals("student") && pAnns.type().toString().equals("TEACHER")) {
                    links.add(new PinEdition(pAnns));
                }   else if (type.equals("student") && pAnns.type().toString().equals("ADMIN")) {
                    links.add(new PinEdition(pAnns));
                }   else if (type.equals("admin")) {
                    links.add(new PinEdition(pAnns));
                }   else if (pAnns.isMy()) {
                    links.add(new PinEdition(pAnns));
                }
                
            }
        }    
        
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout newView;
            // Reuses convertView when the list offers one; otherwise it inflates a fresh pin_row
            // inside a new LinearLayout.
            if (convertView == null) {
                newView = new LinearLayout(getContext());
                LayoutInflater.from(getContext()).inflate(R.layout.pin_row, newView, true);
            } else {
                newView = (LinearLayout)convertView;
            }
            TextView rowText = (TextView)newView.findViewById(R.id.row_text);
            ImageView pinView = (ImageView) newView.findViewById(R.id.pin_type);
            PinEdition item = getItem(position);
            if (item.body != null) {
                try {
                    // A body is expected to be JSON holding a "content" string. A non-JSON body,
                    // or one without that key, throws JSONException, and the raw body is shown
                    // instead.
                    rowText.setText(new JSONObject(item.body).getString("content"));
                } catch (JSONException e) {
                    // Body is not JSON; show it as plain text
                    rowText.setText(item.body);
                    e.printStackTrace();
                }
            } else {
                rowText.setText("");
            }
            // With server pins, the icon color follows the annotation type. The isMy check comes
            // last so it overrides with blue, and COORDINATOR shares green with TEACHER. Without
            // server pins, the icon is the thumbnail of the pin's page set in portrait.
            if (ReaderSpec.get().hasPinsFromServer()){
                if (item.type.equals("TEACHER")) {
                    pinView.setBackgroundResource(R.drawable.pin_green);
                }
                if (item.type.equals("AUTHOR")) {
                    pinView.setBackgroundResource(R.drawable.pin_red);
                }
                if (item.type.equals("ADMIN")) {
                    pinView.setBackgroundResource(R.drawable.pin_purple);
                }
                if (item.type.equals("COORDINATOR")) {
                    pinView.setBackgroundResource(R.drawable.pin_green);
                }
                if (item.type.equals("STUDENT")) {
                    pinView.setBackgroundResource(R.drawable.pin_yellow);
                }
                
                if (item.isMy) {
                    pinView.setBackgroundResource(R.drawable.pin_blue);
                }
            } else {
                PageSet pageSet = editionQuery.pageSetWithId(item.pageSetId);
                pinView.setImageBitmap(pageSet.portraitPage().thumbnail());
            }
            
            return newView;
        }
        
        @Override public int getCount() {
            return links.size();
        }

        @Override public PinEdition getItem(int position) {
            return links.get(position);
        }

        /**
         * The row position doubles as the id, so ids are stable only while the filtered list stays
         * unchanged.
         */
        @Override public long getItemId(int position) {
            return position;
        }
    }
}
