/*
 * Stand-in for the online DRM server, a sign-in service that is not rebuilt here: a small server on the
 * JDK's own HTTP server that answers the reader's OpenDocument, PrintDocument, CloseDocument and
 * GetDocumentPassword requests (under /prg/vPDF/sp_NAME.asp and /app/pdfdrm/NAME.php, GET or POST)
 * from a plain data file, in the JSON that the reader reads.
 *
 *   java stubs/DrmServer.java PORT DATAFILE
 *
 * DATAFILE holds a line per document user, fields split by blanks, '#' starts a comment:
 *   SERIAL FILEID NAME PASSWORD OPENKEY DENYPRINT DENYCLIPCOPY CLOSEAPPLICATION
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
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
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DrmServer
{
	private static final Pattern REQUEST = Pattern.compile("/prg/vPDF/sp_(\\w+)\\.asp|/app/pdfdrm/(\\w+)\\.php");

	/** Every request served, as "PATH NAME". */
	public static final List<String> served = new CopyOnWriteArrayList<>();

	public static void main(String[] args) throws IOException
	{
		HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
		System.out.println("DRM server stand-in on http://127.0.0.1:" + server.getAddress().getPort());
	}

	public static HttpServer start(int port, Path dataFile) throws IOException
	{
		List<String[]> users = new ArrayList<>();
		for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8))
		{
			String fields = line.replaceAll("#.*", "").trim();
			if (!fields.isEmpty())
				users.add(fields.split("\\s+"));
		}

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> respond(exchange, users));
		server.start();
		return server;
	}

	private static void respond(HttpExchange exchange, List<String[]> users) throws IOException
	{
		Matcher matcher = REQUEST.matcher(exchange.getRequestURI().getPath());
		String answer = "Not found";
		int status = 404;
		if (matcher.matches())
		{
			String request = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
			answer = answer(request, exchange.getRequestURI().getPath(), query(exchange.getRequestURI().getRawQuery()), users);
			status = 200;
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	private static String answer(String request, String path, Map<String, String> query, List<String[]> users)
	{
		String name = fromHex(query.get("LI"));
		String[] user = null;
		for (String[] candidate : users)
		{
			if (candidate[0].equals(query.get("SN")) && candidate[1].equals(query.get("FI")) && candidate[2].equals(name))
				user = candidate;
		}
		boolean loggedIn = user != null && user[3].equals(fromHex(query.get("PW")));
		served.add(path + " " + name);
		System.out.println(path + " " + name + (loggedIn ? " (password right)" : ""));

		switch (request)
		{
		case "OpenDocument":
			if (loggedIn)
				return json("ErrorCode", 0, "FileKey", user[4], "DenyPrint", Integer.parseInt(user[5]),
					"DenyClipCopy", Integer.parseInt(user[6]),
					"TitleOfMessage", "Welcome", "DescriptionOfMessage", "Document opened for " + name + ".");
			return json("ErrorCode", 1, "TitleOfError", "Login failed", "DescriptionOfError", "Wrong username or password.",
				"CloseApplication", user == null ? 0 : Integer.parseInt(user[7]));
		case "PrintDocument":
			if (loggedIn && user[5].equals("0"))
				return json("ErrorCode", 0);
			return json("ErrorCode", 2, "TitleOfError", "Printing denied", "DescriptionOfError", "This document may not be printed.");
		case "CloseDocument":
			if (user != null)
				return json("ErrorCode", 0);
			return json("ErrorCode", 3, "TitleOfError", "Unknown user", "DescriptionOfError", "No such user of this document.");
		case "GetDocumentPassword":
			if (user != null)
				return json("ErrorCode", 0, "TitleOfMessage", "Password sent",
					"DescriptionOfMessage", "The password of " + name + " was sent to the document's owner.");
			return json("ErrorCode", 4, "TitleOfError", "Unknown user", "DescriptionOfError", "No such user of this document.");
		default:
			return json("ErrorCode", 5, "TitleOfError", "Unknown request", "DescriptionOfError", request);
		}
	}

	private static Map<String, String> query(String rawQuery)
	{
		Map<String, String> query = new HashMap<>();
		if (rawQuery != null)
		{
			for (String pair : rawQuery.split("&"))
			{
				String[] keyValue = pair.split("=", 2);
				query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
			}
		}
		return query;
	}

	// LI and PW arrive as the hex of their UTF-8
	private static String fromHex(String hex)
	{
		try
		{
			return new String(HexFormat.of().parseHex(hex), StandardCharsets.UTF_8);
		}
		catch (RuntimeException e)
		{
			return "";
		}
	}

	private static String json(Object... keysAndValues)
	{
		StringBuilder json = new StringBuilder("{");
		for (int i = 0; i < keysAndValues.length; i += 2)
		{
			Object value = keysAndValues[i + 1];
			json.append(i > 0 ? "," : "").append('"').append(keysAndValues[i]).append("\":");
			json.append(value instanceof String ? "\"" + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"") + "\"" : value);
		}
		return json.append("}").toString();
	}
}
