/*
 * Contract for a top-bar component driven by the newsstand. It receives a controller and manages
 * login, reauthentication and logout. It exposes a default publisher id, and switchToView receives
 * the previous view and the last selected publisher.
 */
package br.com.galvidor.shelves.fragment;

import android.app.Activity;
import android.view.ViewGroup;

import br.com.galvidor.shelves.activity.newsstand.NewsstandController;

public interface TopBarFragment {

    public void setNewsstandController(NewsstandController controller);

    public void setupLoginButton(String credentials);
    
    public void reauthenticate(Activity ctx);
    public ViewGroup loginView();
    public void logout();
    
    public long defaultPublisher();
    
    public void switchToView(int previous, long lastSelectedPublisher);
    
}
