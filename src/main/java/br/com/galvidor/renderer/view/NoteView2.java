/*
 * A pin view placed on an AnnotableImageView board for one Annotation. Tapping the pin opens a
 * popup that shows the note and offers edit, save, delete, reshare and reply. The popup fills its
 * texts from the annotation body, and editMode and lockMode switch which controls are visible.
 * Saving and dismissing write the text box back into the annotation and push it to the board with
 * update. Deleting plays a shrink animation, then removes the annotation from the board's manager
 * and the pin from the board. The reply popup lists editions from a comma-separated string and
 * closes on confirm only once at least one is ticked.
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
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import br.com.galvidor.commons.anim.AnimationListenerAdapter;
import br.com.galvidor.commons.util.Registry;
import br.com.galvidor.commons.view.SimpleAnnotationPopup;
import br.com.galvidor.renderer.R;
import br.com.galvidor.renderer.integrator.Annotation;
import br.com.galvidor.renderer.integrator.RendererSpec;
import br.com.galvidor.renderer.view.util.LongTouchable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NoteView2 extends LinearLayout implements LongTouchable {
	/**
	 * Board that hosts this pin; it receives update calls on save and dismiss, and loses the pin
	 * on delete.
	 */
	private final AnnotableImageView board;
	private final Annotation ann;

	public NoteView2(AnnotableImageView board, Annotation ann) {
		super(board.getContext());
		this.board = board;
		this.ann = ann;
		// The pin image comes from the annotation, and each click on it builds and shows a fresh
		// data popup.
		ImageView pin = new ImageView(getContext());
		pin.setImageResource(ann.pinResId());
		pin.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showAnnData();
			}
		});
		addView(pin);
	}

	public void showAnnData() {
		AnnotationDataPopup popup = new AnnotationDataPopup(this, getContext());
		popup.show();
	}

	/**
	 * Returns true only for the current user's own annotations (isMy), so only those take
	 * long-press handling.
	 */
	@Override
	public boolean onLongPress(MotionEvent e) {
		return ann.isMy();
	}

	public Annotation annotation() {
		return ann;
	}

	/**
	 * Row model for the reply list: one edition link plus whether the user ticked it; share starts
	 * false.
	 */
	static class ShareEdition {
		private boolean share;
		private String name;

		public ShareEdition(String name) {
			this.name = name;
		}
	}

	private class ReplyAdapter extends BaseAdapter {
		private final List<ShareEdition> links = new ArrayList<ShareEdition>();
		private final String linkName;

		/**
		 * Each comma-split link becomes one unticked row, and the single name passed in is kept
		 * for all rows.
		 */
		ReplyAdapter(List<String> links, String name) {
			for (String link : links) {
				this.links.add(new ShareEdition(link));
			}
			this.linkName = name;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final FrameLayout row;
			if (convertView == null) {
				row = new FrameLayout(getContext());
				LayoutInflater.from(getContext()).inflate(R.layout.reply_row, row, true);
			} else {
				row = (FrameLayout) convertView;
			}
			TextView view = (TextView) row.findViewById(R.id.row_text);
			final ShareEdition item = getItem(position);
			
			// The label is linkName for every row; the row's own link is kept only in its
			// ShareEdition.
			view.setText(linkName);
			CheckBox cbox = (CheckBox) row.findViewById(R.id.check_reply);
			// The listener is replaced before setChecked, so on a recycled row the programmatic
			// check change writes into this row's item and not into the item the row showed
			// before.
			cbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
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
		public ShareEdition getItem(int position) {
			return links.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}

	private class AnnotationReplyPopup extends SimpleAnnotationPopup {
		private View confirm;
		private View cancel;
		
		private ListView linkList;
		private Annotation annotation; 
		private ReplyAdapter adapter;

		public AnnotationReplyPopup(View anchor, Context context) {
			super(anchor, context);
		}
		
		/**
		 * edition is split on commas, so "a,b" gives two rows and a string with no comma gives
		 * one; an empty string gives one row with an empty link.
		 */
		public AnnotationReplyPopup(View anchor, Context context, String edition, String name, Annotation ann) {
			super(anchor, context);
			List<String> items = Arrays.asList(edition.split(",")); 
			adapter = new ReplyAdapter(items, name);
			linkList.setAdapter(adapter);
			annotation = ann;
		}

		@Override
		protected void buildHeader(LinearLayout layout) {
			layout.setVisibility(GONE);
		}

		@Override
		protected void buildBody(LinearLayout layout) {
			LayoutInflater.from(getContext()).inflate(R.layout.reply_note, layout, true);
			confirm = findViewById(R.id.confirm_reply);
			cancel = findViewById(R.id.cancel_reply);
			linkList = (ListView) findViewById(R.id.link_edition_list);

			confirm.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Closes only when at least one row is ticked; otherwise a short toast
					// (duration 0 is LENGTH_SHORT) asks for a selection and the popup stays open.
					boolean anyShared = false;
					for(ShareEdition edition : adapter.links) {
						if(edition.share) {
							anyShared = true;
						}
					}
					if(anyShared) {
						AnnotationReplyPopup.this.dismiss();
					} else {
						Toast.makeText(getContext(),"Selecione ao menos uma edição", 0).show();
					}
					
				}
			});

			cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					AnnotationReplyPopup.this.dismiss();
				}
			});
			
		}
	}

	private class AnnotationDataPopup extends SimpleAnnotationPopup {
		private View save;
		private View delete;
		
		private View privateNote;
		private View reshare;
		private View edit;
		private CheckBox saveData;
		private TextView info;
		private TextView info_user;
		private TextView info_tv;
		private View reply;
		private TextView publish_user;
		private TextView publish_body;
		/**
		 * Read from Registry once per popup, when it is built; lockMode uses both values to decide
		 * whether the reply button shows.
		 */
		String linkEdition = Registry.getAsString("current_edition_link");
		String linkEditionName = Registry.getAsString("current_edition_link_name");

		public AnnotationDataPopup(View anchor, Context context) {
			super(anchor, context);
			// Every dismissal, whatever its cause, copies the text box into the annotation body
			// and pushes the annotation to the board, so unsaved edits are kept as well.
			setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					ann.setBody(info.getText().toString());
					info.setText(ann.body());
					board.update(ann);
				}
			});
		}
		
		 /**
		  * Shows the edit box and the save, delete and privacy controls, and hides the read-only
		  * texts and the edit, reply and reshare buttons.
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
			    // A student cannot choose privacy: the controls turn invisible but keep their
			    // space, and the box is ticked, so a later save marks the pin private.
			    if (RendererSpec.get().loggedUser(getContext().getApplicationContext()) == Annotation.Type.STUDENT) {
			    	privateNote.setVisibility(View.INVISIBLE);
					saveData.setVisibility(View.INVISIBLE);
					saveData.setChecked(true);
			    }
			    
		  }
		 
		 /**
		  * Read-only layout: the text box is disabled and hidden, edit shows, save and delete go
		  * away, and the privacy controls turn invisible while keeping their space.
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
			    // Both branches show info_tv; only the user's own notes also show the author line.
			    if(!ann.isMy()) {
			    	info_tv.setVisibility(View.VISIBLE);
			    } else {
			    	info_tv.setVisibility(View.VISIBLE);
				    info_user.setVisibility(View.VISIBLE);
			    }
			    // Reply is considered only for a non-student viewing their own note. With link
			    // "a,b" and name "Ed" it shows and save stays gone; with link "" or name "null" it
			    // is gone; a name of "" makes it invisible whatever the link; a null link or name
			    // makes it invisible.
			    if(RendererSpec.get().loggedUser(getContext().getApplicationContext()) != Annotation.Type.STUDENT) {
				    if (ann.isMy()) {
				    	if(linkEdition != null && linkEditionName != null) {
				    		if(!linkEdition.equals("") && !linkEditionName.equals("null")) {
				    			save.setVisibility(View.GONE);
				   		     	reply.setVisibility(View.VISIBLE);
				   		    } else {
				   		    	reply.setVisibility(View.GONE);
				   		    }
				    		if(linkEditionName.equals("")) {
				    			reply.setVisibility(View.INVISIBLE);
				    		}
				    	}
				    	else {
				    		reply.setVisibility(View.INVISIBLE);
				    	}
				    }
			    }
		  }

		

		/**
		 * Asks for confirmation: "Não" only closes the dialog, while "Sim" animates the pin away
		 * and deletes the annotation.
		 */
		private void showDeleteDialog() {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
			alertDialog.setMessage("Deseja realmente remover esta anotação?");

			alertDialog.setNegativeButton("Não", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});

			alertDialog.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					// On "Sim" the pin grows to 1.2 and then shrinks to nothing around its centre,
					// 300 ms each. The popup is dismissed at the end, which runs the dismiss
					// listener, and then the annotation leaves the board. The centre uses int
					// division, so a width of 45 gives a pivot of 22.
					final ScaleAnimation anim = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f, NoteView2.this.getWidth() / 2,
							NoteView2.this.getHeight() / 2);
					final ScaleAnimation anim2 = new ScaleAnimation(1.2f, 0.0f, 1.2f, 0.0f,
							NoteView2.this.getWidth() / 2, NoteView2.this.getHeight() / 2);
					// Fill-after keeps the pin at 1.2 once the first step ends, so it does not
					// jump back to full size before the shrink starts.
					anim.setFillAfter(true);

					anim.setDuration(300);
					anim2.setDuration(300);

					NoteView2.this.startAnimation(anim);

					anim.setAnimationListener(new AnimationListenerAdapter() {
						@Override
						public void onAnimationEnd(Animation arg0) {
							NoteView2.this.startAnimation(anim2);
						}
					});

					anim2.setAnimationListener(new AnimationListenerAdapter() {
						@Override
						public void onAnimationEnd(Animation arg0) {
							AnnotationDataPopup.this.dismiss();
							board.manager().remove(ann);
							board.removeView(NoteView2.this);
						}
					});
				}
			});

			alertDialog.show();
		}

		
		@Override
		protected void buildHeader(LinearLayout layout) {
			layout.setVisibility(GONE);
		}

		@Override
		protected void buildBody(LinearLayout layout) {
			LayoutInflater.from(getContext()).inflate(R.layout.note, layout, true);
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
			// The author line uses the annotation's own user and type when a user is set;
			// otherwise it falls back to the logged user's name and type from the "_prefs"
			// preferences, which default to empty strings.
			SharedPreferences prefs = getContext().getSharedPreferences("_prefs", Context.MODE_PRIVATE);
	        String userName = prefs.getString("logged_user_name", "");
	        String userTypeToDisplay = prefs.getString("logged_user_typeToDisplay", "");
	        if(ann.user() != null) {
	        	 info_user.setVisibility(View.VISIBLE);
	        	 info_user.setText("por " + ann.typeToDisplay() + ", " + ann.user() + ":");
	        } else {
	        	 info_user.setText("por "+ userTypeToDisplay + ", " + userName + ":");
	        }
			// traz a anotacao para frente
			board.bringToFront();
			// Reshare stays only when the logged user is an AUTHOR and the note is a TEACHER note;
			// any other pair hides it.
			if(RendererSpec.get().loggedUser(getContext().getApplicationContext()) != Annotation.Type.AUTHOR || ann.type() != Annotation.Type.TEACHER) {
	    		reshare.setVisibility(View.GONE);
	    	}

			// The privacy box starts from the annotation, so saving without touching it keeps the
			// current privacy.
			saveData.setChecked(ann.isPrivate());

			// The body may be JSON with a "content" field and an optional "publish" object holding
			// content, name and roleName, which fill a second author line and text. If parsing
			// fails or a field is missing, the raw body is shown instead. A null body leaves the
			// texts as inflated.
			String body = ann.body();
			if (body != null) {
				String content = "";
				JSONObject json;
				try {
					json = new JSONObject(body);
					content = json.get("content").toString();
					if(json.has("publish")) {

						JSONObject json2 = json.getJSONObject("publish");
						String pContent = json2.get("content").toString();
						String pName = json2.get("name").toString();
						String pRoleName = json2.get("roleName").toString();
						publish_user.setVisibility(View.VISIBLE);
						publish_body.setVisibility(View.VISIBLE);
						publish_user.setText("por " + pRoleName + ", "+ pName + ":");
						publish_body.setText(pContent);
				    }
				} catch (JSONException e) {
					content = ann.body();
					e.printStackTrace();
				}
				
				info.setText(content);
				info_tv.setText(content);
			}

			delete.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showDeleteDialog();
				}
			});

			// Save locks the popup first, then stores privacy and text, mirrors the text into the
			// read-only view and pushes the annotation to the board.
			save.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					lockMode();
					ann.setPinPrivate(saveData.isChecked());
					ann.setBody(info.getText().toString());
					info.setText(ann.body());
					info_tv.setText(info.getText().toString());
					board.update(ann);
				}
			});

			edit.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					editMode();
				}
			});
			
			// Reshare only closes the popup, and the dismiss listener still writes the text back
			// and updates the board.
			reshare.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					AnnotationDataPopup.this.dismiss();
				}
			});
			
			// Opens the reply popup with the edition link and name read when this data popup was
			// built.
			reply.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					AnnotationReplyPopup popup = new AnnotationReplyPopup(NoteView2.this, getContext(), linkEdition, linkEditionName, ann);
					popup.show();
				}
			});
		}
	}
}
