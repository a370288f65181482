/*
 * Routes two kinds of selection callbacks to static DownloadHelper methods, passing along the
 * stored helper and a second object.
 */
package unnamed;

import android.widget.Button;

import com.norrotec.rplayer.downloader.DownloadHelper;
import com.norrotec.rplayer.features.player.QualityAdapter;
import com.norrotec.rplayer.helpers.DialogUtils;
import com.norrotec.rplayer.models.HlsQuality;

import java.util.List;

public final class DownloadSelectionListener
    implements DialogUtils.OnItemSelectedListener, QualityAdapter.OnQualitySelectedListener {
  public final DownloadHelper helper;
  /**
   * The required type depends on which callback fires. It must be a List for onItemSelected and a
   * Button for onQualitySelected, or the cast throws ClassCastException.
   */
  public final Object target;

  public DownloadSelectionListener(DownloadHelper downloadHelper, Object obj) {
    this.helper = downloadHelper;
    this.target = obj;
  }

  @Override // DialogUtils.OnItemSelectedListener
  public final void onItemSelected(int index, String name) {
    DownloadHelper.onSubtitleChosen(helper, (List)target, index, name);
  }

  @Override // QualityAdapter.OnQualitySelectedListener
  public final void onQualitySelected(HlsQuality q) {
    DownloadHelper.onAdvancedQualityChosen(helper, (Button)target, q);
  }
}
