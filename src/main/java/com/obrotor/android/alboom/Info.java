/*
 * Screen with a developer link that opens in an external viewer, a back button and a button that
 * starts PrivacyPolicy.
 */
package com.obrotor.android.alboom;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Info extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        LinearLayout devLayout = findViewById(R.id.developerLayout);
        devLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/example_developer"));
                // The link opens only if some installed app can handle the view intent; otherwise
                // the click does nothing.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }

            }
        });

        ImageView backBtn = findViewById(R.id.info_backbtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView userAgreementBtn = findViewById(R.id.useragreementbtn);
        userAgreementBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent privacyPolicyIntent = new Intent(Info.this, PrivacyPolicy.class);
                startActivity(privacyPolicyIntent);
            }
        });

    }
}
