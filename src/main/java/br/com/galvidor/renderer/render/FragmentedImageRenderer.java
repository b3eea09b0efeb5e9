/*
 * Draws a page split into a rows-by-columns grid of tile images, keeping decoded only the tiles
 * that meet the visible rectangle. redraw works out which tiles are visible from the view bounds,
 * recycles loaded tiles outside that set, and starts a Loader on a shared pool that decodes each
 * missing tile file into pageMatrix; each published tile is then added to loadedTiles and the view
 * is invalidated. The loading flag allows one Loader at a time, and a tearDown that arrives
 * mid-load is finished by the Loader's onPostExecute. draw paints tiles only once the width has
 * grown past 1.2 times the first width it saw, and overlays yellow search highlights from the
 * static ListedWordsHighlight lists when paintSearch is set and this page's id equals pageSetId.
 */
package br.com.galvidor.renderer.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import br.com.galvidor.commons.concurrent.AsyncTask;
import br.com.galvidor.commons.image.Decoder;
import br.com.galvidor.commons.math.BoundsUtils;
import br.com.galvidor.commons.math.Vector2D;
import br.com.galvidor.renderer.model.RichPage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class FragmentedImageRenderer implements PageRenderer {

	/**
	 * Static, so it is shared by every instance and at most two tile decodes run at once across
	 * all pages.
	 */
	private static final Executor FRAGMENT_LOADER = Executors.newFixedThreadPool(2);
	/**
	 * Static id of the page that should draw search highlights; isPageId compares it with this
	 * page's pageId.
	 */
	public static long pageSetId;
	/**
	 * Volatile because doInBackground reads it on a pool thread while tearDown sets it on another.
	 */
	private volatile boolean tearedDown;
	private final Paint blank = new Paint();
	private final String baseUrl;
	private View view;
	private int rows, columns;
	private long pageId;
	/**
	 * -1 means draw has not run yet; the first width draw receives becomes the baseline for the
	 * zoom test.
	 */
	private int originalWidth = -1;
	/**
	 * draw divides by realWidth to scale highlight rects, so it must be nonzero whenever
	 * paintSearch is on.
	 */
	public static int realWidth, realHeight;
	public static boolean paintSearch;
	/**
	 * Tiles whose bitmaps the Loader has published; x holds the row and y the column.
	 */
	private final List<Vector2D> loadedTiles = new ArrayList<Vector2D>();
	private File[][] matrix;
	private Bitmap[][] pageMatrix;
	private boolean loading;

	public FragmentedImageRenderer(final String baseUrl, final int rows, final int columns, final RichPage page) {
		this.baseUrl = baseUrl;
		this.rows = rows;
		this.columns = columns;
		// Taken from the page root so it can be matched against the static pageSetId.
		pageId = page.root().sunflowerId();
		matrix = new File[rows][];
		pageMatrix = new Bitmap[rows][];
		for (int row = 0; row < rows; row++) {
			matrix[row] = new File[columns];
			pageMatrix[row] = new Bitmap[columns];
		}
		blank.setFilterBitmap(true);
		blank.setDither(false);
		blank.setAntiAlias(false);
	}

	private boolean isPageId() {
		return pageId == pageSetId;
	}

	@Override
	public void tearDown() {
		tearedDown = true;
		// Freeing the arrays now would pull them from under a running Loader, so cleanup waits for
		// onPostExecute, which calls tearDown again after setting loading to false.
		if (loading) {
			return;
		}
		disposePreview();
		pageMatrix = null;
		matrix = null;
	}

	private void disposePreview() {
		if (pageMatrix == null) {
			return;
		}
		for (final Bitmap[] rowBitmaps : pageMatrix) {
			if (rowBitmaps == null) {
				continue;
			}
			for (final Bitmap bitmap : rowBitmaps) {
				if (bitmap != null) {
					bitmap.recycle();
				}
			}
		}
	}

	@Override
	public void redraw(final RectF visibleRect) {

		// A redraw that arrives during a load is dropped, not queued.
		if (loading) {
			return;
		}
		loading = true;
		final RectF thisViewBounds = BoundsUtils.from(view);

		// Integer division truncates: a view 1000 wide with 3 columns gives tWidth 333, so tiles
		// cover pixels 0 to 998.
		final int tWidth = (int) (thisViewBounds.width() / columns);
		final int tHeight = (int) (thisViewBounds.height() / rows);

		
		final List<Vector2D> tiles = new ArrayList<Vector2D>();
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < columns; col++) {
				final int x = col * tWidth;
				final int y = row * tHeight;

				final RectF frag = new RectF(x, y, x + tWidth, y + tHeight);

				// RectF.intersects is strict, so tiles that only touch the visible edge are
				// skipped; with a 1000x1000 view in a 2x2 grid, visibleRect (100,100,400,400)
				// selects only tile (0,0).
				if (RectF.intersects(visibleRect, frag)) {
					tiles.add(new Vector2D(row, col));
				}
			}
		}

		final List<Vector2D> currentLoadedTiles;

		if (loadedTiles == null) {
			currentLoadedTiles = new ArrayList<Vector2D>();
		} else {
			// The copy leaves loadedTiles untouched here; after removeAll, which matches by
			// Vector2D.equals, it holds the loaded tiles that are no longer visible.
			currentLoadedTiles = new ArrayList<Vector2D>(loadedTiles);
		}

		currentLoadedTiles.removeAll(tiles);

		for (final Vector2D tile : currentLoadedTiles) {
			disposeFrag(tile);
		}

		// The Loader gets every visible tile, but hasFragAt makes it skip those already decoded.
		new Loader(tiles).executeOnExecutor(FRAGMENT_LOADER);
	}

	private void disposeFrag(final Vector2D tile) {

		// Only tiles recorded in loadedTiles are freed, so a tile decoded but not yet published is
		// left as it is.
		if (loadedTiles.contains(tile)) {
			loadedTiles.remove(tile);

			final int row = (int) tile.x;
			final int col = (int) tile.y;

			matrix[row][col] = null;

			if (pageMatrix[row][col] != null) {
				pageMatrix[row][col].recycle();
			}
			pageMatrix[row][col] = null;
		}
	}

	private boolean hasFragAt(final int row, final int col) {

		// Returns false once tearDown has cleared the arrays.
		if (pageMatrix == null || matrix == null || pageMatrix[row] == null || matrix[row] == null
		        || pageMatrix[row][col] == null || pageMatrix[row][col] == null) {
			return false;
		}
		// A recycled bitmap cannot be drawn, so its slot is cleared and the Loader decodes the
		// tile again.
		if (pageMatrix[row][col].isRecycled()) {
			pageMatrix[row][col] = null;
			return false;
		}
		return true;
	}

	@Override
	public void draw(final int width, final int height, final Canvas canvas) {

		if (originalWidth == -1) {
			originalWidth = width;
		}

		canvas.save();
		// Tiles appear only when zoomed in by more than 20 percent: with a first width of 1000,
		// tiles are drawn once width exceeds 1200.
		if (width > originalWidth * 1.2f) {

			// Tile rects come from the size being drawn, not the view bounds, so each bitmap is
			// stretched to its share of the current size.
			final int tWidth = width / columns;
			final int tHeight = height / rows;

			for (int row = 0; row < rows; row++) {
				for (int col = 0; col < columns; col++) {
					final int x = col * tWidth;
					final int y = row * tHeight;

					final Rect drawArea = new Rect(x, y, x + tWidth, y + tHeight);
					if (pageMatrix != null && pageMatrix[row] != null && pageMatrix[row][col] != null) {
						// A null source rect draws the whole bitmap, scaled into drawArea.
						canvas.drawBitmap(pageMatrix[row][col], null, drawArea, blank);
					}
				}
			}
		}
		if (paintSearch && isPageId()) {

			final Paint paint = new Paint();
			paint.setColor(Color.YELLOW);
			paint.setAntiAlias(true);
			paint.setAlpha(150);

			// Highlight rects are in realWidth coordinates; for example realWidth 800 and width
			// 1600 give scale 2, applied to both axes.
			final float scale = (float) width / realWidth;

			canvas.scale(scale, scale);

			for (final Rect r : ListedWordsHighlight.listOfPortraitPage) {
				
				final RectF rectF = new RectF(r);
				canvas.drawRoundRect(rectF, 4, 4, paint);
			}
			// Landscape rects are drawn after the portrait ones with the same paint.
			if (!ListedWordsHighlight.listOfLandscapePage.isEmpty()) {
				for (final Rect r : ListedWordsHighlight.listOfLandscapePage) {
					
					final RectF rectF = new RectF(r);
					canvas.drawRoundRect(rectF, 4, 4, paint);
				}
			}
		}

		// Undoes the highlight scale so later drawing on the canvas is unaffected.
		canvas.restore();
	}

	@Override
	public void setView(final View view) {
		this.view = view;
	}

	private class Loader extends AsyncTask<Void, Vector2D, Void> {
		private final List<Vector2D> tiles;

		public Loader(final List<Vector2D> tiles) {
			this.tiles = tiles;
		}

		@Override
		protected Void doInBackground(final Void... params) {
			// tearedDown is checked before the loop and again for each tile, so a teardown stops
			// decoding at the next tile.
			if (tearedDown) {
				return null;
			}

			for (final Vector2D tile : tiles) {
				if (tearedDown) {
					return null;
				} else {
					final int row = (int) tile.x;
					final int col = (int) tile.y;
					if (!hasFragAt(row, col)) {
						final File file = new File(frag(row, col));
						matrix[row][col] = file;
						// Decoding runs in doInBackground, off the drawing path.
						pageMatrix[row][col] = Decoder.decodeImage(file);
						publishProgress(new Vector2D(row, col));
					}
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(final Vector2D... values) {
			// values[0] is the single tile passed to publishProgress.
			loadedTiles.add(values[0]);
			view.invalidate();
		}

		@Override
		protected void onPostExecute(final Void result) {
			// Clearing loading lets the next redraw start a new Loader.
			loading = false;
			view.invalidate();
			if (tearedDown) {
				// Completes a teardown that was put off because this Loader was running.
				tearDown();
			}
		}
	}

	// Path of a tile: "${1}" in the base url becomes the two-digit tile index.
	String frag(final int row, final int column) {
		// The index is row-major: with 3 columns, row 1 column 2 gives 5, written as "05"; %02d
		// pads to at least two digits, so index 100 gives three.
		return baseUrl.replace("${1}", String.format("%02d", columns * row + column));
	}

	/**
	 * Static lists shared by all renderers; draw reads them when paintSearch is on.
	 */
	public static class ListedWordsHighlight {
		public static boolean paintSearch;

		public static List<Rect> listOfPortraitPage = new ArrayList<Rect>();
		public static List<Rect> listOfLandscapePage = new ArrayList<Rect>();
	}
}
