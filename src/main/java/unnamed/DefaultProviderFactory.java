/*
 * Ignores both arguments and returns a new DefaultProvider on every call.
 */
package unnamed;

public final class DefaultProviderFactory implements ProviderFactory
{

    @Override
    public final Provider create(final CreationContext context, final CreationParams params) {
        return new DefaultProvider();
    }
}
