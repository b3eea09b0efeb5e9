/*
 * Converts between Android rectangles, comma-separated bound strings, views, bitmaps and this
 * package's component interfaces, and scales, shifts and re-expresses rectangles. Bound strings
 * come in two layouts: corner form "left,top,right,bottom", read by from(String), and
 * "x,y,width,height", read by xywh. The rect and match methods build on xywh, and toString writes
 * the layout xywh reads. Apart from set, which writes into the component it is given, each method
 * returns a new object and leaves its arguments unchanged.
 */
package br.com.galvidor.commons.math;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.widget.AbsoluteLayout;

import br.com.galvidor.commons.log.LogU;
import br.com.galvidor.commons.util.StringUtils;

public final class BoundsUtils {

    private static final String TAG = "BoundsUtils";

    private BoundsUtils() {
    }

    /**
     * Reads corner form, so "10,20,40,60" gives left 10, top 20, right 40, bottom 60. A null
     * string throws NullPointerException, fewer than four parts throw
     * ArrayIndexOutOfBoundsException, a non-integer part throws NumberFormatException, and parts
     * past the fourth are ignored.
     */
    public static RectF from(String bounds) {
        String[] parts = bounds.split("[,]");
        int x0 = Integer.parseInt(StringUtils.trim(parts[0]));
        int y0 = Integer.parseInt(StringUtils.trim(parts[1]));
        int x1 = Integer.parseInt(StringUtils.trim(parts[2]));
        int y1 = Integer.parseInt(StringUtils.trim(parts[3]));
        return new RectF(x0, y0, x1, y1);
    }

    public static Rect from(Bitmap bitmap) {
        Rect rect;
        // A null bitmap yields an empty rectangle instead of an exception.
        if (bitmap == null) {
            LogU.w(TAG + ".from(Bitmap)", "bitmap was null, returning a Rect(0,0,0,0) ");
            rect = new Rect(0, 0, 0, 0);
        } else {
            rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
        return rect;
    }

    public static Rect rect(String bounds) {
        RectF rectf = xywh(bounds);
        return new Rect((int) rectf.left, (int) rectf.top, (int) rectf.right, (int) rectf.bottom);
    }

    /**
     * Width and height are added to the corner, so newRect(10, 20, 30, 40) is Rect(10, 20, 40,
     * 60).
     */
    public static Rect newRect(int x, int y, int w, int h) {
        return new Rect(x, y, x + w, y + h);
    }

    public static Vector2D wh(String bounds) {
        Vector2D size;
        // Null, empty or the literal text "null" yield a default Vector2D instead of failing;
        // otherwise "100,50" gives width 100 and height 50.
        if (bounds == null || bounds.length() == 0 || bounds.equals("null")) {
            size = new Vector2D();
        } else {
            String[] parts = bounds.split("[,]");
            int wp = Integer.parseInt(StringUtils.trim(parts[0]));
            int hp = Integer.parseInt(StringUtils.trim(parts[1]));
            size = new Vector2D(wp, hp);
        }
        return size;
    }

    public static Vector2D wh(View view) {
        return new Vector2D(view.getWidth(), view.getHeight());
    }

    public static RectF xywh(String bounds) {
        RectF rect;
        // Missing input falls back to an empty rectangle, as in wh(String).
        if (bounds == null || bounds.length() == 0 || bounds.equals("null")) {
            rect = new RectF();
        } else {
            String[] parts = bounds.split("[,]");
            int x = Integer.parseInt(StringUtils.trim(parts[0]));
            int y = Integer.parseInt(StringUtils.trim(parts[1]));
            int w = Integer.parseInt(StringUtils.trim(parts[2]));
            int h = Integer.parseInt(StringUtils.trim(parts[3]));
            // Size becomes the far corner: "10,20,30,40" becomes RectF(10, 20, 40, 60).
            rect = new RectF(x, y, x + w, y + h);
        }
        return rect;
    }

    public static RectF scale(RectF rect, float scale) {
        return new RectF(scale * rect.left, scale * rect.top, scale * rect.right, scale * rect.bottom);
    }

    /**
     * Undoes scale(RectF, float); a scale of zero gives infinite or NaN edges under float division
     * rather than an exception.
     */
    public static RectF descale(RectF rect, float scale) {
        return new RectF(rect.left / scale, rect.top / scale, rect.right / scale, rect.bottom / scale);
    }

    /**
     * Builds a square of half-side dif centred on (x, y), e.g. create(5, 5, 2) spans 3 to 7 on
     * both axes.
     */
    public static RectF create(float x, float y, float dif) {
        return new RectF(x - dif, y - dif, x + dif, y + dif);
    }

    public static RectF from(View v) {
        return new RectF(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
    }

    /**
     * Each value is truncated toward zero, giving the layout xywh parses back.
     */
    public static String toString(RectF dBounds) {
        StringBuilder buffer = new StringBuilder();
        buffer.append((int) dBounds.left)
              .append(",").append((int) dBounds.top)
              .append(",").append((int) dBounds.width())
              .append(",").append((int) dBounds.height());
        return buffer.toString();
    }

    /**
     * Keeps the size but moves the corner to the origin, so "10,20,30,40" returns "0,0,30,40".
     */
    public static String match(String rectLink) {
        RectF bounds = BoundsUtils.xywh(rectLink);
        bounds.offset(-bounds.left, -bounds.top);
        return BoundsUtils.toString(bounds);
    }

    public static String match(RectF bounds) {
        RectF oth = new RectF(bounds);
        oth.offset(-bounds.left, -bounds.top);
        return BoundsUtils.toString(oth);
    }

    public static Rect translateX(Rect rect, int amount) {
        Rect result = new Rect(rect);
        result.offset(amount, 0);
        return result;
    }

    /**
     * Each edge is truncated on its own, so the width can differ from the scaled width: left 1 and
     * right 3 at 0.5 become 0 and 1, width 1 rather than the exact 1.0 only by chance; left 1 and
     * right 4 give width 2, not 1.5.
     */
    public static Rect scale(Rect rect, float amount) {
        Rect result = new Rect(rect);
        result.left = (int) (rect.left * amount);
        result.top = (int) (rect.top * amount);
        result.right = (int) (rect.right * amount);
        result.bottom = (int) (rect.bottom * amount);
        return result;
    }

    public static RectF from(MeasurableComponent comp) {
        return new RectF(comp.x(), comp.y(), comp.x() + comp.w(), comp.y() + comp.h());
    }

    /**
     * Fractions are dropped before the float setters receive them.
     */
    public static void set(RectF rect, ResizableComponent comp) {
        comp.setX((int) rect.left);
        comp.setY((int) rect.top);
        comp.setW((int) rect.width());
        comp.setH((int) rect.height());
    }

    /**
     * Expresses of as percentages of from's width and height without subtracting from's origin: of
     * (50,25,150,75) against a 200 by 100 from gives (25,25,75,75). A zero-sized from gives
     * infinite or NaN values.
     */
    public static RectF percent(RectF of, RectF from) {
        float fromWidth = from.width();
        float fromHeight = from.height();
        RectF result = new RectF();
        result.left = of.left / fromWidth * 100;
        result.top = of.top / fromHeight * 100;
        result.right = result.left + (of.width() / fromWidth * 100);
        result.bottom = result.top + (of.height() / fromHeight * 100);
        return result;
    }

    /**
     * Inverse of percent: (25,25,75,75) against a 200 by 100 from returns (50,25,150,75).
     */
    public static RectF depercent(RectF of, RectF from) {
        float fromWidth = from.width();
        float fromHeight = from.height();
        RectF result = new RectF();
        result.left = of.left * fromWidth / 100;
        result.top = of.top * fromHeight / 100;
        result.right = result.left + (of.width() * fromWidth / 100);
        result.bottom = result.top + (of.height() * fromHeight / 100);
        return result;
    }

    public static RectF normalize(RectF bounds) {
        RectF result = new RectF();
        result.right = bounds.width();
        result.bottom = bounds.height();
        return result;
    }

    /**
     * Uses the x stored in AbsoluteLayout parameters when present; any other layout params fall
     * back to the laid-out left edge.
     */
    public static float viewX(View view) {
        return view.getLayoutParams() instanceof AbsoluteLayout.LayoutParams ?
               ((AbsoluteLayout.LayoutParams) view.getLayoutParams()).x :
               view.getLeft();
    }

    public static float viewY(View view) {
        return view.getLayoutParams() instanceof AbsoluteLayout.LayoutParams ?
               ((AbsoluteLayout.LayoutParams) view.getLayoutParams()).y :
               view.getTop();
    }

    public static Vector2D leftTop(Rect rect) {
        return new Vector2D(rect.left, rect.top);
    }

    public static Vector2D rightBottom(Rect rect) {
        return new Vector2D(rect.right, rect.bottom);
    }

    public static Vector2D leftTop(RectF rect) {
        return new Vector2D(rect.left, rect.top);
    }

    public static Vector2D rightBottom(RectF rect) {
        return new Vector2D(rect.right, rect.bottom);
    }

    public static Rect rect(AbsoluteLayout.LayoutParams params) {
        return new Rect(params.x, params.y, params.x + params.width, params.y + params.height);
    }

}
