/*
 * Predicate that decides whether a single candidate is accepted.
 */
package unnamed;

public interface ItemFilter
{
    boolean accept(final Candidate candidate);
}
