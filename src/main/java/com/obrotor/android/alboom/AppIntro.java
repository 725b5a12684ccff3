/*
 * Runs a three-page welcome flow, then routes to Home or LoginActivity based on two integer
 * preferences: "welcomed" marks the intro as finished and "logged" marks a signed-in user. When
 * welcomed is already 1, the activity forwards at once and finishes. Otherwise, a row of dots
 * tracks the current page. Next advances, or leaves on the last page after recording welcomed,
 * while Skip leaves without recording it.
 */
package com.obrotor.android.alboom;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pixplicity.easyprefs.library.Prefs;
import com.mivarix.WelcomeCoordinatorLayout;

public class AppIntro extends AppCompatActivity {

    private ImageButton nextBtn;
    private Button skipBtn;
    private LinearLayout indicatorLayout;
    /**
     * Reassigned for each dot created, so only the most recent one stays referenced.
     */
    private ImageView dot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_intro);

        // Both flags read as 0 when they were never stored.
        if (Prefs.getInt("welcomed", 0) == 1) {
            if (Prefs.getInt("logged", 0) == 1) {
                Intent intent = new Intent(AppIntro.this, Home.class);
                startActivity(intent);
                finish();
            } else {
                Intent loginIntent = new Intent(AppIntro.this, LoginActivity.class);
                startActivity(loginIntent);
                finish();
            }
        }

        skipBtn = findViewById(R.id.welcome_skipbtn);
        nextBtn = findViewById(R.id.welcome_nextbtn);
        indicatorLayout = findViewById(R.id.welcome_indicator);
        final WelcomeCoordinatorLayout coordinatorLayout = findViewById(R.id.coordinator);

        coordinatorLayout.addPage(R.layout.welcome_page1, R.layout.welcome_page2, R.layout.welcome_page3);

        for (int i = 0; i < coordinatorLayout.getNumOfPages(); i++) {
            dot = new ImageView(AppIntro.this);
            // Dot size and margins are given in pixels, not dp.
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(6, 6);
            layout.setMargins(2, 2, 2, 2);
            dot.setLayoutParams(layout);
            if (i == 0) {
                dot.setImageResource(R.drawable.dot_light);
            } else {
                dot.setImageResource(R.drawable.dot);
            }
            indicatorLayout.addView(dot);
        }

        skipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Prefs.getInt("logged", 0) == 1) {
                    Intent intent = new Intent(AppIntro.this, Home.class);
                    startActivity(intent);
                    finish();
                } else {
                    Intent intent = new Intent(AppIntro.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        });

        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before the last page, Next scrolls forward with animation. On the last page, it
                // sets welcomed to 1 so that later launches bypass the intro.
                if (coordinatorLayout.getPageSelected() != coordinatorLayout.getNumOfPages() - 1) {
                    coordinatorLayout.setCurrentPage(coordinatorLayout.getPageSelected() + 1, true);
                } else {
                    if (Prefs.getInt("logged", 0) == 1) {
                        Intent intent = new Intent(AppIntro.this, Home.class);
                        startActivity(intent);
                        Prefs.putInt("welcomed", 1);
                        finish();
                    } else {
                        Intent intent = new Intent(AppIntro.this, LoginActivity.class);
                        startActivity(intent);
                        Prefs.putInt("welcomed", 1);
                        finish();
                    }
                }
            }
        });

        coordinatorLayout.setOnPageScrollListener(new WelcomeCoordinatorLayout.OnPageScrollListener() {
            @Override
            public void onScrollPage(View v, float progress, float maximum) {
            }

            @Override
            public void onPageSelected(View v, int pageSelected) {
                // The dots are rebuilt on every page change, so only the selected page's dot is
                // lit.
                indicatorLayout.removeAllViews();
                for (int i = 0; i < coordinatorLayout.getNumOfPages(); i++) {
                    dot = new ImageView(AppIntro.this);
                    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(6, 6);
                    layout.setMargins(2, 2, 2, 2);
                    dot.setLayoutParams(layout);
                    if (i == coordinatorLayout.getPageSelected()) {
                        dot.setImageResource(R.drawable.dot_light);
                    } else {
                        dot.setImageResource(R.drawable.dot);
                    }
                    indicatorLayout.addView(dot);
                }
                // Skip is hidden on the last page, where Next already leaves the intro.
                if (coordinatorLayout.getPageSelected() == coordinatorLayout.getNumOfPages() - 1) {
                    skipBtn.setVisibility(View.GONE);
                } else {
                    skipBtn.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
