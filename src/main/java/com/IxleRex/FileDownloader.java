/*
 * Runs download requests one at a time on a single worker thread, in the order they arrive. The
 * requests list is shared between the main thread, which adds and cancels requests, and the
 * worker, which runs and removes them, so every access to it holds its lock. Each finished request
 * posts stopIfIdle back to the main thread, and the service stops once the list is empty. Progress
 * and results go out as local broadcasts named BROADCAST plus a state, such as DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR.
 */
package com.IxleRex;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files one at a time for AudioCacheService. A request (no action) names FROM_URI and
 * TO_PATH; the file is written to TO_PATH + ".part" and renamed when complete. The action CANCEL
 * drops the queued requests for FROM_URI made up to its TIMESTAMP and aborts the running one.
 * Every broadcast carries the request's extras.
 */
public class FileDownloader extends Service {
	/**
	 * Prefix of every extra key read or written here, so the source URI is under EXTRA +
	 * "FROM_URI".
	 */
	private static final String EXTRA = "com.IxleRex.extra.";
	/**
	 * message() appends the state name, so a progress report has the action BROADCAST +
	 * "PROGRESS".
	 */
	private static final String BROADCAST = "com.IxleRex.FileDownloader.broadcast.";
	/**
	 * connect() follows a redirect only while redirects < 5, so a sixth redirect answer falls
	 * through to the non-200 check and fails.
	 */
	private static final int MAX_REDIRECTS = 5;

	/**
	 * State of one request, seen by both threads: cancelled and connection are volatile so that
	 * abort() on the main thread and the worker's read loop see each other's writes.
	 */
	private static final class Request {
		final Intent intent;
		final String key;
		/**
		 * A missing TIMESTAMP gives 0, which every cancel's timestamp (at least 0) covers.
		 */
		final long timestamp;
		volatile boolean cancelled;
		/**
		 * Set by the worker under the same lock in which cancel() reads it, so exactly one side
		 * broadcasts CANCELLED for a request.
		 */
		boolean started;   // guarded by requests
		volatile HttpURLConnection connection;

		Request(Intent intent) {
			this.intent = intent;
			key = intent.getStringExtra(EXTRA + "FROM_URI");
			timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
		}
	}

	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	/**
	 * Holds a request from onStartCommand until its worker task ends, so an empty list means
	 * nothing is queued or running.
	 */
	private final ArrayList<Request> requests = new ArrayList<Request>();   // queued and running, oldest first
	private Handler handler;
	private LocalBroadcastManager broadcastManager;
	/**
	 * stopSelf(lastStartId) stops only if no newer start command has arrived, so a request that
	 * arrives after the idle check keeps the service alive.
	 */
	private int lastStartId;

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler(Looper.getMainLooper());
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		lastStartId = startId;
		// Without TIMESTAMP the limit is Long.MAX_VALUE, so every request for that URI is
		// cancelled.
		if ("com.IxleRex.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			cancel(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE));
			// A cancel adds no request, so the service may already be idle here.
			stopIfIdle();
		} else {
			final Request request = new Request(intent);
			// Added before the task is queued, so a cancel that follows at once finds it.
			synchronized (requests) {
				requests.add(request);
			}
			worker.execute(new Runnable() {
				@Override
				public void run() {
					boolean run;
					// Reading cancelled and setting started in one lock step: if cancel() came
					// first it already sent CANCELLED and download() is skipped; otherwise
					// download() reports the outcome.
					synchronized (requests) {
						run = !request.cancelled;
						request.started = true;
					}
					if (run)
						download(request);
					synchronized (requests) {
						requests.remove(request);
					}
					// Posted so that the stop check and stopSelf run on the main thread, where
					// lastStartId is written.
					handler.post(new Runnable() {
						@Override
						public void run() {
							stopIfIdle();
						}
					});
				}
			});
		}
		// With START_NOT_STICKY the system does not restart the service with a null intent, which
		// onStartCommand does not handle.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		// Marks all requests cancelled and cuts their connections; shutdownNow then interrupts the
		// worker and drops tasks that have not started.
		synchronized (requests) {
			for (Request request : requests)
				abort(request);
		}
		worker.shutdownNow();
		super.onDestroy();
	}

	private void stopIfIdle() {
		boolean idle;
		synchronized (requests) {
			idle = requests.isEmpty();
		}
		if (idle)
			stopSelf(lastStartId);
	}

	private void cancel(String key, long timestamp) {
		synchronized (requests) {
			for (Request request : requests) {
				// Matches the same URI made no later than the cancel, e.g. a request stamped 100
				// is cancelled by a cancel stamped 150, one stamped 200 is not; a null key matches
				// nothing.
				if (key != null && key.equals(request.key) && request.timestamp <= timestamp && !request.cancelled) {
					// A queued request is answered here; the running one answers when its transfer stops.
					if (!request.started)
						broadcast(request, "CANCELLED");
					abort(request);
				}
			}
		}
	}

	private static void abort(final Request request) {
		// The flag is set first so the read loop stops at its next check even when no connection
		// is open yet.
		request.cancelled = true;
		final HttpURLConnection connection = request.connection;
		if (connection != null) {
			// closing the socket may touch the network, so not on the calling (main) thread
			new Thread(new Runnable() {
				@Override
				public void run() {
					connection.disconnect();
				}
			}).start();
		}
	}

	private void download(Request request) {
		Intent intent = request.intent;
		String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
		File target = new File(toPath);
		File part = new File(toPath + ".part");
		// An existing file without OVERWRITE counts as done and no connection is made.
		if (target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
			broadcast(request, "DOWNLOADED");
			return;
		}
		broadcast(request, "DOWNLOADING");
		try {
			HttpURLConnection connection = connect(request);
			// -1 when the server sends no length, and TOTAL_BYTES then carries -1.
			long total = connection.getContentLength();
			InputStream in = connection.getInputStream();
			try {
				OutputStream out = new FileOutputStream(part);
				try {
					byte[] buffer = new byte[16384];
					long done = 0, lastReport = 0;
					int n;
					while (!request.cancelled && (n = in.read(buffer)) > 0) {
						out.write(buffer, 0, n);
						done += n;
						long now = System.currentTimeMillis();
						// lastReport starts at 0, so the first chunk is reported at once and later
						// ones at most every 500 ms.
						if (now - lastReport >= 500) {
							lastReport = now;
							Intent progress = message(request, "PROGRESS");
							progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
							progress.putExtra(EXTRA + "TOTAL_BYTES", total);
							broadcastManager.sendBroadcast(progress);
						}
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
				connection.disconnect();
			}
			// A cancelled transfer is thrown into the catch so the partial file is deleted and
			// never renamed into place.
			if (request.cancelled)
				throw new IOException("cancelled");
			// The old target is deleted first so the rename can take its name; failing either step
			// is reported as an error.
			if (target.exists() && !target.delete() || !part.renameTo(target))
				throw new IOException("unable to write " + toPath);
			broadcast(request, "DOWNLOADED");
		} catch (IOException e) {
			part.delete();
			// abort() disconnects the socket, which makes the read throw; the flag tells that
			// apart from a real failure.
			if (request.cancelled) {
				broadcast(request, "CANCELLED");
			} else {
				Intent error = message(request, "ERROR");
				error.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
				broadcastManager.sendBroadcast(error);
			}
		}
	}

	/** Opens the request's URL, following up to 5 redirects; the answer must be 200 with an acceptable type. */
	private static HttpURLConnection connect(Request request) throws IOException {
		Intent intent = request.intent;
		String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
		ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
		URL url = new URL(request.key);
		for (int redirects = 0; ; redirects++) {
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			// Published before the cancelled check: abort() either sees this connection and
			// disconnects it, or has set the flag and the check throws.
			request.connection = connection;
			if (request.cancelled)
				throw new IOException("cancelled");
			// Redirects are followed by hand so they can be counted and each relative Location
			// resolved.
			connection.setInstanceFollowRedirects(false);
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			String location = connection.getHeaderField("Location");
			// Any 3xx but 304 with a Location is followed; a 304 or a redirect without Location
			// falls to the non-200 failure.
			if (code >= 300 && code < 400 && code != 304 && location != null && redirects < MAX_REDIRECTS) {
				connection.disconnect();
				url = new URL(url, location);
				continue;
			}
			if (code != HttpURLConnection.HTTP_OK) {
				connection.disconnect();
				throw new IOException("HTTP " + code + " for " + request.key);
			}
			String type = connection.getContentType();
			if (type != null) {
				// Drops parameters and case, so "Audio/MPEG; charset=x" becomes "audio/mpeg";
				// Locale.ROOT keeps the lowercasing the same on every device locale. A response
				// without a Content-Type is not checked.
				type = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
				if (unacceptable.contains(type)) {
					connection.disconnect();
					throw new IOException("unacceptable content type " + type + " for " + request.key);
				}
			}
			return connection;
		}
	}

	private Intent message(Request request, String name) {
		Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies all extras of the request, so receivers can tell requests apart by FROM_URI or
		// TO_PATH.
		intent.putExtras(request.intent);
		return intent;
	}

	private void broadcast(Request request, String name) {
		broadcastManager.sendBroadcast(message(request, name));
	}
}
