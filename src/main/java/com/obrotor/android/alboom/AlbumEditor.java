/*
 * Edits one stored photo album: onCreate reads the album's info.alb JSON into listPage, builds the
 * cover, back and grid page views, and Populate loads each page's picture with Glide, flagging
 * pages whose pixel size is below the print threshold. Tapping a page opens the photo picker or
 * ImageEditor, and focusPage records which listPage entry the result belongs to, so
 * onActivityResult can update that entry, save and repopulate. A long press starts a drag whose
 * drop swaps two listPage entries by view id, while top and bottom zones auto-scroll the
 * ScrollView. Done renders print-size images and thumbnails for every page on a worker thread,
 * saves info.alb and opens AlbumViewer.
 */
package com.obrotor.android.alboom;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.StringSignature;
import com.github.florent37.viewanimator.AnimationListener;
import com.github.florent37.viewanimator.ViewAnimator;
import com.github.florent37.viewtooltip.ViewTooltip;
import com.maplejaw.library.PhotoPickActivity;
import com.pixplicity.easyprefs.library.Prefs;
import com.snatik.storage.Storage;
import com.snatik.storage.helpers.SizeUnit;
import com.takwolf.android.aspectratio.AspectRatioLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumEditor extends AppCompatActivity {

    private LinearLayout settingsBtn;

    /**
     * Page count read from info.alb. The grid always holds pagecount-2 inner pages. listPage holds
     * pagecount entries when back is 1 and pagecount-1 when back is 0, and Save writes the same
     * counts back.
     */
    private int pagecount;
    private FrameLayout sideView;
    private BottomSheetBehavior bottomSheetBehavior;
    private View topscroller, bottomscroller;
    /**
     * Set true when startScrolling begins an animation and false in that animation's end listener.
     */
    private AtomicBoolean mIsScrolling;
    private ScrollView mScrollView;
    /**
     * Non-null only while an auto-scroll runs. The end listener sets it back to null, and
     * startScrolling only builds a new animator when it is null.
     */
    private ValueAnimator scrollAnimator;
    private int scrollTo;
    private TextView nameView;
    /**
     * View ids that double as listPage indexes: 0 is the cover, i+1 is grid cell i, and size-1 is
     * the back view. The scroll zones use 999 and 888, which fall outside the range the drop
     * handler accepts, so dropping on them never swaps.
     */
    private int dragPosition, dropPosition;
    private AspectRatioLayout coverView,backView;
    /**
     * Both width aspects are set to 1 in onCreate and never changed, so each page and cover ratio
     * is carried by its height aspect alone.
     */
    private float widthAspect, heightAspect;
    private float coverWidthAspect, coverHeightAspect;
    /**
     * Album size from info.alb, used in two scales: times 72 pixels as the low-resolution
     * threshold in Populate, and times 118 pixels as the export size in Done.
     */
    private int width, height;
    private JSONObject raw;
    private int albumId, typeid;
    /**
     * Path of the spine image that Done cuts from the cover when back is 1. It stays "" otherwise
     * and is written by Save under the "side" key.
     */
    private String name, type, sideThumb = "";
    private ImageView settingsarrow1, settingsarrow2;
    private EditText nameEditorView;
    private ImageView doneBtn;
    private SeekBar frameSizeView;
    private Storage storage;
    private GridLayout mGrid;
    /**
     * listPage index that the next picker or editor result applies to. Every launcher sets it
     * before calling startActivityForResult, and onActivityResult reads it.
     */
    private int focusPage;
    private static final int NBR_ITEMS = 10;
    /**
     * Index 0 is the cover, then the inner pages in grid order, then the back page when back is 1.
     * Drag and drop reorders it only through Collections.swap.
     */
    private List<AlbumPageModel> listPage = new ArrayList<>();
    private List<String> selectedPhotos;
    /**
     * White frame width as a percent of page width. The seek bar stores it in steps of 5, since
     * progress p becomes p*5.
     */
    private int frameSize;
    /**
     * Spine depth read from info.alb. Done and the spine view both use depth/10, and in Done that
     * division is on ints, so depth 15 gives 1.
     */
    private int depth;
    /**
     * 1 when the album has a separate back page and a spine, 0 otherwise. It decides the list
     * length, whether the back layout and spine view show, and how the cover is exported.
     */
    private int back;

    @SuppressLint("ResourceType")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before any drag listener can call startScrolling or its end listener.
        mIsScrolling = new AtomicBoolean(false);
        // With both width aspects at 1, an AspectRatioLayout with heightAspect 0.75 is three
        // quarters as tall as it is wide.
        widthAspect = 1;
        coverWidthAspect = 1;
        setContentView(R.layout.activity_album_editor);
        ImageView closeBtn = findViewById(R.id.ae_closebtn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routes through onBackPressed so the bottom sheet collapses first and closing
                // still asks for confirmation.
                onBackPressed();
            }
        });
        ImageView doneBtn = findViewById(R.id.ae_donebtn);
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A "logged" value of 0 means no sign-in. Export needs sign-in, but the negative
                // button still saves the album before leaving.
                if (Prefs.getInt("logged", 0) == 0) {
                    new AlertDialog.Builder(AlbumEditor.this)
                            .setMessage("Что бы продолжить вам необходимо авторизоваться")
                            .setPositiveButton("Авторизоватся", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Intent loginIntent = new Intent(AlbumEditor.this, LoginActivity.class);
                                    // Clearing the task removes this editor from the back stack
                                    // before the login screen starts. Unlike the negative button,
                                    // this path calls no Save before finishing.
                                    loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                            Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(loginIntent);
                                    finish();
                                }
                            })
                            .setNegativeButton("Пока просто сохранить", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Save();
                                    finish();
                                }
                            })
                            .show();
                } else {
                    new AlertDialog.Builder(AlbumEditor.this)
                            .setMessage("Альбом готов для распечатки?")
                            .setPositiveButton("Да, продолжить", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Every page must have a picture. A page counts as filled when
                                    // it has either a cropped path or an original path; one empty
                                    // page blocks export.
                                    boolean hasPages = true;
                                    for (int i = 0; i < listPage.size(); i++) {
                                        if (listPage.get(i).getNewPath().isEmpty() && listPage.get(i).getOriginal().isEmpty()) {
                                            hasPages = false;
                                        }
                                    }
                                    if (!hasPages) {
                                        new AlertDialog.Builder(AlbumEditor.this)
                                                .setMessage("Страницы не должны быть пустыми")
                                                .setPositiveButton("OK", null)
                                                .show();
                                    } else {
                                        // The lowRes flags are written only in Populate's load
                                        // callbacks, so a page whose image has not finished
                                        // loading still counts as full resolution here.
                                        boolean resPages = true;
                                        for (int i = 0; i < listPage.size(); i++) {
                                            // isLowRes() is true for pages flagged as low resolution
                                            // in Populate. Any such page asks for confirmation
                                            // before export.
                                            if (listPage.get(i).isLowRes()) {
                                                resPages = false;
                                            }
                                        }
                                        if (!resPages) {
                                            new AlertDialog.Builder(AlbumEditor.this)
                                                    .setMessage("У некоторых страниц низкое разрешение, при печати может выглядеть не четко. Все равно продолжить?")
                                                    .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int whichButton) {
                                                            // Saves first, then exports. Done also calls Save
                                                            // after it writes the exported files.
                                                            Save();
                                                            Done();
                                                        }
                                                    })
                                                    .setNegativeButton("Нет", null)
                                                    .show();
                                        } else {
                                            Done();
                                        }
                                    }
                                }
                            })
                            .setNegativeButton("Нет, пока сохранить и выйти", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Save();
                                    finish();
                                }
                            })
                            .show();
                }
            }
        });
        Bundle b = getIntent().getExtras();
        // The extra must hold an Integer under "albumid". The cast unboxes it, so a missing key or
        // missing extras fail here.
        albumId = (int) b.get("albumid");
        storage = new Storage(getApplicationContext());
        topscroller = findViewById(R.id.ae_topscroller);
        // The zone ids are set in code so DragListener can tell the scroll zones apart from page
        // views, whose ids start at 0.
        topscroller.setId(999);
        topscroller.setOnDragListener(new DragListener());
        bottomscroller = findViewById(R.id.ae_bottomscroller);
        bottomscroller.setId(888);
        bottomscroller.setOnDragListener(new DragListener());
        settingsarrow1 = findViewById(R.id.ae_uparrow1);
        settingsarrow2 = findViewById(R.id.ae_uparrow2);
        LinearLayout llBottomSheet = findViewById(R.id.bottom_sheet);
        bottomSheetBehavior = BottomSheetBehavior.from(llBottomSheet);
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    settingsarrow1.setRotation(180);
                    settingsarrow2.setRotation(180);
                }
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    settingsarrow1.setRotation(0);
                    settingsarrow2.setRotation(0);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });
        settingsBtn = findViewById(R.id.ae_settingsbtn);
        settingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button only toggles between collapsed and expanded. A tap while the sheet is
                // dragging or settling does nothing.
                if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                } else if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }
        });
        try {
            // Path is external storage, then Alboom, then albm plus the album id, then info.alb.
            // Save writes the same path, and Done writes its images into the same directory.
            raw = new JSONObject(storage.readTextFile(storage.getExternalStorageDirectory() + File.separator + "Alboom"
                    + File.separator + "albm" + albumId + File.separator + "info.alb"));
            pagecount = raw.getInt("pagecount");
            width = raw.getInt("width");
            height = raw.getInt("height");
            name = raw.getString("name");
            type = raw.getString("type");
            typeid = raw.getInt("typeid");
            frameSize = raw.getInt("framesize");
            depth = raw.getInt("depth");
            back = raw.getInt("back");
            heightAspect = (float) raw.getDouble("aspectheight");
            // Without a back page the JSON holds one page fewer and the cover uses the page height
            // aspect. With a back page the cover has its own coveraspectheight, because its
            // exported width includes the spine.
            if (back == 0) {
                coverHeightAspect = (float) raw.getDouble("aspectheight");
                // Reads pagecount-1 entries. A pages array shorter than that throws JSONException,
                // which stops the loop with listPage only partly filled.
                for (int i = 0; i < pagecount - 1; i++) {
                    listPage.add(new AlbumPageModel(
                            raw.getJSONArray("pages").getJSONObject(i).getString("original"),
                            raw.getJSONArray("pages").getJSONObject(i).getString("new"),
                            raw.getJSONArray("pages").getJSONObject(i).getString("thumb")));
                }
            } else {
                coverHeightAspect = (float) raw.getDouble("coveraspectheight");
                for (int i = 0; i < pagecount; i++) {
                    listPage.add(new AlbumPageModel(
                            raw.getJSONArray("pages").getJSONObject(i).getString("original"),
                            raw.getJSONArray("pages").getJSONObject(i).getString("new"),
                            raw.getJSONArray("pages").getJSONObject(i).getString("thumb")));
                }
            }
        } catch (JSONException e) {
            // A parse failure is only logged. The rest of onCreate then runs with whatever fields
            // were read before the failure.
            e.printStackTrace();
        }
        LinearLayout backPageLayout = findViewById(R.id.backlayout);
        // Only the layout is hidden. backView still exists, gets the last list index as its id,
        // and Populate still loads the last entry into it.
        if (back==0) backPageLayout.setVisibility(View.GONE);
        nameView = findViewById(R.id.ae_name);
        nameView.setText(name);
        nameEditorView = findViewById(R.id.ae_nameeditor);
        nameEditorView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps the name field and the title in step with the editor. Save itself reads
                // the editor text, not this field.
                name = nameEditorView.getText().toString();
                nameView.setText(name);
            }
        });
        // Setting the text after the watcher is attached runs afterTextChanged once, which writes
        // the same name back into the title.
        nameEditorView.setText(name);
        mScrollView = findViewById(R.id.album_editor_scroll);
        mScrollView.setSmoothScrollingEnabled(true);

        ImageButton coverOpenBtn = findViewById(R.id.cover_cropbtn);
        coverOpenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent imageEditor = new Intent(AlbumEditor.this, ImageEditor.class);
                // ImageEditor gets the original photo, the cover aspects, the album size, the
                // album id and page 0. The result returns under request code 1818.
                imageEditor.putExtra("photo", listPage.get(0).getOriginal());
                imageEditor.putExtra("waspect", coverWidthAspect);
                imageEditor.putExtra("haspect", coverHeightAspect);
                imageEditor.putExtra("width", width);
                imageEditor.putExtra("height", height);
                imageEditor.putExtra("albumId", albumId);
                imageEditor.putExtra("pageId", 0);
                if (listPage.get(0).getNewPath().length() > 0) {
                    // Only the file name of the existing crop is passed, or "" when there is none.
                    // onActivityResult rebuilds the full path by prefixing the album directory to
                    // the returned name.
                    imageEditor.putExtra("image", new File(listPage.get(0).getNewPath()).getName());
                } else {
                    imageEditor.putExtra("image", "");
                }
                focusPage = 0;
                startActivityForResult(imageEditor, 1818);
            }
        });
        ImageButton coverReplaceBtn = findViewById(R.id.cover_replacebtn);
        coverReplaceBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(AlbumEditor.this, PhotoPickActivity.class);
                // Asks the picker for one photo. onActivityResult reads only the first entry of
                // the returned list.
                intent.putExtra("max_pick_count", 1);
                focusPage = 0;
                startActivityForResult(intent, 1234);

            }
        });
        // The crop and replace buttons start hidden, and tapping a filled page toggles them.
        coverOpenBtn.setVisibility(View.GONE);
        coverReplaceBtn.setVisibility(View.GONE);
        coverView = findViewById(R.id.cover_page);
        coverView.setOnDragListener(new DragListener());
        coverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty cover opens the picker directly. A cover with a picture toggles its
                // crop and replace buttons instead.
                if (listPage.get(0).getOriginal().isEmpty() && listPage.get(0).getNewPath().isEmpty()) {
                    Intent intent = new Intent(AlbumEditor.this, PhotoPickActivity.class);
                    intent.putExtra("max_pick_count", 1);
                    focusPage = 0;
                    startActivityForResult(intent, 1234);
                } else {
                    if (coverOpenBtn.getVisibility() == View.GONE) {
                        coverOpenBtn.setVisibility(View.VISIBLE);
                        coverReplaceBtn.setVisibility(View.VISIBLE);
                        // On show, both buttons slide up 65 dp while fading in, and the replace
                        // button takes 100 ms longer.
                        ViewAnimator.animate(coverOpenBtn).dp()
                                .translationY(65, 0)
                                .alpha(0, 1)
                                .decelerate()
                                .duration(200)
                                .start();
                        ViewAnimator.animate(coverReplaceBtn).dp()
                                .translationY(65, 0)
                                .alpha(0, 1)
                                .decelerate()
                                .duration(300)
                                .start();
                    } else {
                        // On hide, each button becomes GONE only when its animation stops, so
                        // until then the check above still treats the buttons as shown.
                        ViewAnimator.animate(coverOpenBtn).dp()
                                .translationY(0, 65)
                                .alpha(1, 0)
                                .decelerate()
                                .duration(200)
                                .onStop(new AnimationListener.Stop() {
                                    @Override
                                    public void onStop() {
                                        coverOpenBtn.setVisibility(View.GONE);
                                    }
                                })
                                .start();
                        ViewAnimator.animate(coverReplaceBtn).dp()
                                .translationY(0, 65)
                                .alpha(1, 0)
                                .decelerate()
                                .duration(300)
                                .onStop(new AnimationListener.Stop() {
                                    @Override
                                    public void onStop() {
                                        coverReplaceBtn.setVisibility(View.GONE);
                                    }
                                })
                                .start();
                    }
                }
            }
        });
        final ImageView coverWarningBtn =  coverView.findViewById(R.id.coverwarningicon);
        coverWarningBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tooltip hides itself after 4000 ms.
                ViewTooltip.on(AlbumEditor.this, coverWarningBtn)
                        .autoHide(true, 4000)
                        .withShadow(false)
                        .corner(30)
                        .color(Color.parseColor("#677db8"))
                        .position(ViewTooltip.Position.BOTTOM)
                        .text("Низкое разрешение картины, может выглядеть нечётко в печати")
                        .show();
            }
        });
        // Id 0 matches the cover's index in listPage, which the drag and drop swap relies on.
        coverView.setId(0);
        coverView.setAspectRatio(coverWidthAspect, coverHeightAspect);
        coverView.setOnLongClickListener(new LongPressListener());

        ImageButton backOpenBtn = findViewById(R.id.back_cropbtn);
        backOpenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent imageEditor = new Intent(AlbumEditor.this, ImageEditor.class);
                // The back page is always the last list entry. The index is worked out on each
                // click from the current list size.
                imageEditor.putExtra("photo", listPage.get(listPage.size()-1).getOriginal());
                imageEditor.putExtra("waspect", widthAspect);
                imageEditor.putExtra("haspect", heightAspect);
                imageEditor.putExtra("width", width);
                imageEditor.putExtra("height", height);
                imageEditor.putExtra("albumId", albumId);
                imageEditor.putExtra("pageId", listPage.size()-1);
                if (listPage.get(listPage.size()-1).getNewPath().length() > 0) {
                    imageEditor.putExtra("image", new File(listPage.get(listPage.size()-1).getNewPath()).getName());
                } else {
                    imageEditor.putExtra("image", "");
                }
                focusPage = listPage.size() - 1;
                startActivityForResult(imageEditor, 1818);
            }
        });
        ImageButton backReplaceBtn = findViewById(R.id.back_replacebtn);
        backReplaceBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(AlbumEditor.this, PhotoPickActivity.class);
                intent.putExtra("max_pick_count", 1);
                focusPage = listPage.size() - 1;
                startActivityForResult(intent, 1234);

            }
        });
        backOpenBtn.setVisibility(View.GONE);
        backReplaceBtn.setVisibility(View.GONE);
        backView = findViewById(R.id.back_page);
        backView.setOnDragListener(new DragListener());
        // Id equals the last list index. When back is 0, this matches the last grid cell's id, so
        // both views map to the same entry.
        backView.setId(listPage.size()-1);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listPage.get(listPage.size()-1).getOriginal().isEmpty() && listPage.get(listPage.size()-1).getNewPath().isEmpty()) {
                    Intent intent = new Intent(AlbumEditor.this, PhotoPickActivity.class);
                    intent.putExtra("max_pick_count", 1);
                    focusPage = listPage.size() - 1;
                    startActivityForResult(intent, 1234);
                } else {
                    if (backOpenBtn.getVisibility() == View.GONE) {
                        backOpenBtn.setVisibility(View.VISIBLE);
                        backReplaceBtn.setVisibility(View.VISIBLE);
                        ViewAnimator.animate(backOpenBtn).dp()
                                .translationY(65, 0)
                                .alpha(0, 1)
                                .decelerate()
                                .duration(200)
                                .start();
                        ViewAnimator.animate(backReplaceBtn).dp()
                                .translationY(65, 0)
                                .alpha(0, 1)
                                .decelerate()
                                .duration(300)
                                .start();
                    } else {
                        ViewAnimator.animate(backOpenBtn).dp()
                                .translationY(0, 65)
                                .alpha(1, 0)
                                .decelerate()
                                .duration(200)
                                .onStop(new AnimationListener.Stop() {
                                    @Override
                                    public void onStop() {
                                        backOpenBtn.setVisibility(View.GONE);
                                    }
                                })
                                .start();
                        ViewAnimator.animate(backReplaceBtn).dp()
                                .translationY(0, 65)
                                .alpha(1, 0)
                                .decelerate()
                                .duration(300)
                                .onStop(new AnimationListener.Stop() {
                                    @Override
                                    public void onStop() {
                                        backReplaceBtn.setVisibility(View.GONE);
                                    }
                                })
                                .start();
                    }
                }
            }
        });
        final ImageView backWarningBtn =  backView.findViewById(R.id.backwarningicon);
        backWarningBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewTooltip.on(AlbumEditor.this, backWarningBtn)
                        .autoHide(true, 4000)
                        .withShadow(false)
                        .color(Color.parseColor("#677db8"))
                        .corner(30)
                        .position(ViewTooltip.Position.BOTTOM)
                        .text("Низкое разрешение картины, может выглядеть нечётко в печати")
                        .show();
            }
        });
        backView.setAspectRatio(widthAspect, heightAspect);
        backView.setOnLongClickListener(new LongPressListener());

        // Posting defers the work until after layout, so getMeasuredWidth and getMeasuredHeight
        // return the cover's real size.
        coverView.post(new Runnable() {
            @Override
            public void run() {
                // spineWidth is the spine depth in album units (depth/10, as a double). The spine
                // view gets the same share of the cover's on-screen width as spineWidth has of width.
                // Example: depth 10, width 20, cover measured at 600 px gives aspect 20 and a
                // 30-px spine. depth 0 makes aspect infinite, and the width casts to 0.
                double spineWidth = (double) depth/10;
                double aspect = width/spineWidth;
                sideView = coverView.findViewById(R.id.sideview);
                // The spine is sized only for albums with a back page. Without one, the spine view
                // is hidden.
                if (back == 1) {
                    FrameLayout.LayoutParams sideParams = new FrameLayout.LayoutParams((int) (coverView.getMeasuredWidth()/aspect), coverView.getMeasuredHeight());
                    sideView.setLayoutParams(sideParams);
                } else {
                    sideView.setVisibility(View.GONE);
                }
            }
        });

        mGrid = findViewById(R.id.album_editor_grid);
        LayoutInflater inflater = LayoutInflater.from(this);
        // One cell per inner page. Cell i shows listPage entry i+1, and j is a final copy of i for
        // the listeners.
        for (int i = 0; i < pagecount-2; i++) {
            final int j = i;
            LinearLayout itemView = (LinearLayout) inflater.inflate(
                    R.layout.album_page, mGrid, false);
            final ImageButton openBtn = itemView.findViewById(R.id.page_cropbtn);
            openBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent imageEditor = new Intent(AlbumEditor.this, ImageEditor.class);
                    // Inner pages are cropped with the page aspects, not the cover aspects. The
                    // result returns under request code 1818.
                    imageEditor.putExtra("photo", listPage.get(j+1).getOriginal());
                    imageEditor.putExtra("waspect", widthAspect);
                    imageEditor.putExtra("haspect", heightAspect);
                    imageEditor.putExtra("width", width);
                    imageEditor.putExtra("height", height);
                    imageEditor.putExtra("albumId", albumId);
                    imageEditor.putExtra("pageId", j+1);
                    if (listPage.get(j+1).getNewPath().length() > 0) {
                        imageEditor.putExtra("image", new File(listPage.get(j+1).getNewPath()).getName());
                    } else {
                        imageEditor.putExtra("image", "");
                    }
                    focusPage = j + 1;
                    startActivityForResult(imageEditor, 1818);
                }
            });
            ImageButton replaceBtn = itemView.findViewById(R.id.page_replacebtn);
            replaceBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(AlbumEditor.this, PhotoPickActivity.class);
                    intent.putExtra("max_pick_count", 1);
                    // Sets the target entry before launching, so the picker result replaces page
                    // j+1.
                    focusPage = j + 1;
                    startActivityForResult(intent, 1234);
                }
            });
            openBtn.setVisibility(View.GONE);
            replaceBtn.setVisibility(View.GONE);
            final ImageView warningBtn =  itemView.findViewById(R.id.warningicon);
            warningBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewTooltip.on(AlbumEditor.this, warningBtn)
                            .autoHide(true, 4000)
                            .withShadow(false)
                            .corner(30)
                            .color(Color.parseColor("#677db8"))
                            .position(ViewTooltip.Position.BOTTOM)
                            .text("Низкое разрешение картины, может выглядеть нечётко в печати")
                            .show();
                }
            });
            // Each cell is both a drag source and a drop target.
            itemView.setOnLongClickListener(new LongPressListener());
            itemView.setOnDragListener(new DragListener());
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listPage.get(j+1).getOriginal().isEmpty() && listPage.get(j+1).getNewPath().isEmpty()) {
                        Intent intent = new Intent(AlbumEditor.this, PhotoPickActivity.class);
                        intent.putExtra("max_pick_count", 1);
                        focusPage = j + 1;
                        startActivityForResult(intent, 1234);
                    } else {
                        if (openBtn.getVisibility() == View.GONE) {
                            openBtn.setVisibility(View.VISIBLE);
                            replaceBtn.setVisibility(View.VISIBLE);
                            ViewAnimator.animate(openBtn).dp()
                                    .translationY(65, 0)
                                    .alpha(0, 1)
                                    .decelerate()
                                    .duration(200)
                                    .start();
                            ViewAnimator.animate(replaceBtn).dp()
                                    .translationY(65, 0)
                                    .alpha(0, 1)
                                    .decelerate()
                                    .duration(300)
                                    .start();
                        } else {
                            ViewAnimator.animate(openBtn).dp()
                                    .translationY(0, 65)
                                    .alpha(1, 0)
                                    .decelerate()
                                    .duration(200)
                                    .onStop(new AnimationListener.Stop() {
                                        @Override
                                        public void onStop() {
                                            openBtn.setVisibility(View.GONE);
                                        }
                                    })
                                    .start();
                            ViewAnimator.animate(replaceBtn).dp()
                                    .translationY(0, 65)
                                    .alpha(1, 0)
                                    .decelerate()
                                    .duration(300)
                                    .onStop(new AnimationListener.Stop() {
                                        @Override
                                        public void onStop() {
                                            replaceBtn.setVisibility(View.GONE);
                                        }
                                    })
                                    .start();
                        }
                    }
                }
            });
            AspectRatioLayout aspectView = itemView.findViewById(R.id.pageaspect);
            // Cell width is half the screen width minus 20 px. For example, a 1080-px-wide screen
            // gives 520 px.
            aspectView.setLayoutParams(new LinearLayout.LayoutParams(
                    Resources.getSystem().getDisplayMetrics().widthPixels/2-20,0));
            aspectView.setAspectRatio(widthAspect, heightAspect);
            // The id is the listPage index this cell shows, used for drag and drop.
            itemView.setId(i + 1);
            TextView text = itemView.findViewById(R.id.pagetext);
            // The label numbers inner pages from 1, matching the cell id.
            text.setText("Стр. " + (i + 1));
            mGrid.addView(itemView);
        }
        frameSizeView = findViewById(R.id.ae_framesize);
        // The slider holds frameSize/5. For example, a stored framesize of 15 shows as progress 3.
        frameSizeView.setProgress(frameSize/5);
        frameSizeView.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // frameSize follows the slider on every change, but the margins are redrawn only
                // on release, in onStopTrackingTouch.
                frameSize = frameSizeView.getProgress()*5;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                SetFrame();
            }
        });

        // Populate loads the pictures, and SetFrame applies the frame margins once the first grid
        // cell has been laid out.
        Populate();
        SetFrame();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or editor changes nothing and skips Populate.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1234:
                    selectedPhotos = data.getStringArrayListExtra("select_photo_list");
                    // The new photo replaces the original. Any crop made from the old photo is
                    // deleted and its path cleared, so Populate and Done fall back to the new
                    // original.
                    listPage.get(focusPage).setOriginal(selectedPhotos.get(0));
                    if (!listPage.get(focusPage).getNewPath().isEmpty()) {
                        storage.deleteFile(listPage.get(focusPage).getNewPath());
                    }
                    listPage.get(focusPage).setNewPath("");
                    Save();
                    break;
                case 1818:
                    // The editor returns only a file name, which is resolved inside this album's
                    // directory.
                    listPage.get(focusPage).setNewPath(storage.getExternalStorageDirectory() + File.separator + "Alboom"
                            + File.separator + "albm" + albumId + File.separator + data.getStringExtra("result"));
                    // Saved at once, so the change survives leaving the editor without Done.
                    Save();
                    break;
            }
            // Reloads every slot, not only focusPage.
            Populate();
        }
    }
    /**
     * For the cover, the back slot and each grid cell, hides the warning, clears the low-res flag
     * and shows the loader. It then loads the cropped file if there is one, else the original,
     * else shows a placeholder. Glide callbacks hide the loader, measure the picture's pixel size
     * and set the flag and warning. It must be called after every change to listPage.
     */
    public void Populate() {

        ImageView coverimage = coverView.findViewById(R.id.coverimage);
        final ImageView coverWarningBtn = coverView.findViewById(R.id.coverwarningicon);
        coverWarningBtn.setVisibility(View.GONE);
        final ProgressBar coverloader = coverView.findViewById(R.id.coverloader);
        coverloader.setVisibility(View.VISIBLE);
        // The flag is cleared before loading and set true only in onResourceReady, so it stays
        // false while the load is pending or if it fails.
        listPage.get(0).setLowRes(false);
        // A cropped file takes priority over the original.
        if (listPage.get(0).getNewPath().length() > 0) {
            File file = new File(listPage.get(0).getNewPath());
            Glide.with(this).load(listPage.get(0).getNewPath())
                    .signature(new StringSignature(file.length() + "@" + file.lastModified()))
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            // Returning false lets Glide go on to show the error drawable in the
                            // view.
                            coverloader.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            coverloader.setVisibility(View.GONE);
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // Bounds-only decoding fills outWidth and outHeight from the file
                            // without decoding the pixels.
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(listPage.get(0).getNewPath(), options);
                            listPage.get(0).setWidth(options.outWidth);
                            listPage.get(0).setHeight(options.outHeight);
                            // The threshold is 72 px per unit of album size. For example, width 20
                            // and height 15 need at least 1440 by 1080 px, and either side falling
                            // short flags the page.
                            if (listPage.get(0).getWidth() < width*72 || listPage.get(0).getHeight() < height*72) {
                                coverWarningBtn.setVisibility(View.VISIBLE);
                                listPage.get(0).setLowRes(true);
                            }
                            // Returning false lets Glide set the drawable into the view as usual.
                            return false;
                        }
                    })
                    .error(R.drawable.brokenimage)
                    .into(coverimage);
        } else if (listPage.get(0).getOriginal().length() > 0) {
            File file = new File(listPage.get(0).getOriginal());
            Glide.with(this).load(listPage.get(0).getOriginal())
                    .signature(new StringSignature(file.length() + "@" + file.lastModified()))
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            coverloader.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            coverloader.setVisibility(View.GONE);
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(listPage.get(0).getOriginal(), options);
                            listPage.get(0).setWidth(options.outWidth);
                            listPage.get(0).setHeight(options.outHeight);
                            if (listPage.get(0).getWidth() < width*72 || listPage.get(0).getHeight() < height*72) {
                                coverWarningBtn.setVisibility(View.VISIBLE);
                                listPage.get(0).setLowRes(true);
                            }
                            return false;
                        }
                    })
                    .error(R.drawable.brokenimage)
                    .into(coverimage);
        } else {
            // With nothing chosen, a centred placeholder icon is shown.
            coverimage.setImageResource(R.drawable.ic_photo_icon);
            coverimage.setScaleType(ImageView.ScaleType.CENTER);
            coverloader.setVisibility(View.GONE);
        }

        ImageView backimage = backView.findViewById(R.id.backimage);
        final ImageView backWarningBtn = backView.findViewById(R.id.backwarningicon);
        backWarningBtn.setVisibility(View.GONE);
        final ProgressBar backloader = backView.findViewById(R.id.backloader);
        backloader.setVisibility(View.VISIBLE);
        // The back slot always uses the last list entry, even when back is 0 and that entry is
        // also the grid's last cell.
        listPage.get(listPage.size()-1).setLowRes(false);
        if (listPage.get(listPage.size() - 1).getNewPath().length() > 0) {
            File file = new File(listPage.get(listPage.size()-1).getNewPath());
            Glide.with(this).load(listPage.get(listPage.size()-1).getNewPath())
                    .signature(new StringSignature(file.length() + "@" + file.lastModified()))
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            backloader.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            backloader.setVisibility(View.GONE);
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(listPage.get(listPage.size()-1).getNewPath(), options);
                            listPage.get(listPage.size()-1).setWidth(options.outWidth);
                            listPage.get(listPage.size()-1).setHeight(options.outHeight);
                            if (listPage.get(listPage.size()-1).getWidth() < width*72 || listPage.get(listPage.size()-1).getHeight() < height*72) {
                                backWarningBtn.setVisibility(View.VISIBLE);
                                listPage.get(listPage.size()-1).setLowRes(true);
                            }
                            return false;
                        }
                    })
                    .error(R.drawable.brokenimage)
                    .into(backimage);
        } else if (listPage.get(listPage.size() - 1).getOriginal().length() > 0) {
            File file = new File(listPage.get(listPage.size()-1).getOriginal());
            Glide.with(this).load(listPage.get(listPage.size()-1).getOriginal())
                    .signature(new StringSignature(file.length() + "@" + file.lastModified()))
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            backloader.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            backloader.setVisibility(View.GONE);
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(listPage.get(listPage.size()-1).getOriginal(), options);
                            listPage.get(listPage.size()-1).setWidth(options.outWidth);
                            listPage.get(listPage.size()-1).setHeight(options.outHeight);
                            if (listPage.get(listPage.size()-1).getWidth() < width*72 || listPage.get(listPage.size()-1).getHeight() < height*72) {
                                backWarningBtn.setVisibility(View.VISIBLE);
                                listPage.get(listPage.size()-1).setLowRes(true);
                            }
                            return false;
                        }
                    })
                    .error(R.drawable.brokenimage)
                    .into(backimage);
        } else {
            backimage.setImageResource(R.drawable.ic_photo_icon);
            backimage.setScaleType(ImageView.ScaleType.CENTER);
            backloader.setVisibility(View.GONE);
        }

        // The loop bound matches the grid size in both layouts. With back 0 it is size-1, which is
        // pagecount-2; with back 1 it is size-2, which is also pagecount-2.
        if (back==0) {
            for (int i = 0; i < listPage.size() - 1; i++) {
                final int j = i;
                // Grid child i holds entry i+1. The callbacks call listPage.get(j+1) when they
                // run, not when the load starts.
                final ImageView image = mGrid.getChildAt(i).findViewById(R.id.pageimage);
                final ImageView warningBtn = mGrid.getChildAt(i).findViewById(R.id.warningicon);
                warningBtn.setVisibility(View.GONE);
                final ProgressBar pageloader = mGrid.getChildAt(i).findViewById(R.id.pageloader);
                pageloader.setVisibility(View.VISIBLE);
                listPage.get(i+1).setLowRes(false);
                if (listPage.get(i + 1).getNewPath().length() > 0) {
                    File file = new File(listPage.get(i+1).getNewPath());
                    Glide.with(this).load(listPage.get(i+1).getNewPath())
                            .signature(new StringSignature(file.length() + "@" + file.lastModified()))
                            .listener(new RequestListener<String, GlideDrawable>() {
                                @Override
                                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                    pageloader.setVisibility(View.GONE);
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                    pageloader.setVisibility(View.GONE);
                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    options.inJustDecodeBounds = true;
                                    BitmapFactory.decodeFile(listPage.get(j+1).getNewPath(), options);
                                    listPage.get(j+1).setWidth(options.outWidth);
                                    listPage.get(j+1).setHeight(options.outHeight);
                                    if (listPage.get(j+1).getWidth() < width*72 || listPage.get(j+1).getHeight() < height*72) {
                                        warningBtn.setVisibility(View.VISIBLE);
                                        listPage.get(j+1).setLowRes(true);
                                    }
                                    return false;
                                }
                            })
                            .error(R.drawable.brokenimage)
                            .into(image);
                } else if (listPage.get(i + 1).getOriginal().length() > 0) {
                    File file = new File(listPage.get(i+1).getOriginal());
                    Glide.with(this).load(listPage.get(i+1).getOriginal())
                            .signature(new StringSignature(file.length() + "@" + file.lastModified()))
                            .listener(new RequestListener<String, GlideDrawable>() {
                                @Override
                                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                    pageloader.setVisibility(View.GONE);
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                    pageloader.setVisibility(View.GONE);
                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    options.inJustDecodeBounds = true;
                                    BitmapFactory.decodeFile(listPage.get(j+1).getOriginal(), options);
                                    listPage.get(j+1).setWidth(options.outWidth);
                                    listPage.get(j+1).setHeight(options.outHeight);
                                    if (listPage.get(j+1).getWidth() < width*72 || listPage.get(j+1).getHeight() < height*72) {
                                        warningBtn.setVisibility(View.VISIBLE);
                                        listPage.get(j+1).setLowRes(true);
                                    }
                                    return false;
                                }
                            })
                            .error(R.drawable.brokenimage)
                            .into(image);
                } else {
                    image.setImageResource(R.drawable.ic_photo_icon);
                    image.setScaleType(ImageView.ScaleType.CENTER);
                    pageloader.setVisibility(View.GONE);
                }
            }
        } else {
            // Same steps as above, with the back page, which is the last entry, left out of the
            // grid.
            for (int i = 0; i < listPage.size() - 2; i++) {
                final int j = i;
                final ImageView image = mGrid.getChildAt(i).findViewById(R.id.pageimage);
                final ImageView warningBtn = mGrid.getChildAt(i).findViewById(R.id.warningicon);
                warningBtn.setVisibility(View.GONE);
                final ProgressBar pageloader = mGrid.getChildAt(i).findViewById(R.id.pageloader);
                pageloader.setVisibility(View.VISIBLE);
                listPage.get(i+1).setLowRes(false);
                if (listPage.get(i + 1).getNewPath().length() > 0) {
                    File file = new File(listPage.get(i+1).getNewPath());
                    Glide.with(this).load(listPage.get(i+1).getNewPath())
                            .signature(new StringSignature(file.length() + "@" + file.lastModified()))
                            .listener(new RequestListener<String, GlideDrawable>() {
                                @Override
                                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                    pageloader.setVisibility(View.GONE);
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                    pageloader.setVisibility(View.GONE);
                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    options.inJustDecodeBounds = true;
                                    BitmapFactory.decodeFile(listPage.get(j+1).getNewPath(), options);
                                    listPage.get(j+1).setWidth(options.outWidth);
                                    listPage.get(j+1).setHeight(options.outHeight);
                                    if (listPage.get(j+1).getWidth() < width*72 || listPage.get(j+1).getHeight() < height*72) {
                                        warningBtn.setVisibility(View.VISIBLE);
                                        listPage.get(j+1).setLowRes(true);
                                    }
                                    return false;
                                }
                            })
                            .error(R.drawable.brokenimage)
                            .into(image);
                } else if (listPage.get(i + 1).getOriginal().length() > 0) {
                    File file = new File(listPage.get(i+1).getOriginal());
                    Glide.with(this).load(listPage.get(i+1).getOriginal())
                            .signature(new StringSignature(file.length() + "@" + file.lastModified()))
                            .listener(new RequestListener<String, GlideDrawable>() {
                                @Override
                                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                    pageloader.setVisibility(View.GONE);
                                    return false;
                                }
                                @Override
                                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                    pageloader.setVisibility(View.GONE);
                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    options.inJustDecodeBounds = true;
                                    BitmapFactory.decodeFile(listPage.get(j+1).getOriginal(), options);
                                    listPage.get(j+1).setWidth(options.outWidth);
                                    listPage.get(j+1).setHeight(options.outHeight);
                                    if (listPage.get(j+1).getWidth() < width*72 || listPage.get(j+1).getHeight() < height*72) {
                                        warningBtn.setVisibility(View.VISIBLE);
                                        listPage.get(j+1).setLowRes(true);
                                    }
                                    return false;
                                }
                            })
                            .error(R.drawable.brokenimage)
                            .into(image);
                } else {
                    image.setImageResource(R.drawable.ic_photo_icon);
                    image.setScaleType(ImageView.ScaleType.CENTER);
                    pageloader.setVisibility(View.GONE);
                }
            }
        }
    }
    /**
     * Applies the frame margin to every grid page image. It waits for the first cell's layout
     * through post, so it needs at least one grid cell.
     */
    public void SetFrame() {
        AspectRatioLayout pageaspect = mGrid.getChildAt(0).findViewById(R.id.pageaspect);
        pageaspect.post(new Runnable() {
            @Override
            public void run() {
                // This local width is the first cell's pixel width and hides the album width field
                // inside run.
                int width = pageaspect.getMeasuredWidth();
                // Integer division runs before the multiply. For example, a 517-px cell with
                // frameSize 10 gives 5*10 = 50 px, and any cell narrower than 100 px gives 0.
                int frame = width/100*frameSize;
                // One LayoutParams object is shared by all page images, with the same margin on
                // all four sides.
                FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
                imageParams.setMargins(frame,frame,frame,frame);
                if (back==0) {
                    // Uses the same bounds as Populate for each layout.
                    for (int i = 0; i < listPage.size() - 1; i++) {
                        ImageView image = mGrid.getChildAt(i).findViewById(R.id.pageimage);
                        image.setLayoutParams(imageParams);
                    }
                } else {
                    for (int i = 0; i < listPage.size() - 2; i++) {
                        ImageView image = mGrid.getChildAt(i).findViewById(R.id.pageimage);
                        image.setLayoutParams(imageParams);
                    }
                }
            }
        });
    }

    /**
     * Serializes the whole editor state into a fresh JSON object and replaces info.alb with it.
     */
    public void Save() {
        JSONObject obj = new JSONObject();
        JSONArray pages = new JSONArray();
        try {
            obj.put("framesize",frameSize);
            obj.put("albumid",albumId);
            // Takes the name straight from the editor text.
            obj.put("name",nameEditorView.getText());
            obj.put("typeid",typeid);
            obj.put("pagecount",pagecount);
            obj.put("height",height);
            obj.put("width",width);
            obj.put("aspectwidth",widthAspect);
            obj.put("aspectheight",heightAspect);
            obj.put("coveraspectwidth",coverWidthAspect);
            obj.put("coveraspectheight",coverHeightAspect);
            obj.put("depth",depth);
            obj.put("type",type);
            obj.put("back",back);
            obj.put("side",sideThumb);
            // Date.toString output, in the device's default time zone.
            obj.put("date", Calendar.getInstance().getTime().toString());
            if (back==0) {
                // Writes the same number of pages that onCreate read for this back value.
                for (int i = 0; i < pagecount-1; i++){
                    JSONObject page = new JSONObject();
                    page.put("original",listPage.get(i).getOriginal());
                    page.put("thumb",listPage.get(i).getThumb());
                    page.put("new",listPage.get(i).getNewPath());
                    pages.put(page);
                }
            } else {
                for (int i = 0; i < pagecount; i++){
                    JSONObject page = new JSONObject();
                    page.put("original",listPage.get(i).getOriginal());
                    page.put("thumb",listPage.get(i).getThumb());
                    page.put("new",listPage.get(i).getNewPath());
                    pages.put(page);
                }
            }
            obj.put("pages", pages);
            String path = storage.getExternalStorageDirectory() + File.separator + "Alboom";
            String albumDir = path +  File.separator + "albm" + albumId;
            // The file is deleted and then recreated. If a JSON put failed earlier, the throw
            // skips both calls and the old file stays.
            storage.deleteFile(albumDir + File.separator + "info.alb");
            storage.createFile(albumDir + File.separator + "info.alb", obj.toString());
        } catch (JSONException e) {
            // Errors are only logged.
            e.printStackTrace();
        }
    }
    /**
     * Refuses to run when external storage has 80 MB or less free. Otherwise it shows an
     * uncancelable progress dialog and, on a worker thread, makes sure each page has a print-size
     * file. It then rebuilds each thumbnail, saves, records the album id in alboom.alb and opens
     * AlbumViewer.
     */
    public void Done() {
        if (storage.getFreeSpace(storage.getExternalStorageDirectory(),SizeUnit.MB) <= 80) {
            new AlertDialog.Builder(AlbumEditor.this)
                    .setMessage("Мало свободного место на диске")
                    .setPositiveButton("OK", null)
                    .show();
        } else {
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage("Подготовка альбома");
            progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progress.setIndeterminate(false);
            progress.setCancelable(false);
            // The maximum is the page count. Progress is set to i after each page, so it ends at
            // size-1 before the dialog is dismissed.
            progress.setMax(listPage.size());
            progress.setProgress(0);
            progress.show();
            // Decoding and writing run off the UI thread. The dialog cannot be cancelled while the
            // thread reads and writes listPage and sideThumb.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < listPage.size(); i++) {
                        Bitmap thumbimage;
                        int Min = 111111111;
                        int Max = 999999999;
                        Random randomNum = new Random();
                        // The random base name ranges from 111111111 to 1111111109 and is shared
                        // by this page's jpg, thumb and side files.
                        int name = Min + randomNum.nextInt(Max);
                        // Pages that were never cropped are now cut from their original.
                        if (listPage.get(i).getNewPath().isEmpty()) {
                            if (i==0) {
                                // Cover export width includes the spine: (depth/10 + width)*118 by
                                // height*118. For example, width 20, height 15 and depth 10 give
                                // 2478 by 1770 px. extractThumbnail then centre-crops the sampled
                                // bitmap to exactly that size.
                                Bitmap bm = decodeSampledBitmap(listPage.get(i).getOriginal(),((depth/10)+width)*118,height*118);
                                storage.createFile(storage.getExternalStorageDirectory() + File.separator + "Alboom"
                                    + File.separator + "albm" + albumId + File.separator + name +".jpg",ThumbnailUtils.extractThumbnail(bm, ((depth/10)+width)*118, height*118));
                                listPage.get(i).setNewPath(storage.getExternalStorageDirectory() + File.separator + "Alboom"
                                        + File.separator + "albm" + albumId + File.separator + name +".jpg");
                                bm.recycle();
                            } else {
                                // Inner and back pages export at width*118 by height*118, for
                                // example 2360 by 1770 px.
                                Bitmap bm = decodeSampledBitmap(listPage.get(i).getOriginal(),width*118,height*118);
                                storage.createFile(storage.getExternalStorageDirectory() + File.separator + "Alboom"
                                        + File.separator + "albm" + albumId + File.separator + name +".jpg",ThumbnailUtils.extractThumbnail(bm, width*118, height*118));
                                listPage.get(i).setNewPath(storage.getExternalStorageDirectory() + File.separator + "Alboom"
                                        + File.separator + "albm" + albumId + File.separator + name +".jpg");
                                bm.recycle();
                            }
                        }
                        // Any previous thumbnail is deleted first, so each export leaves one
                        // thumbnail per page.
                        if (!listPage.get(i).getThumb().isEmpty()) {
                            storage.deleteFile(listPage.get(i).getThumb());
                            listPage.get(i).setThumb("");
                        }
                        if (i == 0) {
                            if (back==1) {
                                Matrix matrix = new Matrix();
                                matrix.postRotate(-90);
                                // Scales the cover export to 400 px wide and 400*coverHeightAspect
                                // tall. For example, an aspect of 0.75 gives 300 px.
                                thumbimage = Bitmap.createScaledBitmap(ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(listPage.get(i).getNewPath()), ((depth/10)+width)*118, height * 118), 400, (int) (400 * coverHeightAspect), true);
                                // Remap turns the spine share into thumbnail pixels. For example,
                                // depth 10 and width 20 give 1/20 of 400, which is 20 px, so this
                                // front part keeps columns 20 to 399.
                                Bitmap right = Bitmap.createBitmap(thumbimage,(int)Remap(depth/10,0,width,0,400),0, thumbimage.getWidth()-(int)Remap(depth/10,0,width,0,400), thumbimage.getHeight());
                                // The left strip is the spine. postRotate(-90) turns it a quarter
                                // turn counterclockwise as it is cut out.
                                Bitmap side = Bitmap.createBitmap(thumbimage,0,0, (int)Remap(depth/10,0,width,0,400), thumbimage.getHeight(), matrix, true);
                                thumbimage.recycle();
                                storage.createFile(storage.getExternalStorageDirectory() + File.separator + "Alboom"
                                        + File.separator + "albm" + albumId + File.separator + name +"thumb.jpg",right);
                                storage.createFile(storage.getExternalStorageDirectory() + File.separator + "Alboom"
                                        + File.separator + "albm" + albumId + File.separator + name +"side.jpg",side);
                                listPage.get(i).setThumb(storage.getExternalStorageDirectory() + File.separator + "Alboom"
                                        + File.separator + "albm" + albumId + File.separator + name +"thumb.jpg");
                                // Stored so that the Save after the loop writes it under "side".
                                sideThumb = storage.getExternalStorageDirectory() + File.separator + "Alboom"
                                        + File.separator + "albm" + albumId + File.separator + name +"side.jpg";
                                right.recycle();
                                side.recycle();
                            } else {
                                // Without a spine, the cover thumbnail is the cover scaled to 400
                                // by 400*heightAspect with no frame.
                                thumbimage = Bitmap.createScaledBitmap(ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(listPage.get(i).getNewPath()), width * 118, height * 118), 400, (int) (400 * heightAspect), true);
                                storage.createFile(storage.getExternalStorageDirectory() + File.separator + "Alboom"
                                        + File.separator + "albm" + albumId + File.separator + name +"thumb.jpg",thumbimage);
                                listPage.get(i).setThumb(storage.getExternalStorageDirectory() + File.separator + "Alboom"
                                        + File.separator + "albm" + albumId + File.separator + name +"thumb.jpg");
                                thumbimage.recycle();
                            }
                        }  else {
                            // The back page of an album with back 1 gets a plain scaled thumbnail
                            // with no frame.
                            if (back==1 && (i==listPage.size()-1)) {
                                thumbimage = Bitmap.createScaledBitmap(ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(listPage.get(i).getNewPath()), width * 118, height * 118), 400, (int) (400 * heightAspect), true);
                                storage.createFile(storage.getExternalStorageDirectory() + File.separator + "Alboom"
                                        + File.separator + "albm" + albumId + File.separator + name +"thumb.jpg",thumbimage);
                                listPage.get(i).setThumb(storage.getExternalStorageDirectory() + File.separator + "Alboom"
                                        + File.separator + "albm" + albumId + File.separator + name +"thumb.jpg");
                                thumbimage.recycle();
                            } else {
                                // Inner pages are drawn onto a white canvas of 400 by
                                // 400*heightAspect px.
                                Bitmap thumb = Bitmap.createBitmap(400, (int) (400 * heightAspect), Bitmap.Config.ARGB_8888);
                                thumbimage = Bitmap.createScaledBitmap(ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(listPage.get(i).getNewPath()), width * 118, height * 118), 400, (int) (400 * heightAspect), true);
                                Paint paint = new Paint();
                                paint.setColor(Color.WHITE);
                                paint.setStyle(Paint.Style.STROKE);
                                // Stroke width is thumbnail width/100*frameSize*2. For example,
                                // 400 px and frameSize 10 give 80 px; the stroke is centred on
                                // each edge line, so 40 px of it lands on the canvas.
                                paint.setStrokeWidth((thumbimage.getWidth()/100*frameSize)*2);
                                Canvas canvas = new Canvas(thumb);
                                canvas.drawColor(Color.WHITE);
                                // The image is inset frameSize percent on each side. For example,
                                // a 400 by 300 canvas with frameSize 10 gets 40 px left and right
                                // and 30 px top and bottom.
                                canvas.drawBitmap(thumbimage, new Rect(0, 0, thumbimage.getWidth(), thumbimage.getHeight()),
                                        new Rect(canvas.getWidth() / 100 * frameSize, canvas.getHeight() / 100 * frameSize,
                                                canvas.getWidth() - canvas.getWidth() / 100 * frameSize, canvas.getHeight() - canvas.getHeight() / 100 * frameSize), null);
                                // The two white strokes cover the top and bottom edges. The sides
                                // show the white background.
                                canvas.drawLine(0, 0, canvas.getWidth(), 0, paint);
                                canvas.drawLine(0, canvas.getHeight(), canvas.getWidth(), canvas.getHeight(), paint);
                                storage.createFile(storage.getExternalStorageDirectory() + File.separator + "Alboom"
                                        + File.separator + "albm" + albumId + File.separator + name + "thumb.jpg", thumb);
                                listPage.get(i).setThumb(storage.getExternalStorageDirectory() + File.separator + "Alboom"
                                        + File.separator + "albm" + albumId + File.separator + name + "thumb.jpg");
                                thumb.recycle();
                                thumbimage.recycle();
                            }
                        }
                        // Progress counts from 0, so page i sets progress to i.
                        progress.setProgress(i);
                    }
                    // This Save records each page's new and thumb paths and the spine path, then
                    // alboom.alb receives the album id as plain text at the storage root.
                    Save();
                    storage.createFile(storage.getExternalStorageDirectory() + File.separator
                            + "alboom.alb", albumId + "");
                    progress.dismiss();
                    Intent viewerIntent = new Intent(AlbumEditor.this, AlbumViewer.class);
                    viewerIntent.putExtra("albumid", albumId);
                    // Here name is the album title field again, because the loop's int name is out
                    // of scope.
                    viewerIntent.putExtra("albumname", name);
                    startActivity(viewerIntent);
                }
            }).start();
        }
    }
    /**
     * Decodes the file reduced by a power of two, so a source larger than the request comes out at
     * least as large as the request on both sides. The first pass reads only the bounds, and the
     * second decodes pixels.
     */
    public static Bitmap decodeSampledBitmap(String res,int reqWidth, int reqHeight) {

        // Read the image size without decoding it in memory
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(res ,options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Read the image as a sampled size
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(res, options);
    }
    /**
     * Example: an 8000 by 6000 source with a 2000 by 1500 request gives halves of 4000 by 3000, so
     * the factor goes to 2, then to 4 (2000 by 1500 still fits), and stops at 4. A source no
     * larger than the request returns 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight){
        // Original image size
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            // Half of the original image size
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // Calculate the largest inSampleSize value that is a power of 2 AND keeps both
            // height and width larger than the requested one.
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Cuts the centred square whose side is the shorter dimension. For example, 1200 by 800 starts
     * at x = 600-400 = 200 and is 800 by 800. The input is recycled, so the caller must not use it
     * afterwards.
     */
    public Bitmap croppedBitmap(Bitmap originalBitmap){
        Bitmap dstBmp;
        if (originalBitmap.getWidth() >= originalBitmap.getHeight()){

            dstBmp = Bitmap.createBitmap(
                    originalBitmap,
                    originalBitmap.getWidth()/2 - originalBitmap.getHeight()/2,
                    0,
                    originalBitmap.getHeight(),
                    originalBitmap.getHeight()
            );

        }else{

            dstBmp = Bitmap.createBitmap(
                    originalBitmap,
                    0,
                    originalBitmap.getHeight()/2 - originalBitmap.getWidth()/2,
                    originalBitmap.getWidth(),
                    originalBitmap.getWidth()
            );
        }
        originalBitmap.recycle();
        return dstBmp;
    }
    @Override
    public void onBackPressed() {
        // An expanded settings sheet is collapsed first, and only a second back press asks to
        // close.
        if (bottomSheetBehavior.getState()==BottomSheetBehavior.STATE_EXPANDED) {bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);}
        else {
            new AlertDialog.Builder(this)
                    .setMessage("Закрыть редактор?")
                    .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Closes without calling Save, so only changes already saved by
                            // earlier Save calls remain in info.alb.
                            finish();
                        }
                    })
                    .setNegativeButton("Нет", null)
                    .show();
        }
    }
    /**
     * Handles drag events for page views and the two scroll zones. Entering a view records its id
     * as dropPosition and starts or stops auto-scroll, dropping on a page id swaps two listPage
     * entries and repopulates, and the hidden source view is shown again when the drag ends.
     */
    class DragListener implements View.OnDragListener {
        @SuppressLint("ResourceType")
        @Override
        public boolean onDrag(View v, DragEvent event) {
            // Local state is the dragged page view, passed by LongPressListener through startDrag.
            View view = (View) event.getLocalState();
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    break;
                case DragEvent.ACTION_DRAG_ENTERED:
                    // The last view entered wins, including the scroll zones. The swap on drop
                    // reads this value.
                    dropPosition = v.getId();
                    // 999 and 888 are the top and bottom scroll zones
                    if (v.getId() == 999){
                        startScrolling(mScrollView.getScrollY(),0);
                        break;
                    }
                    if (v.getId() == 888) {
                        // The target lies past the end of the content. Smooth scrolling stops at
                        // the ScrollView's maximum scroll.
                        startScrolling(mScrollView.getScrollY(),mScrollView.getBottom()+mGrid.getBottom());
                    }
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    // Leaving either zone cancels the auto-scroll.
                    if (v.getId() == 888) stopScrolling();
                    if (v.getId() == 999) stopScrolling();
                    break;
                case DragEvent.ACTION_DROP:
                    // Only a drop on a view whose id is a valid list index swaps. For example,
                    // dragging grid cell id 3 onto the cover (id 0) exchanges entries 3 and 0, and
                    // Populate redraws both.
                    if (v.getId()>=0 && v.getId()<listPage.size()) {
                        Collections.swap(listPage, dragPosition, dropPosition);
                        Populate();
                    }
                    // The drag source was hidden when the drag began and is shown again here.
                    view.setVisibility(View.VISIBLE);
                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                    // When no view accepted the drop, the hidden source is restored. This case
                    // then falls through to default, which only breaks.
                    if (!event.getResult()) {
                        view.setVisibility(View.VISIBLE);
                    }
                default:
                    break;
            }
            // Returning true for every event, including DRAG_STARTED, keeps each view receiving
            // the rest of the drag.
            return true;
        }
    }
    /**
     * Starts a drag from a page view. The view itself is the local state, it is hidden as the drag
     * begins, and its id becomes dragPosition for the swap on drop.
     */
    class LongPressListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View view) {
            // The clip is empty; the page travels through the local state instead.
            ClipData data = ClipData.newPlainText("", "");
            View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
            view.startDrag(data, shadowBuilder, view, 0);
            // Hidden only after the shadow builder has the view, so the shadow shows the page.
            view.setVisibility(View.INVISIBLE);
            dragPosition = view.getId();
            return true;
        }
    }
    /**
     * The duration is one third of a millisecond per pixel; for example, 900 px takes 300 ms.
     * Equal positions return at once.
     */
    private void startScrolling(int from, int to) {
        if (from == to) { return; }

        // an animation already in progress is left running
        if (scrollAnimator == null) {
            mIsScrolling.set(true);
            scrollAnimator = new ValueAnimator();
            scrollAnimator.setInterpolator(new LinearInterpolator());
            scrollAnimator.setDuration( Math.abs(to-from)/3 );
            scrollAnimator.setIntValues(from, to);

            scrollAnimator.addUpdateListener( new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate( ValueAnimator valueAnimator ) {
                    // On each frame the ScrollView is asked to smooth scroll to the animated
                    // value.
                    mScrollView.smoothScrollTo( 0, ( int ) valueAnimator.getAnimatedValue() );
                }
            } );
            scrollAnimator.addListener( new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd( Animator animation ) {
                    mIsScrolling.set(false);
                    scrollAnimator = null;
                }
            } );

            scrollAnimator.start();
        }
    }



    /**
     * Cancelling lets the end listener clear scrollAnimator, so the next zone entry can start a
     * new scroll.
     */
    private void stopScrolling() {
        if ( scrollAnimator != null ) {
            scrollAnimator.cancel();
        }
    }



    /**
     * Maps Value linearly from the range from1 to to1 onto the range from2 to to2. For example,
     * Remap(5, 0, 10, 0, 400) is 200, and equal from1 and to1 divide by zero, which in float math
     * gives infinity or NaN.
     */
    public float Remap(float Value, float from1, float to1, float from2, float to2) {
        return (Value - from1) / (to1 - from1) * (to2 - from2) + from2;
    }
}
