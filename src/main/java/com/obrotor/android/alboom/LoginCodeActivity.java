/*
 * Checks a code the user types for the phone number handed over by the previous screen, by sending
 * both to the auth service and acting on the numeric result it returns. onCreate reads the
 * "register" and "phone" extras, binds the views and wires two buttons: one goes back, the other
 * shows the progress overlay and calls Request. Request builds a GET URL and queues a
 * JsonObjectRequest on the shared application queue. Its callbacks hide the overlay, then on
 * result 2 save the user's id, name and phone to Prefs and move on, on 3 mark the code wrong, and
 * otherwise offer a retry that calls Request again.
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

public class LoginCodeActivity extends AppCompatActivity {

    /**
     * Full-screen overlay shown while a request is in flight; every path that starts a request
     * makes it VISIBLE first, and both callbacks set it back to GONE.
     */
    private FrameLayout progressLayout;
    /**
     * Anchor view for every Snackbar on this screen.
     */
    private RelativeLayout mainLayout;
    private TextView phoneView;
    private EditText codeView;
    private TextInputLayout codeLayout;

    //Номер телефона из предыдущего активити
    private String phone;
    //Если регистрируется, то значение = 1
    private int reg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_code);


        // Вытаскиваем номер телефона из
        // предыдущего интента
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // The cast unboxes the extra, so "register" must have been put as an Integer; the response
        // handler uses it to send a result of 2 to LoginRegister when it is 1 and to Home for any
        // other value.
        reg = (int) extras.get("register");
        phone = (String) extras.get("phone");

        // Представляем его на экране
        phoneView = findViewById(R.id.phone_codeView);
        // The plus is added for display only; the phone field itself is sent to the service
        // without it.
        phoneView.setText("+"+phone);

        codeView = findViewById(R.id.codeView);

        progressLayout = findViewById(R.id.codeProgressBarLayout);

        mainLayout = findViewById(R.id.code_relativelayout);

        codeLayout = findViewById(R.id.codeLayout);

        //Если пользователь нажал на кнопку смены номера,
        //активити закрывается, и приложение возвращается на
        //предыдущую активити
        TextView changePhoneBtn = findViewById(R.id.code_changephonebtn);
        changePhoneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts like the system Back key, so the previous screen comes back from the back
                // stack with its own state.
                onBackPressed();
            }
        });

        Button enterBtn = findViewById(R.id.login_enter_btn);
        enterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The overlay goes up before the request is queued, and one of the two callbacks
                // takes it down again.
                progressLayout.setVisibility(View.VISIBLE);
                Request();
            }
        });
    }

    //Функция для отправки запроса на сервис
    //для проверки кода
    public void Request (){

        // The code is read from the field at call time, so each retry sends whatever is typed
        // then; Uri.encode percent-encodes both values, so a code typed as "12 4" is sent as
        // "12%204".
        String url = "https://service.example/api/auth.php?t=code&phone="+Uri.encode(phone)+"&code="+Uri.encode(codeView.getText().toString());

        // Отправляем запрос на сервис
        final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        // Hidden before any parsing, so the overlay also disappears when a key
                        // lookup below throws.
                        progressLayout.setVisibility(View.GONE);
                        try {
                            //Приложение получил от сервиса данные пишет их в конфигурацию
                            //В зависимости от значения (2, 3, иначе) применяет одно из действии
                            //Если регистрируется
                            if (reg == 1) {
                                //Если ответ равно 2, то приложение записывает в
                                // конфигурацию устройства пользователя данные пользователя:
                                // id, имя и телефон, и после этого переходит
                                // на следующее активити для региастрации - LoginRegister.
                                if (response.getInt("result") == 2) {
                                    // Keys are read one at a time, so if "name" is missing,
                                    // "userId" is already saved when the JSONException jumps to
                                    // the catch block.
                                    Prefs.putString("userId", response.getString("userid"));
                                    Prefs.putString("name", response.getString("name"));
                                    Prefs.putString("phone", response.getString("phone"));

                                    Intent registerIntent = new Intent(LoginCodeActivity.this, LoginRegister.class);
                                    registerIntent.putExtra("phone", phone);
                                    // This activity is not finished here, so Back from
                                    // LoginRegister returns to the code screen.
                                    startActivity(registerIntent);
                                }
                                //Если ответ == 3, то код неправильный
                                else if (response.getInt("result") == 3) {
                                    // Only the error text is set; the entered code stays in the
                                    // field for editing.
                                    codeLayout.setError("Неправильный код");
                                }
                                //Если другое, то ошибка сети
                                else {
                                    // Any result other than 2 or 3, for example 0 or 5, is shown
                                    // as a network failure with a retry action.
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
                            }
                            //Если уже зарегистрирован
                            else {
                                //Если ответ = 2, то входим в аккаунт -
                                // записываем данные конфигурацию устройства пользователя,
                                // провекрка для входа на главоное активити
                                //и переходит на главное активити
                                if (response.getInt("result") == 2) {
                                    Prefs.putString("userId", response.getString("userid"));
                                    Prefs.putString("name", response.getString("name"));
                                    Prefs.putString("phone", response.getString("phone"));
                                    // Only this existing-account branch sets logged to 1 here; for
                                    // a new registration LoginRegister sets it after the name is
                                    // saved.
                                    Prefs.putInt("logged", 1);

                                    Intent homeIntent = new Intent(LoginCodeActivity.this, Home.class);
                                    // NEW_TASK together with CLEAR_TASK removes every earlier
                                    // activity in the task, so Back from Home does not lead to the
                                    // login screens.
                                    homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(homeIntent);

                                    finish();
                                    //Если ответ == 3, то код неправильный
                                } else if (response.getInt("result") == 3) {
                                    codeLayout.setError("Неправильный код");
                                }
                                //Если другое, то ошибка сети
                                else {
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
                    // Volley routes connection failures, timeouts, error status codes and bodies
                    // that are not valid JSON here, so the catch block above only sees JSON that
                    // lacks an expected key or has a wrongly typed value.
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
