/*
 * Resizes every child of a FrameLayout or AbsoluteLayout by a factor applied to the child's first
 * recorded size, and for AbsoluteLayout also its x and y, so repeated calls don't compound. Each
 * child's original metrics are captured on its first scale and kept in a static map keyed by view
 * class and hash code until clear() is called. Children that implement ScalableComponent are then
 * given the same factor through resize, and the layout is invalidated to redraw. Each child's
 * layout params must be of that layout's own params type, or the cast throws ClassCastException.
 */
package br.com.galvidor.renderer.view.util;

import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;

import br.com.galvidor.commons.util.Validate;

import java.util.HashMap;
import java.util.Map;

public class Scaller {

	/**
	 * Shared by both scale methods and all layouts; a view keeps the metrics first seen for it
	 * until clear(), even if it is later resized some other way.
	 */
	private static final Map<MetricsKey, Metrics> lastScaleMem = new HashMap<MetricsKey, Metrics>();

	public static void scale(FrameLayout layout, float scale) {
		for (int idx = 0; idx < layout.getChildCount(); idx++) {
			View internal = layout.getChildAt(idx);

			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) internal.getLayoutParams();
			Metrics viewMetrics = metricsOf(internal);

			// Scaled from the recorded original, not the current size: width 200 at 1.5 gives 300,
			// and a later 0.5 gives 100 rather than 150; the int cast truncates, so 201 at 0.5
			// gives 100.
			params.height = (int) (viewMetrics.originalHeight * scale);
			params.width = (int) (viewMetrics.originalWidth * scale);

			internal.setLayoutParams(params);

			if (internal instanceof ScalableComponent) {
				((ScalableComponent) internal).resize(scale);
			}
		}
		layout.invalidate();
	}

	public static void scale(AbsoluteLayout layout, float layoutScale) {
		for (int contentI = 0; contentI < layout.getChildCount(); contentI++) {
			View internal = layout.getChildAt(contentI);

			AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) internal.getLayoutParams();
			Metrics viewMetrics = metricsOf(internal);

			// Position also scales from its original, so x 40 at 1.5 becomes 60.
			params.x = (int) (viewMetrics.originalX * layoutScale);
			params.y = (int) (viewMetrics.originalY * layoutScale);

			params.height = (int) (viewMetrics.originalHeight * layoutScale);
			params.width = (int) (viewMetrics.originalWidth * layoutScale);

			internal.setLayoutParams(params);

			if (internal instanceof ScalableComponent) {
				((ScalableComponent) internal).resize(layoutScale);
			}
		}
		layout.invalidate();
	}

	/**
	 * Encapsulates the metrics (size and position) from a view, allowing the
	 * restoring
	 */
	private static class Metrics {

		private final int originalX;
		private final int originalY;
		private final int originalWidth;
		private final int originalHeight;

		private final int hashCode;

		public Metrics(View view) {
			if (view.getLayoutParams() instanceof AbsoluteLayout.LayoutParams) {
				AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
				this.originalX = params.x;
				this.originalY = params.y;
			} else {
				this.originalX = 0;
				this.originalY = 0;
			}

			// Read from the laid-out size, so a view scaled before its first layout records 0 and
			// stays 0 wide and high until clear().
			this.originalWidth = view.getWidth();
			this.originalHeight = view.getHeight();

			this.hashCode = view.hashCode();
		}

		@Override
		public int hashCode() {
			return hashCode;
		}
	}

	// Returns the metrics first seen for the view, recording them on first use
	private static Metrics metricsOf(View v) {
		MetricsKey key = MetricsKey.from(v);
		return lastScaleMem.containsKey(key) ? lastScaleMem.get(key) : memory(v);
	}

	/**
	 * Stores the metrics, then re-reads them through metricsOf, which now finds the entry instead
	 * of coming back here.
	 */
	private static Metrics memory(View v) {
		lastScaleMem.put(MetricsKey.from(v), new Metrics(v));
		return metricsOf(v);
	}

	public static void clear() {
		lastScaleMem.clear();
	}

	/**
	 * Identifies a view only by its class and hashCode, holding no reference to the view itself.
	 */
	private static class MetricsKey {
		private final int hashCode;
		private final Class<?> clazz;

		public MetricsKey(int hashCode, Class<?> clazz) {
			Validate.notNull(clazz, "clazz canno't be null");
			this.hashCode = hashCode;
			this.clazz = clazz;
		}

		public static MetricsKey from(View v) {
			return new MetricsKey(v.hashCode(), v.getClass());
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((clazz == null) ? 0 : clazz.hashCode());
			result = prime * result + hashCode;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			MetricsKey other = (MetricsKey) obj;
			if (clazz == null) {
				if (other.clazz != null) {
					return false;
				}
			} else if (!clazz.equals(other.clazz)) {
				return false;
			}
			if (hashCode != other.hashCode) {
				return false;
			}
			return true;
		}
	}

}
