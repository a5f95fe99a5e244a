package com.lorralio.sariswas;

// Anonymous class that shows the track info dialog once the track info for the item has been retrieved.
final class Audio573063$17 implements InfoCallback
{
	final Audio573063 owner;
	final AudioItem item;

	Audio573063$17(Audio573063 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info)
	{
		// Dialog 3 is removed before the owner's fields are reset and dialog 2 is shown.
		owner.removeDialog(3);
		Audio573063.access$5300(owner);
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
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio573063.access$5100(owner);

		// The flag is set before showDialog so the dialog sees it when it is created.
		owner.showingTrackInfo = true;
		Audio573063.access$5500(owner);
		owner.showDialog(2);
	}
}
