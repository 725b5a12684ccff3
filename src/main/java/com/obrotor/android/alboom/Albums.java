/*
 * Shows the albums saved under an Alboom folder in external storage as a vertical list, with the
 * newest entry first. An index file, albums.alb, holds a JSON array of album ids. For each id, the
 * matching albm<id>/info.alb is parsed into an AlbumModel with the name, type, cover path, id,
 * aspect ratio and date. The albums list is shared by onCreate, onResume, pull-to-refresh and
 * deletion, and each of them clears it before Refresh reloads it from the index. AlbumsAdapter
 * renders the list and calls back into onDeleteClick with a row position.
 */
package com.obrotor.android.alboom;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.snatik.storage.Storage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Albums extends AppCompatActivity {

    private RecyclerView container;
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Models in display order: index 0 is the last id in albums.alb, so adapter positions count
     * from the end of the index array.
     */
    private List<AlbumModel> albums = new ArrayList<>();
    private Storage storage;
    private String path;
    private JSONArray albumsJson;
    private SwipeRefreshLayout swiperefresh;
    private TextView authText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_albums);

        storage = new Storage(getApplicationContext());
        path = storage.getExternalStorageDirectory() + File.separator + "Alboom";

        container = findViewById(R.id.albums_container);
        swiperefresh = findViewById(R.id.albums_swiperefresh);
        authText = findViewById(R.id.albums_authbtn);
        ImageButton createBtn = findViewById(R.id.home_create_btn);
        createBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Intent intent = new Intent(Albums.this, Home.class);
                // Clearing the task leaves Home as the only activity, so pressing back from Home
                // does not return here.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
        ImageButton ordersBtn = findViewById(R.id.home_orders_btn);
        ordersBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Intent intent = new Intent(Albums.this, Orders.class);
                startActivity(intent);
            }
        });
        ImageView backBtn = findViewById(R.id.albums_backbtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // A parse failure or a null read leaves an empty array, which takes the no-albums branch
        // below.
        try {
            albumsJson = new JSONArray(storage.readTextFile(path + File.separator + "albums.alb"));
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
            albumsJson = new JSONArray();
        }

        if (albumsJson.length() > 0) {
            authText.setVisibility(View.GONE);
            // The refresh listener and the layout manager are set up only when the index had
            // entries at creation time.
            swiperefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    container.removeAllViews();
                    container.setAdapter(null);
                    albums.clear();
                    Refresh();
                }
            });
            layoutManager = new LinearLayoutManager(this);
            container.setLayoutManager(layoutManager);
            // Retrieving albums from local storage
            try {
                // Walks the ids from last to first, so ids [4, 9, 12] yield rows for 12, 9 and 4
                // in that order. A malformed info.alb stops the loop and keeps the albums read
                // before it.
                for (int i = albumsJson.length() - 1; i > -1; i--) {
                    JSONObject album = new JSONObject(storage.readTextFile(path + File.separator + "albm" + albumsJson.get(i).toString() + File.separator + "info.alb"));
                    final String title = album.getString("name");
                    final String type = album.getString("type");
                    final String image;
                    // The cover is the first page's "new" image path when that is non-empty,
                    // otherwise its "original" path.
                    if (album.getJSONArray("pages").getJSONObject(0).getString("new").length() > 0) {
                        image = album.getJSONArray("pages").getJSONObject(0).getString("new");
                    } else {
                        image = album.getJSONArray("pages").getJSONObject(0).getString("original");
                    }
                    final int id = album.getInt("albumid");
                    final double waspect = album.getDouble("aspectwidth");
                    final double haspect = album.getDouble("aspectheight");
                    final String date = album.getString("date");
                    albums.add(new AlbumModel(title, type, image, id, waspect, haspect, date));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            adapter = new AlbumsAdapter(albums, this);
            container.setAdapter(adapter);
        } else {
            authText.setText(R.string.no_albums_text);
        }
    }

    @Override
    protected void onResume() {
        // Also runs right after onCreate and when returning from other screens such as the editor.
        // The list is emptied first so that Refresh does not append duplicates.
        container.removeAllViews();
        container.setAdapter(null);
        albums.clear();
        Refresh();
        super.onResume();
    }

    /**
     * id is the adapter position, not the album id: position 0 is the last entry in albums.alb.
     */
    public void onDeleteClick(int id) {
        // Deleting the chosen album
        try {
            JSONArray albmsJson = new JSONArray(storage.readTextFile(path + File.separator + "albums.alb"));
            List<Integer> objs = asList(albmsJson);
            // Reversing makes objs.get(id) the album shown at that position: [4, 9, 12] reversed
            // is [12, 9, 4], so position 1 deletes folder albm9. The second reverse restores file
            // order, because remove() does its own reversal.
            Collections.reverse(objs);
            storage.deleteDirectory(path + File.separator + "albm" + objs.get(id).toString());
            Collections.reverse(objs);
            albmsJson = remove(id, albmsJson);
            // The index is rewritten by deleting the file and creating it again with the shortened
            // array.
            storage.deleteFile(path + File.separator + "albums.alb");
            storage.createFile(path + File.separator + "albums.alb", albmsJson.toString());
            container.removeAllViews();
            container.setAdapter(null);
            albums.clear();
            Refresh();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends one model per indexed album to albums, so callers clear the list first. If a file is
     * missing or malformed, reading stops, but the adapter is still replaced and the refresh
     * spinner is stopped.
     */
    void Refresh() {
        try {
            JSONArray albmsJson = new JSONArray(storage.readTextFile(path + File.separator + "albums.alb"));
            for (int i = albmsJson.length() - 1; i > -1; i--) {
                JSONObject album = new JSONObject(storage.readTextFile(path + File.separator + "albm" + albmsJson.get(i).toString() + File.separator + "info.alb"));
                final String title = album.getString("name");
                final String type = album.getString("type");
                final String image;
                if (album.getJSONArray("pages").getJSONObject(0).getString("new").length() > 0) {
                    image = album.getJSONArray("pages").getJSONObject(0).getString("new");
                } else {
                    image = album.getJSONArray("pages").getJSONObject(0).getString("original");
                }
                final int id = album.getInt("albumid");
                final double waspect = album.getDouble("aspectwidth");
                final double haspect = album.getDouble("aspectheight");
                final String date = album.getString("date");
                albums.add(new AlbumModel(title, type, image, id, waspect, haspect, date));
            }
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
        adapter = new AlbumsAdapter(albums, this);
        container.setAdapter(adapter);
        swiperefresh.setRefreshing(false);
    }

    // Removes the entry at the given position, counted from the end of the array
    public static JSONArray remove(int idx, JSONArray from) {
        // With [4, 9, 12] and idx 0, the reversed list [12, 9, 4] loses 12, and reversing it back
        // gives [4, 9]. Because idx is an int, List.remove(int) removes by position, not by value.
        final List<Integer> objs = asList(from);
        Collections.reverse(objs);
        objs.remove(idx);
        Collections.reverse(objs);
        final JSONArray ja = new JSONArray();
        for (final Iterator<?> iterator = objs.iterator(); iterator.hasNext(); ) {
            final Object obj = iterator.next();
            ja.put(obj);
        }
        return ja;
    }

    /**
     * optInt yields 0 for entries that are not numbers, and zeros are left out, so [4, "x", 0, 9]
     * becomes [4, 9] and the later positions shift.
     */
    public static List<Integer> asList(final JSONArray ja) {
        final int len = ja.length();
        final ArrayList<Integer> result = new ArrayList<Integer>(len);
        for (int i = 0; i < len; i++) {
            final int obj = ja.optInt(i);
            if (obj != 0)
                result.add(obj);
        }
        return result;
    }
}
