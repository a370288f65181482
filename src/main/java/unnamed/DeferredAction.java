/*
 * Defers a call on an ActionHost until run: kind 0 calls update(false), while every other kind
 * calls perform().
 */
package unnamed;

public final class DeferredAction implements Runnable
{
	public final int kind;
	public final ActionHost owner;

	public DeferredAction(final ActionHost owner, final int kind) {
		this.kind = kind;
		this.owner = owner;
	}

	@Override
	public final void run() {
		switch (this.kind) {
			default: {
				this.owner.perform();
				return;
			}
			case 0: {
				this.owner.update(false);
				return;
			}
		}
	}
}
