/*
 * Builds the provider once at class load: a handler obtained by reflection is wrapped in a dynamic
 * proxy of the boundary interface and adapted, and when the provider classes cannot be found a
 * FallbackProvider is used instead.
 */
package unnamed;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;

public abstract class WebViewProviderLoader
{
    public static final WebkitProvider providerFactory;
    
    static {
        WebkitProvider provider;
        try {
            final InvocationHandler handler = ReflectionHelper.loadProviderHandler();
            // A null handler yields an adapter over null rather than over a proxy.
            provider = new KindedAdapter((WebViewProviderFactoryBoundaryInterface)((handler == null) ? null : WebViewProviderFactoryBoundaryInterface.class.cast(Proxy.newProxyInstance(BoundaryReflection.class.getClassLoader(), new Class[] { WebViewProviderFactoryBoundaryInterface.class }, handler))), 23);
        }
        catch (IllegalAccessException cause) {
            // These unchecked rethrows escape the static initializer as
            // ExceptionInInitializerError, leaving the class unusable.
            throw new RuntimeException(cause);
        }
        catch (InvocationTargetException cause2) {
            throw new RuntimeException(cause2);
        }
        catch (NoSuchMethodException cause3) {
            throw new RuntimeException(cause3);
        }
        catch (ClassNotFoundException ex) {
            // provider classes are missing
            provider = new FallbackProvider();
        }
        providerFactory = provider;
    }
}
