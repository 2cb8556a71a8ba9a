// Stand-in for Facebook's photo servers: serves the files of the folder named by the system
// property picarts.fb.photos over HTTP on 127.0.0.1, port picarts.fb.port (0 or unset: any free
// port), so the src/src_big URLs of the data download with HttpURLConnection.
package com.facebook.android;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

final class PhotoServer {

	private static HttpServer server;

	/** Runs from the first session on; starts again only when another fixed port is asked for. */
	static synchronized void start() throws IOException {
		int port = Integer.getInteger("picarts.fb.port", 0);
		if (server != null && (port == 0 || port == server.getAddress().getPort()))
			return;
		if (server != null)
			server.stop(0);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				File file = new File(System.getProperty("picarts.fb.photos"), exchange.getRequestURI().getPath());
				if (!file.isFile()) {
					exchange.sendResponseHeaders(404, -1);
					exchange.close();
					return;
				}
				// The length goes out as Content-Length: the editor's download fails without it.
				exchange.sendResponseHeaders(200, file.length());
				OutputStream out = exchange.getResponseBody();
				Files.copy(file.toPath(), out);
				out.close();
			}
		});
		server.start();
	}

	static String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}
}
