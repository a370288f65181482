/*
 * Observer that forwards each emitted value to PlayerEpisodesFragment by kind: 0 passes a TvShow,
 * 1 a SeasonsViewModel.UiState, and any other kind SeasonDetails. The value is cast to the type
 * its kind expects, so observing data of another type throws ClassCastException.
 */
package unnamed;

import androidx.lifecycle.Observer;

import com.norrotec.rplayer.features.player.PlayerEpisodesFragment;
import com.norrotec.rplayer.features.season.SeasonsViewModel;
import com.norrotec.rplayer.models.SeasonDetails;
import com.norrotec.rplayer.models.TvShow;

public final class PlayerEpisodesCallback implements Observer<Object>
{
	public final int kind;
	public final PlayerEpisodesFragment fragment;

	public PlayerEpisodesCallback(final PlayerEpisodesFragment fragment, final int kind) {
		this.kind = kind;
		this.fragment = fragment;
	}

	@Override
	public final void onChanged(final Object o) {
		switch (this.kind) {
			default: {
				this.fragment.handleSeasonDetails((SeasonDetails)o);
				break;
			}
			case 1: {
				this.fragment.handleUiState((SeasonsViewModel.UiState)o);
				break;
			}
			case 0: {
				this.fragment.handleTvShow((TvShow)o);
				break;
			}
		}
	}
}
