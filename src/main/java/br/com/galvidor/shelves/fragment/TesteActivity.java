/*
 * Small activity for choosing a period: two buttons write a period value into the shared ShelfSpec
 * and close the activity. The current-year button only sets "currentYear". The last-year button
 * sets "lastYear", calls reportChanged with its label, then closes. Both buttons sit centered in a
 * 200 by 200 white frame and are pulled apart by margins.
 */
package br.com.galvidor.shelves.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.FrameLayout;

import br.com.galvidor.shelves.application.ShelfSpec;

public class TesteActivity extends FragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        
        final FrameLayout layout = new FrameLayout(this);
        layout.setBackgroundColor(Color.WHITE);
        // Sizes are in pixels.
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(200, 200);
        layout.setLayoutParams(p);
        setContentView(layout);
        
        View contentView = new View(layout.getContext());
        FrameLayout.LayoutParams rel = new FrameLayout.LayoutParams(200, 200);
        rel.gravity = Gravity.CENTER;
        contentView.setBackgroundColor(Color.WHITE);
        contentView.setLayoutParams(rel);
        layout.addView(contentView);

        Button currentBtn = new Button(contentView.getContext());
        currentBtn.setText("Ano atual");
        FrameLayout.LayoutParams rowLp = new FrameLayout.LayoutParams(100, 40);
        // With CENTER gravity in a FrameLayout, the top margin shifts the child: -20 moves this
        // button 20 up and +30 moves the other 30 down, so their tops are 50 apart and the two
        // 40-pixel buttons leave a 10-pixel gap.
        rowLp.setMargins(0, -20, 0, 0);
        rowLp.gravity = Gravity.CENTER;
        currentBtn.setLayoutParams(rowLp);
        currentBtn.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Reacts on finger down rather than on a click, and returns true to consume the
                // touch; other actions return false.
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    ShelfSpec.get().period = "currentYear";
                    finish();
                    return true;
                }
                return false;
            }
        
        });
        layout.addView(currentBtn);
        
        Button lastBtn = new Button(contentView.getContext());
        lastBtn.setText("Último ano");
        FrameLayout.LayoutParams rowLp2 = new FrameLayout.LayoutParams(100, 40);
        rowLp2.gravity = Gravity.CENTER;
        rowLp2.setMargins(0, 30, 0, 0);
        lastBtn.setLayoutParams(rowLp2);
        lastBtn.setOnTouchListener(new OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    ShelfSpec.get().period = "lastYear";
                    // Only this button calls reportChanged; the current-year button sets the
                    // period without it.
                    ShelfSpec.get().reportChanged("Último ano");
                    finish();
                    return true;
                }
                return false;
            }
        
        });
        layout.addView(lastBtn);
    }
    

    
}
