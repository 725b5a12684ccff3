/*
 * Loads the list of album types from a JSON web endpoint and shows one tappable card for each
 * entry. onCreate starts the first load, and pull-to-refresh and the Snackbar retry action load
 * again, all through UpdateAlbums. A successful response inflates cards into container and hides
 * both loading indicators; a failure hides them and offers a retry. Tapping a card opens
 * AlbumDetails with the whole response and the card's position.
 */
package com.obrotor.android.alboom;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.bumptech.glide.Glide;

import org.json.JSONArray;
import org.json.JSONException;

public class AlbumSelectorActivity extends AppCompatActivity {
    private LinearLayout container;
    private RelativeLayout mainLayout;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swiperefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_selector);

        progressBar = findViewById(R.id.progressBarAlbumTypes);
        container = findViewById(R.id.as_albumtypecontainer);
        swiperefresh = findViewById(R.id.swiperefresh);
        mainLayout = findViewById(R.id.selector_relativelayout);

        UpdateAlbums();

        ImageView backBtn = findViewById(R.id.as_backbtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        swiperefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // onResponse only appends cards, so clearing first keeps a refresh from
                        // doubling the list.
                        container.removeAllViews();
                        UpdateAlbums();
                    }
                }
        );
    }

    /**
     * Each call adds a request to the app's one queue. The callbacks run on the main thread,
     * so they can touch views directly.
     */
    private void UpdateAlbums(){

        // The response is read as a JSON array whose entries supply thumb, name, width and height
        // for the cards and the rest of the fields for AlbumDetails.
        String url ="https://photobook.example/api/getalbums.php";
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(final JSONArray response) {
                        LayoutInflater inflater = LayoutInflater.from(getBaseContext());
                        // An empty array adds no cards, but the loading indicators are still
                        // hidden after the loop.
                        for(int i =0; i < response.length() ;i++){
                            FrameLayout albumItem =  (FrameLayout) inflater.inflate(R.layout.album_selector_item, container, false);

                            ImageView thumb = albumItem.findViewById(R.id.thumb);
                            TextView title = albumItem.findViewById(R.id.name);
                            TextView size = albumItem.findViewById(R.id.size);
                            // A missing field stops filling this card's views, yet the card is
                            // still added and clickable.
                            try {
                                Glide.with(getBaseContext())
                                        .load("http://photobook.example/app/uploads/albums/" + response.getJSONObject(i).getString("thumb"))
                                        .placeholder(R.drawable.ic_placeholder)
                                        .into(thumb);

                                title.setText(response.getJSONObject(i).getString("name"));
                                size.setText("размеры: " + response.getJSONObject(i).getString("width") + "x" + response.getJSONObject(i).getString("height") + "cm");

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // The anonymous click listener can only capture a final variable, so
                            // the loop index is copied.
                            final int index = i;
                            albumItem.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(AlbumSelectorActivity.this, AlbumDetails.class);
                                    // The whole array is sent because AlbumDetails looks up the
                                    // entry by position; tapping the third card sends id 2.
                                    intent.putExtra("response", response.toString());
                                    intent.putExtra("id", index);
                                    startActivity(intent);
                                }
                            });

                            container.addView(albumItem);
                        }
                        // Clears whichever indicator started the request, the first-load spinner
                        // or the pull-to-refresh animation.
                        progressBar.setVisibility(View.GONE);
                        swiperefresh.setRefreshing(false);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                swiperefresh.setRefreshing(false);
                progressBar.setVisibility(View.GONE);
                Snackbar snackbar = Snackbar
                        .make(mainLayout, "Ошибка сети", Snackbar.LENGTH_LONG)
                        .setAction("Повторить попытку", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The error handler hid the spinner, so the retry shows it again
                                // until the next response or error hides it.
                                progressBar.setVisibility(View.VISIBLE);
                                UpdateAlbums();
                            }
                        });

                snackbar.show();

            }
        });
// Add the request to the RequestQueue.
        AlboomApplication.requestQueue.add(jsonArrayRequest);

    }
}
