/*
 * Contract for top bars that are given the hosting reader activity.
 */
package br.com.galvidor.reader.view.bars;

import br.com.galvidor.reader.ReaderActivity;

public interface TopBarView {
	void setContext(ReaderActivity activity);
}
