package com.lorralio.sariswas;

import android.widget.Toast;

// Reports that the track info could not be retrieved.
final class Audio573063_TrackInfoFailure implements Runnable
{
	final Audio573063 owner;

	Audio573063_TrackInfoFailure(Audio573063 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		// The progress dialog is removed before the failure toast is shown.
		owner.removeDialog(Audio573063.DIALOG_GETTING_TRACK_INFO);
		// Nothing on the owner is reset here, so fields from an earlier lookup stay as they were.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
