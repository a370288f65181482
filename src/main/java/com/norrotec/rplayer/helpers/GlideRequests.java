/*
 * Extends Glide's RequestManager so that its builder factories return GlideRequest and its
 * configuration methods return GlideRequests for chaining. as is the one place here where new
 * GlideRequest builders are constructed. asDrawable, and through it several load overloads, go
 * through as directly. Other methods cast the superclass result, which works because
 * RequestManager creates its builders through as. Default options passed to setRequestOptions are
 * turned into GlideOptions before they are stored.
 */
package com.norrotec.rplayer.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.File;
import java.net.URL;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;

public class GlideRequests extends RequestManager { 
    public GlideRequests(com.bumptech.glide.Glide glide, Lifecycle lifecycle,
                  RequestManagerTreeNode requestManagerTreeNode, Context context) {
        super(glide, lifecycle, requestManagerTreeNode, context);
    }

    @Override
    public GlideRequests addDefaultRequestListener(RequestListener<Object> requestListener) {
        super.addDefaultRequestListener(requestListener);
        return this;
    }

    @Override
    public synchronized GlideRequests applyDefaultRequestOptions(RequestOptions options) {
        super.applyDefaultRequestOptions(options);
        return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <ResourceType> GlideRequest<ResourceType> as(Class<ResourceType> resourceClass) {
        // Overriding this makes the manager's builder methods produce GlideRequest. It passes this
        // manager, so each request is bound to the manager's lifecycle.
        return new GlideRequest<>(this.glide, this, resourceClass, this.context);
    }

    @Override
    public GlideRequest<Bitmap> asBitmap() {
        return (GlideRequest<Bitmap>) super.asBitmap();
    }

    @Override
    public GlideRequest<Drawable> asDrawable() {
        return (GlideRequest<Drawable>) as(Drawable.class);
    }

    public GlideRequest<File> asFile() {
        // File results have memory caching switched off on top of the plain File builder.
        return (GlideRequest<File>) as(File.class).apply(RequestOptions.skipMemoryCacheOf(true));
    }

    @Override
    public GlideRequest<GifDrawable> asGif() {
        return (GlideRequest<GifDrawable>) super.asGif();
    }

    @Override
    public synchronized GlideRequests clearOnStop() {
        super.clearOnStop();
        return this;
    }

    public GlideRequest<File> download(Object model) {
        // Starts from downloadOnly, so the model loads with the download-only settings and is
        // delivered as a File.
        return (GlideRequest<File>) downloadOnly().load(model);
    }

    @Override
    public GlideRequest<File> downloadOnly() {
        return (GlideRequest<File>) super.downloadOnly();
    }

    public GlideRequest<Drawable> load(Bitmap bitmap) {
        // The load overloads that do not override the superclass go through asDrawable, so each of
        // them yields a Drawable request.
        return (GlideRequest<Drawable>) asDrawable().load(bitmap);
    }

    public GlideRequest<Drawable> load(Drawable drawable) {
        return (GlideRequest<Drawable>) asDrawable().load(drawable);
    }

    @Override
    public GlideRequest<Drawable> load(String string) {
        return (GlideRequest<Drawable>) super.load(string);
    }

    @Deprecated
    public GlideRequest<Drawable> load(URL url) {
        return (GlideRequest<Drawable>) asDrawable().load(url);
    }

    @Override
    public GlideRequest<Drawable> load(Uri uri) {
        return (GlideRequest<Drawable>) super.load(uri);
    }

    public GlideRequest<Drawable> load(File file) {
        return (GlideRequest<Drawable>) asDrawable().load(file);
    }

    public GlideRequest<Drawable> load(Integer resourceId) {
        return (GlideRequest<Drawable>) asDrawable().load(resourceId);
    }

    public GlideRequest<Drawable> load(byte[] model) {
        return (GlideRequest<Drawable>) asDrawable().load(model);
    }

    @Override
    public GlideRequest<Drawable> load(Object model) {
        return (GlideRequest<Drawable>) super.load(model);
    }

    public GlideRequests setDefaultRequestOptions(RequestOptions options) {
        // Holds this manager's lock while the options are replaced, the same lock the synchronized
        // applyDefaultRequestOptions and clearOnStop take.
        synchronized (this) {
            setRequestOptions(options);
        }
        return this;
    }

    @Override
    public void setRequestOptions(RequestOptions options) {
        // Options that are already GlideOptions are stored as they are. Any other RequestOptions
        // are applied onto a new GlideOptions, so the stored defaults always have that subtype.
        if (options instanceof GlideOptions) {
            super.setRequestOptions(options);
        } else {
            super.setRequestOptions(new GlideOptions().apply(options));
        }
    }
}
