/*
 * Glide listener that switches an ImageView's layer type to suit each loaded drawable and clears
 * it on failure. Both callbacks return false, so Glide still applies the resource or error
 * drawable to the target itself.
 */
package com.norrotec.rplayer.helpers;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.target.ViewTarget;

public class UniversalImageListener implements RequestListener<Drawable> {

    @Override
    public boolean onLoadFailed(
            @Nullable GlideException e,
            Object model,
            @NonNull Target<Drawable> target,
            boolean isFirstResource) {
        if (target instanceof ViewTarget) {
            ImageView view = (ImageView) ((ViewTarget<?, ?>) target).getView();
            // Dropping the layer on failure means a view reused after a picture load doesn't stay
            // in software rendering.
            view.setLayerType(View.LAYER_TYPE_NONE, null);
        }

        return false;
    }

    @Override
    public boolean onResourceReady(
            @NonNull Drawable resource,
            @NonNull Object model,
            Target<Drawable> target,
            @NonNull DataSource dataSource,
            boolean isFirstResource) {
        if (target instanceof ViewTarget) {
            ImageView view = (ImageView) ((ViewTarget<?, ?>) target).getView();

            // Vector pictures need software rendering; everything else uses hardware layers
            if (resource instanceof PictureDrawable) {
                // The layer type is rechecked on every load, so a reused view switches back to a
                // hardware layer when its next image is not a picture.
                view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            } else {
                view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
        }

        return false;
    }
}
