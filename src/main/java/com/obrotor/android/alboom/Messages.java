/*
 * Fetches the user's messages from the server and shows one message_item row for each array
 * element in a plain LinearLayout. onCreate wires the back button and calls UpdateMessages, which
 * sends a GET with the stored phone on the shared Volley queue. A successful answer replaces all
 * rows and shows the empty view for an empty array. A network error hides the spinner and offers a
 * Snackbar whose action calls UpdateMessages again.
 */
package com.obrotor.android.alboom;

import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.pixplicity.easyprefs.library.Prefs;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lists the messages the service sent to the user, newest first.
 */
public class Messages extends AppCompatActivity {
    private LinearLayout container;
    private RelativeLayout mainLayout;
    private ProgressBar progressBar;
    private TextView emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);

        container = findViewById(R.id.messages_container);
        mainLayout = findViewById(R.id.messages_relativelayout);
        progressBar = findViewById(R.id.messages_progressbar);
        emptyView = findViewById(R.id.messages_emptyview);

        ImageView backBtn = findViewById(R.id.messages_backbtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        UpdateMessages();
    }

    private void UpdateMessages() {
        // The phone from Prefs is Uri-encoded and is empty when none is stored.
        String url = "https://photoprint.example/api/messages.php?phone=" + Uri.encode(Prefs.getString("phone", ""));
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        progressBar.setVisibility(View.GONE);
                        // Removing the old rows first makes each answer fully replace what is
                        // shown.
                        container.removeAllViews();
                        // The empty view follows the array length, not the number of rows added.
                        // An array whose elements all fail to parse therefore shows neither rows
                        // nor the empty text.
                        emptyView.setVisibility(response.length() == 0 ? View.VISIBLE : View.GONE);
                        LayoutInflater inflater = LayoutInflater.from(Messages.this);
                        for (int i = 0; i < response.length(); i++) {
                            try {
                                View item = inflater.inflate(R.layout.message_item, container, false);
                                ((TextView) item.findViewById(R.id.message_text)).setText(response.getJSONObject(i).getString("text"));
                                ((TextView) item.findViewById(R.id.message_date)).setText(response.getJSONObject(i).getString("date"));
                                container.addView(item);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                Snackbar snackbar = Snackbar
                        .make(mainLayout, "Ошибка сети", Snackbar.LENGTH_LONG)
                        .setAction("Повторить попытку", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The spinner is shown again because the error handler hid it.
                                progressBar.setVisibility(View.VISIBLE);
                                UpdateMessages();
                            }
                        });
                snackbar.show();
            }
        });

        AlboomApplication.requestQueue.add(jsonArrayRequest);
    }
}
