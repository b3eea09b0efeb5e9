package br.com.galvidor.shelves.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.galvidor.shelves.R;

/**
 * Terms of use ("REGRAS DE USO"): the terms_fragment layout holds the whole text.
 */
public class TermsFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.terms_fragment, container, false);
	}
}
