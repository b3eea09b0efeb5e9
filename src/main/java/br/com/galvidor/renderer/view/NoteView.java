/*
 * Shows an annotation as a pin image on an AnnotableImageView board and opens popups to read,
 * edit, delete, copy or reply to it. Tapping the pin opens AnnotationDataPopup, and a long press
 * hands the view to board.edit, but only for the current user's own annotation.
 * AnnotationDataPopup reads an edition link and its name from Registry and picks lock or edit mode
 * from ownership and from whether the annotation has a user. It sends saves, deletions and copies
 * back to the board. Its reply button opens AnnotationReplyPopup, which lists the comma-separated
 * edition links through ReplyAdapter and calls board.addReply once per checked edition. The board
 * and annotation are final fields set at construction and used directly by the inner popups.
 */
package br.com.galvidor.renderer.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.galvidor.commons.anim.AnimationListenerAdapter;
import br.com.galvidor.commons.util.Registry;
import br.com.galvidor.commons.view.NoteSimplePopup;
import br.com.galvidor.renderer.R;
import br.com.galvidor.renderer.integrator.Annotation;
import br.com.galvidor.renderer.integrator.RendererSpec;
import br.com.galvidor.renderer.view.util.LongTouchable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
* Pin view that shows an annotation placed on the board
*/
public class NoteView extends LinearLayout implements LongTouchable {	
	/**
	 * Target of every edit, update, remove, copy and reply request made from this pin; its Context
	 * is also this view's Context.
	 */
	private final AnnotableImageView board;
	/**
	 * The popups read and change this field directly, so edits made in a popup reach the same
	 * object the board later receives.
	 */
	private final Annotation ann;
	
	/**
	 *	NoteView Constructor
	 */
	public NoteView(AnnotableImageView board, Annotation ann) {
		super(board.getContext());
		this.board = board;
		this.ann = ann;
		
		ImageView pin = new ImageView(getContext());
		pin.setImageResource(ann.pinResId());
		pin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				showAnnData();
			}
		});
		addView(pin);
	}
	
	/**
	 * Show the data of the annotation
	 */
	public void showAnnData() {
		new AnnotationDataPopup(this, getContext(), ann).show();
	}
	
	/**
	 * Starts editing the annotation on the board if it belongs to the current user
	 * @return true if editing has been started, false otherwise
	 */
	@Override
	public boolean onLongPress(final MotionEvent e) {
		boolean ok = false;
		// Editing is started only for the current user's own annotation; otherwise false is
		// returned and the board is not touched.
		if (ann.isMy()) {
			board.edit(this);
			ok = true;
		}
		return ok;
	}
	
	/**
	 * Return the annotation 
	 * @return the annotation shown by this view
	 */
	public Annotation annotation() {
		return ann;
	}
	
	/**
	 * Holds the Share information for different editions
	 */
	static class ShareEdition {
		/**
		 * share mirrors one row's checkbox and is read by the reply confirm handler; name holds
		 * one edition link and is what board.addReply receives.
		 */
		@SuppressWarnings("unused")
		private boolean share;
		
		@SuppressWarnings("unused")
		private String name;
		
		public ShareEdition(String name) {
			this.name = name;
		}
	}
	
	/**
	 * Lists the linked editions an annotation can be replied to
	 */
	private class ReplyAdapter extends BaseAdapter {
		
		/**
		 * One entry per edition link, in split order; getView and the confirm handler both index
		 * this same list.
		 */
		private final List<ShareEdition> links = new ArrayList<ShareEdition>();
		/**
		 * Every row shows this same label; the per-row edition string stays in ShareEdition.name
		 * and is never displayed.
		 */
		private final String linkName;
		
		/**
		 * ReplyAdapter constructor
		 * @param strings edition links
		 * @param name name shown on every row
		 */
		ReplyAdapter(final List<String> strings, final String name) {
			// For strings ["e1", "e2"] this builds two entries, both with share false until a
			// checkbox is ticked.
			for (String string : strings) {
				links.add(new ShareEdition(string));
			}
			
			linkName = name;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			FrameLayout row;
			// A recycled row already holds the inflated reply_row children, so inflation happens
			// only for a fresh row.
			if (convertView == null) {
				row = new FrameLayout(getContext());
				LayoutInflater.from(getContext()).inflate(R.layout.reply_row, row, true);
			} else {
				row = (FrameLayout) convertView;
			}
			
			TextView view = (TextView) row.findViewById(R.id.row_text);
		
			
			final ShareEdition item = getItem(position);
			
			view.setText(linkName);
			
			
			CheckBox cbox = (CheckBox) row.findViewById(R.id.check_reply);
			// The new listener is attached before setChecked. Otherwise, on a recycled row,
			// setChecked would fire the previous row's listener and overwrite that other item's
			// share.
			cbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
					item.share = isChecked;
				}
			});
			cbox.setChecked(item.share);
			return row;
		}

		@Override
		public int getCount() {
			return links.size();
		}

		@Override
		public ShareEdition getItem(final int arg0) {
			return links.get(arg0);
		}

		@Override
		public long getItemId(final int arg0) {
			// Position doubles as the id because the list never changes after construction.
			return arg0;
		}
	}
	
	/**
	 * Popup to reply the annotation to linked editions
	 */
	private class AnnotationReplyPopup extends NoteSimplePopup {

		private ListView linkList;
		private ReplyAdapter adapter;
		private View cancel;
		private View confirm;
		private Annotation annotation;
	
		public AnnotationReplyPopup(final View anchor, final Context context) {
			super(anchor, context);
		}

		/**
		 * Creates the data to the View
		 * @param anchor
		 * @param context
		 * @param ann
		 */
		public AnnotationReplyPopup(final View anchor, final Context context, final String linkEdition, final String linkEditionName, final Annotation ann) {
			super(anchor, context);
			
			// "e1,e2" gives two links; an empty string gives one empty link, so the list is never
			// empty.
			List <String> links = Arrays.asList(linkEdition.split(","));
			// linkList is assigned only in buildBody, so buildBody must have run before this line
			// or it is null here.
			linkList.setAdapter(adapter = new ReplyAdapter(links, linkEditionName));
			
			annotation = ann;
			
		}

		/**
		 * Hides the header.
		 */
		@Override
		protected void buildHeader(final LinearLayout root) {
			root.setVisibility(View.GONE);
		}

		/**
		 * Shows the list of linked editions the annotation can be replied to
		 */
		@Override
		protected void buildBody(final LinearLayout root) {
			LayoutInflater.from(getContext()).inflate(R.layout.reply_note, root, true);
			
			confirm = findViewById(R.id.confirm_reply);
			cancel = findViewById(R.id.cancel_reply);
			linkList = (ListView) findViewById(R.id.link_edition_list);

			confirm.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(final View arg0) {
					// Set when at least one checked edition was sent, deciding between closing the
					// popup and warning the user.
					boolean selected = false;
					for (ShareEdition item : adapter.links) {
						if (item.share) {
							// Called once per checked edition, so ticking two rows sends two
							// separate replies.
							board.addReply(NoteView.this, item.name);
							selected = true;
						}
					}
					if (selected) {
						dismiss();
					} else {
						// With nothing checked, the popup stays open and only this toast is shown.
						Toast.makeText(getContext(), "Selecione ao menos uma edição", Toast.LENGTH_SHORT).show();
					}
				}
			});
			
			cancel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(final View v) {
					dismiss();
				}
			});
		
		}
	}
	
	/**
	 * Popup that shows and edits the annotation
	 */
	private class AnnotationDataPopup extends NoteSimplePopup {

		private Annotation annotation;

		/**
		 * The links are read once, in buildBody, which the super constructor runs before any
		 * field initializer of this class.
		 */
		String linkEdition;
		String linkEditionName;
		
		private TextView info;
		private TextView info_user;
		private TextView info_tv;
		private TextView publish_user;
		private TextView publish_body;
		private View edit;
		private View save;
		private View privateNote;
		private CheckBox saveData;
		private View delete;
		private View reshare;
		private View reply;
		
		
		public AnnotationDataPopup(final View anchor, final Context context, final Annotation annotation) {
			super(anchor, context);
			this.annotation = annotation;
		}

		/**
		 * Switches to editing: shows the editable info field, the privacy checkbox, save and
		 * delete, and hides the read-only texts and the edit, reply and reshare buttons.
		 */
		public void editMode() {
			privateNote.setVisibility(View.VISIBLE);
			saveData.setVisibility(View.VISIBLE);
			save.setVisibility(View.VISIBLE);
			delete.setVisibility(View.VISIBLE);
			edit.setVisibility(View.GONE);
			reply.setVisibility(View.GONE);
			reshare.setVisibility(View.GONE);
			info.setEnabled(true);
			info.setVisibility(View.VISIBLE);
			info_tv.setVisibility(View.GONE);
			info_user.setVisibility(View.GONE);
			publish_user.setVisibility(View.GONE);
			publish_body.setVisibility(View.GONE);
			
			// For a student, the privacy checkbox is hidden but keeps its space and is forced on,
			// so a save from this mode stores the pin as private.
			if (RendererSpec.get().loggedUser(getContext().getApplicationContext()) == Annotation.Type.STUDENT) {
				privateNote.setVisibility(View.INVISIBLE);
				saveData.setVisibility(View.INVISIBLE);
				saveData.setChecked(true);
	
			}
		}
		
		/**
		 * Switches to read-only: hides the editable field and the save and delete buttons, and
		 * shows the edit button, the read-only text and, for own notes, the author line.
		 */
		public void lockMode() {
			privateNote.setVisibility(View.INVISIBLE);
			saveData.setVisibility(View.INVISIBLE);
			save.setVisibility(View.GONE);
			delete.setVisibility(View.GONE);
			edit.setVisibility(View.VISIBLE);
			reply.setVisibility(View.GONE);
			info.setEnabled(false);
			info.setVisibility(View.GONE);
			
			if (!ann.isMy()) {
				info_tv.setVisibility(View.VISIBLE);	
			} else {
				info_tv.setVisibility(View.VISIBLE);
				info_user.setVisibility(View.VISIBLE);
			}
			
			// Reply is decided only for a non-student viewing their own note. A null link or name
			// makes it invisible. A non-empty link with a name other than "null" shows reply and
			// hides save.
			if (RendererSpec.get().loggedUser(getContext().getApplicationContext()) != Annotation.Type.STUDENT && ann.isMy()) {
				if (linkEdition!= null && linkEditionName!= null) {
					if (!linkEdition.equals("") && (!linkEditionName.equals("null"))) {
						save.setVisibility(View.GONE);
						reply.setVisibility(View.VISIBLE);
					} else {
						reply.setVisibility(View.GONE);
					}
					
					// Checked after the branch above, so link "a" with name "" first shows reply
					// and then makes it invisible.
					if (linkEditionName.equals("")) {	
						reply.setVisibility(View.INVISIBLE);
					}
				} else {
					reply.setVisibility(View.INVISIBLE);

				}
			}
		}
		
		/**
		 * Asks for confirmation, then removes the note with a grow and shrink animation
		 */
		private void showDeleteDialog() {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
			alertDialog.setMessage("Deseja realmente remover esta anotação?");
			// The negative listener does nothing of its own; the button's default dismissal closes
			// the dialog.
			alertDialog.setNegativeButton("Não", new
				 DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) { }
			 });
			
			alertDialog.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					// Both scales pivot on the pin's centre: the first grows from 1 to 1.2 and the
					// second shrinks from 1.2 to 0.
					ScaleAnimation animation = new ScaleAnimation(1, 1.2f, 1, 1.2f, NoteView.this.getWidth() / 2, NoteView.this.getHeight() / 2);
					ScaleAnimation animation2 = new ScaleAnimation(1.2f, 0, 1.2f, 0, NoteView.this.getWidth() / 2, NoteView.this.getHeight() / 2);
					// Fill-after keeps the pin at 1.2 once the grow ends, so it does not snap back
					// to full size before the shrink starts.
					animation.setFillAfter(true);
					animation.setDuration(300);
					animation2.setDuration(300);
					NoteView.this.startAnimation(animation);

					// Chains the shrink after the grow, for about 600 ms in total before removal.
					animation.setAnimationListener(new AnimationListenerAdapter() {
						@Override
						public void onAnimationEnd(final Animation animation) {
							NoteView.this.startAnimation(animation2);
						}
					});

					animation2.setAnimationListener(new AnimationListenerAdapter() {
						@Override
						public void onAnimationEnd(final Animation animation) {
							// The popup closes and the board drops this view only after the shrink
							// finishes, so the pin stays visible while it animates.
							dismiss();
							board.remove(NoteView.this);
						}
					});
				}
			});
			
			alertDialog.show();
		}

		/**
		 * Hides the header.
		 */
		@Override
		protected void buildHeader(final LinearLayout root) {
			root.setVisibility(View.GONE);
		}
		
		/**
		 * Constructs the data of the annotation
		 */
		@Override
		protected void buildBody(final LinearLayout root) {
			LayoutInflater.from(getContext()).inflate(R.layout.note, root, true);
			// Either value may be null here; lockMode treats a null link or name by making reply
			// invisible.
			linkEdition = Registry.getAsString("current_edition_link");
			linkEditionName = Registry.getAsString("current_edition_link_name");
			 
			edit = findViewById(R.id.edit);
			info = (TextView) findViewById(R.id.info);
			info_user = (TextView) findViewById(R.id.info_user);
			info_tv = (TextView) findViewById(R.id.info_tv);
			publish_user = (TextView) findViewById(R.id.publish_user);
			publish_body = (TextView) findViewById(R.id.publish_body);
			save = findViewById(R.id.save_note);
			privateNote = findViewById(R.id.private_note);
			saveData = (CheckBox) findViewById(R.id.save_data);
			delete = findViewById(R.id.delete);
			reshare = findViewById(R.id.share_note);
			reply = findViewById(R.id.replicate);
			
			
			SharedPreferences prefs =
					getContext().getSharedPreferences("_prefs", Context.MODE_PRIVATE);
			// These preferences are used only for the author line of an annotation without a user,
			// with empty defaults giving "por , :".
			String userName = prefs.getString("logged_user_name", "");
			String userTypeToDisplay = prefs.getString("logged_user_typeToDisplay", "");
			
			// Example: typeToDisplay "Professor" and user "Ana" give "por Professor, Ana:".
			if (ann.user() != null) {
				info_user.setVisibility(View.VISIBLE);
				info_user.setText("por " + ann.typeToDisplay() + ", " + ann.user() + ":");
			} else {
				info_user.setText("por "+ userTypeToDisplay  + ", " + userName + ":");
			}
			
			board.bringToFront();			
			
			// Others' notes are locked with the edit button hidden; own notes without a user open
			// in edit mode; own notes with a user open locked but editable.
			if (ann.isMy() == false) {		
				lockMode();
				edit.setVisibility(View.GONE);
	
			} else if (ann.user() == null){
				editMode();
			} else {
				lockMode();
				edit.setVisibility(View.VISIBLE);
			}	
			 		
			
			// These checks run after the branch above and agree with it. An own annotation without
			// a user ends in editMode, and an own annotation with a user ends in lockMode.
			if (ann.user() == null && ann.isMy()) {
				editMode();
			}
			
			if (ann.isMy() && ann.user() != null) {
				lockMode();
			}
			
			// Reshare stays visible only when the logged user is AUTHOR and the annotation type is
			// TEACHER; any other pair hides it.
			if ((RendererSpec.get().loggedUser(getContext().getApplicationContext()) != Annotation.Type.AUTHOR) || ann.type() != Annotation.Type.TEACHER) {
				reshare.setVisibility(View.GONE);
			}
				
			// Runs after the mode calls above, so this value replaces any check state they set.
			saveData.setChecked(ann.isPrivate());
			
			String body = ann.body();
			if (body != null) {
				try{
					JSONObject jBody = new JSONObject(body);
					// A JSON body shows only its "content" value. If it has "publish", that
					// block's content, name and roleName fill the publish texts.
					body = jBody.get("content").toString();	
					
					if(jBody.has("publish")) {
						JSONObject publish = jBody.getJSONObject("publish");
						String pBody = publish.get("content").toString();	
						String pUser = publish.get("name").toString();
						String pType = publish.get("roleName").toString();
						
						publish_user.setVisibility(View.VISIBLE);
						publish_body.setVisibility(View.VISIBLE);
						
						publish_user.setText("por " + pType  + ", " + pUser + ":" );
						publish_body.setText(pBody);
					}
				}catch(JSONException e){
					body = ann.body();
					e.printStackTrace();
				}
				info.setText(body);
				info_tv.setText(body);
			}
			
			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View arg0) {
					showDeleteDialog();
				}
			});
			
			save.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// Locks first, then copies the checkbox and text into the annotation before
					// the board is told to update.
					lockMode();
					ann.setPinPrivate(saveData.isChecked());
					ann.setBody(info.getText().toString());
					// Shows the body as the annotation stores it after setBody, and mirrors it to
					// the read-only text.
					info.setText(ann.body());
					info_tv.setText(info.getText().toString());	
					board.update(ann);
				}
			});
			
			edit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					editMode();					
				}
			});
			
			reshare.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View arg0) {
					board.addCopy(NoteView.this);
					dismiss();
				}
			});
			
			reply.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(final View arg0) {
					// Passes the link strings read in buildBody, which the reply popup splits into
					// rows.
					new AnnotationReplyPopup(NoteView.this, getContext(), linkEdition, linkEditionName, ann).show();
				}
			});
			
		}	
	}
}
