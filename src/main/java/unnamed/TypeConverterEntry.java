/*
 * Immutable record pairing a source class and a target class with the Glide ResourceTranscoder
 * stored for that pair.
 */
package unnamed;

import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;

public final class TypeConverterEntry {
  public final Class sourceType;
  public final Class targetType;
  public final ResourceTranscoder converter;

  public TypeConverterEntry(Class sourceType, Class targetType, ResourceTranscoder converter) {
    this.sourceType = sourceType;
    this.targetType = targetType;
    this.converter = converter;
  }
}
