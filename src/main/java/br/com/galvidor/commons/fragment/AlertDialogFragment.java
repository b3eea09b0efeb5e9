/*
 * Dialog fragment that inflates the alert_dialog layout without a title and wires the cancel
 * button to dismiss. It exposes the header, content frame and buttons to subclasses through
 * lookups on the inflated root, so those lookups work only after onCreateView has set it.
 * Subclasses get one static single-thread executor for background work.
 */
package br.com.galvidor.commons.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.galvidor.commons.R;
import br.com.galvidor.commons.view.util.LayoutParamsFactory;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Alert dialog with a header, a content area and confirm/cancel buttons
 * 
 */
public class AlertDialogFragment extends DialogFragment {

	/**
	 * Static, so tasks from every dialog instance run one at a time on the same background thread,
	 * in submission order.
	 */
	private static final Executor	singleExecutor	= Executors.newSingleThreadExecutor();

	public static final String		TAG				= "alert_dialog_fragment_tag";

	private LinearLayout			view;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Theme 0 lets the fragment pick its default dialog theme.
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		// Every protected view accessor reads this field, so it must be assigned before the
		// listener is attached below.
		view = (LinearLayout) inflater.inflate(R.layout.alert_dialog, null);

		cancelButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View clicked) {
				dismiss();
			}

		});

		return view;
	}

	protected FrameLayout content() {
		return (FrameLayout) view.findViewById(R.id.content);
	}

	protected TextView headerSubtitle() {
		// The subtitle is looked up under the id date.
		return (TextView) view.findViewById(R.id.date);
	}

	protected TextView headerTitle() {
		return (TextView) view.findViewById(R.id.title);
	}

	protected Button confirmButton() {
		return (Button) view.findViewById(R.id.confirm);
	}

	protected Button cancelButton() {
		return (Button) view.findViewById(R.id.cancel);
	}

	protected Executor executor() {
		return singleExecutor;
	}

	/**
	 * Builds a centred, black, 16dp, three-line message and adds it to the content frame. It needs
	 * both an attached activity and a prior onCreateView.
	 */
	public void addMessageView(final String txt) {
		final TextView view = new TextView(getActivity());
		view.setGravity(Gravity.CENTER);
		view.setTextColor(Color.BLACK);
		view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		view.setText(txt);
		view.setLines(3);

		content().addView(view, LayoutParamsFactory.newMatchWrapFrame());

	}

}
