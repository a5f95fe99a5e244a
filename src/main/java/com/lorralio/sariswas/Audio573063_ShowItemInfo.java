/*
 * Runnable that replaces the track info progress dialog with the track info dialog, setting every
 * track info field on the owner before the dialog is shown.
 */
package com.lorralio.sariswas;

// Shows the track info dialog with only the item's own title and description.
final class Audio573063_ShowItemInfo implements Runnable
{
	final Audio573063 owner;
	final AudioItem item;

	Audio573063_ShowItemInfo(Audio573063 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(Audio573063.DIALOG_GETTING_TRACK_INFO);
		Audio573063.clearTrackInfoTask(owner);
		Audio573063.removeTrackInfoDialog(owner);
		owner.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast text are set to empty so that no values from an
		// earlier item remain.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio573063.resetTrackInfoScroll(owner);

		owner.showingTrackInfo = true;
		owner.showDialog(Audio573063.DIALOG_TRACK_INFO);
	}
}
