package com.lorralio.sariswas;

/** A track's tags shown in the track info dialog. */
public class TrackInfo
{
	/**
	 * Plain fields with no defaults, so any tag that was not set stays null.
	 */
	String artist;
	String album;
	String year;
}
