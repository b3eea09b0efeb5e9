package br.com.galvidor.commons.view;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.galvidor.commons.util.Cleanable;
import br.com.galvidor.commons.util.Validate;

/**
 * Utilidades para liberar y destruir vistas
 * 
 */
public final class ViewUtils {

	private ViewUtils() {

	}

	/**
	 * Liberar el callback del fondo de la vista
	 * 
	 * @param view
	 */
	public static void preventMemoryLeak(View view) {
		Validate.notNull(view, "view cannot be null");
		removeCallbackOfBackgroundDrawable(view);
	}

	/**
	 * Impedir fugas de memoria
	 * 
	 * @param imageView
	 */
	public static void preventMemoryLeak(ImageView imageView) {
		Validate.notNull(imageView, "imageView cannot be null");
		Drawable dr = imageView.getDrawable();
		if (dr != null) {
			// Clearing the callback stops the drawable from holding a reference to the view.
			dr.setCallback(null);
		}

		imageView.setImageBitmap(null);

		removeCallbackOfBackgroundDrawable(imageView);
	}

	/**
	 * Evitar fugas de memoria en las vistas de texto
	 */
	public static void preventMemoryLeak(TextView textView) {
		Validate.notNull(textView, "textView cannot be null");

		for (Drawable dr : textView.getCompoundDrawables()) {
			if (dr != null) {
				dr.setCallback(null);
			}
		}

		removeCallbackOfBackgroundDrawable(textView);
	}

	/**
	 * Destruye los hijos de la vista y la remueve de su padre
	 * 
	 * @param view
	 *            la vista a destruir
	 */
	public static void destroy(View view) {
		// Non-group views pass null, which makes destroyChildren do nothing.
		destroyChildren(view instanceof ViewGroup ? (ViewGroup) view : null);
		removeFromParent(view);
	}

	/**
	 * Remover todos los hijos de un {@link ViewGroup}. Si cada hijo es una
	 * instancia de Cleanable, se invoca el metodo {@link Cleanable#tearDown()}
	 * 
	 * @param viewGroup
	 *            Vista liberando los hijos
	 */
	public static void destroyChildren(ViewGroup viewGroup) {
		if (viewGroup != null) {
			for (int i = 0; i < viewGroup.getChildCount(); i++) {
				View v = viewGroup.getChildAt(i);

				if (v instanceof ViewGroup) {
					// Depth first, so nested groups are emptied before their parent removes them.
					destroyChildren((ViewGroup) v);
				}

				if (v instanceof ImageView) {
					preventMemoryLeak((ImageView) v);
				}

				removeCallbackOfBackgroundDrawable(v);

				if (v instanceof Cleanable) {
					((Cleanable) v).tearDown();
				}
			}

			// AdapterView throws on removeAllViews, so its children are left attached.
			if (!(viewGroup instanceof AdapterView)) {
				viewGroup.removeAllViews();
			}
		}
	}

	/**
	 * Si un view tiene parent se ejecuta el {@link ViewGroup#removeView(View)}
	 * 
	 * @param view
	 *            Vista a remover del parent
	 */
	public static void removeFromParent(View view)
	{
		if (view != null) {
			Validate.notNull(view, "view cannot be null");

			ViewParent parent = view.getParent();
			// Parents that are AdapterView are skipped for the same reason.
			if (parent instanceof ViewGroup && !(parent instanceof AdapterView<?>)) {
				((ViewGroup) parent).removeView(view);
			}

			if (!(view instanceof AdapterView<?>) && view instanceof ViewGroup) {
				((ViewGroup) view).removeAllViews();
			}
		}
	}

	private static void removeCallbackOfBackgroundDrawable(View view) {
		Drawable dr = view.getBackground();
		if (dr != null) {
			dr.setCallback(null);
		}
	}

	/**
	 * Determinar si un punto transformado esta dentro de un view
	 * 
	 * @param child
	 *            a ser verificado
	 * 
	 * @param localX
	 * @param localY
	 * 
	 * @return true si el punto esta dentro de la vista
	 */
	public static boolean isPointInView(View child, float localX, float localY) {
		// Coordinates are local to the view's top-left. Right and bottom are exclusive, so x = 100
		// is outside a 100 px wide view.
		return localX >= 0 && localX < (child.getRight() - child.getLeft()) && localY >= 0
				&& localY < (child.getBottom() - child.getTop());
	}
}
