/*
 * Hands out PendingIntent request codes from one atomic counter seeded from the clock, so
 * concurrent callers get distinct values.
 */
package com.IxleRex;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Unique PendingIntent request codes.
 */
public final class RequestCodes {

	private static final AtomicInteger counter = new AtomicInteger((int) System.currentTimeMillis());

	private RequestCodes() {
	}

	public static int next() {
		return counter.incrementAndGet();
	}
}
