package com.lorralio.sariswas;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes that differ from each other, for PendingIntents. */
public class RequestCodes
{
	private static final AtomicInteger last = new AtomicInteger(1000);

	static int next()
	{
		// Atomic, so no two calls on any threads get the same code. The first code is 1001.
		return last.incrementAndGet();
	}
}
