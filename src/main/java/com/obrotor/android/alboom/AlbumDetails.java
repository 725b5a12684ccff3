/*
 * Shows the details of one album type chosen from a list, then turns the user's photo selection
 * into a new album project on external storage. onCreate parses the passed JSON array and list
 * position into response and albumId. It fills the gallery, texts and prices from that entry and
 * caches back and maxpage. The create button uses those two values to limit a photo picker, whose
 * result arrives in onActivityResult; that method stores selectedPhotos and calls CreateAlbum.
 * CreateAlbum reads the same entry again, writes albm<id>/info.alb, appends the id to the
 * albums.alb index and opens AlbumEditor with that id.
 */
package com.obrotor.android.alboom;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.maplejaw.library.PhotoPickActivity;
import com.snatik.storage.Storage;

import java.io.File;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumDetails extends AppCompatActivity {
    private TextView titleView;
    private TextView sizeView;
    private TextView descView;
    private LinearLayout galleryContainer;
    private TextView priceView;
    private TextView oldpriceView;
    /**
     * Position of the chosen entry inside response, not the entry's own "id" field;
     * AlbumSelectorActivity passes the card's list index here.
     */
    public int albumId;
    public JSONArray response;
    private Storage storage;
    /**
     * Cached in onCreate so the create button can set the picker limit without reading the JSON
     * again.
     */
    private int back;
    private int maxpage;
    /**
     * Set only in onActivityResult, right before CreateAlbum reads its size and items.
     */
    private List<String> selectedPhotos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_details);

        storage = new Storage(getApplicationContext());

        titleView = findViewById(R.id.select_album_title);
        descView = findViewById(R.id.description);
        priceView = findViewById(R.id.price);
        sizeView = findViewById(R.id.size);
        oldpriceView = findViewById(R.id.oldprice);
        // The OR keeps the existing paint flags and adds strike-through, so the old price is drawn
        // crossed out.
        oldpriceView.setPaintFlags(oldpriceView.getPaintFlags() |   Paint.STRIKE_THRU_TEXT_FLAG);
        galleryContainer = findViewById(R.id.album_detail_gallery);

        final Intent intent = this.getIntent();
        Bundle b = intent.getExtras();
        if(b!=null) {
            try {
                // The extra holds the whole array as a string, so it is parsed back into a
                // JSONArray here.
                response = new JSONArray(b.get("response").toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The cast unboxes the Integer position that the selector put under "id".
            albumId = (int) b.get("id");
        }

        ImageView backBtn = findViewById(R.id.ad_backbtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        try {
            LayoutInflater inflater = LayoutInflater.from(getBaseContext());
            // Each entry of the "photos" array is a file name appended to the uploads base URL,
            // and each one gets its own inflated item.
            for(int i = 0;i<response.getJSONObject(albumId).getJSONArray("photos").length();i++){
                // attachToRoot is false so the item gets the container's layout params but is only
                // added by the explicit addView below.
                FrameLayout item = (FrameLayout) inflater.inflate(R.layout.album_details_photoitem,  galleryContainer, false);
                ImageView photo = item.findViewById(R.id.photoitem);
                final ProgressBar loader = item.findViewById(R.id.photoitem_progress);
                String url = "http://photobook.example/app/uploads/albums/"+ response.getJSONObject(albumId).getJSONArray("photos").get(i);
                Glide.with(this)
                        .load(url)
                        .thumbnail(0.1f)
                        .listener(new RequestListener<String, GlideDrawable>() {
                            @Override
                            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                // Returning false leaves failure handling to Glide; the spinner
                                // stays visible because only the success callback hides it.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                // Hides only this item's spinner; returning false still lets Glide
                                // put the image into photo.
                                loader.setVisibility(View.GONE);
                                return false;
                            }
                        })
                        .placeholder(R.drawable.ic_placeholder)
                        .into(photo);
                galleryContainer.addView(item);
            }

            back = response.getJSONObject(albumId).getInt("back");
            maxpage = response.getJSONObject(albumId).getInt("maxpage");
            titleView.setText(response.getJSONObject(albumId).getString("name") + " - инфо");
            descView.setText(response.getJSONObject(albumId).getString("description"));
            // A "sale" of 0 means no discount, so only "price" is shown; otherwise "sale" is the
            // current price and "price" is shown struck through. Example: price "200000", sale
            // "150000" gives 150,000 сум with 200,000 сум crossed out, with grouping set by the
            // default locale.
            if(response.getJSONObject(albumId).getInt("sale") == 0) {
                oldpriceView.setVisibility(View.GONE);
                // The field is read as a string and parsed; a non-numeric value throws
                // NumberFormatException, which the JSONException catch does not handle.
                String price = NumberFormat.getInstance().format(Integer.parseInt(response.getJSONObject(albumId).getString("price")));
                priceView.setText(price + " сум");
            }else{
                String price = NumberFormat.getInstance().format(Integer.parseInt(response.getJSONObject(albumId).getString("sale")));
                priceView.setText(price + " сум");
                String oldprice = NumberFormat.getInstance().format(Integer.parseInt(response.getJSONObject(albumId).getString("price")));
                oldpriceView.setText(oldprice + " сум");
            }
            sizeView.setText(response.getJSONObject(albumId).getString("width")+"x"  + response.getJSONObject(albumId).getString("height") + "cm");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Button createBtn = findViewById(R.id.album_create);
        createBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent pickIntent = new Intent(AlbumDetails.this, PhotoPickActivity.class);
                // Without a back page one page fewer can be picked
                if(back == 0){
                    // Example: maxpage 20 and back 0 let the picker return at most 19 photos.
                    pickIntent.putExtra("max_pick_count", maxpage - 1);
                }else{
                    pickIntent.putExtra("max_pick_count", maxpage);
                }
                // The request code 1234 is the one onActivityResult matches.
                startActivityForResult(pickIntent, 1234);
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or missing data creates no album.
        if (resultCode == RESULT_OK && data != null) {
            switch (requestCode) {
                case 1234:
                    selectedPhotos = data.getStringArrayListExtra("select_photo_list");
                    CreateAlbum();
                    break;
            }
        }
    }
    private void CreateAlbum(){
        int Min = 111111;
        int Max = 999999;
        Random randomNum = new Random();
        // nextInt(Max) returns 0 to 999998, so id falls between 111111 and 1111109; it names the
        // project folder and is stored in the index.
        int id = Min + randomNum.nextInt(Max);
        JSONObject root = new JSONObject();
        JSONArray pages = new JSONArray();
        try {
            // Every new project starts with the name "Untitled"; type, size, page count and back
            // come from the chosen entry.
            root.put("name","Untitled");
            root.put("type", response.getJSONObject(albumId).getString("name"));
            root.put("typeid",response.getJSONObject(albumId).getInt("id"));
            root.put("albumid", id);
            root.put("width", response.getJSONObject(albumId).getInt("width"));
            root.put("height", response.getJSONObject(albumId).getInt("height"));
            root.put("depth", response.getJSONObject(albumId).getInt("depth"));
            root.put("pagecount",response.getJSONObject(albumId).getInt("maxpage"));
            root.put("back",response.getJSONObject(albumId).getInt("back"));
            root.put("aspectwidth", 1);
            root.put("framesize", 0);
            // Aspect values are relative to a width of 1 and truncated, not rounded, to two
            // decimals. Example: width 20 and height 30 give 1.5.
            double haspect = response.getJSONObject(albumId).getDouble("height") / response.getJSONObject(albumId).getDouble("width");
            haspect = Math.floor(haspect * 100) / 100;
            // The spine width (depth / 10) is added to the page width for the cover ratio.
            // Example: depth 20, width 20 and height 30 give a spine of 2 and 30 / 22 = 1.3636,
            // stored as 1.36.
            double spineWidth = response.getJSONObject(albumId).getDouble("depth") / 10;
            double coverhaspect = response.getJSONObject(albumId).getDouble("height") / (response.getJSONObject(albumId).getDouble("width") + spineWidth);
            coverhaspect = Math.floor(coverhaspect * 100) / 100;
            root.put("aspectheight", haspect);
            root.put("date", Calendar.getInstance().getTime().toString());
            root.put("coveraspectwidth",1);
            root.put("coveraspectheight", coverhaspect);

            // Exactly maxpage pages are written; the first selectedPhotos.size() pages get the
            // picked paths in pick order, the rest get an empty original, and picks beyond maxpage
            // are dropped. Example: maxpage 20 with 19 picks leaves the page at index 19 empty.
            for(int i = 0; i < response.getJSONObject(albumId).getInt("maxpage");i++){
                JSONObject page = new JSONObject();
                if(i < selectedPhotos.size()){
                    page.put("original", selectedPhotos.get(i));}else{
                    page.put("original", "");
                }

                // Every page starts with empty thumb and new values; only original is taken from
                // the selection.
                page.put("thumb", "");
                page.put("new", "");
                pages.put(page);
            }

            root.put("pages", pages);
            Log.v("json" , root.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // All projects live under an Alboom folder in external storage, each in its own albm<id>
        // subfolder.
        String path = storage.getExternalStorageDirectory() + File.separator +"Alboom";
        String albumDir = path + File.separator +"albm" + id;
        storage.createDirectory(albumDir);
        storage.createFile(albumDir + File.separator +"info.alb", root.toString());

        try {
            // The index is rewritten by reading, deleting, appending the id and creating it again.
            // A parse failure skips the append, but the project folder has already been written
            // and the editor still opens.
            JSONArray albumsJson = new JSONArray(storage.readTextFile(path + File.separator + "albums.alb"));
            storage.deleteFile(path + File.separator + "albums.alb");
            albumsJson.put(id);
            storage.createFile(path + File.separator + "albums.alb", albumsJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The editor receives only the numeric id, which matches the albm folder name created
        // above.
        Intent albumEditor = new Intent(this, AlbumEditor.class);
        albumEditor.putExtra("albumid", id);
        startActivity(albumEditor);
    }
}
