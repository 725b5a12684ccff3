/*
 * Crops one photo for an album page and saves the crop as a JPEG in "Alboom/albm<albumId>" under
 * external storage, returning the saved file name to the caller. onCreate reads the photo path,
 * aspect ratio, target size, album id and optional existing image name from the intent extras and
 * loads the photo into the crop view. The Done button checks free space, starts the async save and
 * sets the result at once. The crop-complete listener then closes the activity on success, or
 * cancels the result and shows an error. Rotate and flip buttons change the image in the crop view
 * before it is saved.
 */
package com.obrotor.android.alboom;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.snatik.storage.Storage;
import com.snatik.storage.helpers.SizeUnit;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.util.Random;

public class ImageEditor extends AppCompatActivity {

    private CropImageView cropImageView;

    /**
     * The aspect extras are floats scaled by 100 and truncated, so 1.5 becomes 150 and 0.333
     * becomes 33.
     */
    private int widthAspect;
    private int heightAspect;
    /**
     * Width and height extras are multiplied by 118 to give the requested save size; 20 becomes
     * 2360.
     */
    private int width;
    private int height;
    private Storage storage;

    private int albumId;
    private int pageId;

    private String image;

    private String photo;
    private String path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_editor);

        storage = new Storage(getApplicationContext());
        path = storage.getExternalStorageDirectory() + File.separator + "Alboom";

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        // Every extra read here must be present with the type cast to; a missing Float or Integer
        // extra throws when it is unboxed.
        photo = (String) extras.get("photo");
        widthAspect = (int) ((Float) extras.get("waspect") * 100);
        heightAspect = (int) ((Float) extras.get("haspect") * 100);

        width = (Integer) extras.get("width");
        height = (Integer) extras.get("height");

        width=width*118;
        height=height*118;

        albumId = (Integer) extras.get("albumId");
        pageId = (Integer) extras.get("pageId");

        image = (String) extras.get("image");

        // nextInt(Max) returns 0 to 999999998, so the name is between 111111111 and 1111111109,
        // which still fits in an int.
        int Min = 111111111;
        int Max = 999999999;
        Random randomNum = new Random();
        final int name = Min + randomNum.nextInt(Max);

        cropImageView = findViewById(R.id.cropImageView);
        cropImageView.setAspectRatio(widthAspect, heightAspect);
        // The photo extra is an absolute file path, turned into a file URI for async loading.
        cropImageView.setImageUriAsync(Uri.parse("file://" + photo));

        cropImageView.setOnCropImageCompleteListener(new CropImageView.OnCropImageCompleteListener() {
            @Override
            public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {
                // The activity closes only when the async save has succeeded, so the result set by
                // Done is returned at that point. A failed save takes that result back and says so.
                if (result.isSuccessful()) {
                    finish();
                } else {
                    setResult(RESULT_CANCELED);
                    new AlertDialog.Builder(ImageEditor.this)
                            .setMessage("Невозможно сохранить")
                            .setPositiveButton("OK", null)
                            .show();
                }
            }

        });

        ImageButton doneBtn = findViewById(R.id.done_btn);
        doneBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Saving is refused when the free space on the Alboom path is 50 MB or less,
                // including exactly 50.
                if (storage.getFreeSpace(path, SizeUnit.MB) <= 50) {

                    new AlertDialog.Builder(ImageEditor.this)
                            .setMessage("Невозможно сохранить, освободите место на памяти")
                            .setPositiveButton("OK", null)
                            .show();

                } else {
                    // A non-empty image name saves over that existing file; otherwise the random
                    // number becomes a new ".jpg" name.
                    if (image.length() > 0) {
                        cropImageView.saveCroppedImageAsync(Uri.parse("file://" + storage.getExternalStorageDirectory() + File.separator + "Alboom" + File.separator + "albm" + albumId + File.separator + image), Bitmap.CompressFormat.JPEG, 100, width, height, CropImageView.RequestSizeOptions.SAMPLING);
                        Done(image);

                    } else {
                        cropImageView.saveCroppedImageAsync(Uri.parse("file://" + storage.getExternalStorageDirectory() + File.separator + "Alboom" + File.separator + "albm" + albumId + File.separator + name + ".jpg"), Bitmap.CompressFormat.JPEG, 100, width, height, CropImageView.RequestSizeOptions.SAMPLING);
                        // Only the bare file name goes back as the result; the caller is left to
                        // rebuild the folder from the album id.
                        Done(name + ".jpg");
                    }
                }

            }
        });

        ImageButton rotateBtn = findViewById(R.id.rotate_btn);
        rotateBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each press turns the image in the crop view by another 90 degrees.
                cropImageView.rotateImage(90);
            }
        });

        ImageButton flipBtn = findViewById(R.id.flip_btn);
        flipBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cropImageView.flipImageHorizontally();
            }
        });

        ImageButton flipvBtn = findViewById(R.id.flip_v_btn);
        flipvBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cropImageView.flipImageVertically();
            }
        });

        ImageView backBtn = findViewById(R.id.ie_backbtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

    /**
     * Only sets RESULT_OK with the "result" extra; it does not close the activity.
     */
    private void Done(String img) {

        Intent intent = new Intent();
        intent.putExtra("result", img);
        setResult(RESULT_OK, intent);

    }

    /**
     * Scales a bitmap to a width given in dp and keeps its aspect ratio. The density is rounded
     * first, so at density 2.625 (rounded to 3) 100 dp gives 300 px. A 600 by 400 bitmap then
     * gives a factor of 2 and a new height of 200.
     */
    public Bitmap resizeBitmap(Bitmap originalBitmap, int newWidthDp) {

        Float f = getResources().getDisplayMetrics().density;
        // Convert the dps to pixels
        int newWidth = newWidthDp * Math.round(f);

        int width       = originalBitmap.getWidth();
        int height      = originalBitmap.getHeight();

        // calculate the scale
        float scaleWidth = ((float) newWidth) / width;

        float factorImg = ((float) width) / newWidth;
        int newHeight = (int) (height / factorImg);

        float scaleHeight = ((float) newHeight) / height;

        // create a matrix for the manipulation
        Matrix matrix = new Matrix();
        // resize the bit map
        matrix.postScale(scaleWidth, scaleHeight);

        // recreate the new Bitmap
        Bitmap resizedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, width, height, matrix, true);
        // The caller's original bitmap is recycled here, unless it is the one returned, and must
        // not be used after this call.
        if (resizedBitmap != originalBitmap) originalBitmap.recycle();

        return resizedBitmap;

    }

}
