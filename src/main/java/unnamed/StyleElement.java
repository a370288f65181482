/*
 * Element group with one mutable ViewBox field, null until assigned.
 */
package unnamed;

public abstract class StyleElement extends ElementGroup
{
    public ViewBox style;
}
