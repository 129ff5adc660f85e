/*
 * Stand-in for the outside servers the app talks to, for trying the app by hand on a machine with
 * no internet: an internet radio (SHOUTcast v1) server and a podcast host, both fed from one folder
 * of audio files. Not part of the app and not used by the tests.
 *
 *   java [-Dbitrate=128] [-DmaxListeners=32] stubs/MediaServer.java [port] [folder]
 *
 * Defaults: port 8000, folder stubs/media (run from the project root).
 * The bitrate comes from each MP3's first frame header (-Dbitrate, in kbit/s, where none is found);
 * -DmaxListeners is the listener limit the status page reports and /stream enforces.
 *   /stream     the folder's .mp3 files one after another in a loop, in real time, as one broadcast
 *               shared by every listener (audio/mpeg)
 *   /7.html     status page: current listeners,status (1 while broadcasting),peak,max,unique (distinct
 *               addresses among the current listeners),bitrate,song title (the file being sent)
 *   /feed.xml   RSS 2.0 podcast feed, one <item> per audio file, enclosures under /files/
 *   /files/NAME the file itself
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class MediaServer {
	static final Map<String, String> TYPES = Map.of("mp3", "audio/mpeg", "ogg", "audio/ogg", "m4a", "audio/mp4",
			"aac", "audio/aac", "wav", "audio/wav");
	static final int DEFAULT_BITRATE = Integer.getInteger("bitrate", 128);
	static final int MAX_LISTENERS = Integer.getInteger("maxListeners", 32);

	static Path folder;
	/** Each open /stream connection's queue of audio chunks, with the client's address. */
	static final Map<BlockingQueue<byte[]>, String> listeners = new ConcurrentHashMap<>();
	static final AtomicInteger peak = new AtomicInteger();
	static volatile int bitrate = DEFAULT_BITRATE;
	static volatile String title = "";

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
		folder = Paths.get(args.length > 1 ? args[1] : "stubs/media").toAbsolutePath().normalize();
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/stream", MediaServer::stream);
		server.createContext("/7.html", ex -> send(ex, 200, "text/html", "<html><body>" + listeners.size() + "," + (title.isEmpty() ? 0 : 1) + "," + peak
				+ "," + MAX_LISTENERS + "," + new HashSet<>(listeners.values()).size() + "," + bitrate + "," + title
				+ "</body></html>"));
		server.createContext("/feed.xml", MediaServer::feed);
		server.createContext("/files/", MediaServer::file);
		Thread broadcaster = new Thread(MediaServer::broadcast, "broadcast");
		broadcaster.setDaemon(true);
		broadcaster.start();
		server.start();
		System.out.println("Serving " + folder + " on http://localhost:" + port + "/ (stream, 7.html, feed.xml, files/)");
	}

	static List<Path> audioFiles(boolean mp3Only) throws IOException {
		try (Stream<Path> files = Files.list(folder)) {
			return files.filter(p -> Files.isRegularFile(p) && (mp3Only ? extension(p).equals("mp3")
					: TYPES.containsKey(extension(p)))).sorted().collect(Collectors.toList());
		}
	}

	static String extension(Path p) {
		String name = p.getFileName().toString();
		return name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
	}

	static String baseName(Path p) {
		String name = p.getFileName().toString();
		return name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
	}

	/** Plays the files in a loop at their bitrate, handing each tenth of a second to every listener. */
	static void broadcast() {
		try {
			while (true) {
				List<Path> files = audioFiles(true);
				if (files.isEmpty()) {
					title = "";
					Thread.sleep(1000);
				}
				for (Path p : files) {
					byte[] data = Files.readAllBytes(p);
					bitrate = mp3Bitrate(data);
					title = baseName(p);
					int chunk = Math.max(1, bitrate * 1000 / 8 / 10);
					for (int off = 0; off < data.length; off += chunk) {
						byte[] part = Arrays.copyOfRange(data, off, Math.min(data.length, off + chunk));
						listeners.keySet().forEach(q -> q.offer(part)); // a listener too slow to keep up misses chunks
						Thread.sleep(100);
					}
				}
			}
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
		}
	}

	/** Bitrate in kbit/s from the first MPEG layer III frame header (after an ID3v2 tag), else the default. */
	static int mp3Bitrate(byte[] d) {
		int i = 0;
		if (d.length > 10 && d[0] == 'I' && d[1] == 'D' && d[2] == '3') {
			i = 10 + ((d[6] & 0x7f) << 21 | (d[7] & 0x7f) << 14 | (d[8] & 0x7f) << 7 | (d[9] & 0x7f));
		}
		for (; i + 2 < d.length; i++) {
			if ((d[i] & 0xff) == 0xff && (d[i + 1] & 0xe0) == 0xe0 && ((d[i + 1] >> 1) & 3) == 1) {
				int index = (d[i + 2] >> 4) & 0xf;
				int[] table = ((d[i + 1] >> 3) & 3) == 3
						? new int[] { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0 }
						: new int[] { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0 };
				return table[index] > 0 ? table[index] : DEFAULT_BITRATE;
			}
		}
		return DEFAULT_BITRATE;
	}

	static void stream(HttpExchange ex) throws IOException {
		if (listeners.size() >= MAX_LISTENERS) {
			send(ex, 503, "text/plain", "Server full");
			return;
		}
		BlockingQueue<byte[]> queue = new ArrayBlockingQueue<>(50);
		listeners.put(queue, ex.getRemoteAddress().getAddress().getHostAddress());
		peak.accumulateAndGet(listeners.size(), Math::max);
		ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
		ex.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
		ex.getResponseHeaders().set("icy-name", "MediaServer");
		try (OutputStream out = ex.getResponseBody()) {
			ex.sendResponseHeaders(200, 0);
			while (true) {
				out.write(queue.take());
				out.flush();
			}
		} catch (IOException | InterruptedException e) {
			// the listener went away
		} finally {
			listeners.remove(queue);
		}
	}

	static void feed(HttpExchange ex) throws IOException {
		String base = "http://" + ex.getRequestHeaders().getFirst("Host");
		SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>"
				+ "<title>MediaServer podcast</title><link>" + base + "/</link><description>Files of "
				+ xml(folder.getFileName().toString()) + "</description>\n");
		for (Path p : audioFiles(false)) {
			String name = p.getFileName().toString();
			rss.append("<item><title>").append(xml(baseName(p))).append("</title><description>")
					.append(xml(name + ", " + Files.size(p) + " bytes")).append("</description><pubDate>")
					.append(rfc822.format(new Date(Files.getLastModifiedTime(p).toMillis()))).append("</pubDate><enclosure url=\"")
					.append(xml(base + "/files/" + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20")))
					.append("\" type=\"").append(TYPES.get(extension(p))).append("\" length=\"").append(Files.size(p))
					.append("\"/></item>\n");
		}
		send(ex, 200, "application/rss+xml", rss.append("</channel></rss>\n").toString());
	}

	static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static void file(HttpExchange ex) throws IOException {
		Path p = folder.resolve(ex.getRequestURI().getPath().substring("/files/".length())).normalize();
		if (!folder.equals(p.getParent()) || !Files.isRegularFile(p) || !TYPES.containsKey(extension(p))) {
			send(ex, 404, "text/plain", "Not found");
			return;
		}
		ex.getResponseHeaders().set("Content-Type", TYPES.get(extension(p)));
		ex.sendResponseHeaders(200, Files.size(p));
		try (OutputStream out = ex.getResponseBody()) {
			Files.copy(p, out);
		}
	}

	static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
