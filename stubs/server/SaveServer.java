package server;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the game's save server (save.php). Each POSTed chunk (file=info or save, index=N,
 * date=(...) names the upload) is kept as DIR/DATE_FILE_INDEX.bin, and the answer is "OK", the
 * name and the size it stored; anything else gets 404. Binds 127.0.0.1 only.
 *   java stubs/server/SaveServer.java [PORT [DIR]]     (defaults: 8765, received)
 */
public final class SaveServer
{
	public static HttpServer start(int port, File dir) throws IOException
	{
		dir.mkdirs();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ex -> {
			Map<String, String> q = new HashMap<>();
			String query = ex.getRequestURI().getRawQuery();
			for (String kv : (query == null ? "" : query).split("&"))
			{
				int i = kv.indexOf('=');
				if (i > 0)
				{
					q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
				}
			}
			byte[] body = ex.getRequestBody().readAllBytes();
			int code = 404;
			String answer = "NG";
			if (ex.getRequestURI().getPath().endsWith("/save.php") && ex.getRequestMethod().equals("POST")
					&& q.containsKey("file"))
			{
				String name = (q.get("date") + "_" + q.get("file") + "_" + q.get("index") + ".bin").replaceAll("[^\\w.()-]", "_");
				Files.write(new File(dir, name).toPath(), body);
				code = 200;
				answer = "OK " + name + " " + body.length;
				if (q.get("file").equals("info"))
				{
					System.out.println(new String(body, StandardCharsets.UTF_8));
				}
			}
			System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code + " " + answer);
			byte[] out = answer.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(code, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException
	{
		File dir = new File(args.length > 1 ? args[1] : "received");
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765, dir);
		System.out.println("save server at http://127.0.0.1:" + server.getAddress().getPort() + "/, files in " + dir);
	}
}
