package com.norrotec.rplayer.helpers;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import unnamed.ImageDataSource;
import unnamed.ImageLoadException;
import unnamed.ImageRequestListener;
import unnamed.LoadTarget;
import unnamed.ViewLoadTarget;

/**
 * Sets the target ImageView's layer type to suit the loaded drawable. Returning false lets the
 * loader go on with its default handling.
 */
public class UniversalImageListener implements ImageRequestListener<Drawable> {

    @Override
    public boolean onLoadFailed(
            @Nullable ImageLoadException e,
            Object model,
            @NonNull LoadTarget target,
            boolean isFirstResource) {
        if (target instanceof ViewLoadTarget) {
            // Assumes the target's view is an ImageView; any other view type throws
            // ClassCastException here.
            ImageView view = (ImageView) ((ViewLoadTarget) target).view;
            // Clears any software or hardware layer left from an earlier image.
            view.setLayerType(View.LAYER_TYPE_NONE, null);
        }

        return false;
    }

    @Override
    public boolean onResourceReady(
            @NonNull Drawable resource,
            @NonNull Object model,
            LoadTarget target,
            @NonNull ImageDataSource dataSource,
            boolean isFirstResource) {
        if (target instanceof ViewLoadTarget) {
            ImageView view = (ImageView) ((ViewLoadTarget) target).view;

            // Vector pictures need software rendering; everything else uses hardware layers
            if (resource instanceof PictureDrawable) {
                view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            } else {
                view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
        }

        return false;
    }
}
