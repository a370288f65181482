/*
 * Acts as both a drama item click listener and a scroll listener for one held fragment. Each
 * callback is forwarded, with that fragment, to a static helper on HomeFragment or DramaFragment.
 */
package unnamed;

import androidx.core.widget.NestedScrollView;

import com.norrotec.rplayer.drama.DramaAdapter;
import com.norrotec.rplayer.drama.DramaTopic;
import com.norrotec.rplayer.features.home.DramaFragment;
import com.norrotec.rplayer.features.home.HomeFragment;
import com.norrotec.rplayer.features.mainfragments.FragmentHome;

public final class HomeFragmentListener implements DramaAdapter.OnItemClickListener, OnScrollChangeListener {
    public final androidx.fragment.app.l fragment;
    
    public HomeFragmentListener(androidx.fragment.app.l fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public final void onScrollChange(NestedScrollView view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // The held fragment is cast to FragmentHome here, so a fragment of another type throws
        // ClassCastException on scroll.
        HomeFragment.onHomeScrolled((FragmentHome) fragment, view, scrollX, scrollY, oldScrollX, oldScrollY);
    }
    
    @Override
    public final void onItemClick(DramaTopic topic) {
        // This path casts to DramaFragment instead, so one instance only handles the callback that
        // matches its fragment's type.
        DramaFragment.runOpenTopic((DramaFragment) fragment, topic);
    }
}
