package com.lorralio.sariswas;

// Anonymous class that shows the track info dialog with only the item's own title and description.
final class Audio573063$18 implements Runnable
{
	final Audio573063 owner;
	final AudioItem item;

	Audio573063$18(Audio573063 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// This path fills only the item's own title and description, and clears every other field.
		owner.removeDialog(3);
		Audio573063.access$5300(owner);
		Audio573063.access$5500(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio573063.access$5100(owner);

		// The flag is set before showDialog so the dialog sees it when it is created.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
