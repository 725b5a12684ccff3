/*
 * Builds and sends a print order for one stored album. onCreate reads the album's info.alb from
 * external storage and keeps the parsed JSON and its page count in fields that SendOrder later
 * puts into the query. A tap on the order button checks the address, shows the progress overlay
 * and calls Request. Request geocodes the address and passes the coordinates to SendOrder, which
 * queues a GET on the shared Volley queue. An answer with an orderid starts OrderResult with that
 * id and the album id, then closes this screen; any other answer or a network error hides the
 * overlay and offers a retry that runs Request again.
 */
package com.obrotor.android.alboom;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pixplicity.easyprefs.library.Prefs;
import com.snatik.storage.Storage;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Orders the print of the album given by the "albumid" extra: an address and a payment type are
 * sent with the album's type and page count, and the order id the server returns opens
 * OrderResult.
 */
public class MakeOrder extends AppCompatActivity {
    private TextInputLayout addressLayout;
    private EditText addressView;
    private RadioGroup paymentGroup;
    private FrameLayout progressLayout;
    private RelativeLayout mainLayout;

    /**
     * Album id from the launching intent. It is 0 when the extra is absent, and then the folder
     * read below is albm0.
     */
    private int albumid;
    private JSONObject albumInfo;
    /**
     * Length of the "pages" array. It stays 0 when parsing fails before it is read.
     */
    private int pages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_make_order);

        albumid = getIntent().getIntExtra("albumid", 0);
        Storage storage = new Storage(getApplicationContext());
        try {
            // The path is the external storage root plus Alboom/albm<albumid>/info.alb; albumid
            // 200003 gives .../Alboom/albm200003/info.alb. The catch also takes
            // NullPointerException, so a failed read falls back to an empty object instead of
            // ending onCreate.
            albumInfo = new JSONObject(storage.readTextFile(storage.getExternalStorageDirectory() + File.separator + "Alboom" + File.separator + "albm" + albumid + File.separator + "info.alb"));
            // The pages OrderResult uploads: without a back page one fewer than "pagecount".
            pages = albumInfo.getJSONArray("pages").length();
        } catch (JSONException | NullPointerException e) {
            // A missing info.alb leaves an empty album: the server refuses its type.
            e.printStackTrace();
            // With an empty object, optString gives empty text for the name and type views, and
            // optInt puts typeid=0 into the order URL.
            albumInfo = new JSONObject();
        }

        mainLayout = findViewById(R.id.mo_relativelayout);
        progressLayout = findViewById(R.id.mo_progresslayout);
        addressLayout = findViewById(R.id.mo_addresslayout);
        addressView = findViewById(R.id.mo_addressview);
        paymentGroup = findViewById(R.id.mo_paymentgroup);

        TextView nameView = findViewById(R.id.mo_albumname);
        TextView typeView = findViewById(R.id.mo_albumtype);
        nameView.setText(albumInfo.optString("name"));
        typeView.setText(albumInfo.optString("type"));

        ImageView backBtn = findViewById(R.id.mo_backbtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        Button orderBtn = findViewById(R.id.mo_orderbtn);
        orderBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address is trimmed before the length check, so an address of only spaces
                // gets the error and no request is sent.
                if (addressView.getText().toString().trim().length() == 0) {
                    addressLayout.setError("Введите адрес");
                    return;
                }
                // Clearing the error removes an earlier message once the address is corrected.
                addressLayout.setError(null);
                // The overlay stays up until a SendOrder listener hides it. Request itself never
                // hides it, because every one of its paths ends in SendOrder.
                progressLayout.setVisibility(View.VISIBLE);
                Request();
            }
        });
    }

    /**
     * Finds the address's coordinates (0, 0 when none are found), then sends the order. From
     * Android 13 the geocoder answers through a listener; the blocking call is for older devices.
     */
    public void Request() {
        final String address = addressView.getText().toString().trim();
        Geocoder geocoder = new Geocoder(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // maxResults is 1, because only the first match is used.
            geocoder.getFromLocationName(address, 1, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(final List<Address> found) {
                    // Both callbacks post SendOrder through runOnUiThread, so the views and the
                    // Volley request are only touched from the main thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (found.isEmpty()) SendOrder(address, 0, 0);
                            else SendOrder(address, found.get(0).getLatitude(), found.get(0).getLongitude());
                        }
                    });
                }

                @Override
                public void onError(String errorMessage) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A geocoder error still sends the order, with coordinates 0, 0.
                            SendOrder(address, 0, 0);
                        }
                    });
                }
            });
        } else {
            // Both values start at 0, so a null list, an empty list or an IOException all send 0,
            // 0.
            double lat = 0, lon = 0;
            try {
                List<Address> found = geocoder.getFromLocationName(address, 1);
                if (found != null && !found.isEmpty()) {
                    lat = found.get(0).getLatitude();
                    lon = found.get(0).getLongitude();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            SendOrder(address, lat, lon);
        }
    }

    private void SendOrder(String address, double lat, double lon) {
        // Any checked id other than mo_terminal sends "cash". That includes no selection, which
        // getCheckedRadioButtonId reports as -1.
        String payment = paymentGroup.getCheckedRadioButtonId() == R.id.mo_terminal ? "terminal" : "cash";
        // The phone and the address go through Uri.encode, so spaces, commas and "+" survive in
        // the query. The phone is empty when Prefs holds none. The doubles print through string
        // concatenation, so 0, 0 appears as lat=0.0&lon=0.0.
        String url = "https://photoprint.example/api/makeorder.php?phone=" + Uri.encode(Prefs.getString("phone", ""))
                + "&albumid=" + albumid
                + "&typeid=" + albumInfo.optInt("typeid")
                + "&pages=" + pages
                + "&address=" + Uri.encode(address)
                + "&payment=" + payment
                + "&lat=" + lat + "&lon=" + lon;

        JsonObjectRequest jsonObjectReq = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progressLayout.setVisibility(View.GONE);
                // isNull is true both for a missing key and for JSON null, so either one leads to
                // the error Snackbar.
                if (!response.isNull("orderid")) {
                    Intent resultIntent = new Intent(MakeOrder.this, OrderResult.class);
                    resultIntent.putExtra("orderid", response.optString("orderid"));
                    resultIntent.putExtra("albumid", albumid);
                    startActivity(resultIntent);
                    // finish() drops the form from the back stack, so back from OrderResult does
                    // not return here.
                    finish();
                } else {
                    ShowError();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressLayout.setVisibility(View.GONE);
                ShowError();
            }
        });

        // Uses the queue that AlboomApplication creates in its onCreate.
        AlboomApplication.requestQueue.add(jsonObjectReq);
    }

    /**
     * The retry action shows the overlay again and calls Request, so the address is read and
     * geocoded again before the order is resent.
     */
    private void ShowError() {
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
}
