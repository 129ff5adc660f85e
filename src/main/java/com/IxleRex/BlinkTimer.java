package com.IxleRex;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every 500 ms on the main looper between start and stop.
 */
public class BlinkTimer {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable loop;
	private boolean running;

	public BlinkTimer(final Runnable tick) {
		loop = new Runnable() {
			@Override
			public void run() {
				tick.run();
				handler.postDelayed(this, 500L);
			}
		};
	}

	public void start() {
		if (!running) {
			running = true;
			handler.postDelayed(loop, 500L);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(loop);
	}
}
