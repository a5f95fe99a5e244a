package com.lorralio.sariswas;

/** How the audio player gets its tracks. */
public enum PlayerType
{
	/**
	 * Kept by name in preferences, so renaming a constant breaks stored values.
	 */
	STREAM, CACHE
}
