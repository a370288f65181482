/*
 * Runs one of four ShowsActivity entry points picked by an integer selector, so one Runnable type
 * serves every thread hop; the caller picks the thread, and target and argument are cast to what
 * the chosen branch expects.
 */
package com.norrotec.rplayer.drama;

import java.util.List;

public final class DispatchRunnable implements Runnable {
	public final int selector;
	public final Object target;
	public final Object argument;

	public DispatchRunnable(int selector, Object target, Object argument) {
		this.selector = selector;
		this.target = target;
		this.argument = argument;
	}

	@Override
	public void run() {
		switch (selector) {
			case 0:
				ShowsActivity.EpisodeTargetsCallback.dispatchError(
						(ShowsActivity.EpisodeTargetsCallback) target, (String) argument);
				break;
			case 1:
				ShowsActivity.DownloadStreamCallback.dispatchSuccess(
						(ShowsActivity.DownloadStreamCallback) target,
						(DramaStreamExtractor.ResolvedStream) argument);
				break;
			case 2:
				ShowsActivity.displayShows(
						(ShowsActivity) target, (List) argument);
				break;
			// Any selector other than 0, 1 or 2 loads shows; ShowsActivity passes 3 for this.
			default:
				ShowsActivity.requestShowsForTopic(
						(ShowsActivity) target, (String) argument);
				break;
		}
	}
}
