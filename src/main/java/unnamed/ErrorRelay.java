/*
 * Links a child task to the job that owns this node: an error cancels the delegate through
 * onParentCancelled with that owner, ignoring the throwable, and matchesError returns the owner's
 * onChildCancelled result.
 */
package unnamed;

public final class ErrorRelay extends ListenerNode implements ChildLink
{
    public final ChildTask delegate;
    
    public ErrorRelay(final ChildTask delegate) {
        this.delegate = delegate;
    }
    
    @Override
    public final void handleError(final Throwable throwable) {
        final CancellableJob owner = this.getOwner();
        ((CancellableJob)this.delegate).onParentCancelled(owner);
    }
    
    @Override
    public final boolean matchesError(final Throwable throwable) {
        return this.getOwner().onChildCancelled(throwable);
    }
}
