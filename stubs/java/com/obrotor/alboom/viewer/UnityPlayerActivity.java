// Plain stand-in for the 3D album viewer (a Unity export), which is an engine and is not rebuilt.
// It holds only what the app uses: it shows the album name given in the extra "albumname".
package com.obrotor.alboom.viewer;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.widget.TextView;

public class UnityPlayerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String name = getIntent().getStringExtra("albumname");
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setTextSize(20);
        text.setText(name != null ? name : "");
        setContentView(text);
    }
}
