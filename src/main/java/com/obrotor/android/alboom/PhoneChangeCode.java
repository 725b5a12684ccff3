/*
 * Second step of changing the account phone number: the user enters the confirmation code sent for
 * the new number. The new number arrives from PhoneChange as the "phone" extra and is shown with a
 * leading plus. Submitting sends the stored current number, the new number and the code to the
 * server. On success the number returned by the server replaces the stored one, and Home opens in
 * a fresh task; a wrong code or a failure is reported on this screen.
 */
package com.obrotor.android.alboom;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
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

public class PhoneChangeCode extends AppCompatActivity {
    /**
     * The new number passed in by PhoneChange; the current one stays in Prefs until the server
     * confirms the change.
     */
    private String phone;
    private TextView phoneView;
    private int reg;
    private EditText codeView;
    private TextInputLayout codeLayout;
    private RelativeLayout mainLayout;
    private FrameLayout progressLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_change_code);

        Intent intent = getIntent();
        Bundle b = intent.getExtras();
        // A missing extra leaves phone null; Uri.encode(null) in Request then returns null, and
        // the URL ends in "new=null".
        phone = (String)b.get("phone");

        phoneView = findViewById(R.id.changecode_phoneView);
        phoneView.setText("+"+phone);

        codeView = findViewById(R.id.changecode_codeView);

        progressLayout = findViewById(R.id.changecodeProgressBarLayout);

        mainLayout = findViewById(R.id.changecode_relativelayout);

        codeLayout = findViewById(R.id.changecode_codeLayout);

        TextView changePhoneBtn = findViewById(R.id.changecode_changephonebtn);
        changePhoneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Going back returns to PhoneChange, where the user can correct the new number.
                onBackPressed();
            }
        });

        Button enterBtn = findViewById(R.id.changecode_enter_btn);
        enterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The overlay is shown before the request and is hidden by whichever callback
                // fires.
                progressLayout.setVisibility(View.VISIBLE);
                Request();
            }
        });
    }

    public void Request()
    {
        // Old and new numbers and the typed code are each URI-encoded so that characters such as
        // "+" survive in the query string.
        String url = "https://photoprint.example/api/auth.php?t=changecode&phone=" + Uri.encode(Prefs.getString("phone", "")) + "&new=" + Uri.encode(phone) + "&code="+Uri.encode(codeView.getText().toString());

        JsonObjectRequest jsonObjectReq = new JsonObjectRequest(Request.Method.GET,url,null,new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progressLayout.setVisibility(View.GONE);
                try {
                    // Result 11 confirms the change.
                    if(response.getInt("result") == 11){
                        // The server's number replaces the stored one before navigating, so later
                        // requests from these screens send it as the current phone.
                        Prefs.putString("phone", response.getString("phone"));
                        Intent homeIntent = new Intent(PhoneChangeCode.this, Home.class);
                        homeIntent.putExtra("phone", phone);
                        // NEW_TASK with CLEAR_TASK removes this screen and PhoneChange from the
                        // back stack, so Back from Home cannot return to them.
                        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(homeIntent);
                    }
                    else if (response.getInt("result") == 3)
                    {
                        // Result 3 marks the code as wrong on its input layout; the user can edit
                        // it and press enter again.
                        codeLayout.setError("Неправильный код");
                    }
                    else {
                        // Any other result code gets a snackbar whose retry re-sends with the code
                        // field's current text.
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
