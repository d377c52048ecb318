/*
 * Stand-in for the insurer's REST server, which can't be had here: a small JDK-only server to run
 * the library against. Not the real server. From the project's root:
 *   java stubs/NNServerStub.java PORT CLIENT_ID CLIENT_SECRET
 * It listens on 127.0.0.1 and serves POST /token (form-encoded client credentials),
 * GET /policies/{policyNumber} and GET /customers/{dni}/policies, from stubs/policies.csv.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class NNServerStub {
	private static final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private static final List<String[]> policies = new ArrayList<>();
	private static String clientId;
	private static String clientSecret;
	
	public static void main(String[] args) throws IOException {
		clientId = args[1];
		clientSecret = args[2];
		List<String> lines = Files.readAllLines(Path.of("stubs", "policies.csv"));
		for (String line : lines.subList(1, lines.size())) {
			policies.add(line.split(","));
		}
		
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/token", NNServerStub::token);
		server.createContext("/policies/", NNServerStub::policy);
		server.createContext("/customers/", NNServerStub::customerPolicies);
		server.start();
		System.out.println("NN server stub listening on http://127.0.0.1:" + args[0]);
	}
	
	private static void token(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] keyValue = pair.split("=", 2);
			if (keyValue.length == 2) {
				form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
			}
		}
		
		if (!"POST".equals(exchange.getRequestMethod()) || !"client_credentials".equals(form.get("grant_type"))
				|| !clientId.equals(form.get("client_id")) || !clientSecret.equals(form.get("client_secret"))) {
			send(exchange, 401, "{\"error\":\"invalid_client\"}");
			return;
		}
		String token = UUID.randomUUID().toString();
		tokens.add(token);
		send(exchange, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}");
	}
	
	// /policies/{policyNumber}
	private static void policy(HttpExchange exchange) throws IOException {
		if (authorized(exchange)) {
			for (String[] policy : policies) {
				if (exchange.getRequestURI().getPath().equals("/policies/" + policy[0])) {
					send(exchange, 200, toJson(policy));
					return;
				}
			}
			send(exchange, 404, "{\"error\":\"policy not found\"}");
		}
	}
	
	// /customers/{dni}/policies
	private static void customerPolicies(HttpExchange exchange) throws IOException {
		if (authorized(exchange)) {
			List<String> found = new ArrayList<>();
			for (String[] policy : policies) {
				if (exchange.getRequestURI().getPath().equals("/customers/" + policy[1] + "/policies")) {
					found.add(toJson(policy));
				}
			}
			if (found.isEmpty()) {
				send(exchange, 404, "{\"error\":\"no policies found\"}");
			} else {
				send(exchange, 200, "{\"policies\":[" + String.join(",", found) + "]}");
			}
		}
	}
	
	// Answers 401 itself when the request carries no Bearer token that /token issued.
	private static boolean authorized(HttpExchange exchange) throws IOException {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		boolean ok = "GET".equals(exchange.getRequestMethod()) && authorization != null
				&& authorization.startsWith("Bearer ") && tokens.contains(authorization.substring(7));
		if (!ok) {
			send(exchange, 401, "{\"error\":\"invalid_token\"}");
		}
		return ok;
	}
	
	private static String toJson(String[] policy) {
		return "{\"policyNumber\":\"" + policy[0] + "\",\"dni\":\"" + policy[1] + "\",\"holderName\":\"" + policy[2]
				+ "\",\"startDate\":\"" + policy[3] + "\"}";
	}
	
	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
