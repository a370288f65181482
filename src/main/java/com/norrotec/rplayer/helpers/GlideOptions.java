/*
 * Typed Glide request options in which every builder call returns GlideOptions, so chains keep
 * this type without casts at the call site. Static ...Of factories each start a new instance and
 * apply one setting. centerCropTransform, fitCenterTransform, circleCropTransform,
 * centerInsideTransform, noAnimation and noTransformation instead build one instance on the first
 * call and hand back that same cached instance afterwards. Instance methods either delegate to
 * RequestOptions and cast the result, or store a library Option key directly through set.
 */
package com.norrotec.rplayer.helpers;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.resource.gif.GifOptions;
import com.bumptech.glide.util.Preconditions;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.resource.bitmap.Downsampler;
import com.bumptech.glide.load.resource.bitmap.BitmapEncoder;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.CenterInside;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.model.stream.HttpGlideUrlLoader;
import com.bumptech.glide.load.resource.bitmap.VideoDecoder;

public final class GlideOptions extends RequestOptions implements Cloneable {
  /**
   * Preset caches, each null until its factory first runs; nothing in this class clears them.
   */
  private static GlideOptions noAnimation5;
  private static GlideOptions noTransformation4;
  private static GlideOptions fitCenterTransform0;
  private static GlideOptions centerCropTransform2;
  private static GlideOptions circleCropTransform3;
  private static GlideOptions centerInsideTransform1;

  /**
   * Factories from here allocate a fresh instance per call, so callers may chain further settings
   * on the result without touching anyone else's options.
   */
  @CheckResult @NonNull
  public static GlideOptions decodeTypeOf(@NonNull Class<?> clazz) {
    return (GlideOptions) new GlideOptions().decode(clazz);
  }
  @CheckResult @NonNull
  public static GlideOptions diskCacheStrategyOf(@NonNull DiskCacheStrategy strategy) {
    return (GlideOptions) new GlideOptions().diskCacheStrategy(strategy);
  }
  @CheckResult @NonNull
  public static GlideOptions formatOf(@NonNull DecodeFormat format) {
    // Through the overridden format, this one call sets both the bitmap and GIF decode formats.
    return (GlideOptions) new GlideOptions().format(format);
  }
  @CheckResult @NonNull
  public static GlideOptions downsampleOf(@NonNull DownsampleStrategy strategy) {
    return (GlideOptions) new GlideOptions().downsample(strategy);
  }
  @CheckResult @NonNull
  public static GlideOptions timeoutOf(int value) {
    // Goes through the overridden timeout below, so the value lands under
    // HttpGlideUrlLoader.TIMEOUT.
    return (GlideOptions) new GlideOptions().timeout(value);
  }
  @CheckResult @NonNull
  public static GlideOptions encodeQualityOf(int value) {
    // Routed through the overridden encodeQuality, which stores the value as
    // BitmapEncoder.COMPRESSION_QUALITY.
    return (GlideOptions) new GlideOptions().encodeQuality(value);
  }


  /**
   * Takes a resource id; a literal null argument picks the Drawable overload instead, since an int
   * cannot be null.
   */
  @CheckResult @NonNull
  public static GlideOptions errorOf(int value) {
    return (GlideOptions) new GlideOptions().error(value);
  }

  @CheckResult @NonNull
  public static GlideOptions frameOf(long value) {
    // Stored through frame under VideoDecoder.TARGET_FRAME.
    return (GlideOptions) new GlideOptions().frame(value);
  }

  @CheckResult @NonNull
  public static GlideOptions encodeFormatOf(@NonNull Bitmap.CompressFormat compressFormat) {
    // A null format fails in encodeFormat with a NullPointerException before any option is set.
    return (GlideOptions) new GlideOptions().encodeFormat(compressFormat);
  }

  @CheckResult @NonNull
  public static GlideOptions errorOf(@Nullable Drawable drawable) {
    return (GlideOptions) new GlideOptions().error(drawable);
  }

  @CheckResult @NonNull
  public static GlideOptions skipMemoryCacheOf(boolean b) {
    return (GlideOptions) new GlideOptions().skipMemoryCache(b);
  }

  @CheckResult @NonNull
  public static GlideOptions signatureOf(@NonNull Key key) {
    return (GlideOptions) new GlideOptions().signature(key);
  }

  @CheckResult @NonNull
  public static GlideOptions centerCropTransform() {
    // Built and cached on the first call. autoClone makes later chained calls on the shared
    // instance act on a copy, so the shared instance keeps only the center crop.
    if (centerCropTransform2 == null) {
      centerCropTransform2 =
          (GlideOptions) new GlideOptions().centerCrop().autoClone();
    }
    return centerCropTransform2;
  }

  @CheckResult @NonNull
  public static GlideOptions placeholderOf(int value) {
    return (GlideOptions) new GlideOptions().placeholder(value);
  }

  @CheckResult @NonNull
  public static GlideOptions priorityOf(@NonNull Priority priority) {
    return (GlideOptions) new GlideOptions().priority(priority);
  }

  @CheckResult @NonNull
  public static GlideOptions placeholderOf(@Nullable Drawable drawable) {
    return (GlideOptions) new GlideOptions().placeholder(drawable);
  }

  @CheckResult @NonNull
  public static GlideOptions fitCenterTransform() {
    if (fitCenterTransform0 == null) {
      // Same lazy caching as centerCropTransform, for a fit-center transform.
      fitCenterTransform0 =
          (GlideOptions) new GlideOptions().fitCenter().autoClone();
    }
    return fitCenterTransform0;
  }

  @CheckResult @NonNull
  public static <T> GlideOptions option(@NonNull Option<T> option, @NonNull T value) {
    // Generic entry for any library Option; the value type must match the option's type parameter
    // T.
    return (GlideOptions) new GlideOptions().set(option, value);
  }

  @CheckResult @NonNull
  public static GlideOptions sizeMultiplierOf(float value) {
    return (GlideOptions) new GlideOptions().sizeMultiplier(value);
  }

  @CheckResult @NonNull
  public static GlideOptions overrideOf(int value) {
    // Passes through override(int), which squares the value, so 300 yields a 300 by 300 target.
    return (GlideOptions) new GlideOptions().override(value);
  }

  @CheckResult @NonNull
  public static GlideOptions overrideOf(int width, int height) {
    return (GlideOptions) new GlideOptions().override(width, height);
  }

  @CheckResult @NonNull
  public static GlideOptions circleCropTransform() {
    if (circleCropTransform3 == null) {
      // Same lazy caching, for a circle crop.
      circleCropTransform3 =
          (GlideOptions) new GlideOptions().circleCrop().autoClone();
    }
    return circleCropTransform3;
  }

  @CheckResult @NonNull
  public static GlideOptions centerInsideTransform() {
    if (centerInsideTransform1 == null) {
      // Same lazy caching, for a center-inside transform.
      centerInsideTransform1 =
          (GlideOptions) new GlideOptions().centerInside().autoClone();
    }
    return centerInsideTransform1;
  }

  @CheckResult @NonNull
  public static GlideOptions noAnimation() {
    if (noAnimation5 == null) {
      // Caches the result of this class's dontAnimate, which only sets the GIF disable-animation
      // option.
      noAnimation5 = (GlideOptions) new GlideOptions().dontAnimate().autoClone();
    }
    return noAnimation5;
  }

  @CheckResult @NonNull
  public static GlideOptions noTransformation() {
    if (noTransformation4 == null) {
      // Cached like the transform presets, holding the dontTransform setting.
      noTransformation4 = (GlideOptions) new GlideOptions().dontTransform().autoClone();
    }
    return noTransformation4;
  }

  @CheckResult @NonNull
  public static GlideOptions bitmapTransform(@NonNull Transformation<Bitmap> transformation) {
    // Unlike the transform presets this is not cached, because each call carries its own
    // transformation.
    return (GlideOptions) new GlideOptions().transform(transformation);
  }

  /**
   * Overrides from here narrow the return type to GlideOptions. The cast holds because the base
   * builder returns this object or, when auto-cloned, a clone of it, and both are of this class.
   */
  @CheckResult
  @NonNull
  @Override
  public GlideOptions sizeMultiplier(float value) {
    return (GlideOptions) super.sizeMultiplier(value);
  }

  @CheckResult
  @NonNull
  @Override
  public GlideOptions useUnlimitedSourceGeneratorsPool(boolean flag) {
    return (GlideOptions) super.useUnlimitedSourceGeneratorsPool(flag);
  }

  @CheckResult @NonNull
  @Override
  public GlideOptions useAnimationPool(boolean flag) {
    return (GlideOptions) super.useAnimationPool(flag);
  }

  @CheckResult @NonNull
  @Override
  public GlideOptions onlyRetrieveFromCache(boolean flag) {
    return (GlideOptions) super.onlyRetrieveFromCache(flag);
  }

  @CheckResult @NonNull
  @Override
  public GlideOptions diskCacheStrategy(@NonNull DiskCacheStrategy strategy) {
    return (GlideOptions) super.diskCacheStrategy(strategy);
  }

  @CheckResult @NonNull
  @Override
  public GlideOptions priority(Priority priority) {
    return (GlideOptions) super.priority(priority);
  }

  @CheckResult @NonNull
  @Override
  public GlideOptions theme(Resources.Theme theme) {
    return (GlideOptions) super.theme(theme);
  }

  @SuppressWarnings("deprecation")
  @CheckResult @NonNull
  @Override
  public GlideOptions skipMemoryCache(boolean flag) {
    return (GlideOptions) super.skipMemoryCache(flag);
  }

  @CheckResult @NonNull
  @Override
  public GlideOptions encodeQuality(int value) {
    // Writes the option key through this class's set, which already returns GlideOptions, so no
    // cast is needed.
    return set(BitmapEncoder.COMPRESSION_QUALITY, value);
  }

  @CheckResult
  @NonNull
  @Override
  public GlideOptions signature(@NonNull Key key) {
    return (GlideOptions) super.signature(key);
  }

  @CheckResult @NonNull
  @Override
  public GlideOptions timeout(int value) {
    // Stores the value as the HTTP loader timeout option rather than delegating to the base
    // method.
    return set(HttpGlideUrlLoader.TIMEOUT, value);
  }

  @CheckResult @NonNull
  @Override
  public GlideOptions decode(@NonNull Class<?> clazz) {
    return (GlideOptions) super.decode(clazz);
  }

  @CheckResult @NonNull
  @Override
  public GlideOptions error(int value) {
    return (GlideOptions) super.error(value);
  }

  @CheckResult
  @NonNull
  @Override
  public GlideOptions encodeFormat(@NonNull Bitmap.CompressFormat format) {
    // Rejects null before anything is stored, so the option never holds a null format.
    if (format == null) {
      throw new NullPointerException("Argument must not be null");
    }
    return set(BitmapEncoder.COMPRESSION_FORMAT, format);
  }

  @CheckResult @NonNull
  @Override
  public GlideOptions error(@Nullable Drawable errorDrawable) {
    return (GlideOptions) super.error(errorDrawable);
  }

  @CheckResult @NonNull
  @Override
  public GlideOptions frame(long value) {
    // Like encodeQuality, this writes straight through set; on an auto-cloned preset the value
    // goes into a new copy.
    return set(VideoDecoder.TARGET_FRAME, value);
  }

  @CheckResult @NonNull
  @Override
  public GlideOptions placeholder(@Nullable Drawable drawable) {
    return (GlideOptions) super.placeholder(drawable);
  }

  @CheckResult @NonNull
  @Override
  public GlideOptions dontTransform() {
    return (GlideOptions) super.dontTransform();
  }

  @CheckResult @NonNull
  @Override
  public GlideOptions fallback(int resourceId) {
    return (GlideOptions) super.fallback(resourceId);
  }

  @CheckResult @NonNull
  @Override
  public GlideOptions downsample(@NonNull DownsampleStrategy strategy) {
    return (GlideOptions) super.downsample(strategy);
  }

  @CheckResult @NonNull
  @Override
  public GlideOptions fallback(@Nullable Drawable drawable) {
    return (GlideOptions) super.fallback(drawable);
  }

  @CheckResult @NonNull
  @Override
  public GlideOptions dontAnimate() {
    // Sets only the GIF disable-animation flag, passing Boolean.TRUE as the boxed value that set
    // expects.
    return set(GifOptions.DISABLE_ANIMATION, Boolean.TRUE);
  }

  @CheckResult @NonNull
  @Override
  public GlideOptions format(@NonNull DecodeFormat format) {
    // The null check runs first so neither key is written with null. Both the bitmap downsampler
    // and the GIF decoder then get the same format. The second set runs on whatever the first
    // returned, which may be a clone.
    Preconditions.checkNotNull(format);
    return set(Downsampler.DECODE_FORMAT, format)
        .set(GifOptions.DECODE_FORMAT, format);
  }

  @CheckResult @NonNull
  @Override
  public GlideOptions disallowHardwareConfig() {
    // Boolean.FALSE turns off hardware bitmap configs for decodes that use these options.
    return set(Downsampler.ALLOW_HARDWARE_CONFIG, Boolean.FALSE);
  }

  @CheckResult
  @NonNull
  @Override
  public GlideOptions apply(@NonNull BaseRequestOptions options) {
    return (GlideOptions) super.apply(options);
  }

  @NonNull
  @Override
  public GlideOptions autoClone() {
    return (GlideOptions) super.autoClone();
  }

  @CheckResult @NonNull
  @Override
  public <Y> GlideOptions set(@NonNull Option<Y> option, @NonNull Y value) {
    // This is the common path for every option written directly in this class, namely
    // encodeQuality, timeout, encodeFormat, frame, dontAnimate, format and disallowHardwareConfig,
    // so a change here reaches all of them.
    return (GlideOptions) super.set(option, value);
  }

  @CheckResult
  @NonNull
  @Override
  public GlideOptions placeholder(int resourceId) {
    return (GlideOptions) super.placeholder(resourceId);
  }

  @CheckResult @NonNull
  @Override
  public GlideOptions override(int width, int height) {
    return (GlideOptions) super.override(width, height);
  }

  @CheckResult @NonNull
  @Override
  public GlideOptions optionalCenterCrop() {
    return (GlideOptions) super.optionalCenterCrop();
  }

  @CheckResult @NonNull
  @Override
  public GlideOptions optionalFitCenter() {
    return (GlideOptions) super.optionalFitCenter();
  }

  @CheckResult @NonNull
  @Override
  public GlideOptions optionalCenterInside() {
    return (GlideOptions) super.optionalCenterInside();
  }

  @CheckResult @NonNull
  @Override
  public GlideOptions centerCrop() {
    return (GlideOptions) super.centerCrop();
  }

  @CheckResult @NonNull
  @Override
  public GlideOptions circleCrop() {
    return (GlideOptions) super.circleCrop();
  }

  @CheckResult @NonNull
  @Override
  public GlideOptions fitCenter() {
    return (GlideOptions) super.fitCenter();
  }

  @CheckResult @SuppressWarnings("NonCanonicalOverride")
  @NonNull
  @Override
  public GlideOptions clone() {
    // The cast holds because the base clone copies the object with its runtime class.
    return (GlideOptions) super.clone();
  }

  @CheckResult @NonNull
  public <Y> GlideOptions optionalTransform(@NonNull Class<Y> transformationClass, @NonNull Transformation<Y> transformation) {
    return (GlideOptions) super.optionalTransform(transformationClass, transformation);
  }

  @CheckResult @NonNull
  @Override
  public GlideOptions optionalTransform(@NonNull Transformation<Bitmap> transformation) {
    return (GlideOptions) super.optionalTransform(transformation);
  }

  @CheckResult @NonNull
  @Override  public GlideOptions optionalCircleCrop() {
    return (GlideOptions) super.optionalCircleCrop();
  }

  @CheckResult @NonNull
  @Override
  public GlideOptions centerInside() {
    return (GlideOptions) super.centerInside();
  }

  @CheckResult @NonNull
  @Override
  public GlideOptions lock() {
    // Locking leaves the object itself in place, so this is returned directly rather than casting
    // the base result.
    super.lock();
    return this;
  }

  @CheckResult @NonNull
  @Override
  public GlideOptions override(int size) {
    // Delegates to the two-argument override, so 150 becomes a 150 by 150 target size.
    return override(size, size);
  }

  @CheckResult @NonNull
  public <Y> GlideOptions transform(@NonNull Class<Y> transformationClass, @NonNull Transformation<Y> transformation) {
    return (GlideOptions) super.transform(transformationClass, transformation);
  }

  @CheckResult @NonNull
  @Override
  public GlideOptions transform(@NonNull Transformation<Bitmap> transformation) {
    return (GlideOptions) super.transform(transformation);
  }

  @SuppressWarnings("unchecked")
  @CheckResult @NonNull
  @Override
  @SafeVarargs
  public final GlideOptions transform(@NonNull Transformation<Bitmap>... transformations) {
    // Java allows @SafeVarargs on an instance method only when it cannot be overridden, which is
    // why this method and transforms are final.
    return (GlideOptions) super.transform(transformations);
  }



  @SuppressWarnings("unchecked")
  @CheckResult @Deprecated @NonNull
  @Override
  @SafeVarargs
  public final GlideOptions transforms(@NonNull Transformation<Bitmap>... transformations) {
    // Marked deprecated here; it forwards to the base transforms, while transform above offers the
    // same varargs form.
    return (GlideOptions) super.transforms(transformations);
  }




}
