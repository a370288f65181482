package unnamed;

/**
 * Immutable record of one converter and the source and target classes it handles.
 */
public final class TypeConverterEntry {
  public final Class sourceType;
  public final Class targetType;
  public final TypeConverter converter;

  public TypeConverterEntry(Class sourceType, Class targetType, TypeConverter converter) {
    this.sourceType = sourceType;
    this.targetType = targetType;
    this.converter = converter;
  }
}
