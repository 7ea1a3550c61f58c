package com.mivorio.dev102374.app327326;

import android.widget.Toast;

/**
 * Hides the progress dialog and tells the user the track info could not be fetched.
 */
final class Audio38010$19 implements Runnable
{

    final Audio38010 outer;

	Audio38010$19(Audio38010 outer2)
	{
		outer = outer2;
	}

	@Override
	public final void run()
	{
        outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
