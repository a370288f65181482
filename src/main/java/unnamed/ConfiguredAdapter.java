package unnamed;

public final class ConfiguredAdapter extends EffectSet {

    public ConfiguredAdapter() {
        // Ordering is set before any effect is added. Effects are added in the order fade 2,
        // bounds, fade 1.
        setOrdering(1);
        add(new FadeEffect(2));
        add(new BoundsEffect());
        add(new FadeEffect(1));
    }
}
