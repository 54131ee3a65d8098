/*
 * Shows timestamped images in a RecyclerView as 300 by 300 center-cropped thumbnails loaded by
 * Picasso. An image with a URL is loaded and blurred with StackBlur, with a placeholder until it
 * arrives. An image without one is logged, reported through the registered ErrorCallback and shown
 * as the placeholder. The list passed in is kept by reference, so addImage and clearImages also
 * change the caller's list.
 */
package com.welvitor.parent.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.dradaria.infra.blur.StackBlur;
import com.dradaria.infra.locator.ServiceLocator;
import com.dradaria.infra.log.Logger;
import com.welvitor.parent.R;
import com.welvitor.shared.callback.ErrorCallback;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * ImageAdapter is a RecyclerView adapter implementation that contains images.
 */
public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ImageViewHolder> {

    private static final String logTag = ImageAdapter.class.getSimpleName();

    private Context context;
    private List<ImageItem> images;
    /**
     * No locale is passed here, so this formatter uses the default locale for 24-hour time
     * followed by day/month/year.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss dd/MM/yyyy");

    public ImageAdapter(Context context, List<ImageItem> images) {
        this.context = context;
        this.images = images;

    }

    @Override
    public int getItemCount() {
        return images != null ? images.size() : 0;
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return inflateViewHolder(viewGroup, viewType);
    }

    public void addImage(int position, ImageItem item) {
        images.add(position, item);
        notifyItemInserted(position);
    }

    @Override
    public void onBindViewHolder(ImageViewHolder imageViewHolder, int i) {
        bindImage(imageViewHolder, i);
    }

    public void bindImage(ImageViewHolder holder, int position) {
        ImageItem image = images.get(position);
        holder.timeView.setText(dateFormat.format(new Date(image.getTimestamp())));
        // TextUtils.isEmpty is true for a null URL as well as a zero-length one, so both take the
        // error path.
        if (TextUtils.isEmpty(image.getUrl())) {
            // The exception only carries the timestamp and URL into the log and the report. It is
            // never thrown, so binding carries on.
            IllegalArgumentException e = new IllegalArgumentException(
                    String.format("Image load failed for image timestamp %d url: %s",
                            image.getTimestamp(), image.getUrl())
            );
            Logger.errorWithCause(logTag, e, "Failed to render image");
            ServiceLocator.get(ErrorCallback.class).reportException(e);

            // The placeholder gets the same resize and crop as loaded images, so every row keeps
            // one size.
            Picasso.with(context)
                    .load(R.drawable.img_placeholder)
                    .resize(300, 300)
                    .centerCrop()
                    .into(holder.imageView);
        } else {
            // Picasso loads in the background and shows the placeholder meanwhile. Calling into()
            // on a recycled ImageView replaces any earlier request for that view, so a late image
            // does not land in the wrong row.
            Picasso.with(context)
                    .load(image.getUrl())
                    .placeholder(R.drawable.img_placeholder)
                    .resize(300, 300)
                    .centerCrop()
                    .transform(new Transformation() {

                        @Override
                        public Bitmap transform(Bitmap source) {
                            // The cropped bitmap is blurred with radius 16.
                            Bitmap blurred = StackBlur.blur(context, source, 16);
                            // A Picasso Transformation that returns a different bitmap must
                            // recycle its input. This depends on blur returning a new bitmap
                            // rather than the source.
                            source.recycle();

                            return blurred;
                        }

                        @Override
                        public String key() {
                            // Picasso adds this key to its cache key, so blurred results are
                            // cached apart from unblurred loads of the same URL at the same size.
                            return "blur";
                        }
                    })
                    .into(holder.imageView);
        }
    }

    public ImageViewHolder inflateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.image_item, viewGroup, false);
        ImageViewHolder viewHolder = new ImageViewHolder(v);

        return viewHolder;
    }

    public void clearImages() {
        images.clear();
        notifyDataSetChanged();
    }

    public class ImageViewHolder extends RecyclerView.ViewHolder {

        View itemView;
        TextView timeView;
        ImageView imageView;

        public ImageViewHolder(View view) {
            super(view);
            itemView = view;
            timeView = (TextView)view.findViewById(R.id.txt_time);
            imageView = (ImageView)view.findViewById(R.id.img_suspicious);
        }
    }
}
