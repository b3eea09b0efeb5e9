/*
 * Holds renderer-wide settings behind one replaceable instance kept in Registry. The static
 * initializer registers a default, set swaps in another, and get returns it cast back. The
 * logged-in user's Annotation.Type is persisted in private shared preferences by ordinal and read
 * back with either a STUDENT or a NONE default.
 */
package br.com.galvidor.renderer.integrator;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import br.com.galvidor.commons.util.Registry;

public class RendererSpec {

    private static final String LOGGED_USER_KEY = "logged_user_key";
    public static final String RENDERER_SPEC_KEY = "renderer_spec_key";
    private static final String SHARED_PREFS = "renderer_spec_shared_prefs";
    /**
     * Static, so every RendererSpec instance shares it even though its accessors are instance
     * methods.
     */
    private static String readerClientName = "";
    public static final String USER_HAS_ACCESS_RIGHTS_LCJQUIZ = "user_has_access_rights_lcjquiz";
    private static boolean lcvQuizAccessRights;

    static {
        set(new RendererSpec());
    }

    public String name() {
        return "renderer";
    }

    public void uploadProgressDescription(TextView descView, int progress, float speed) {
        // A null view is skipped without error.
        if (descView != null)
            descView.setText("Baixando: " + speed + " Kb/s");
    }

    public void setLoggedUser(Context appContext, Annotation.Type type) {
        SharedPreferences.Editor editor = appContext.getSharedPreferences(SHARED_PREFS, 0).edit();
        // Stored as an ordinal, so values()[ordinal] in loggedUser depends on the enum's
        // declaration order. With the current order, TEACHER is stored as 2.
        editor.putInt(LOGGED_USER_KEY, type.ordinal());
        editor.commit();
    }

    public Annotation.Type loggedUser(Context appContext) {
        SharedPreferences prefs = appContext.getSharedPreferences(SHARED_PREFS, 0);
        int currentType = prefs.getInt(LOGGED_USER_KEY, Annotation.Type.STUDENT.ordinal());
        return Annotation.Type.values()[currentType];
    }

    public Annotation.Type profileSelected(Context appContext) {
        SharedPreferences prefs = appContext.getSharedPreferences(SHARED_PREFS, 0);
        // Uses the same key as loggedUser but defaults to NONE, so a caller can tell that no
        // profile was ever saved.
        int currentType = prefs.getInt(LOGGED_USER_KEY, Annotation.Type.NONE.ordinal());
        return Annotation.Type.values()[currentType];
    }

    public boolean getLCJQuizAccessRights() {
        SharedPreferences settingsPref = ((Context) Registry.get("application_context")).getSharedPreferences("_prefs", Context.MODE_PRIVATE);
        // Defaults to true when the flag was never written. The context comes from the Registry
        // entry application_context, a different preferences file from SHARED_PREFS.
        return settingsPref.getBoolean(USER_HAS_ACCESS_RIGHTS_LCJQUIZ, true);
    }

    /**
     * Returns the app specification.
     */
    public static RendererSpec get() {
        return (RendererSpec) Registry.get(RENDERER_SPEC_KEY);
    }

    /**
     * Register the RendererSpec for public use.
     */
    public static void set(RendererSpec ac) {
        Registry.put(RENDERER_SPEC_KEY, ac);
    }

    public boolean hasWPaint() {
        return false;
    }

    public String getReaderClientName() {
        return readerClientName;
    }

    public void setReaderClientName(String readerClientName) {
        RendererSpec.readerClientName = readerClientName;
    }

    public String getAppName() {
        // Delegates to name(), so a subclass that overrides name() changes both.
        return this.name();
    }
}
