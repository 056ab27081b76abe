/*
 * Stand-in for Mathemania's update server, which can't be had here. The JDK runs it directly:
 *
 *     java stubs/update-server/UpdateServer.java PORT [CATALOGUE]
 *
 * It listens on 127.0.0.1 only. The catalogue (by default catalogue.txt beside this file) holds one
 * release a line: version number | human version | platform | free_version | file name | release
 * notes. GET /update/mathemania/BUILD/OS/OSVERSION/MAGIC/SERIAL, the path the updater builds,
 * answers the YAML list the updater reads: the releases newer than BUILD that are meant for OS (or
 * for "all"), newest first, each with the URL of its file. GET /files/NAME serves that file from the
 * files folder beside the catalogue.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class UpdateServer {
	public static void main(String[] args) throws Exception {
		final int port = Integer.parseInt(args[0]);
		final Path catalogue = args.length > 1 ? Paths.get(args[1])
				: Paths.get(UpdateServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).resolveSibling("catalogue.txt");
		final Path files = catalogue.toAbsolutePath().resolveSibling("files");

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/update/mathemania/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String[] parts = exchange.getRequestURI().getRawPath().substring("/update/mathemania/".length()).split("/");
				int build;
				try {
					build = Integer.parseInt(parts[0]);
				} catch (NumberFormatException e) {
					send(exchange, 400, "text/plain", ("Build " + parts[0] + " is not a number\n").getBytes(StandardCharsets.UTF_8));
					return;
				}
				String os = parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "";
				List<String[]> releases = new ArrayList<String[]>();
				for (String line : Files.readAllLines(catalogue, StandardCharsets.UTF_8)) {
					String[] fields = line.split("\\|", 6);
					if (line.trim().startsWith("#") || fields.length < 6) {
						continue;
					}
					for (int i = 0; i < fields.length; i++) {
						fields[i] = fields[i].trim();
					}
					if (Integer.parseInt(fields[0]) > build && (fields[2].equals(os) || fields[2].equals("all"))) {
						releases.add(fields);
					}
				}
				releases.sort(new Comparator<String[]>() {
					public int compare(String[] a, String[] b) {
						return Integer.parseInt(b[0]) - Integer.parseInt(a[0]);
					}
				});
				StringBuilder yaml = new StringBuilder("--- ").append(releases.isEmpty() ? "[]" : "").append('\n');
				for (String[] release : releases) {
					yaml.append("- attributes: \n");
					attribute(yaml, "version", release[0]);
					attribute(yaml, "human_version", release[1]);
					attribute(yaml, "platform", release[2]);
					attribute(yaml, "free_version", release[3]);
					attribute(yaml, "location", "http://127.0.0.1:" + port + "/files/" + release[4]);
					attribute(yaml, "release_notes", release[5]);
				}
				send(exchange, 200, "text/yaml; charset=utf-8", yaml.toString().getBytes(StandardCharsets.UTF_8));
			}
		});
		server.createContext("/files/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				Path file = files.resolve(exchange.getRequestURI().getPath().substring("/files/".length())).normalize();
				if (!file.startsWith(files) || !Files.isRegularFile(file)) {
					send(exchange, 404, "text/plain", "Not found\n".getBytes(StandardCharsets.UTF_8));
					return;
				}
				send(exchange, 200, "application/octet-stream", Files.readAllBytes(file));
			}
		});
		server.start();
		System.out.println("Update server on http://127.0.0.1:" + port + "/update/mathemania/ with " + catalogue);
	}

	private static void attribute(StringBuilder yaml, String name, String value) {
		yaml.append("    ").append(name).append(": \"").append(value.replace("\\", "\\\\").replace("\"", "\\\"")).append("\"\n");
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
