/*
 * Shows the details of one order and, at the same time, uploads that order's album pages. onCreate
 * reads the order id and album id from the launching intent and loads the album's saved JSON
 * description from external storage. It then starts two asynchronous jobs at once: FetchOrder asks
 * the server for the order and fills the details views when the reply arrives, and uploadMultipart
 * queues one background file upload per album page. The map button relies on the location that
 * only a successful FetchOrder sets. Both the done button and Back lead to Home instead of the
 * previous screen.
 */
package com.obrotor.android.alboom;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.maps.model.LatLng;
import com.snatik.storage.Storage;

import java.io.File;
import java.text.NumberFormat;

import net.gotev.uploadservice.MultipartUploadRequest;
import net.gotev.uploadservice.UploadNotificationConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderResult extends AppCompatActivity {
    private ImageView doneBtn, mapBtn;
    private TextView titleView, albumTypeView, priceView, payTypeView, addressView, dateView, orderIdView, statusView, paidView;
    private LinearLayout detailsLayout;
    private ProgressBar detailsLoader;
    private Storage storage;

    private String orderid;
    /**
     * Stays null until FetchOrder gets a reply with a non-null "id"; the map button reads it.
     */
    private LatLng location;
    private int albumid;
    /**
     * Album description loaded in onCreate; its "pages" array drives uploadMultipart, and it is an
     * empty object when the file could not be read or parsed.
     */
    private JSONObject albumInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_result);
        Intent intent = getIntent();
        Bundle b = intent.getExtras();
        // Both extras are required, because the title, the fetch and the upload URLs are all keyed
        // by orderid.
        orderid = b.getString("orderid");
        albumid = b.getInt("albumid");
        storage = new Storage(getApplicationContext());
        try {
            // Builds the path from the album id, e.g. albumid 7 gives <external
            // storage>/Alboom/albm7/info.alb; on a JSONException or NullPointerException the
            // empty-object fallback means uploadMultipart finds no "pages" and queues nothing.
            albumInfo = new JSONObject(storage.readTextFile(storage.getExternalStorageDirectory() + File.separator + "Alboom" + File.separator + "albm" + albumid + File.separator + "info.alb"));
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
            albumInfo = new JSONObject();
        }
        titleView = findViewById(R.id.or_title);
        titleView.setText("№ "+orderid);
        doneBtn = findViewById(R.id.or_donebtn);
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The done button goes through the overridden onBackPressed, so it also lands on
                // Home and finishes this screen.
                onBackPressed();

            }
        });
        detailsLayout = findViewById(R.id.or_detailslayout);
        detailsLoader = findViewById(R.id.or_detailsloader);
        albumTypeView = findViewById(R.id.or_albumtypeview);
        priceView = findViewById(R.id.or_priceview);
        payTypeView = findViewById(R.id.or_paytypeview);
        addressView = findViewById(R.id.or_addressview);
        dateView = findViewById(R.id.or_dateview);
        orderIdView = findViewById(R.id.or_idview);
        statusView = findViewById(R.id.or_statusview);
        paidView = findViewById(R.id.or_paidview);
        mapBtn = findViewById(R.id.or_mapbtn);
        mapBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent mapIntent = new Intent(OrderResult.this, MapPreview.class);
                // The coordinates are passed as two doubles under the keys "lat" and "lon", which
                // MapPreview receives.
                mapIntent.putExtra("lat",location.latitude);
                mapIntent.putExtra("lon",location.longitude);
                startActivity(mapIntent);
            }
        });

        // The fetch and the uploads run independently; the uploads do not wait for the order
        // details or check whether they loaded.
        FetchOrder(orderid);
        uploadMultipart(this);
    }
    /**
     * Queues one MultipartUploadRequest for each entry in albumInfo's "pages", using the file path
     * stored under that page's "new" key, with each page's notification texts built from its file
     * name and position.
     */
    public void uploadMultipart(Context context) {

        try {
            // If "pages" is missing, getJSONArray throws a JSONException, which the outer catch
            // swallows, so nothing is uploaded.
            for(int i=0;i<albumInfo.getJSONArray("pages").length();i++) {
                try {
                    File f = new File(albumInfo.getJSONArray("pages").getJSONObject(i).getString("new"));

                    UploadNotificationConfig notificationConfig = new UploadNotificationConfig();
                    notificationConfig.setIconForAllStatuses(R.mipmap.ic_launcher);

                    notificationConfig.getProgress().title = "Alboom - " + f.getName();
                    // The position counter is 1-based, e.g. index 2 in a 5-page album reads "3 из
                    // 5".
                    notificationConfig.getProgress().message = "Загрузка: [[UPLOAD_RATE]] | " + (i + 1) + " из " + albumInfo.getJSONArray("pages").length();

                    notificationConfig.getCancelled().title = "Загрузка отменена";
                    notificationConfig.getCancelled().message = "file: " + f.getName();

                    notificationConfig.getError().title = "Ошибка при загрузке";
                    notificationConfig.getError().message = "file:" + f.getName();

                    notificationConfig.getCompleted().autoClear = true;

                    String file = albumInfo.getJSONArray("pages").getJSONObject(i).getString("new");
                    // The upload id joins order and page index, e.g. order "57" page 0 gives
                    // "57-0", so each page gets its own id; the order id also goes in the URL
                    // query, and a failed upload is retried up to 5 times.
                    new MultipartUploadRequest(context, orderid + "-" + i, "https://photoprint.example/api/upload.php?order="+orderid)
                            .addFileToUpload(file, "uploaded_file") //Adding file
                            .setNotificationConfig(notificationConfig)
                            .setMaxRetries(5)
                            .startUpload(); //Starting the upload
                } catch (Exception exc) {
                    // A failure on one page is only logged, and the loop carries on with the next
                    // page.
                    Log.e("AndroidUploadService", exc.getMessage(), exc);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the order from the server and, on a usable reply, fills every details view and
     * swaps the loader for the details layout; otherwise it shows a dialog, some of which offer a
     * retry that calls this method again with the same order.
     */
    public void FetchOrder(final String order)
    {
        String url_get = "https://photoprint.example/api/getorder.php?orderid="+order;

        // The request uses POST with no JSON body; the order id travels only in the query string.
        JsonObjectRequest jobReq = new JsonObjectRequest(Request.Method.POST, url_get,null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    // isNull is true both when "id" is absent and when it is JSON null, and either
                    // case is handled as a failed lookup.
                    if(!jsonObject.isNull("id")){
                        albumTypeView.setText(jsonObject.getString("albumtype"));
                        int price = Integer.parseInt(jsonObject.getString("pay"));
                        // The price is read as a string and parsed, then formatted with the device
                        // locale's grouping, e.g. "150000" becomes "150,000" in a US locale,
                        // followed by the currency word.
                        priceView.setText(NumberFormat.getInstance().format(price)+" сум");
                        // Only "terminal" and "cash" are mapped; any other paymentType leaves
                        // payTypeView unchanged.
                        if("terminal".equals(jsonObject.getString("paymentType")))
                            payTypeView.setText("Терминал");
                        else if("cash".equals(jsonObject.getString("paymentType")))
                            payTypeView.setText("Наличные");

                        addressView.setText(jsonObject.getString("address"));
                        dateView.setText(jsonObject.getString("orderdate"));
                        orderIdView.setText(jsonObject.getString("uid"));

                        // Each known status sets a label and a coloured background; an unlisted
                        // status leaves statusView as it was.
                        switch (jsonObject.getString("status"))
                        {
                            case "waiting":
                                statusView.setText("Фотографии загружаются");
                                statusView.setBackgroundResource(R.drawable.statusbg_yellow);
                                break;
                            case "ordered":
                                statusView.setText("Ожидание");
                                statusView.setBackgroundResource(R.drawable.statusbg_yellow);
                                break;
                            case "accepted":
                                statusView.setText("Заказано");
                                statusView.setBackgroundResource(R.drawable.statusbg_light);
                                break;
                            case "done":
                                statusView.setText("Готов к доставке");
                                statusView.setBackgroundResource(R.drawable.statusbg_blue);
                                break;
                            case "delivered":
                                statusView.setText("Доставлено");
                                statusView.setBackgroundResource(R.drawable.statusbg_green);
                                break;
                            case "canceled":
                                statusView.setText("Отменено");
                                statusView.setBackgroundResource(R.drawable.statusbg_red);
                                break;
                        }

                        // "paid" arrives as the string "0" or "1"; any other value leaves paidView
                        // unchanged.
                        switch (jsonObject.getString("paid"))
                        {
                            case "0":
                                paidView.setText("Нет");
                                break;
                            case "1":
                                paidView.setText("Да");
                                break;
                        }

                        // A missing or non-numeric latitude or longitude throws a JSONException
                        // here, before the details are revealed, so the loader is hidden and the
                        // error dialog is shown.
                        location = new LatLng(jsonObject.getDouble("latitude"), jsonObject.getDouble("longitude"));

                        detailsLoader.setVisibility(View.GONE);
                        detailsLayout.setVisibility(View.VISIBLE);
                    }
                    else{
                        // The loader is not hidden on this branch, and the dialog cannot be
                        // dismissed, so the only way out is the retry button.
                        new AlertDialog.Builder(OrderResult.this)
                                .setMessage("Ошибка сети, невозможно соединится с сервером")
                                .setCancelable(false)
                                .setPositiveButton("Повторить попытку", new DialogInterface.OnClickListener(){
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton){
                                        // Each retry queues a fresh request for the same order and
                                        // makes the loader visible again.
                                        FetchOrder(order);
                                        detailsLoader.setVisibility(View.VISIBLE);
                                    }
                                }).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed reply ends with a plain dialog that has no retry button.
                    detailsLoader.setVisibility(View.GONE);
                    new AlertDialog.Builder(OrderResult.this)
                            .setMessage("Ошибка сети, невозможно соединится с сервером")
                            .show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Network or HTTP failures hide the loader and offer the same retry dialog as the
                // missing-id branch.
                detailsLoader.setVisibility(View.GONE);
                new AlertDialog.Builder(OrderResult.this)
                        .setMessage("Ошибка сети, невозможно соединится с сервером")
                        .setCancelable(false)
                        .setPositiveButton("Повторить попытку", new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton){
                                FetchOrder(order);
                                detailsLoader.setVisibility(View.VISIBLE);
                            }
                        }).show();
            }
        });

        // The request runs on the application-wide Volley queue, and its callbacks touch this
        // activity's views.
        AlboomApplication.requestQueue.add(jobReq);
    }

    @Override
    public void onBackPressed() {
        // Back always opens Home and finishes this activity, rather than returning to whatever
        // screen launched it.
        Intent homeIntent = new Intent(this,Home.class);
        startActivity(homeIntent);
        finish();
    }
}
