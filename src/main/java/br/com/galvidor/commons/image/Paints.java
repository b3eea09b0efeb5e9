/*
 * Shared Paint instances; changing one affects every place that draws with it.
 */
package br.com.galvidor.commons.image;

import android.graphics.Color;
import android.graphics.Paint;

public class Paints {

	public static final Paint BLANK = new Paint();
	public static final Paint BLACK = new Paint();

	static{
		BLACK.setColor(Color.BLACK);
	}
}
