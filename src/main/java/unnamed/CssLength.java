/*
 * Immutable number with an integer unit code, converted to pixels in several ways: toPixels scales
 * by a factor the caller passes, resolveToPixels reads text size, dpi and view box from the
 * renderer, and three resolvers treat unit code 9 as a percentage before falling back to
 * resolveToPixels.
 */
package unnamed;

public final class CssLength implements Cloneable
{
    public final float value;
    public final int unit;
    
    /**
     * Defaults the unit code to 1.
     */
    public CssLength(final float value) {
        this.value = value;
        this.unit = 1;
    }
    
    public CssLength(final float value, final int unit) {
        this.value = value;
        this.unit = unit;
    }
    
    public final boolean isZero() {
        return this.value == 0.0f;
    }
    
    public final boolean isNegative() {
        return this.value < 0.0f;
    }
    
    /**
     * The unit goes through HashCodes.ordinalOf; ordinals 3 to 7 multiply by n and divide by 1,
     * 2.54, 25.4, 72 or 6, and every other ordinal returns the value unchanged, e.g. 72 at ordinal
     * 6 with n 96 gives 96.
     */
    public final float toPixels(final float n) {
        switch (HashCodes.ordinalOf(this.unit)) {
            default: {
                return this.value;
            }
            case 3: {
                return this.value * n;
            }
            case 4: {
                return this.value * n / 2.54f;
            }
            case 5: {
                return this.value * n / 25.4f;
            }
            case 6: {
                return this.value * n / 72.0f;
            }
            case 7: {
                return this.value * n / 6.0f;
            }
            case 0: {
                return this.value;
            }
        }
    }
    
    @Override
    public final String toString() {
        return String.valueOf(this.value) + ViewAnimator2.unitName(this.unit);
    }
    
    /**
     * Ordinals 1 and 2 use the paint's text size, whole or halved, 3 to 7 use dpi as toPixels
     * does, and 8 takes value percent of the view box width, falling back to the viewport; with
     * neither, or for any other ordinal, the raw value comes back.
     */
    public final float resolveToPixels(final SvgRenderer renderer) {
        switch (HashCodes.ordinalOf(this.unit)) {
            default: {
                return this.value;
            }
            case 1: {
                return this.value * renderer.state.paint.getTextSize();
            }
            case 2: {
                return this.value * renderer.state.paint.getTextSize() / 2.0f;
            }
            case 3: {
                return this.value * renderer.dpi;
            }
            case 4: {
                return this.value * renderer.dpi / 2.54f;
            }
            case 5: {
                return this.value * renderer.dpi / 25.4f;
            }
            case 6: {
                return this.value * renderer.dpi / 72.0f;
            }
            case 7: {
                return this.value * renderer.dpi / 6.0f;
            }
            case 8: {
                ViewBox viewPort = renderer.state.viewBox;
                if (viewPort == null) {
                    viewPort = renderer.state.viewPort;
                }
                if (viewPort == null) {
                    return this.value;
                }
                return this.value * viewPort.width / 100.0f;
            }
        }
    }
    
    /**
     * Unlike the switches above, this compares the raw unit code, not its ordinal; e.g. 25 against
     * a height of 400 gives 100.
     */
    public final float resolveVerticalPercent(final SvgRenderer renderer) {
        if (this.unit == 9) {
            ViewBox viewPort = renderer.state.viewBox;
            if (viewPort == null) {
                viewPort = renderer.state.viewPort;
            }
            if (viewPort == null) {
                return this.value;
            }
            return this.value * viewPort.height / 100.0f;
        }
        else {
            return this.resolveToPixels(renderer);
        }
    }
    
    /**
     * The reference is sqrt(w*w+h*h)/sqrt(2), which equals the width when the area is square,
     * hence the shortcut; 10 against 300 by 400 gives 500/1.41421 = 353.55, then 35.36.
     */
    public final float resolveDiagonal(final SvgRenderer renderer) {
        if (this.unit == 9) {
            ViewBox viewPort = renderer.state.viewBox;
            if (viewPort == null) {
                viewPort = renderer.state.viewPort;
            }
            if (viewPort == null) {
                return this.value;
            }
            if (viewPort.width == viewPort.height) {
                return this.value * viewPort.width / 100.0f;
            }
            return this.value * (float)(Math.sqrt(viewPort.width * viewPort.width + viewPort.height * viewPort.height) / 1.414213562373095) / 100.0f;
        }
        else {
            return this.resolveToPixels(renderer);
        }
    }
    
    public final float resolvePercentOf(final SvgRenderer renderer, final float n) {
        if (this.unit == 9) {
            return this.value * n / 100.0f;
        }
        return this.resolveToPixels(renderer);
    }
}
