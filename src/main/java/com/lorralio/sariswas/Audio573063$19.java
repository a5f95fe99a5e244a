package com.lorralio.sariswas;

import android.widget.Toast;

// Anonymous class that reports that the track info could not be retrieved.
final class Audio573063$19 implements Runnable
{
	final Audio573063 owner;

	Audio573063$19(Audio573063 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is removed before the failure toast is shown.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
