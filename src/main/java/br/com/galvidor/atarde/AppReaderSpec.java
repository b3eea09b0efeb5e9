package br.com.galvidor.atarde;

import android.util.Pair;

import br.com.galvidor.reader.application.ReaderSpec;

/**
 * The reader of the app, with annotations, help, rich elements, paint, pins from the server and the
 * section index switched on.
 */
public class AppReaderSpec extends ReaderSpec {

	@Override
	public String name() {
		return "banca";
	}

	@Override
	public long publisherId() {
		return 1;
	}

	@Override
	public boolean annotationEnabled() {
		return true;
	}

	@Override
	public boolean helpEnabled() {
		return true;
	}

	@Override
	public boolean hasRichElementsButton() {
		return true;
	}

	@Override
	public boolean hasWPaintButton() {
		return true;
	}

	@Override
	public boolean hasSectionIndex() {
		return true;
	}

	@Override
	public boolean hasPinsFromServer() {
		return true;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Pair<String, String>[] headerToRequestSunflower() {
		return new Pair[0];
	}
}
