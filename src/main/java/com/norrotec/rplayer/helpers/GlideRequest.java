/*
 * Extends Glide's RequestBuilder so that its chained option calls return this subtype instead of
 * the base builder. Most methods call the superclass and cast the returned builder back. A few
 * write a specific Glide Option through set instead: disallowHardwareConfig, dontAnimate,
 * encodeFormat, encodeQuality, format, frame and timeout. The error(Object), thumbnail(List) and
 * varargs thumbnail overloads build extra builders from this one. New instances come from
 * GlideRequests.as, and getDownloadOnlyRequest copies this builder into a File-typed one.
 */
package com.norrotec.rplayer.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.CenterInside;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.resource.bitmap.Downsampler;
import com.bumptech.glide.load.resource.bitmap.BitmapEncoder;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.load.resource.bitmap.VideoDecoder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.model.stream.HttpGlideUrlLoader;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.util.Preconditions;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.resource.gif.GifOptions;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.TransitionOptions;

public class GlideRequest<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {
    /**
     * GlideRequests.as uses this to start a fresh builder tied to the given request manager, with
     * the output class as the transcode type.
     */
    public GlideRequest(com.bumptech.glide.Glide glide, RequestManager requestManager,
                 Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    /**
     * Copies another builder's settings while changing the output class, which is how
     * getDownloadOnlyRequest turns any builder into a File request.
     */
    public GlideRequest(Class<TranscodeType> transcodeClass, RequestBuilder<?> other) {
        super(transcodeClass, other);
    }

    @Override
    @SuppressWarnings("unchecked")
    public GlideRequest<File> getDownloadOnlyRequest() {
        // The copy starts from this builder's settings, and DOWNLOAD_ONLY_OPTIONS, inherited from
        // RequestBuilder, is applied on top so the copy targets a File.
        return new GlideRequest<>(File.class, this).apply(DOWNLOAD_ONLY_OPTIONS);
    }

    @Override
    public GlideRequest<TranscodeType> addListener(RequestListener<TranscodeType> listener) {
        // The raw cast restores the subtype that the superclass signature drops, and the same
        // pattern recurs through the file. Without it, a chained call would return a plain
        // RequestBuilder and the GlideRequest-only methods would stop being reachable.
        return (GlideRequest) super.addListener(listener);
    }

    @Override
    public GlideRequest<TranscodeType> apply(BaseRequestOptions<?> options) {
        return (GlideRequest<TranscodeType>) super.apply(options);
    }

    @Override
    public GlideRequest<TranscodeType> autoClone() {
        return (GlideRequest) super.autoClone();
    }

    public GlideRequest<TranscodeType> centerCrop() {
        return (GlideRequest) super.centerCrop();
    }

    public GlideRequest<TranscodeType> centerInside() {
        return (GlideRequest) super.centerInside();
    }

    public GlideRequest<TranscodeType> circleCrop() {
        return (GlideRequest) super.circleCrop();
    }

    @Override
    public GlideRequest<TranscodeType> clone() {
        // Gives an independent copy; error(Object) relies on this so that changing the error
        // request leaves this builder untouched.
        return (GlideRequest) super.clone();
    }

    @Override
    public GlideRequest<TranscodeType> decode(Class<?> resourceClass) {
        return (GlideRequest) super.decode(resourceClass);
    }

    public GlideRequest<TranscodeType> disallowHardwareConfig() {
        // Writes the downsampler option directly, so bitmaps decoded for this request are not
        // allowed a hardware config.
        return (GlideRequest) this.set(Downsampler.ALLOW_HARDWARE_CONFIG, false);
    }

    @Override
    public GlideRequest<TranscodeType> diskCacheStrategy(DiskCacheStrategy strategy) {
        return (GlideRequest) super.diskCacheStrategy(strategy);
    }

    public GlideRequest<TranscodeType> dontAnimate() {
        // Sets the GIF option that turns animation off for this request.
        return (GlideRequest) this.set(GifOptions.DISABLE_ANIMATION, true);
    }

    @Override
    public GlideRequest<TranscodeType> dontTransform() {
        return (GlideRequest) super.dontTransform();
    }

    @Override
    public GlideRequest<TranscodeType> downsample(DownsampleStrategy strategy) {
        return (GlideRequest) super.downsample(strategy);
    }

    public GlideRequest<TranscodeType> encodeFormat(Bitmap.CompressFormat format) {
        // A null format throws here instead of being stored as the option value.
        if (format == null) {
            throw new NullPointerException("Argument must not be null");
        }
        return (GlideRequest) this.set(BitmapEncoder.COMPRESSION_FORMAT, format);
    }

    public GlideRequest<TranscodeType> encodeQuality(int quality) {
        // The quality is stored as given, with no range check at this point.
        return (GlideRequest) this.set(BitmapEncoder.COMPRESSION_QUALITY, quality);
    }

    @Override
    public GlideRequest<TranscodeType> error(RequestBuilder<TranscodeType> errorBuilder) {
        return (GlideRequest) super.error(errorBuilder);
    }

    public GlideRequest<TranscodeType> error(Object model) {
        // A null model clears any error request. Otherwise a clone of this request is built with
        // its own error and thumbnail builders removed, pointed at the model, and used as the
        // error request. The fallback load therefore reuses this request's options without
        // carrying this request's error or thumbnail chains.
        return (GlideRequest) (model == null ?
                this.error((RequestBuilder) null) :
                this.error(this.clone().error((RequestBuilder) null).thumbnail((RequestBuilder) null).load(model)));
    }

    @Override
    public GlideRequest<TranscodeType> error(int resourceId) {
        return (GlideRequest) super.error(resourceId);
    }

    @Override
    public GlideRequest<TranscodeType> error(Drawable drawable) {
        return (GlideRequest) super.error(drawable);
    }

    @Override
    public GlideRequest<TranscodeType> fallback(int resourceId) {
        return (GlideRequest) super.fallback(resourceId);
    }

    @Override
    public GlideRequest<TranscodeType> fallback(Drawable drawable) {
        return (GlideRequest) super.fallback(drawable);
    }

    public GlideRequest<TranscodeType> fitCenter() {
        return (GlideRequest) super.fitCenter();
    }

    public GlideRequest<TranscodeType> format(DecodeFormat format) {
        // The null check comes first, so neither option can be written with a null value.
        Preconditions.checkNotNull(format);
        // The same format goes to both the bitmap downsampler option and the GIF option, so still
        // images and GIF frames decode with the same format.
        return (GlideRequest) this.set(Downsampler.DECODE_FORMAT, format)
                .set(GifOptions.DECODE_FORMAT, format);
    }

    public GlideRequest<TranscodeType> frame(long frameTimeMicros) {
        // Selects the frame VideoDecoder extracts, given in microseconds as the parameter name
        // states.
        return (GlideRequest) this.set(VideoDecoder.TARGET_FRAME, frameTimeMicros);
    }

    @Override
    public GlideRequest<TranscodeType> listener(RequestListener<TranscodeType> listener) {
        return (GlideRequest) super.listener(listener);
    }

    @Deprecated
    @Override
    public GlideRequest<TranscodeType> load(URL url) {
        return (GlideRequest) super.load(url);
    }

    @Override
    public GlideRequest<TranscodeType> load(Bitmap bitmap) {
        return (GlideRequest) super.load(bitmap);
    }

    @Override
    public GlideRequest<TranscodeType> load(Drawable drawable) {
        return (GlideRequest) super.load(drawable);
    }

    @Override
    public GlideRequest<TranscodeType> load(String string) {
        return (GlideRequest) super.load(string);
    }

    @Override
    public GlideRequest<TranscodeType> load(Uri uri) {
        return (GlideRequest) super.load(uri);
    }

    @Override
    public GlideRequest<TranscodeType> load(File file) {
        return (GlideRequest) super.load(file);
    }

    @Override
    public GlideRequest<TranscodeType> load(Integer resourceId) {
        return (GlideRequest) super.load(resourceId);
    }

    @Override
    public GlideRequest<TranscodeType> load(Object model) {
        return (GlideRequest) super.load(model);
    }

    @Override
    public GlideRequest<TranscodeType> load(byte[] model) {
        return (GlideRequest) super.load(model);
    }

    @Override
    public GlideRequest<TranscodeType> lock() {
        // Unlike the other overrides, this returns this directly instead of casting the superclass
        // result.
        super.lock();
        return this;
    }

    @Override
    public GlideRequest<TranscodeType> onlyRetrieveFromCache(boolean only) {
        return (GlideRequest) super.onlyRetrieveFromCache(only);
    }

    @Override
    public GlideRequest<TranscodeType> optionalCenterCrop() {
        return (GlideRequest) super.optionalCenterCrop();
    }

    @Override
    public GlideRequest<TranscodeType> optionalCenterInside() {
        return (GlideRequest) super.optionalCenterInside();
    }

    public GlideRequest<TranscodeType> optionalCircleCrop() {
        return (GlideRequest) super.optionalCircleCrop();
    }

    @Override
    public GlideRequest<TranscodeType> optionalFitCenter() {
        return (GlideRequest) super.optionalFitCenter();
    }

    public <Y> GlideRequest<TranscodeType> optionalTransform(Class<Y> resourceClass, Transformation<Y> transformation) {
        return (GlideRequest) super.optionalTransform(resourceClass, transformation);
    }

    public GlideRequest<TranscodeType> optionalTransform(Transformation<Bitmap> transformation) {
        return (GlideRequest) super.optionalTransform(transformation);
    }

    public GlideRequest<TranscodeType> override(int size) {
        // A single size becomes a square target; for example, override(200) asks for 200 by 200.
        return (GlideRequest) this.override(size, size);
    }

    @Override
    public GlideRequest<TranscodeType> override(int width, int height) {
        return (GlideRequest) super.override(width, height);
    }

    @Override
    public GlideRequest<TranscodeType> placeholder(int resourceId) {
        return (GlideRequest) super.placeholder(resourceId);
    }

    @Override
    public GlideRequest<TranscodeType> placeholder(Drawable drawable) {
        return (GlideRequest) super.placeholder(drawable);
    }

    @Override
    public GlideRequest<TranscodeType> priority(Priority priority) {
        return (GlideRequest) super.priority(priority);
    }

    @Override
    public <Y> GlideRequest<TranscodeType> set(Option<Y> option, Y value) {
        return (GlideRequest) super.set(option, value);
    }

    @Override
    public GlideRequest<TranscodeType> signature(Key signature) {
        return (GlideRequest) super.signature(signature);
    }

    @Override
    public GlideRequest<TranscodeType> sizeMultiplier(float sizeMultiplier) {
        return (GlideRequest) super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    public GlideRequest<TranscodeType> skipMemoryCache(boolean skip) {
        return (GlideRequest) super.skipMemoryCache(skip);
    }

    @Override
    public GlideRequest<TranscodeType> theme(Resources.Theme theme) {
        return (GlideRequest) super.theme(theme);
    }

    @Override
    public GlideRequest<TranscodeType> thumbnail(RequestBuilder<TranscodeType> thumbnailRequest) {
        return (GlideRequest) super.thumbnail(thumbnailRequest);
    }

    public GlideRequest<TranscodeType> thumbnail(List<RequestBuilder<TranscodeType>> thumbnailRequests) {
        // Holds the chain built so far, starting from the end of the list.
        RequestBuilder<TranscodeType> previous = null;
        if (thumbnailRequests != null && !thumbnailRequests.isEmpty()) {
            // Walking from last to first nests each builder as the thumbnail of the one before it.
            // For the list [a, b, c], the result is a.thumbnail(b.thumbnail(c)), and this request
            // gets a as its thumbnail. Null entries are skipped; if every entry is null, previous
            // stays null and the thumbnail is cleared.
            for(int i = thumbnailRequests.size() - 1; i >= 0; --i) {
                RequestBuilder<TranscodeType> thumbnailRequest = thumbnailRequests.get(i);
                if (thumbnailRequest != null) {
                    previous = previous == null ? thumbnailRequest : thumbnailRequest.thumbnail(previous);
                }
            }
            return this.thumbnail(previous);
        } else {
            // A null or empty list clears any thumbnail already set.
            return (GlideRequest) this.thumbnail((RequestBuilder)null);
        }
    }

    @Deprecated
    @Override
    public GlideRequest<TranscodeType> thumbnail(float sizeMultiplier) {
        return (GlideRequest) super.thumbnail(sizeMultiplier);
    }

    @SafeVarargs
    public final GlideRequest<TranscodeType> thumbnail(RequestBuilder<TranscodeType>... thumbnailRequests) {
        // A non-empty array is wrapped with Arrays.asList and handled by the list overload; null
        // or empty varargs clear the thumbnail.
        return (GlideRequest) (thumbnailRequests != null && thumbnailRequests.length != 0 ?
                this.thumbnail(Arrays.asList(thumbnailRequests)) :
                this.thumbnail((RequestBuilder) null));
    }

    public GlideRequest<TranscodeType> timeout(int timeout) {
        // This only affects loads that go through HttpGlideUrlLoader, whose option this is.
        return (GlideRequest) this.set(HttpGlideUrlLoader.TIMEOUT, timeout);
    }

    @Override
    public GlideRequest<TranscodeType> transform(Transformation<Bitmap>... transformations) {
        return (GlideRequest) super.transform(transformations);
    }

    @Override
    public GlideRequest<TranscodeType> transform(Transformation<Bitmap> transformation) {
        return (GlideRequest) super.transform(transformation);
    }

    public <Y> GlideRequest<TranscodeType> transform(Class<Y> resourceClass, Transformation<Y> transformation) {
        return (GlideRequest) super.transform(resourceClass, transformation);
    }

    @Deprecated
    public GlideRequest<TranscodeType> transforms(Transformation<Bitmap>... transformations) {
        return (GlideRequest) super.transforms(transformations);
    }

    @Override
    public GlideRequest<TranscodeType> transition(TransitionOptions<?, ? super TranscodeType> transitionOptions) {
        return (GlideRequest) super.transition(transitionOptions);
    }

    @Override
    public GlideRequest<TranscodeType> useAnimationPool(boolean toggle) {
        return (GlideRequest) super.useAnimationPool(toggle);
    }

    @Override
    public GlideRequest<TranscodeType> useUnlimitedSourceGeneratorsPool(boolean flag) {
        return (GlideRequest) super.useUnlimitedSourceGeneratorsPool(flag);
    }
}
