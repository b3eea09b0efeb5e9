/*
 * Declares one callback that an implementation runs for a given Tap.
 */
package br.com.galvidor.renderer.util;

import br.com.galvidor.renderer.model.Tap;

public interface TapExecutor {
	void execute(Tap tap);
}
