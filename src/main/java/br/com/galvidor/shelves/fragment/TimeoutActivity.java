/*
 * Shows a timeout message with an OK button that closes the activity on touch down. Whenever the
 * activity is destroyed or the back key is pressed, enable_click writes an empty string to
 * "last_object_clicked" in the "_prefs" preferences.
 */
package br.com.galvidor.shelves.fragment;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

public class TimeoutActivity extends FragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        final FrameLayout layout = new FrameLayout(this);
        layout.setBackgroundColor(Color.WHITE);
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(200, 100);
        layout.setLayoutParams(p);
        setContentView(layout);
        
        View contentView = new View(layout.getContext());
        FrameLayout.LayoutParams rel = new FrameLayout.LayoutParams(200, 100);
        rel.gravity = Gravity.CENTER;
        contentView.setBackgroundColor(Color.WHITE);
        
        contentView.setLayoutParams(rel);
        layout.addView(contentView);

        TextView message = new TextView(contentView.getContext());
        message.setText("Tempo limite esgotado.");
        message.setTextColor(Color.BLACK);
        FrameLayout.LayoutParams rowLpE = new FrameLayout.LayoutParams(140, 60);
        // The message is centered horizontally at the top, and the button below is centered with a
        // 20-pixel downward shift.
        rowLpE.gravity = Gravity.CENTER_HORIZONTAL;
        rowLpE.setMargins(0, 0, 0, 0);
        message.setLayoutParams(rowLpE);
        layout.addView(message);
        

        
        Button lastBtn = new Button(contentView.getContext());
        lastBtn.setText("OK");
        FrameLayout.LayoutParams rowLp2 = new FrameLayout.LayoutParams(100, 40);
        rowLp2.gravity = Gravity.CENTER;
        rowLp2.setMargins(0, 20, 0, 0);
        lastBtn.setLayoutParams(rowLp2);
        lastBtn.setOnTouchListener(new OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    finish();
                    return true;
                }
                return false;
            }
        
        });
        layout.addView(lastBtn);
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Runs on every way out, including finish() from the OK button.
    	enable_click();
    }
    
    @Override
    public void onBackPressed() {
    	// The default back handling finishes the activity, so onDestroy also runs and the same
    	// empty value is written again.
    	super.onBackPressed();
        
    	enable_click();
    }
    
    /**
     * commit writes synchronously; its boolean result is not checked.
     */
    public void enable_click() {
    	SharedPreferences prefs = getApplicationContext().getSharedPreferences("_prefs", MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("last_object_clicked", "");
		edit.commit();
    }

    
}
