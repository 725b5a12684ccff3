/*
 * Reads an album's id and name from the launching intent and wires four buttons. Close finishes
 * the activity, and done and next both open MakeOrder with the id. Open starts UnityPlayerActivity
 * with the album name instead of the id.
 */
package com.obrotor.android.alboom;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrotor.alboom.viewer.UnityPlayerActivity;

public class AlbumViewer extends AppCompatActivity {
    private ImageView closeBtn;
    private TextView titleView;
    private ImageView doneBtn;
    private int albumId;
    private String albumname;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_viewer);

        final Intent intent = this.getIntent();
        Bundle b = intent.getExtras();
        // The intent must carry extras with an int "albumid"; a missing bundle or key throws
        // NullPointerException here, either on the bundle or when unboxing.
        albumId = (int) b.get("albumid");
        // Used only by the open button and stays null if the extra is absent.
        albumname = (String) b.get("albumname");

        closeBtn = findViewById(R.id.av_closebtn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ends this screen and returns to the previous activity without starting anything.
                finish();
            }
        });

        doneBtn = findViewById(R.id.av_donebtn);
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AlbumViewer.this, MakeOrder.class);
                intent.putExtra("albumid", albumId);
                startActivity(intent);
            }
        });

        Button nextBtn = findViewById(R.id.av_next);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same action as the done button: MakeOrder gets only the album id.
                Intent intent = new Intent(AlbumViewer.this, MakeOrder.class);
                intent.putExtra("albumid", albumId);
                startActivity(intent);
            }
        });

        Button openBtn = findViewById(R.id.av_open);
        openBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // UnityPlayerActivity is given the album name, not the numeric id used by
                // MakeOrder.
                Intent i = new Intent(AlbumViewer.this, UnityPlayerActivity.class);
                i.putExtra("albumname", albumname);
                startActivity(i);
            }
        });

    }
}
