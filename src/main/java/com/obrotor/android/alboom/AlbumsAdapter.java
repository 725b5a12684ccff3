/*
 * Binds each AlbumModel to an album_item row showing the title, type and formatted date, a frame
 * sized to the album's aspect ratio, and a cover loaded with Glide. Tapping the cover slides the
 * edit and delete buttons in or out. Edit opens AlbumEditor with the album id. Delete, after a
 * yes/no dialog, hands the row position to Albums.onDeleteClick, which rewrites storage and
 * installs a new adapter. The constructor stores the caller's list reference, so rows show
 * whatever the owning activity puts in it.
 */
package com.obrotor.android.alboom;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.StringSignature;
import com.github.florent37.viewanimator.AnimationListener;
import com.github.florent37.viewanimator.ViewAnimator;
import com.github.jimcoven.view.JCropImageView;
import com.takwolf.android.aspectratio.AspectRatioLayout;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class AlbumsAdapter extends RecyclerView.Adapter<AlbumsAdapter.ViewHolder> {

    private List<AlbumModel> data;
    private Context context;
    /**
     * Formats as day.month.year, a bar, then 24-hour hours:minutes, in the device's default
     * locale.
     */
    private DateFormat df = new SimpleDateFormat("dd.MM.yyyy | HH:mm");

    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * The inflated row root; its child views are looked up from it on every bind.
         */
        public LinearLayout item;

        public ViewHolder(LinearLayout v) {
            super(v);
            item = v;
        }
    }

    public AlbumsAdapter(List<AlbumModel> data, Context context) {
        this.data = data;
        this.context = context;
    }

    @Override
    public AlbumsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.album_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final ProgressBar loader = holder.item.findViewById(R.id.albums_itemloader);
        final ImageButton editBtn = holder.item.findViewById(R.id.albums_editbtn);
        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, AlbumEditor.class);
                // Passes the album's stored id, not the row position.
                intent.putExtra("albumid", data.get(position).getId());
                context.startActivity(intent);
            }
        });
        final ImageButton deleteBtn = holder.item.findViewById(R.id.albums_deletebtn);
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(context)
                        .setMessage("Удалить альбом?")
                        .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Deletion happens only when the adapter's context is Albums; with
                                // any other context, confirming does nothing.
                                if (context instanceof Albums) {
                                    ((Albums) context).onDeleteClick(position);
                                }
                            }
                        }).setNegativeButton("Нет", null).show();
            }
        });
        TextView title = holder.item.findViewById(R.id.albums_title);
        TextView type = holder.item.findViewById(R.id.albums_type);
        TextView date = holder.item.findViewById(R.id.albums_time);
        AspectRatioLayout aspect = holder.item.findViewById(R.id.albums_aspect);
        final JCropImageView image = holder.item.findViewById(R.id.albums_image);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The edit button's visibility decides the direction. On show, both buttons rise
                // 65dp while fading in, with delete finishing 100 ms after edit.
                if (editBtn.getVisibility() == View.GONE) {
                    editBtn.setVisibility(View.VISIBLE);
                    deleteBtn.setVisibility(View.VISIBLE);
                    ViewAnimator.animate(editBtn)
                            .dp().translationY(65, 0)
                            .alpha(0, 1)
                            .decelerate()
                            .duration(300)
                            .start();
                    ViewAnimator.animate(deleteBtn)
                            .dp().translationY(65, 0)
                            .alpha(0, 1)
                            .decelerate()
                            .duration(400)
                            .start();
                } else {
                    // On hide, each button is set GONE only when its animation stops, so it stays
                    // visible while sliding down.
                    ViewAnimator.animate(editBtn)
                            .dp().translationY(0, 65)
                            .alpha(1, 0)
                            .decelerate()
                            .duration(300)
                            .onStop(new AnimationListener.Stop() {
                                @Override
                                public void onStop() {
                                    editBtn.setVisibility(View.GONE);
                                }
                            })
                            .start();
                    ViewAnimator.animate(deleteBtn)
                            .dp().translationY(0, 65)
                            .alpha(1, 0)
                            .decelerate()
                            .duration(400)
                            .onStop(new AnimationListener.Stop() {
                                @Override
                                public void onStop() {
                                    deleteBtn.setVisibility(View.GONE);
                                }
                            })
                            .start();
                }
            }
        });
        title.setText(data.get(position).getTitle());
        type.setText(data.get(position).getType());
        date.setText(df.format(new Date(data.get(position).getDate())));
        // Sizes the frame to the model's width:height ratio, so the cropped cover keeps the
        // album's proportions.
        aspect.setAspectRatio((float)data.get(position).getWidthAspect(), (float) data.get(position).getHeightAspect());
        // An empty path means the first page has no image, so a centred placeholder is shown and
        // the spinner is hidden at once.
        if (data.get(position).getImage().length() > 0) {
            File file = new File(data.get(position).getImage());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The signature joins file size and last-modified time with "@". It changes whenever
            // the file is rewritten, so Glide does not reuse a cached cover after a page is
            // edited.
            Glide.with(context)
                    .load(data.get(position).getImage())
                    .signature(new StringSignature(file.length() + "@" + file.lastModified()))
                    .listener(new RequestListener<String, GlideDrawable>() {
                        // Both callbacks only hide the spinner. Returning false lets Glide still
                        // set the image or the brokenimage fallback.
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            loader.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            loader.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .error(R.drawable.brokenimage)
                    .into(image);
        } else {
            image.setImageResource(R.drawable.ic_photo_icon);
            image.setScaleType(ImageView.ScaleType.CENTER);
            loader.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
