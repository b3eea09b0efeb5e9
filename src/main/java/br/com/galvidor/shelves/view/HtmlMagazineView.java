/*
 * Shows one journal as a cover view next to an HTML description rendered in a web view. The
 * constructor inflates the layout picked by the DescriptionMode and styles the buy button and the
 * auxiliary button from the activity. It sets up the cover so that a downloaded edition opens in
 * ReaderActivity, then lets the AuxMode set up the auxiliary button. setJournal must run before
 * any click handler, because each handler reads the journal field; it gives the journal to the
 * cover and fills the template's "%@" placeholders through the mode. Download calls go straight to
 * the cover, and the DELETE mode reports removals to the stored download observer.
 */
package br.com.galvidor.shelves.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.galvidor.commons.analytics.AnalyticsTracker;
import br.com.galvidor.commons.device.ScreenInfo;
import br.com.galvidor.commons.util.Event;
import br.com.galvidor.commons.util.Observer;
import br.com.galvidor.commons.util.StringUtils;
import br.com.galvidor.commons.util.Validate;
import br.com.galvidor.commons.view.BypassWebView;
import br.com.galvidor.reader.ReaderActivity;
import br.com.galvidor.renderer.factory.DownloadObserver;
import br.com.galvidor.shelves.R;
import br.com.galvidor.shelves.activity.ScrollableNewsstandActivity;
import br.com.galvidor.shelves.application.Constants;
import br.com.galvidor.shelves.application.JournalCoverTransformerFactory;
import br.com.galvidor.shelves.content.Journal;
import br.com.galvidor.shelves.content.LockedContent;
import br.com.galvidor.shelves.content.integrator.Cactus;
import br.com.galvidor.shelves.content.integrator.Psd;
import br.com.galvidor.shelves.fragment.SumaryDialogFragment;
import br.com.galvidor.shelves.integrator.JournalView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class HtmlMagazineView extends LinearLayout implements JournalView {

    /**
     * Formats a date as the Portuguese month name, the literal word "de", then the four-digit
     * year; the one static instance is shared by every view.
     */
    private static final DateFormat formatter = new SimpleDateFormat(
            "MMMM 'de' yyyy", new Locale("pt", "BR"));

    /**
     * Stays null until setJournal runs; the cover click listener, the AuxMode listeners and the
     * removal dialog all read it at click time.
     */
    private Journal journal;

    /**
     * Template whose "%@" placeholders are filled per journal by mode.format in setJournal.
     */
    private final String html;

    private final FragmentActivity context;

    private final DefaultCoverView cover;

    private final BypassWebView descriptionView;

    /**
     * Picks both the layout inflated in the constructor and the way the template is filled.
     */
    private final DescriptionMode mode;

    /**
     * Kept from setJournal so the removal dialog can send it the journal-removed event.
     */
    private Observer downloadObserver;
    
    /**
     * The auxiliary button (id sumary); AuxMode.setup gives it its label and click action, or
     * leaves it as the layout made it.
     */
    private TextView sumary;
    
    public HtmlMagazineView(ScrollableNewsstandActivity context, final String html,
            DescriptionMode descMode, AuxMode auxMode) {
        super(context);
        this.context = context;
        this.html = html;
        this.mode = descMode;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates with attachToRoot true, so the layout's children become children of this view
        // and the findViewById calls below can reach them.
        inflater.inflate(descMode.layoutId(), this, true);

        this.descriptionView = (BypassWebView) findViewById(R.id.html);
        this.descriptionView.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Touches are not consumed here; the web view handles them itself.
				return false;
			}
		});
        this.descriptionView.getSettings().setJavaScriptEnabled(true);
        
        // setLayerType exists only from API level 11, so the call is guarded by the platform
        // version number parsed from Build.VERSION.SDK.
        if(Integer.parseInt(Build.VERSION.SDK) >= 11) {
        	this.descriptionView.setLayerType(View.LAYER_TYPE_SOFTWARE, new Paint());
        }
        
        // Alpha 0 makes the web view background fully transparent, so whatever lies behind it
        // shows around the HTML.
        this.descriptionView.setBackgroundColor(0x00000000);
        
        ((TextView) findViewById(R.id.buy_content)).setTextColor(context
                .actionColor());
        findViewById(R.id.buy_content).setBackgroundDrawable(
                context.actionResource());
        
        // Only HIDDEN skips the auxiliary background; SUMARY and DELETE also get their label and
        // listener in setup at the end.
        if(auxMode != AuxMode.HIDDEN) {
        	findViewById(R.id.sumary).setBackgroundDrawable(
        			context.sumaryResource());
        }
        
        this.cover = (DefaultCoverView) findViewById(R.id.cover_view);
        this.cover.setBuyView((TextView) findViewById(R.id.buy_content));
        this.cover.setDownloadedBitmapTransformation(
                JournalCoverTransformerFactory.getCoverBypassTransformer());
        // The cover gets this listener as its downloaded-click handler: it opens ReaderActivity
        // with the edition's XML path under the "editionName" extra.
        this.cover.setDownloadedClickListener(new OnClickListener() {

            public void onClick(View view) {
                Intent intent = new Intent(getContext(), ReaderActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                intent.putExtra("editionName", journal.editionXmlPath());

                getContext().startActivity(intent);

                // Cactus.check runs only when a token is present and the journal has a product;
                // the analytics call below runs in either case.
                if (Cactus.token() != null && journal.product() != null) {
                    Cactus.check(journal.product());
                }
                AnalyticsTracker.getInstance().libraryOpenEdition(
                        AnalyticsTracker.PurchaseType.FREE, "",
                        journal.tagGA());
            }
        });
        
        this.sumary = (TextView) findViewById(R.id.sumary);
        
        // Runs last, because the modes use the sumary and cover fields, which are assigned only
        // above.
        auxMode.setup(this);
    }

    public void journalAvailableForDownloadAgain() {
        cover.journalAvailableForDownloadAgain();
    }

    /**
     * Both arguments are checked by Validate.notNull. The fields are stored before the cover and
     * web view are updated, so later listeners see this journal. The filled template loads with a
     * null base URL as UTF-8 HTML.
     */
    public void setJournal(Journal journal, Observer downloadObserver) {
        Validate.notNull(journal, "journal cannot be null");
        Validate.notNull(downloadObserver, "adapter cannot be null");
        this.downloadObserver = downloadObserver;
        this.journal = journal;
        cover.setJournal(journal, downloadObserver);
        this.descriptionView.loadDataWithBaseURL(null, this.mode.format(
                this.html, journal), "text/html", "utf-8", null);
    }

    public void stopDownloadingJournal() {
        cover.stopDownloadingJournal();
    }

    public void downloadJournal(DownloadObserver downloadObserver) {
        cover.downloadJournal(downloadObserver);
    }

    private static String humamReadableDate(Date date) {
        return formatter.format(date);
    }

    private static String escape(String text) {
        // Null stays null; any other text is HTML-encoded, so for example "A & B" becomes "A &amp;
        // B" before it goes into the template.
        return text == null ? null : TextUtils.htmlEncode(text);
    }

    /**
     * Sets up the auxiliary button once, at the end of the constructor.
     */
    public enum AuxMode {
    	
    	/**
    	 * Labels the button "Detalhes"; a click opens SumaryDialogFragment with whatever journal
    	 * is set at that moment.
    	 */
    	SUMARY {
    		@Override
			public void setup(final HtmlMagazineView view) {
    			view.sumary.setText("Detalhes");
    			view.sumary.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						new SumaryDialogFragment(view.journal).show(
								view.context.getSupportFragmentManager(), "sumary_dialog_fragment");
					}
				});
			}
    	},
    	
    	HIDDEN {
    		@Override
			public void setup(HtmlMagazineView view) {
    		}
    	},
    	
    	/**
    	 * Clears the cover's selected-thumbnail layer with an empty BitmapDrawable, labels the
    	 * button "Excluir", and asks for confirmation on click.
    	 */
    	DELETE {
    		@Override
			void setup(final HtmlMagazineView view) {
    			view.cover.setSelectedThumbnailLayer(new BitmapDrawable());
    			
    			view.sumary.setText("Excluir");
    			view.sumary.setOnClickListener(new OnClickListener() {
    				public void onClick(View v) {
    					view.showConfirmRemoveDialog(view);
    				}
    			});
    		}
    	};
    	
    	abstract void setup(final HtmlMagazineView view);
    }
    
    /**
     * Pairs each layout with its own way of filling the template's "%@" placeholders.
     */
    public enum DescriptionMode {

        /**
         * Fills placeholders in this order: "title / date", subtitle, the shortened description,
         * then every remaining "%@" with the price. The price becomes a single space when it is
         * empty or when the content is unlocked. On large screens a description over 162
         * characters is cut to its first 162 plus "...", so 200 characters become 165; other
         * screens use 255. For example, a 200-character description on a non-large screen is kept
         * whole.
         */
        FULL {
            @Override
            String format(String html, Journal journal) {
                String price = journal.price();
                if (StringUtils.isEmpty(price)) {
                    price = " ";
                }
                if (LockedContent.newInstance().isContentUnlockedFor(journal)) {
                    price = " ";
                }

                String description = journal.description();
                if (ScreenInfo.isLarge()) {
                    if (description.length() > 162) {
                        description = description.substring(0, 162).concat(
                                "...");
                    }
                } else {
                    if (description.length() > 255) {
                        description = description.substring(0, 255).concat(
                                "...");
                    }
                }
                return html.replaceFirst(
                        "%@",
                        escape(journal.title()) + " / "
                                + escape(humamReadableDate(journal.date()))).replaceFirst(
                        "%@", escape(journal.subtitle())).replaceFirst("%@",
                        escape(description)).replace("%@", escape(price));
            };

            @Override
            int layoutId() {
                return R.layout.html_magazine;
            }
        },

        /**
         * Fills the title, then the date, then every remaining "%@" with the price, using the same
         * blank-price rule as FULL; no subtitle or description is used.
         */
        SMALL {
            @Override
            String format(String html, Journal journal) {
                String price = journal.price();

                if (StringUtils.isEmpty(price)) {
                    price = " ";
                }
                if (LockedContent.newInstance().isContentUnlockedFor(journal)) {
                    price = " ";
                }

                return html.replaceFirst("%@", escape(journal.title())).replaceFirst(
                        "%@", escape(humamReadableDate(journal.date()))).replace("%@",
                        escape(price));
            }
            
            @Override
            int layoutId() {
                return R.layout.html_small_magazine;
            }
        },
        
        /**
         * Same filling as FULL, but the description is capped at 255 characters plus "..."
         * whatever the screen size.
         */
        MEDIUM {
            @Override
            String format(String html, Journal journal) {
                String price = journal.price();
                if (StringUtils.isEmpty(price)) {
                    price = " ";
                }
                if (LockedContent.newInstance().isContentUnlockedFor(journal)) {
                    price = " ";
                }

                String description = journal.description();
                if (description.length() > 255) {
                    description = description.substring(0, 255).concat("...");
                }

                return html.replaceFirst(
                        "%@",
                        escape(journal.title()) + " / "
                                + escape(humamReadableDate(journal.date()))).replaceFirst(
                        "%@", escape(journal.subtitle())).replaceFirst("%@",
                        escape(description)).replace("%@", escape(price));
            }

            @Override
            int layoutId() {
                return R.layout.html_medium_magazine;
            }
        },
        
        /**
         * Same filling as SMALL, with the library layout.
         */
        LIBRARY {
            @Override
            String format(String html, Journal journal) {
                String price = journal.price();

                if (StringUtils.isEmpty(price)) {
                    price = " ";
                }
                if (LockedContent.newInstance().isContentUnlockedFor(journal)) {
                    price = " ";
                }

                return html.replaceFirst("%@", escape(journal.title())).replaceFirst(
                        "%@", escape(humamReadableDate(journal.date()))).replace("%@",
                        escape(price));
            }
            
            @Override
            int layoutId() {
                return R.layout.html_library_magazine;
            }
        },
        
        /**
         * Puts a single space in the first two placeholders and does not read the journal.
         */
        SUMARY {
            @Override
            String format(String html, Journal journal) {
                return html.replaceFirst("%@", " ").replaceFirst("%@", " ");
    		}
            
            @Override
            int layoutId() {
            	return R.layout.html_sumary_magazine;
            }
        };
        
        abstract String format(String html, Journal journal);

        abstract int layoutId();
    }

    
    /**
     * The dialog cannot be dismissed by backing out. "Sim" first cleans the journal's stored
     * content through Psd for its publisher, then sends the download observer an event named by
     * JOURNAL_REMOVED_EVENT_NAME that carries the journal and this view, so observers see the
     * content already removed. "Não" only cancels the dialog.
     */
    private void showConfirmRemoveDialog(final HtmlMagazineView view) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                this.context);

        // set dialog message
        alertDialogBuilder.setMessage("Tem certeza que deseja apagar este item?").setCancelable(false).setPositiveButton(
                "Sim", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Psd.newInstance(view.journal.publisherId()).clean(view.journal);
                        
                        Event e = new Event("event_name", Constants.JOURNAL_REMOVED_EVENT_NAME);
                        e.put("journal_key", view.journal);
                        e.put("journal_view", view);
                        
                        view.downloadObserver.reactTo(e);
                    }
                }).setNegativeButton("N\u00e3o", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

	public DefaultCoverView cover() {
		return cover;
	}
    
	/**
	 * Reads the journal from the cover, not from the field; after setJournal both hold the same
	 * journal, because setJournal passes it on to the cover.
	 */
	public Journal journal() {
		return cover().journal();
	}
}
