package com.lorralio.sariswas;

/** Metadata loaded for a track. */
public class TrackMetadata
{
}
