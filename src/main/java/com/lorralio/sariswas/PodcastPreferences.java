/*
 * Reads the player type name stored under PLAYER_TYPE, with STREAM when unset; valueOf throws on
 * an unknown name.
 */
package com.lorralio.sariswas;

import android.content.Context;

/** Player settings kept in shared preferences. */
public class PodcastPreferences
{
	static PlayerType getPlayerType(Context context)
	{
		String name = context.getSharedPreferences("com.example.sariswas.PodcastPreferences", Context.MODE_PRIVATE)
				.getString("PLAYER_TYPE", PlayerType.STREAM.name());
		return PlayerType.valueOf(name);
	}
}
