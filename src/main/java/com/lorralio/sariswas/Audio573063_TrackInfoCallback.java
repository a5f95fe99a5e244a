package com.lorralio.sariswas;

// Shows the track info dialog once the track info for the item has been retrieved.
final class Audio573063_TrackInfoCallback implements InfoCallback
{
	final Audio573063 owner;
	final AudioItem item;

	Audio573063_TrackInfoCallback(Audio573063 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info)
	{
		// The progress dialog is removed before the owner's fields are reset and the track info
		// dialog is shown.
		owner.removeDialog(Audio573063.DIALOG_GETTING_TRACK_INFO);
		Audio573063.clearTrackInfoTask(owner);
		// Title and description always come from the item. Only artist, album and year come from
		// info.
		owner.trackInfoTitle = item.title;
		// A null info blanks artist, album and year, so values from an earlier track do not
		// linger.
		if(info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The Shoutcast text is always blank on this path.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio573063.resetTrackInfoScroll(owner);

		// The flag is set before showDialog so the dialog sees it when it is created.
		owner.showingTrackInfo = true;
		// The earlier track info dialog is dropped only after every field above has been set.
		Audio573063.removeTrackInfoDialog(owner);
		owner.showDialog(Audio573063.DIALOG_TRACK_INFO);
	}
}
