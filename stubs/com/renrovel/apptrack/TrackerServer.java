package com.renrovel.apptrack;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the tracking and recommendation server, which cannot be had here. An HTTP server on
 * 127.0.0.1 that keeps every request, answers view, click and error hits with an empty 200, and
 * answers recommendation requests (path /arec...) by recommending, for each product named in ozpid,
 * the other products of the same request, at most ozrpnum of them.
 */
public class TrackerServer {

	/** One request as received: its path and raw query. */
	public record Hit(String path, String query) {
		/** The query, URL-decoded until it no longer changes. */
		public String readable() {
			String text = query == null ? "" : query;
			for (String last = null; !text.equals(last); ) {
				last = text;
				try {
					text = URLDecoder.decode(text, StandardCharsets.UTF_8);
				} catch (IllegalArgumentException e) {
					break;
				}
			}
			return path + "?" + text;
		}
	}

	private final HttpServer server;
	private final LinkedBlockingQueue<Hit> hits = new LinkedBlockingQueue<Hit>();

	private TrackerServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts a server and points AppTrack_2086's four addresses at it. */
	public static TrackerServer start() throws IOException {
		TrackerServer tracker = new TrackerServer();
		AppTrack_2086.setShowLog(false);	// loads AppTrack_2086, whose static block sets the addresses first
		SZ_AppTrack.set_VIEW_URL_(tracker.address(AppTrack_2086._VIEW_URL_));
		SZ_AppTrack.set_CLICK_URL_(tracker.address(AppTrack_2086._CLICK_URL_));
		SZ_AppTrack.set_ERROR_URL_(tracker.address(AppTrack_2086._ERROR_URL_));
		SZ_AppTrack.set_RECOMMEND_URL(tracker.address(AppTrack_2086._RECOMMEND_URL_));
		return tracker;
	}

	/** The same URL with this server in place of its scheme and host. */
	private String address(String url) {
		return url.replaceFirst("^https?://[^/]+", "http://127.0.0.1:" + server.getAddress().getPort());
	}

	/** Waits up to millis for the next n requests and returns those that came. */
	public List<Hit> await(int n, long millis) throws InterruptedException {
		List<Hit> received = new ArrayList<Hit>();
		long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(millis);
		while (received.size() < n) {
			Hit hit = hits.poll(Math.max(0, end - System.nanoTime()), TimeUnit.NANOSECONDS);
			if (hit == null) {
				break;
			}
			received.add(hit);
		}
		return received;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getRawPath();
		String query = exchange.getRequestURI().getRawQuery();
		hits.add(new Hit(path, query));
		byte[] body = path.startsWith("/arec") ? recommend(query).getBytes(StandardCharsets.UTF_8) : new byte[0];
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String recommend(String query) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		String pid = params.get("ozpid");
		List<String> products = "-".equals(pid) ? List.of() : List.of(pid.split(","));
		int limit = Integer.parseInt(params.get("ozrpnum"));
		StringBuilder value = new StringBuilder();
		for (String product : products) {
			List<String> others = new ArrayList<String>();
			for (String other : products) {
				if (!other.equals(product) && others.size() < limit) {
					others.add(other);
				}
			}
			if (!others.isEmpty()) {
				value.append(value.length() == 0 ? "" : "&").append(product).append('=').append(String.join(",", others));
			}
		}
		return value.length() == 0 ? "status=1&res_s=0" : "status=1&res_s=1&res_v=" + value;
	}
}
