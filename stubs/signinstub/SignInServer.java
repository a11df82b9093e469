/*
 * Stand-in for the OAuth2 sign-in server that AuthHelper calls, not part of the plug-in and no real
 * sign-in service: it keeps codes and tokens in memory and answers only the calls AuthHelper makes.
 * Start: SignInServer <port> <file>, listening on loopback; the file holds clientID, clientSecret and
 * the users as user.<user name>=<password>,<empno>,<email>.
 */
package signinstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.vellelia.sso.util.StreamHelper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONObject;

public class SignInServer implements HttpHandler {
	private final Properties conf;
	/** code -> user name, redirect_uri */
	private final Map<String, String[]> codes = new HashMap<String, String[]>();
	/** token -> user name */
	private final Map<String, String> accessTokens = new HashMap<String, String>();
	private final Map<String, String> refreshTokens = new HashMap<String, String>();

	public SignInServer(Properties conf) {
		this.conf = conf;
	}

	public static HttpServer start(int port, String file) throws IOException {
		Properties conf = new Properties();
		try (Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
			conf.load(reader);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/oauthserver/", new SignInServer(conf));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), args[1]);
		System.out.println("Sign-in stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/oauthserver/");
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		Map<String, String> p = parse(ex.getRequestURI().getRawQuery());
		if (ex.getRequestMethod().equals("POST")) {
			p.putAll(parse(body(ex)));
		}
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		String bearer = auth != null && auth.startsWith("Bearer ") ? accessTokens.get(auth.substring(7)) : null;
		String path = ex.getRequestURI().getPath();
		if (path.equals("/oauthserver/oauth/authorize")) {
			authorize(ex, p);
		} else if (path.equals("/oauthserver/oauth/token")) {
			token(ex, p, auth);
		} else if (bearer == null) {
			error(ex, 401, "invalid_token", "Invalid access token");
		} else if (path.equals("/oauthserver/me")) {
			send(ex, 200, new JSONObject().put("empno", user(bearer)[1]).put("email", user(bearer)[2]).toString());
		} else if (!path.equals("/oauthserver/logout")) {
			error(ex, 404, "invalid_request", "Not served: " + path);
		} else if (user(bearer)[2].equals(p.get("username"))) {
			accessTokens.values().removeAll(Collections.singleton(bearer));
			refreshTokens.values().removeAll(Collections.singleton(bearer));
			System.out.println("Signed out " + p.get("username"));
			send(ex, 200, new JSONObject().put("success", true).toString());
		} else {
			error(ex, 403, "access_denied", "The token is not " + p.get("username") + "'s");
		}
	}

	private void authorize(HttpExchange ex, Map<String, String> p) throws IOException {
		String name = p.get("username");
		if (!conf.getProperty("clientID").equals(p.get("client_id"))) {
			error(ex, 400, "invalid_client", "Unknown client");
		} else if (passwordMatches(name, p.get("password"))) {
			String code = UUID.randomUUID().toString();
			String uri = p.get("redirect_uri");
			codes.put(code, new String[] { name, uri });
			// A request without state throws here in URLEncoder, while OAuth2 makes state optional
			// and leaves it out of the redirect when the client sent none.
			ex.getResponseHeaders().set("Location", uri + (uri.contains("?") ? "&" : "?") + "code=" + code
					+ "&state=" + URLEncoder.encode(p.get("state"), "UTF-8"));
			send(ex, 302, "");
		} else {
			ex.getResponseHeaders().set("Content-Type", "text/html;charset=UTF-8");
			send(ex, 200, "<html><body>" + (name == null ? "" : "<p>Wrong user name or password</p>")
					+ "<form method=\"post\">User <input name=\"username\"> Password <input type=\"password\" "
					+ "name=\"password\"> <button>Sign in</button></form></body></html>");
		}
	}

	private void token(HttpExchange ex, Map<String, String> p, String auth) throws IOException {
		String client = conf.getProperty("clientID") + ":" + conf.getProperty("clientSecret");
		if (auth == null || !auth.equals("Basic " + Base64.getEncoder().encodeToString(client.getBytes("UTF-8")))) {
			error(ex, 401, "invalid_client", "Bad client credentials");
			return;
		}
		String grant = p.get("grant_type");
		String name = null;
		String description = "Unsupported grant type " + grant;
		if ("authorization_code".equals(grant)) {
			String[] code = codes.remove(p.get("code"));
			name = code != null && code[1].equals(p.get("redirect_uri")) ? code[0] : null;
			description = "Invalid authorization code";
		} else if ("password".equals(grant)) {
			name = passwordMatches(p.get("username"), p.get("password")) ? p.get("username") : null;
			description = "Wrong user name or password";
		} else if ("refresh_token".equals(grant)) {
			name = refreshTokens.remove(p.get("refresh_token"));
			description = "Invalid refresh token";
		}
		if (name == null) {
			error(ex, 400, "invalid_grant", description);
			return;
		}
		String accessToken = UUID.randomUUID().toString();
		String refreshToken = UUID.randomUUID().toString();
		accessTokens.put(accessToken, name);
		refreshTokens.put(refreshToken, name);
		// expires_in is always 3600, but this stub never ends a token by time; in OAuth2,
		// expires_in is the token's lifetime in seconds, after which a server may refuse it.
		send(ex, 200, new JSONObject().put("access_token", accessToken).put("token_type", "bearer")
				.put("refresh_token", refreshToken).put("expires_in", 3600).toString());
	}

	/** password, empno, email of a user, or null */
	private String[] user(String name) {
		String user = conf.getProperty("user." + name);
		return user == null ? null : user.split(",", 3);
	}

	private boolean passwordMatches(String name, String password) {
		String[] user = user(name);
		return user != null && user[0].equals(password);
	}

	private void error(HttpExchange ex, int status, String error, String description) throws IOException {
		send(ex, status, new JSONObject().put("error", error).put("error_description", description).toString());
	}

	private void send(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream os = ex.getResponseBody();
		os.write(bytes);
		os.close();
	}

	private static String body(HttpExchange ex) throws IOException {
		try {
			return StreamHelper.inputStream2String(ex.getRequestBody());
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private static Map<String, String> parse(String s) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		if (s != null && s.length() > 0) {
			for (String pair : s.split("&")) {
				String[] kv = pair.split("=", 2);
				map.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}
		return map;
	}
}
