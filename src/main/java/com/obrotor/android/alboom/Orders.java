/*
 * Fetches the user's orders and shows one tappable row for each array element. UpdateOrders sends
 * a GET with the stored phone on the shared Volley queue. Each answer replaces all rows; a row
 * shows the order's uid, album type, the status turned into words by StatusText, and the order
 * date. A tap passes that order's id and albumid to OrderResult. A network error hides the spinner
 * and offers a Snackbar retry that calls UpdateOrders again.
 */
package com.obrotor.android.alboom;

import android.content.Intent;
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
import org.json.JSONObject;

/**
 * Lists the user's orders, newest first. A tap opens OrderResult for that order.
 */
public class Orders extends AppCompatActivity {
    private LinearLayout container;
    private RelativeLayout mainLayout;
    private ProgressBar progressBar;
    private TextView emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orders);

        container = findViewById(R.id.orders_container);
        mainLayout = findViewById(R.id.orders_relativelayout);
        progressBar = findViewById(R.id.orders_progressbar);
        emptyView = findViewById(R.id.orders_emptyview);

        ImageView backBtn = findViewById(R.id.orders_backbtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        UpdateOrders();
    }

    private void UpdateOrders() {
        // The phone comes from Prefs, Uri-encoded, and is empty when none is stored.
        String url = "https://photoprint.example/api/getorders.php?phone=" + Uri.encode(Prefs.getString("phone", ""));
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        progressBar.setVisibility(View.GONE);
                        container.removeAllViews();
                        // As in the message list, the empty text depends only on the array length.
                        emptyView.setVisibility(response.length() == 0 ? View.VISIBLE : View.GONE);
                        LayoutInflater inflater = LayoutInflater.from(Orders.this);
                        for (int i = 0; i < response.length(); i++) {
                            try {
                                // final, so the click listener below keeps this element; each row
                                // captures its own order.
                                final JSONObject order = response.getJSONObject(i);
                                View item = inflater.inflate(R.layout.order_item, container, false);
                                ((TextView) item.findViewById(R.id.order_number)).setText("№ " + order.getString("uid"));
                                ((TextView) item.findViewById(R.id.order_albumtype)).setText(order.getString("albumtype"));
                                ((TextView) item.findViewById(R.id.order_status)).setText(StatusText(order.getString("status")));
                                ((TextView) item.findViewById(R.id.order_date)).setText(order.getString("orderdate"));
                                // The listener uses optString and optInt, unlike the getString
                                // calls above. A row without "id" or "albumid" therefore still
                                // opens OrderResult, with "" or 0.
                                item.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(Orders.this, OrderResult.class);
                                        intent.putExtra("orderid", order.optString("id"));
                                        intent.putExtra("albumid", order.optInt("albumid"));
                                        startActivity(intent);
                                    }
                                });
                                container.addView(item);
                            } catch (JSONException e) {
                                // An element missing uid, albumtype, status or orderdate is left
                                // out, because the exception comes before addView. The rest still
                                // show.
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
                                UpdateOrders();
                            }
                        });
                snackbar.show();
            }
        });

        AlboomApplication.requestQueue.add(jsonArrayRequest);
    }

    /** The words OrderResult shows for each status; an unknown status is shown as it came. */
    private static String StatusText(String status) {
        // Here StatusText fills the status line of each row. Matching is exact and case-sensitive,
        // so "Done" falls to the default and is shown as "Done".
        switch (status) {
            case "waiting": return "Фотографии загружаются";
            case "ordered": return "Ожидание";
            case "accepted": return "Заказано";
            case "done": return "Готов к доставке";
            case "delivered": return "Доставлено";
            case "canceled": return "Отменено";
            default: return status;
        }
    }
}
