// Stand-in for the PTT server, which is not part of the project and can't be had (see PttServer).
package de.zaldevex.telco.voip.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import de.zaldevex.telco.voip.protocol.PTTProtocol;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stand-in for the PTT server, which is not part of the project and can't be had: the sign-up the
 * Android app posts over plain HTTP (RegisterActivity: form fields mail, username, password,
 * homelon, homelat). Settings: register.port (default 8080, 0 a free port, -1 off), register.path
 * (default /register), register.customer (default the public customer, where the app logs in
 * without a customer name) and register.group (a group the new user joins, none by default).
 * <p>
 * 200 with key=value lines (userid, username, customer, password: the one posted, or a new one
 * when none was) for a new user; 400 with a message for an empty, malformed or taken name.
 */
class Registration implements HttpHandler {
	private static final Log log = LogFactory.getLog(Registration.class);
	private static final int MAX_BODY = 64 * 1024;

	private final PttServer server;
	private final String path;
	private final SecureRandom random = new SecureRandom();
	private HttpServer http;

	Registration(PttServer server) {
		this.server = server;
		this.path = server.settings.getProperty("register.path", "/register").trim();
	}

	/** Serves on the register.port setting; a port that can't be had only costs a warning. */
	void start() {
		int port = Integer.parseInt(server.settings.getProperty("register.port", "8080").trim());
		if (port < 0)
			return;
		try {
			http = HttpServer.create(new InetSocketAddress(port), 0);
			http.createContext(path, this);
			http.start();
			log.info("registration on http port " + getPort() + " at " + path);
		} catch (IOException e) {
			log.warn("no registration: http port " + port + ": " + e.getMessage());
			http = null;
		}
	}

	/** The http port, -1 when registration is off. */
	int getPort() {
		return http == null ? -1 : http.getAddress().getPort();
	}

	String getPath() {
		return path;
	}

	void stop() {
		if (http != null)
			http.stop(0);
		http = null;
	}

	public void handle(HttpExchange x) throws IOException {
		try {
			if (!x.getRequestURI().getPath().equals(path)) {
				reply(x, 404, "text/plain", "not found");
			} else if (!x.getRequestMethod().equals("POST")) {
				x.getResponseHeaders().set("Allow", "POST");
				reply(x, 405, "text/plain", "POST the form fields mail, username, password, homelon, homelat");
			} else {
				byte[] body = x.getRequestBody().readNBytes(MAX_BODY + 1);
				if (body.length > MAX_BODY) {
					reply(x, 413, "text/plain", "form too large");
					return;
				}
				Map<String, String> form = parseForm(new String(body, StandardCharsets.ISO_8859_1), charset(x));
				String[] answer;
				synchronized (server.lock) {
					answer = register(form);
				}
				reply(x, answer[0].equals("200") ? 200 : 400, answer[1], answer[2]);
			}
		} finally {
			x.close();
		}
	}

	/** The charset of the form encoding: from the Content-Type, else UTF-8. */
	private static Charset charset(HttpExchange x) {
		String type = x.getRequestHeaders().getFirst("Content-Type");
		int at = type == null ? -1 : type.toLowerCase().indexOf("charset=");
		if (at >= 0) {
			try {
				return Charset.forName(type.substring(at + 8).split(";")[0].trim().replace("\"", ""));
			} catch (RuntimeException e) {
				// unknown charset: the default below
			}
		}
		return StandardCharsets.UTF_8;
	}

	static Map<String, String> parseForm(String body, Charset charset) {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (pair.length() == 0)
				continue;
			try {
				String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), charset);
				form.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset));
			} catch (IllegalArgumentException e) {
				// a broken escape: the field is left out
			}
		}
		return form;
	}

	/** Status, content type and body of the answer. Runs under the server lock. */
	private String[] register(Map<String, String> form) {
		Directory directory = server.directory;
		String name = form.getOrDefault("username", "").trim();
		if (name.length() == 0)
			return refusal("Please choose a user name.");
		if (!Directory.isValidUsername(name))
			return refusal("A user name can't contain blanks or the characters # , ;");
		Directory.Customer customer = directory.customer(server.settings.getProperty("register.customer", PTTProtocol.PUBLIC_CUSTOMER).trim());
		if (directory.findUser(customer, name) != null)
			return refusal("The user name <b>" + escape(name) + "</b> is taken.");
		String password = form.getOrDefault("password", "");
		if (password.length() == 0)
			password = newPassword();
		Directory.User u = directory.addUser(customer, name, name);
		u.setPassword(password);
		String mail = form.getOrDefault("mail", "").trim();
		u.email = mail.length() == 0 ? null : mail;
		double lon = number(form.get("homelon")), lat = number(form.get("homelat"));
		// the app sends 0.0, 0.0 for an unknown home
		if (lon != 0 || lat != 0) {
			u.homeLon = lon;
			u.homeLat = lat;
		}
		String groupName = server.settings.getProperty("register.group", "").trim();
		Directory.Group group = groupName.length() == 0 ? null : directory.findGroup(customer, groupName);
		if (group != null)
			directory.join(group, u.id, 3);
		log.info("registered user " + u.id + " " + customer.name + "/" + name + (group == null ? "" : " in group " + group.name));
		return new String[] { "200", "text/plain",
				"userid=" + u.id + "\nusername=" + u.username + "\ncustomer=" + customer.name + "\npassword=" + password + "\n" };
	}

	private static String[] refusal(String message) {
		return new String[] { "400", "text/html", message };
	}

	private static double number(String s) {
		try {
			return s == null ? 0 : Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private String newPassword() {
		String letters = "abcdefghijkmnpqrstuvwxyz23456789";
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < 8; i++)
			b.append(letters.charAt(random.nextInt(letters.length())));
		return b.toString();
	}

	private static void reply(HttpExchange x, int status, String type, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		x.sendResponseHeaders(status, bytes.length);
		OutputStream out = x.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
