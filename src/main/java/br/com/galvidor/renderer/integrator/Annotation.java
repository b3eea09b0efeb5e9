/*
 * Models a positioned annotation pin with a fixed 65 by 97 size, owner flags, and a Type that
 * picks the pin drawable and decides, through accept, which annotations each Type takes. setX and
 * setY store the position, and buildViewBounds turns it into a RectF that must be rebuilt after
 * any move. pinResId prefers the blue drawable whenever isMy is set and otherwise falls back to
 * the Type's drawable.
 */
package br.com.galvidor.renderer.integrator;

import android.graphics.RectF;

import br.com.galvidor.commons.math.MeasurableComponent;
import br.com.galvidor.commons.math.ResizableComponent;
import br.com.galvidor.renderer.R;

public class Annotation implements MeasurableComponent, ResizableComponent {

    private int globalId;
    /**
     * Final and set only in the constructor, with no setter, so a different type needs a new
     * Annotation.
     */
    private final Type type;
    private String typeToDisplay;
    private long id;
    private long replicateToEdition;
    private String body;
    private float x;
    private float y;
    private String user;
    /**
     * Stays null until setViewBounds or buildViewBounds is called, and does not follow later
     * changes to x or y.
     */
    private RectF viewBounds;
    private boolean pinPrivate;
    private boolean isMy;

    public Annotation(Type type) {
        this.type = type;
    }

    public void setReplicateToEdition(long replicateToEdition) {
        this.replicateToEdition = replicateToEdition;
    }

    public long replicateToEdition() {
        return replicateToEdition;
    }

    public long id() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String body() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }


    @Override
    public float x() {
        return x;
    }

    @Override
    public void setX(float x) {
        this.x = x;
    }

    @Override
    public float y() {
        return y;
    }

    @Override
    public void setY(float y) {
        this.y = y;
    }

    /**
     * Width is a constant 65 rather than a stored value, and h() likewise returns a constant 97.
     */
    @Override
    public float w() {
        return 65;
    }

    @Override
    public void setW(float w) {

    }

    @Override
    public float h() {
        return 97;
    }

    @Override
    public void setH(float h) {

    }

    public void setViewBounds(RectF viewBounds) {
        this.viewBounds = viewBounds;
    }

    public RectF getViewBounds() {
        return viewBounds;
    }

    /**
     * Captures the current corner into a rect of size w() by h(). For x=10 and y=20 the bounds
     * become left 10, top 20, right 75, bottom 117.
     */
    public void buildViewBounds() {
        setViewBounds(new RectF(
                x(),
                y(),
                x() + w(),
                y() + h()));
    }

    public String user() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String typeToDisplay() {
        return typeToDisplay;
    }

    public void setTypeToDisplay(String typeToDisplay) {
        this.typeToDisplay = typeToDisplay;
    }

    public boolean isPrivate() {
        return pinPrivate;
    }

    public void setPinPrivate(boolean pinPrivate) {
        this.pinPrivate = pinPrivate;
    }

    public void setGlobalId(int globalId) {
        this.globalId = globalId;
    }

    public int globalId() {
        return globalId;
    }

    public Type type() {
        return type;
    }

    /**
     * isMy overrides the type, so an isMy annotation gets pin_blue even when its Type is ADMIN. A
     * non-isMy NONE annotation yields 0, the NONE resource id.
     */
    public int pinResId() {
        return isMy() ? R.drawable.pin_blue : type.pinResId();
    }

    public boolean isMy() {
        return isMy;
    }

    public void setIsMy(boolean isMy) {
        this.isMy = isMy;
    }

    /**
     * Each constant carries a drawable id and a lowercase label. accept tests an annotation's isMy
     * flag and type: ADMIN accepts every one, NONE accepts none and NULL accepts only isMy ones.
     * For example, STUDENT.accept on a non-isMy AUTHOR annotation is false, while TEACHER.accept
     * on it is true. RendererSpec persists these constants by ordinal, so reordering them changes
     * what stored values mean.
     */
    public enum Type {
        NONE(0, "none") {
            public boolean accept(Annotation ann) {
                return false;
            }
        },
        AUTHOR(R.drawable.pin_red, "author") {
            public boolean accept(Annotation ann) {
                return ann.isMy ||
                        ann.type == ADMIN ||
                        ann.type == TEACHER;
            }
        },
        TEACHER(R.drawable.pin_green, "teacher") {
            public boolean accept(Annotation ann) {
                return ann.isMy ||
                        ann.type == TEACHER ||
                        ann.type == ADMIN ||
                        ann.type == AUTHOR;
            }
        },
        STUDENT(R.drawable.pin_yellow, "student") {
            public boolean accept(Annotation ann) {
                return ann.isMy ||
                        ann.type == ADMIN ||
                        ann.type == TEACHER;
            }
        },
        ADMIN(R.drawable.pin_purple, "admin") {
            public boolean accept(Annotation ann) {
                return true;
            }
        },
        NULL(R.drawable.pin_blue, "null") {
            public boolean accept(Annotation ann) {
                return ann.isMy();
            }
        };

        /**
         * Package-private, and read by Annotation.pinResId through Type.pinResId when isMy is
         * false.
         */
        int resId;
        private String name;

        Type(int resId, String name) {
            this.resId = resId;
            this.name = name;
        }

        public String type() {
            return name;
        }

        int pinResId() {
            return resId;
        }


        public abstract boolean accept(Annotation ann);
    }
}
