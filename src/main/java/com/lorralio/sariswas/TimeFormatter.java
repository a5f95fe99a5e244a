package com.lorralio.sariswas;

public class TimeFormatter
{
	/** Formats milliseconds as m:ss, or h:mm:ss from one hour on. */
	static String format(int millis)
	{
		// Negative input shows as 0:00. For example, 3725000 ms gives 1:02:05.
		int seconds = Math.max(millis, 0) / 1000;
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		seconds %= 60;
		if (hours > 0) {
			return String.format("%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format("%d:%02d", minutes, seconds);
	}
}
