package com.obrotor.android.alboom;

import android.app.Application;
import android.content.ContextWrapper;

import com.pixplicity.easyprefs.library.Prefs;

import net.gotev.uploadservice.UploadService;

/**
 * Sets up the libraries every screen relies on before the first one opens: the shared preferences
 * behind Prefs, and the namespace uploadservice needs before it takes an upload.
 */
public class AlboomApplication extends Application {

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
    }
}
