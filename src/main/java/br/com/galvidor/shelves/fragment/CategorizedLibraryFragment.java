package br.com.galvidor.shelves.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The view is built once, in the constructor from the given Context or, when the fragment is
 * recreated by the framework, in the first onCreateView call, and that same instance is
 * returned by every onCreateView call.
 */
@SuppressLint("ValidFragment")
public class CategorizedLibraryFragment extends Fragment {

	private LibraryFragmentView libraryFragmentView;

	public CategorizedLibraryFragment(Context context) {
		libraryFragmentView = new LibraryFragmentView(context, null);
	}

	public CategorizedLibraryFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (libraryFragmentView == null) {
			libraryFragmentView = new LibraryFragmentView(inflater.getContext(), null);
		}
		return libraryFragmentView;

	}

	public LibraryFragmentView view() {
		return libraryFragmentView;
	}

}
