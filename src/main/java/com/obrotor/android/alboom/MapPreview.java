/*
 * Displays one point from the launching intent as a marker on a map. onCreate builds the LatLng
 * from the extras and asks the MapView for its map asynchronously; the callback adds the marker
 * and moves the camera. The other overrides forward each activity lifecycle event to the MapView,
 * which needs them to draw, pause and release its resources.
 */
package com.obrotor.android.alboom;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Shows the delivery point given by the "lat" and "lon" extras on a map. The map is drawn by
 * Google Play services; without them the MapView shows its own notice instead.
 */
public class MapPreview extends AppCompatActivity {
    private MapView mapView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_preview);

        // A missing extra defaults to 0, so an intent without both extras shows 0, 0.
        final LatLng point = new LatLng(getIntent().getDoubleExtra("lat", 0), getIntent().getDoubleExtra("lon", 0));

        ImageView backBtn = findViewById(R.id.map_backbtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mapView = findViewById(R.id.map_view);
        // The MapView must get onCreate with the saved state before getMapAsync and before any of
        // the lifecycle calls forwarded below.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                googleMap.addMarker(new MarkerOptions().position(point));
                // moveCamera jumps without animation to zoom level 15, centred on the marker.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 15));
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        // On the way down the MapView is told before super; in onStart and onResume, super comes
        // first.
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        mapView.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }
}
