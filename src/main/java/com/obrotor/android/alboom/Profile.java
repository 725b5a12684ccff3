/*
 * Shows the stored name and phone, and opens PhoneChange to edit the phone. The views are found
 * once in onCreate and filled from Prefs in onResume, so the values show whenever the screen comes
 * to the front.
 */
package com.obrotor.android.alboom;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pixplicity.easyprefs.library.Prefs;

/**
 * The signed-in user's name and phone, with a way to change the phone.
 */
public class Profile extends AppCompatActivity {
    private TextView nameView;
    private TextView phoneView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        nameView = findViewById(R.id.profile_nameview);
        phoneView = findViewById(R.id.profile_phoneview);

        ImageView backBtn = findViewById(R.id.profile_backbtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        Button changePhoneBtn = findViewById(R.id.profile_changephonebtn);
        changePhoneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // PhoneChange is started without extras and without waiting for a result; the new
                // value reaches this screen only through Prefs.
                Intent changeIntent = new Intent(Profile.this, PhoneChange.class);
                startActivity(changeIntent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read on every resume, so a changed phone shows on return.
        nameView.setText(Prefs.getString("name", ""));
        // A "+" is put before the stored value, so with no stored phone the view shows just "+".
        phoneView.setText("+" + Prefs.getString("phone", ""));
    }
}
