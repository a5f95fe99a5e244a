package com.lorralio.sariswas;

// Receives the metadata loaded for an audio item.
final class Audio573063_MetadataResultListener implements MetadataLoaderTask.ResultListener
{
	/**
	 * The requested item is kept so the owner gets back the item this result belongs to, not
	 * whatever item is current.
	 */
	final Audio573063 owner;
	final AudioItem item;

	Audio573063_MetadataResultListener(Audio573063 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata)
	{
		// Forwards the loaded metadata to the owner together with the item it was requested for.
		Audio573063.postMetadataTrackInfo(owner, item, metadata);
	}

	@Override
	public final void onLoadError(String title, final int errType)
	{
		// Only these two result codes keep the returned text.
		switch(errType)
		{
			// Only codes -3 and -1 store the returned text in lastBadHtml. Any other code is
			// ignored.
			case -3:
			case -1:
				owner.lastBadHtml = title;
				break;
		}
	}
}
