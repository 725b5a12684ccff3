/*
 * First step of changing the account phone number. The screen shows the current number from
 * preferences and reveals the next button only once the typed number is long enough. Tapping next
 * sends the current and new numbers to the server, and the result code decides whether to open
 * PhoneChangeCode, mark the number as already taken, or offer a retry. The progress overlay is
 * shown before each request and hidden when any reply or error arrives.
 */
package com.obrotor.android.alboom;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pixplicity.easyprefs.library.Prefs;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneChange extends AppCompatActivity {
    private TextInputLayout phoneLayout;
    private EditText phoneView;
    private Button nextBtn;
    private RelativeLayout mainLayout;
    private FrameLayout progressLayout;
    private TextView oldphoneView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_change);

        phoneView = findViewById(R.id.change_phoneView);

        progressLayout = findViewById(R.id.changeProgressBarLayout);

        mainLayout = findViewById(R.id.change_relativelayout);

        oldphoneView = findViewById(R.id.change_oldphoneView);

        phoneLayout = findViewById(R.id.change_codeLayout);
        phoneLayout.setHintAnimationEnabled(false);

        nextBtn = findViewById(R.id.change_nextbtn);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progressLayout.setVisibility(View.VISIBLE);
                Request();
            }
        });
        // The button starts hidden and is shown only by the text watcher below.
        nextBtn.setVisibility(View.GONE);

        // The stored number has no leading plus, so one is added for display; an unset preference
        // shows just "+".
        oldphoneView.setText("+"+ Prefs.getString("phone", ""));

        phoneView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // More than 10 characters after trimming are required, e.g. "998901234567" (12)
                // shows the button, while "9989012345" (10) hides it.
                if(phoneView.getText().toString().trim().length() > 10){
                    nextBtn.setVisibility(View.VISIBLE);
                } else {
                    nextBtn.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Sends the current number from Prefs and the typed new number, both URI-encoded, and acts on
     * the numeric "result" in the reply.
     */
    public void Request()
    {
        String url = "https://photoprint.example/api/auth.php?t=change&phone=" + Uri.encode(Prefs.getString("phone", "")) + "&new=" + Uri.encode(phoneView.getText().toString());

        JsonObjectRequest jsonObjectReq = new JsonObjectRequest(Request.Method.GET,url,null,new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progressLayout.setVisibility(View.GONE);
                try {
                    // Result 10 opens the code screen with the new number, which is the raw field
                    // text and is not trimmed.
                    if(response.getInt("result") == 10){
                        Intent changeCodeIntent = new Intent(PhoneChange.this, PhoneChangeCode.class);
                        changeCodeIntent.putExtra("phone", phoneView.getText().toString());
                        startActivity(changeCodeIntent);
                    }
                    else if (response.getInt("result") == 12)
                    {
                        // Result 12 means the number is already registered; the error stays on the
                        // input layout, and no request is made.
                        phoneLayout.setError("Пользователь с таким номером уже зарегистрирован");
                    }
                    else {
                        // Any other result code is handled like a network failure, with a retry
                        // action that shows the overlay and re-sends with the field's current
                        // text.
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
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply without a numeric "result" gets a snackbar with no retry action.
                    Snackbar.make(mainLayout, "Ошибка сети", Snackbar.LENGTH_LONG).show();
                }
            }
        },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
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

        // Runs on the shared application request queue.
        AlboomApplication.requestQueue.add(jsonObjectReq);
    }

}
