/*
 * Supplies an output track by integer id and builds track info for one.
 */
package unnamed;

public interface TrackOutputProvider
{
     OutputTrack getTrackOutput(int id);
    
    TrackInfo createTrackInfo(final OutputTrack track);
}
