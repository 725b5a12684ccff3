// Small stand-in for com.maplejaw.library:PhotoPicker (PhotoPickActivity); holds only the members
// the app calls.
package com.maplejaw.library;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the photos (jpg, jpeg, png) under the external storage's DCIM and Pictures folders, sorted
 * by path, one check box each (its text is the file name). Up to "max_pick_count" can be ticked;
 * "Готово" returns RESULT_OK with "select_photo_list": their absolute paths in the order ticked.
 * Back cancels.
 */
public class PhotoPickActivity extends AppCompatActivity {

    private final ArrayList<String> picked = new ArrayList<>();
    private int max;
    private TextView counter;
    private Button done;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        max = Math.max(1, getIntent().getIntExtra("max_pick_count", 1));
        int pad = (int) (12 * getResources().getDisplayMetrics().density);

        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(pad, pad, pad, pad);
        counter = new TextView(this);
        bar.addView(counter, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        done = new Button(this);
        done.setText("Готово");
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (picked.isEmpty()) {
                    return;
                }
                Intent data = new Intent();
                data.putStringArrayListExtra("select_photo_list", new ArrayList<>(picked));
                setResult(RESULT_OK, data);
                finish();
            }
        });
        bar.addView(done);

        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(pad, 0, pad, pad);
        List<File> photos = findPhotos();
        for (final File photo : photos) {
            CheckBox box = new CheckBox(this);
            box.setText(photo.getName());
            box.setContentDescription(photo.getAbsolutePath());
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    String path = photo.getAbsolutePath();
                    if (!checked) {
                        picked.remove(path);
                    } else if (picked.size() >= max) {
                        button.setChecked(false);
                        Toast.makeText(PhotoPickActivity.this,
                                "Можно выбрать не больше " + max, Toast.LENGTH_SHORT).show();
                        return;
                    } else if (!picked.contains(path)) {
                        picked.add(path);
                    }
                    updateCounter();
                }
            });
            list.addView(box);
        }
        if (photos.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText("Нет фотографий");
            list.addView(empty);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(bar);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        updateCounter();
    }

    private void updateCounter() {
        counter.setText("Выбрано " + picked.size() + " из " + max);
        done.setEnabled(!picked.isEmpty());
    }

    private static List<File> findPhotos() {
        List<File> found = new ArrayList<>();
        File storage = Environment.getExternalStorageDirectory();
        collect(new File(storage, Environment.DIRECTORY_DCIM), found);
        collect(new File(storage, Environment.DIRECTORY_PICTURES), found);
        Collections.sort(found);
        return found;
    }

    private static void collect(File dir, List<File> found) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            String name = f.getName().toLowerCase();
            if (name.startsWith(".")) {
                continue;
            }
            if (f.isDirectory()) {
                collect(f, found);
            } else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
                found.add(f);
            }
        }
    }
}
