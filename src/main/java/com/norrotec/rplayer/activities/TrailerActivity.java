/*
 * Plays a trailer: the key from the launching intent is loaded into an embedded YouTube player
 * view once the player reports ready, and the view is tied to the activity lifecycle. The other
 * public helpers are standalone utilities for toasts, view positions, random numbers, checked list
 * rows and display metrics, and this class calls none of them.
 */
package com.norrotec.rplayer.activities;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;
import com.norrotec.rplayer.R;

import java.util.ArrayList;
import java.util.Random;

public class TrailerActivity extends AppCompatActivity {

	private LinearLayout linear1;
	private YouTubePlayerView youtube1;

	private String videoId;

	@Override
	public void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.trailer);
		initialize(_savedInstanceState);
		// The key is read before the listener is registered, and onReady reads the field later. If
		// the extra is missing, the field is null.
		videoId = getIntent().getStringExtra("key");
		initializeLogic();
	}

	private void initialize(Bundle _savedInstanceState) {

		linear1 = findViewById(R.id.linear1);
		youtube1 = findViewById(R.id.youtube1);
	}

	private void initializeLogic() {

		// lifecycle hookup for the player view
		getLifecycle().addObserver(youtube1);

		youtube1.addYouTubePlayerListener(new AbstractYouTubePlayerListener() {
            @Override
            public void onReady(YouTubePlayer youTubePlayer) {
                // Starts playback at second 0.
                youTubePlayer.loadVideo(videoId, 0f);
            }
		});
	}

	@Deprecated
	public void showMessage(String _s) {
		Toast.makeText(getApplicationContext(), _s, Toast.LENGTH_SHORT).show();
	}

	@Deprecated
	public int getLocationX(View _v) {
		int _location[] = new int[2];
		_v.getLocationInWindow(_location);
		return _location[0];
	}

	@Deprecated
	public int getLocationY(View _v) {
        int[] location = new int[2];
        _v.getLocationInWindow(location);
        return location[1];
    }

	@Deprecated
	public int getRandom(int _min, int _max) {
		Random random = new Random();
		// Both bounds are inclusive: min 3 and max 5 give nextInt(3), values 0 to 2, plus 3, so 3
		// to 5. If max is below min, nextInt gets a non-positive bound and throws.
		return random.nextInt(_max - _min + 1) + _min;
	}

	@Deprecated
	public ArrayList<Double> getCheckedItemPositionsToArray(ListView _list) {
		ArrayList<Double> _result = new ArrayList<Double>();
		SparseBooleanArray _arr = _list.getCheckedItemPositions();
		// Only positions the sparse array holds are visited, and only those marked true are kept,
		// as doubles.
		for (int _iIdx = 0; _iIdx < _arr.size(); _iIdx++) {
			if (_arr.valueAt(_iIdx))
				_result.add((double) _arr.keyAt(_iIdx));
		}
		return _result;
	}

	@Deprecated
	public float getDip(int _input) {
		// Converts dp to pixels using the current display density.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, _input, getResources().getDisplayMetrics());
	}

	@Deprecated
	public int getDisplayWidthPixels() {
		return getResources().getDisplayMetrics().widthPixels;
	}

	@Deprecated
	public int getDisplayHeightPixels() {
		return getResources().getDisplayMetrics().heightPixels;
	}
}
