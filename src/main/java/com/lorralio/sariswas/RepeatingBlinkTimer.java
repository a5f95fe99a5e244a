package com.lorralio.sariswas;

import android.os.Handler;

/** Runs an action every interval while running is set; the owner posts task to start it. */
public class RepeatingBlinkTimer
{
	final Handler handler = new Handler();
	final long interval = 500L;
	boolean running;
	final Runnable task;

	public RepeatingBlinkTimer(final Runnable action)
	{
		task = new Runnable() {
			@Override
			public void run() {
				// Once running is cleared, the next tick neither runs the action nor posts itself
				// again.
				if (running) {
					action.run();
					handler.postDelayed(this, interval);
				}
			}
		};
	}
}
