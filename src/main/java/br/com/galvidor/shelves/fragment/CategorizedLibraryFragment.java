package br.com.galvidor.shelves.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The view is built once in the constructor from the given Context, and that same instance is
 * returned by every onCreateView call.
 */
@SuppressLint("ValidFragment")
public class CategorizedLibraryFragment extends Fragment {

	private LibraryFragmentView libraryFragmentView;

	public CategorizedLibraryFragment(Context context) {
		libraryFragmentView = new LibraryFragmentView(context, null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return libraryFragmentView;

	}

	public LibraryFragmentView view() {
		return libraryFragmentView;
	}

}
