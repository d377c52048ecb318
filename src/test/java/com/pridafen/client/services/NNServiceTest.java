/*
 * Tests the service's three calls against an in-process HTTP server on a free local port, started
 * fresh before each test and stopped after it. Each test sets the reply status and body in fields,
 * makes a call, then checks the parsed result and what the handler recorded: the request count,
 * body and headers. Together the tests pin down the form encoding and the date parsing. They also
 * check that missing input, a non-200 answer or a bad URL each give null.
 */
package com.pridafen.client.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pridafen.client.models.AccessToken;
import com.pridafen.client.nn_senior.model.ThirdPartiesPoliciesListResponse;
import com.pridafen.client.nn_senior.model.ThirdPartiesPolicyItemResponse;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class NNServiceTest {
	/**
	 * A complete policy JSON object, reused both as a single reply and as the first item of a list
	 * reply.
	 */
	private static final String POLICY = "{\"policyNumber\":\"P1\",\"dni\":\"12345678A\",\"holderName\":\"Ana Ruiz\",\"startDate\":\"2024-01-02\"}";
	
	private HttpServer server;
	private String baseUrl;
	/**
	 * The default reply is 200 with an empty body; tests that need another status or body change
	 * these fields before calling.
	 */
	private int status = 200;
	private String body = "";
	/**
	 * Written on the server's handler thread and read on the test thread, hence volatile.
	 */
	private volatile int requests;
	private volatile String requestBody;
	private volatile Headers requestHeaders;
	
	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port; baseUrl is then built from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Counts every request that reaches the server, so a test can prove that a call sent
			// nothing.
			requests++;
			requestHeaders = exchange.getRequestHeaders();
			// The request body is read before replying, so requestBody holds exactly what the
			// client sent.
			requestBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
	}
	
	@After
	public void stopServer() {
		server.stop(0);
	}
	
	@Test
	public void getAccessTokenSendsFormDataAndParsesToken() {
		body = "{\"access_token\":\"abc\",\"token_type\":\"Bearer\",\"expires_in\":3600}";
		Map<String, String> securityData = new LinkedHashMap<>();
		securityData.put("grant_type", "client_credentials");
		securityData.put("client_id", "my client");
		
		AccessToken accessToken = NNService.getAccessToken(baseUrl + "/token", securityData);
		
		assertEquals("abc", accessToken.getAccessToken());
		assertEquals("Bearer", accessToken.getTokenType());
		assertEquals(3600, accessToken.getExpiresIn());
		// The space in "my client" is encoded as '+', and the pairs follow the map's insertion
		// order, joined by '&'.
		assertEquals("grant_type=client_credentials&client_id=my+client", requestBody);
		assertEquals("application/x-www-form-urlencoded", requestHeaders.getFirst("Content-Type"));
	}
	
	@Test
	public void getPolicyByPolicyNumberSendsHeadersAndParsesPolicy() {
		body = POLICY;
		
		ThirdPartiesPolicyItemResponse policy = NNService.getPolicyByPolicyNumber(baseUrl + "/policies/P1", Map.of("Authorization", "Bearer abc"), "abc");
		
		assertEquals("P1", policy.getPolicyNumber());
		assertEquals("12345678A", policy.getDni());
		assertEquals("Ana Ruiz", policy.getHolderName());
		assertEquals(LocalDate.of(2024, 1, 2), policy.getStartDate());
		assertEquals("Bearer abc", requestHeaders.getFirst("Authorization"));
	}
	
	@Test
	public void getCustomersByDniParsesPolicies() {
		// The second item has only policyNumber and startDate, which shows that missing fields do
		// not stop the list from parsing.
		body = "{\"policies\":[" + POLICY + ",{\"policyNumber\":\"P2\",\"startDate\":\"2023-05-06\"}]}";
		
		ThirdPartiesPoliciesListResponse response = NNService.getCustomersByDni(baseUrl + "/customers/12345678A/policies", Map.of("Authorization", "Bearer abc"), "abc");
		
		assertEquals(2, response.getPolicies().size());
		assertEquals("P1", response.getPolicies().get(0).getPolicyNumber());
		assertEquals(LocalDate.of(2023, 5, 6), response.getPolicies().get(1).getStartDate());
	}
	
	@Test
	public void missingSecurityDataOrAccessTokenGivesNullAndSendsNothing() {
		// An empty credentials map gives null before any request is made. So does a null access
		// token with null headers, and the zero count confirms that nothing was sent.
		assertNull(NNService.getAccessToken(baseUrl + "/token", new HashMap<>()));
		assertNull(NNService.getPolicyByPolicyNumber(baseUrl + "/policies/P1", null, null));
		assertNull(NNService.getCustomersByDni(baseUrl + "/customers/12345678A/policies", null, null));
		assertEquals(0, requests);
	}
	
	@Test
	public void answerOtherThan200GivesNull() {
		// With a 401 reply each call still reaches the server, three requests in all, yet each
		// returns null. Null headers are accepted as long as a token is given.
		status = 401;
		
		assertNull(NNService.getAccessToken(baseUrl + "/token", Map.of("grant_type", "client_credentials")));
		assertNull(NNService.getPolicyByPolicyNumber(baseUrl + "/policies/P1", null, "abc"));
		assertNull(NNService.getCustomersByDni(baseUrl + "/customers/12345678A/policies", null, "abc"));
		assertEquals(3, requests);
	}
	
	@Test
	public void malformedUrlGivesNull() {
		// A string that is not a URL gives null instead of an exception.
		assertNull(NNService.getAccessToken("no url", Map.of("grant_type", "client_credentials")));
		assertNull(NNService.getPolicyByPolicyNumber("no url", null, "abc"));
		assertNull(NNService.getCustomersByDni("no url", null, "abc"));
	}
}
