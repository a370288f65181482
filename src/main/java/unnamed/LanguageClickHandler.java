/*
 * Routes a language picked from a LanguageAdapter list to PreferencesActivity. Kind 0 changes the
 * app language and every other kind changes the subtitle language, so the kind given at
 * construction decides which setting a click changes.
 */
package unnamed;

import com.norrotec.rplayer.helpers.LanguageAdapter;
import com.norrotec.rplayer.models.Language;
import com.norrotec.rplayer.settings.PreferencesActivity;

public final class LanguageClickHandler implements LanguageAdapter.OnLanguageClickListener
{
	public final int kind;
	public final PreferencesActivity activity;

	public LanguageClickHandler(final PreferencesActivity activity, final int kind) {
		this.kind = kind;
		this.activity = activity;
	}

	@Override
	public final void onLanguageClick(final Language language) {
		switch (this.kind) {
			default: {
				this.activity.onSubtitleLanguageSelected(language);
				return;
			}
			case 0: {
				this.activity.onAppLanguageSelected(language);
				return;
			}
		}
	}
}
