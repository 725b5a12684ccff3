/*
 * Collects a display name for a newly registered phone number and sends it to the auth service
 * together with that number. onCreate reads the "phone" extra, shows it with a leading plus and
 * wires the button to show the progress overlay and call Request. Request URL-encodes the typed
 * name and queues a GET JsonObjectRequest on the shared application queue. When the result is 4 it
 * saves the returned name, sets logged to 1 and opens Home in a cleared task; any other result or
 * a request error offers a retry that calls Request again.
 */
package com.obrotor.android.alboom;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity_login_register для ввода имени при первом входе в аккаунт
 */
public class LoginRegister extends AppCompatActivity {

    private FrameLayout progressLayout;
    private RelativeLayout mainLayout;
    private String phone;
    private TextView phoneView;
    private EditText nameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_register);

        // Вытаскиваем номер телефона из
        // предыдущего интента LoginCodeActivity
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Only the phone is read; this screen never writes userId, so the value the code screen
        // saved stays in Prefs.
        phone = (String) extras.get("phone");

        // Представляем его на экране
        phoneView = findViewById(R.id.phoneView);
        // The plus is for display only; the request sends the stored digits.
        phoneView.setText("+"+phone);

        nameView = findViewById(R.id.nameView);

        progressLayout = findViewById(R.id.regProgressBarLayout);

        mainLayout = findViewById(R.id.reg_relativelayout);

        Button enterBtn = findViewById(R.id.reg_btn);
        enterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The overlay is shown before the request is queued and is hidden in whichever
                // callback runs.
                progressLayout.setVisibility(View.VISIBLE);
                Request();
            }
        });


    }

    //Функция для отправки запроса на сервис
    //для записи имени при регистрации
    public void Request (){
        //Записываем имя в переменную endocedName(закодированный по формату)
        //названными буквами кириллица не подходит для отправления на сервис

        String encodedName = "";
        try {
            // URLEncoder applies form encoding, so a space becomes "+" and Cyrillic letters become
            // UTF-8 percent escapes, e.g. "Аня" turns into "%D0%90%D0%BD%D1%8F".
            encodedName = URLEncoder.encode(nameView.getText().toString(), "utf-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this catch is here only because the
            // checked exception has to be handled.
            e.printStackTrace();
        }
        // The phone goes through Uri.encode, while the name is already encoded above and is
        // appended as is; encoding it a second time would double its escapes.
        String url = "https://service.example/api/auth.php?t=name&phone="+Uri.encode(phone)+"&name="+encodedName;

        // Отправляем запрос на сервис
        final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        // Hidden before parsing, so the overlay also goes away when a key lookup
                        // throws.
                        progressLayout.setVisibility(View.GONE);
                        try {

                                //Приложение получил от сервиса данные пишет их в конфигурацию
                                //В зависимости от значения (4, иначе) применяет одно из действии
                                //если ответ == 4, то записываем имя пользователя
                                // в конфигурацию и переходим на главное активити
                                if (response.getInt("result") == 4) {
                                    // Saves the name the service returns, not the typed text,
                                    // overwriting the one stored by the code screen.
                                    Prefs.putString("name", response.getString("name"));
                                    Prefs.putInt("logged", 1);

                                    Intent homeIntent = new Intent(LoginRegister.this, Home.class);
                                    // Clearing the task removes this screen and the code screen,
                                    // so Back from Home does not return to them.
                                    homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(homeIntent);

                                    finish();
                                } else {
                                    // Any result other than 4 gets the retry snackbar; the typed
                                    // name stays in the field, so Retry re-reads and resends it.
                                    final Snackbar snackbar = Snackbar.make(mainLayout, "Ошибка сети", Snackbar.LENGTH_LONG);
                                    snackbar.setAction("Повторить попытку", new View.OnClickListener() {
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
                            // Unlike the other failure paths, this message has no retry action.
                            Snackbar.make(mainLayout, "Ошибка сети", Snackbar.LENGTH_LONG).show();
                        }




                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressLayout.setVisibility(View.GONE);
                // Volley sends connection failures, timeouts, error status codes and non-JSON
                // bodies here, so the catch above only handles JSON without the expected keys.
                final Snackbar snackbar = Snackbar.make(mainLayout, "Ошибка сети", Snackbar.LENGTH_LONG);
                snackbar.setAction("Повторить попытку", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        progressLayout.setVisibility(View.VISIBLE);
                        Request();
                    }
                });
                snackbar.show();
            }
        });
        // Add the request to the Volley
        AlboomApplication.requestQueue.add(jsonObjectRequest);
    }
}
