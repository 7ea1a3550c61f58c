/*
 * Runnable that closes the progress dialog and shows the unable_to_get_track_info string as a long
 * toast, with the activity as the toast's context.
 */
package com.mivorio.dev102374.app327326;

import android.widget.Toast;

final class Podcast30205UnableTrackInfoTask implements Runnable
{
	final Podcast30205 podcast;
	
	Podcast30205UnableTrackInfoTask(Podcast30205 podcast)
	{
		this.podcast = podcast;
	}
	
	@Override
	public final void run()
	{
		podcast.removeDialog(Podcast30205.DLG_PROGRESS);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
