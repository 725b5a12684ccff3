package com.obrotor.android.alboom;

import android.app.Application;
import android.content.ContextWrapper;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.pixplicity.easyprefs.library.Prefs;

import net.gotev.uploadservice.UploadService;

/**
 * Sets up the libraries every screen relies on before the first one opens: the shared preferences
 * behind Prefs, the namespace uploadservice needs before it takes an upload, and the one Volley
 * queue that every screen's requests go through.
 */
public class AlboomApplication extends Application {

    static RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        new Prefs.Builder()
                .setContext(this)
                .setMode(ContextWrapper.MODE_PRIVATE)
                .setPrefsName(getPackageName())
                .setUseDefaultSharedPreference(true)
                .build();
        UploadService.NAMESPACE = getPackageName();
        requestQueue = Volley.newRequestQueue(this);
    }
}
