/*
 * Lets a source be bound to a SourceContext and report its SourceType.
 */
package unnamed;

public interface TypedSource {
    void bind(SourceContext context);

    SourceType getType();
}
