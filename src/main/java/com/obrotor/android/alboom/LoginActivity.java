/*
 * Login screen that takes a phone number, asks the auth endpoint about it and then opens
 * LoginCodeActivity with a "register" flag and the phone. A user already marked as logged in is
 * sent straight to Home, and the skip button opens Home without logging in. The next button
 * appears only once enough characters are typed. Request shows errors as a snackbar whose retry
 * action sends the same request again with the progress overlay shown.
 */
package com.obrotor.android.alboom;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pixplicity.easyprefs.library.Prefs;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private EditText phoneView;
    private FrameLayout progressLayout;
    private RelativeLayout mainLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // A saved "logged" value of 1 opens Home and finishes this screen; any other value keeps
        // the login form.
        if (Prefs.getInt("logged", 0) == 1) {
            Intent homeIntent = new Intent(LoginActivity.this, Home.class);
            startActivity(homeIntent);
            finish();
        }

        phoneView = findViewById(R.id.phoneView);

        progressLayout = findViewById(R.id.loginProgressBarLayout);
        mainLayout = findViewById(R.id.login_relativelayout);

        final Button loginBtn = findViewById(R.id.login_next_btn);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // The progress overlay is shown before the request; the success and error
                // listeners both hide it first.
                progressLayout.setVisibility(View.VISIBLE);
                Request();

            }
        });

        TextView skipBtn = findViewById(R.id.login_skip_btn);
        skipBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Finishing here drops the login screen, so back from Home does not return to it.
                Intent homeIntent = new Intent(LoginActivity.this, Home.class);
                startActivity(homeIntent);
                finish();
            }
        });

        phoneView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                // The button appears once the trimmed input is longer than 10 characters, i.e. at
                // least 11, and hides again if the text gets shorter.
                if ( phoneView.getText().toString().trim().length() > 10 ) {
                    loginBtn.setVisibility(View.VISIBLE);
                } else {
                    loginBtn.setVisibility(View.GONE);
                }
            }
        });

    }

    /**
     * Sends a GET with the current phone text and chooses the next step from the integer "result"
     * in the JSON reply. The call is asynchronous; the method returns as soon as the request is
     * queued.
     */
    public void Request() {

        // The raw, untrimmed text is encoded with Uri.encode, so characters such as "+" or spaces
        // are escaped in the query.
        String url = "https://photobook.example/api/auth.php?t=phone&phone="+Uri.encode(phoneView.getText().toString());
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (com.android.volley.Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        progressLayout.setVisibility(View.GONE);

                        try {

                            // Results 0 and 5 open the code screen with "register" set to 1 and
                            // result 1 with "register" set to 0. This activity is not finished, so
                            // back returns to it.
                            if (response.getInt("result") == 0) {

                                Intent loginCodeIntent = new Intent(LoginActivity.this, LoginCodeActivity.class);
                                loginCodeIntent.putExtra("register", 1);
                                loginCodeIntent.putExtra("phone", phoneView.getText().toString());
                                startActivity(loginCodeIntent);

                            } else if (response.getInt("result") == 1) {

                                Intent loginCodeIntent = new Intent(LoginActivity.this, LoginCodeActivity.class);
                                loginCodeIntent.putExtra("register", 0);
                                loginCodeIntent.putExtra("phone", phoneView.getText().toString());
                                startActivity(loginCodeIntent);

                            } else if (response.getInt("result") == 5) {

                                Intent loginCodeIntent = new Intent(LoginActivity.this, LoginCodeActivity.class);
                                loginCodeIntent.putExtra("register", 1);
                                loginCodeIntent.putExtra("phone", phoneView.getText().toString());
                                startActivity(loginCodeIntent);

                            } else {

                                // Any other result code shows the same error snackbar with a retry
                                // action as a failed request.
                                Snackbar snackbar = Snackbar.make(mainLayout, "Ошибка сети", Snackbar.LENGTH_LONG)
                                        .setAction("Повторить попытку", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                progressLayout.setVisibility(View.VISIBLE);
                                                Request();
                                            }
                                        });

                                snackbar.show();

                            }

                        } catch (JSONException e) {
                            // A missing or non-integer "result" is logged and shown as a network
                            // error.
                            e.printStackTrace();
                            Snackbar.make(mainLayout, "Ошибка сети", Snackbar.LENGTH_LONG).show();
                        }

                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // Network and HTTP failures reported by Volley land here and are shown
                        // with the same error snackbar and retry action.
                        progressLayout.setVisibility(View.GONE);

                        Snackbar snackbar = Snackbar
                                .make(mainLayout, "Ошибка сети", Snackbar.LENGTH_LONG)
                                .setAction("Повторить попытку", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        progressLayout.setVisibility(View.VISIBLE);
                                        Request();
                                    }
                                });

                        snackbar.show();

                    }
                });

        // Uses the single request queue held statically by AlboomApplication.
        AlboomApplication.requestQueue.add(jsonObjectRequest);

    }

}
