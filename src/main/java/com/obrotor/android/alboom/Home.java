/*
 * Home screen and hub of the app: three image buttons and a side drawer start the other screens,
 * and onCreate also makes sure an "Alboom" folder with an "albums.alb" file exists in external
 * storage. The drawer header is filled from the saved preferences "logged", "name" and "phone"
 * each time the drawer slides, so a login or logout made elsewhere shows the next time the drawer
 * moves. Storage access is requested through StoragePermission, whose granted callback runs the
 * same folder and file checks as onCreate. Drawer menu clicks arrive in onNavigationItemSelected,
 * which starts a screen and then closes the drawer.
 */
package com.obrotor.android.alboom;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pixplicity.easyprefs.library.Prefs;
import com.snatik.storage.Storage;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;

import java.io.File;

public class Home extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Drawer header views; they are looked up inside onDrawerSlide, so they stay null until the
     * drawer has moved at least once.
     */
    private LinearLayout profileBtn;
    private TextView nameView;
    private TextView phoneView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        ImageButton createBtn = findViewById(R.id.home_create_btn);
        createBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent albumSelectorIntent = new Intent(Home.this, AlbumSelectorActivity.class);
                startActivity(albumSelectorIntent);
            }
        });

        ImageButton ordersBtn = findViewById(R.id.home_orders_btn);
        ordersBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent ordersIntent = new Intent(Home.this, Orders.class);
                startActivity(ordersIntent);
            }
        });

        ImageButton albumsBtn = findViewById(R.id.home_albums_btn);
        albumsBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent albumsIntent = new Intent(Home.this, Albums.class);
                startActivity(albumsIntent);
            }
        });

        // Kept final so the menu button's click listener further down can open this same drawer.
        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
                // Looked up again on every slide event, so the header is refreshed from the
                // preferences each time the drawer moves.
                nameView = findViewById(R.id.nav_nameview);
                phoneView = findViewById(R.id.nav_phoneview);
                profileBtn = findViewById(R.id.nav_profile_btn);

                // Only the value 1 counts as logged in; the default 0 or any other value shows the
                // login prompt and hides the name.
                if (Prefs.getInt("logged", 0) == 1) {
                    nameView.setText(Prefs.getString("name", ""));
                    nameView.setVisibility(View.VISIBLE);
                    // The stored phone has no leading plus sign, so it is added here for display.
                    phoneView.setText("+"+Prefs.getString("phone", ""));
                } else {
                    nameView.setVisibility(View.INVISIBLE);
                    phoneView.setText("Авторизация");
                }

                // The listener is set again on each slide, but it reads "logged" when clicked, so
                // the profile or login screen is picked from the state at click time.
                profileBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (Prefs.getInt("logged", 0) == 1) {
                            Intent profileIntent = new Intent(Home.this, Profile.class);
                            startActivity(profileIntent);
                        } else {
                            Intent loginIntent = new Intent(Home.this, LoginActivity.class);
                            startActivity(loginIntent);
                        }

                    }
                });
            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {

            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) { }
            @Override
            public void onDrawerStateChanged(int newState) { }
        });

        // Item clicks in the drawer menu are handled by this activity's onNavigationItemSelected.
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);



        ImageButton menuBtn = findViewById(R.id.home_menu_btn);
        menuBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                drawer.openDrawer(Gravity.START);
            }
        });

        // The permission request returns before the user answers, so the folder checks below run
        // at once; the granted callback repeats them once access is given.
        StoragePermission();
        Storage storage = new com.snatik.storage.Storage(getApplicationContext());
        String path = storage.getExternalStorageDirectory();
        String newDir = path + File.separator + "Alboom";
        // Create new directory
        if(!storage.isDirectoryExists(newDir)) {
            storage.createDirectory(newDir);
        }

        // The file is created with the content "[]" only when it is missing, so an existing file
        // keeps its content.
        if(!storage.isFileExist(newDir + File.separator + "albums.alb")) {
            storage.createFile(newDir + File.separator + "albums.alb", "[]");
        }

    }

    /**
     * Asks for the storage permission group. On grant it creates the folder and "albums.alb" if
     * they are missing; on denial it shows a dialog that cannot be cancelled, whose OK button
     * calls this method again, so the user is asked until access is granted.
     */
    void StoragePermission() {
        AndPermission.with(this)
                .runtime()
                .permission(Permission.Group.STORAGE)
                .onGranted(permissions -> {
                    Storage storage = new com.snatik.storage.Storage(getApplicationContext());
                    String path = storage.getExternalStorageDirectory();
                    String newDir = path + File.separator + "Alboom";
                    // Create new directory
                    if(!storage.isDirectoryExists(newDir)) {
                        storage.createDirectory(newDir);
                    }

                    if(!storage.isFileExist(newDir + File.separator + "albums.alb")) {
                        storage.createFile(newDir + File.separator + "albums.alb", "[]");
                    }
                })

                // Callback when the user refuses to authorize the permission.
                .onDenied(permissions -> new AlertDialog.Builder(Home.this)
                        .setMessage("Для корректной работы программы требуется доступ к памяти")
                        .setCancelable(false)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Re-enters the whole request, which shows the denial dialog again
                                // if the user refuses once more.
                                StoragePermission();
                            }
                        }).show()
                ).start();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and leaves the activity only when the drawer is already
        // closed.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }

    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Four menu ids start a screen; any other id only closes the drawer. Orders and albums are
        // also reachable from the home buttons.
        if (id == R.id.nav_messages) {
            Intent messagesIntent = new Intent(this, Messages.class);
            startActivity(messagesIntent);
        } else if (id == R.id.nav_info) {
            Intent infoIntent = new Intent(this, Info.class);
            startActivity(infoIntent);
        } else if (id == R.id.nav_orders) {
            Intent ordersIntent = new Intent(this, Orders.class);
            startActivity(ordersIntent);
        } else if (id == R.id.nav_albums) {
            Intent albumsIntent = new Intent(this, Albums.class);
            startActivity(albumsIntent);
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        // Returning true tells the NavigationView that the click was handled and the item should
        // show as selected.
        return true;
    }

}
