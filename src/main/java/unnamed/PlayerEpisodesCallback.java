package unnamed;

import com.norrotec.rplayer.features.player.PlayerEpisodesFragment;
import com.norrotec.rplayer.features.season.SeasonsViewModel;
import com.norrotec.rplayer.models.SeasonDetails;
import com.norrotec.rplayer.models.TvShow;

public final class PlayerEpisodesCallback implements ValueCallback
{
	public final int kind;
	public final PlayerEpisodesFragment fragment;

	public PlayerEpisodesCallback(final PlayerEpisodesFragment fragment, final int kind) {
		this.kind = kind;
		this.fragment = fragment;
	}

	@Override
	public final void onResult(final Object o) {
		// kind picks the target method and the expected result type: 0 a TvShow, 1 a UiState, any
		// other value a SeasonDetails. A mismatched result throws ClassCastException.
		switch (this.kind) {
			default: {
				PlayerEpisodesFragment.forwardSeasonDetails(this.fragment, (SeasonDetails)o);
				break;
			}
			case 1: {
				PlayerEpisodesFragment.forwardUiState(this.fragment, (SeasonsViewModel.UiState)o);
				break;
			}
			case 0: {
				PlayerEpisodesFragment.forwardTvShow(this.fragment, (TvShow)o);
				break;
			}
		}
	}
}
