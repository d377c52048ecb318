/*
 * Static helpers that call a remote HTTP server through HttpURLConnection and turn its JSON
 * replies into model objects. createConnection opens and configures every request. getAccessToken
 * sends form data built by buildFormDataFromMap and parses the reply with jsonBodyToAccessToken.
 * The two lookup methods read the raw body and hand it to GSONConverted with DATE_PATTERN. Only
 * constants and the logger are shared, and each public method catches its own exceptions, logs
 * them and returns null rather than throwing, so callers must check for null.
 */
package com.pridafen.client.services;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pridafen.client.models.AccessToken;
import com.pridafen.client.nn_senior.model.ThirdPartiesPoliciesListResponse;
import com.pridafen.client.nn_senior.model.ThirdPartiesPolicyItemResponse;
import com.pridafen.client.utils.GSONConverted;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NNService {
	private static final Logger log = LoggerFactory.getLogger(NNService.class);
	
	private static final String GET = "GET";
	private final static String UTF_8 = StandardCharsets.UTF_8.toString();
	/**
	 * Size of each read chunk for response bodies; the body itself may be longer, since the chunks
	 * pile up in a ByteArrayOutputStream.
	 */
	public static final int DEFAULT_BUFFER_SIZE = 8192;
	
	/**
	 * Given to GSONConverted so LocalDate fields are read from a four-digit year, two-digit month
	 * and two-digit day joined by hyphens.
	 */
	private static final String DATE_PATTERN = "yyyy-MM-dd";
	
	/**
	 * Request properties must be set before getOutputStream is called, which is why the headers
	 * loop runs before the body is written. On an exception it logs and returns whatever conn
	 * holds: null if the URL could not be built or opened, otherwise a partly set-up connection.
	 */
	private static HttpURLConnection createConnection(String stringUrl, String method, Map<String, String> headers, String input) {
		HttpURLConnection conn = null;
		try {
			URL url = new URL(stringUrl);
			conn = (HttpURLConnection) url.openConnection();
			// getOutputStream below is only allowed after setDoOutput(true); it is set even when
			// no body follows.
			conn.setDoOutput(true);
			conn.setRequestMethod(method);
			
			if(headers != null && headers.size() > 0) {
				for (Map.Entry<String, String> entry : headers.entrySet()) {
					conn.setRequestProperty(entry.getKey(), entry.getValue());
			    }
			}
			
			if(input != null && input.length() > 0) {
				OutputStream os = conn.getOutputStream();
				// getBytes() uses the platform default charset; form data from
				// buildFormDataFromMap is plain ASCII after URL encoding, so its bytes come out
				// the same.
				os.write(input.getBytes());
				os.flush();
			}
		} catch (MalformedURLException e) {
			StringBuilder sb = new StringBuilder("Error while try to connect with National Nederlanded server: "); 
			sb.append(" the format of url should be https://<National Nederlanded server> but was ");
			sb.append(stringUrl);
			
			log.error(sb.toString(), e);
		} catch (Exception e) {
			StringBuilder sb = new StringBuilder("Error to generate rest connection: ");
			sb.append("some error happend");
			
			log.error(sb.toString(), e);
		}
		
		return conn;
	}

	/**
	 * Returns null when securityData is null or empty, when the status is not 200, or when any
	 * exception occurs, logging each case. For example, securityData {grant_type=x} is sent as the
	 * body grant_type=x with the form content type.
	 */
	public static AccessToken getAccessToken(String stringUrl, Map<String, String> securityData) {
		
		AccessToken accessToken = null;
		
		if(securityData != null && securityData.size() > 0) {
			Map<String, String> headers = new HashMap<>();
			headers.put("Content-Type", "application/x-www-form-urlencoded");
			try {

				String input = buildFormDataFromMap(securityData);
				
				HttpURLConnection conn = createConnection(stringUrl, GET, headers, input);
				
				// getResponseCode sends the request and waits for the status line; if
				// createConnection returned null, the exception thrown here lands in the generic
				// catch.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					StringBuilder sb = new StringBuilder("Error to call \"generate the client token\" endpoint: ");
					sb.append("the response code expected is ");
					sb.append(HttpURLConnection.HTTP_OK);
					sb.append(", and the actual response code is ");
					sb.append(conn.getResponseCode());
					
					log.error(sb.toString());
				}else {
					// This reader decodes with the platform default charset, while the lookup
					// methods decode explicitly as UTF-8.
					try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
						accessToken = jsonBodyToAccessToken(br);
					}
					
					StringBuilder sb = new StringBuilder("AccessToken received");
					
					log.info(sb.toString());
				}
			} catch (UnsupportedEncodingException e) {
				StringBuilder sb = new StringBuilder("Error to call \"generate the client token\" endpoint while ");
				sb.append("encoding data");
				
				log.error(sb.toString(), e);
			} catch (Exception e) {
				StringBuilder sb = new StringBuilder("Error to generate client token: ");
				sb.append("some error happend");
				
				log.error(sb.toString(), e);
			}
		}else {
			StringBuilder sb = new StringBuilder("Error to call \"generate the client token\" endpoint: ");
			sb.append("the security data musn't be null neither empty");
			
			log.error(sb.toString());
		}
		
		return accessToken;
	}
	
	/**
	 * Joins entries as key=value pairs separated by &, URL-encoding each side in UTF-8, so {a
	 * b=c&d} becomes a+b=c%26d. Pair order follows the map's iteration order, and a null key or
	 * value makes URLEncoder throw.
	 */
	private static String buildFormDataFromMap(Map<String, String> data) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
	    for (Map.Entry<String, String> entry : data.entrySet()) {
	        // A separator goes before every pair except the first, found by the builder still
	        // being empty.
	        if (sb.length() > 0) {
	            sb.append("&");
	        }
	        
	        sb.append(URLEncoder.encode(entry.getKey(), UTF_8));
	        sb.append("=");
	        sb.append(URLEncoder.encode(entry.getValue(), UTF_8));
	    }
	    StringBuilder sbLog = new StringBuilder("Security data encoded");
	    
	    log.info(sbLog.toString());
	    
	    return sb.toString();
	}
	
	/**
	 * Joins the lines without their terminators, which keeps JSON valid because whitespace between
	 * tokens carries no meaning. LOWER_CASE_WITH_UNDERSCORES then maps a key such as access_token
	 * onto a Java field named accessToken.
	 */
	private static AccessToken jsonBodyToAccessToken(BufferedReader br) throws IOException {
		String output;
		StringBuilder outputjson = new StringBuilder();
		
		StringBuilder sb;
		while ((output = br.readLine()) != null) {
			outputjson.append(output);
			
			// Logged once per line with the running total, so the last entry gives the full body
			// length in characters.
			sb = new StringBuilder("Body response of National Nederlanded server received, length: ");
			sb.append(outputjson.length());
			
			log.info(sb.toString());
		}
		
		Gson gson = new GsonBuilder()
		              .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
		              .create();
		
		return gson.fromJson(outputjson.toString(), AccessToken.class);
	}
	
	/**
	 * Sends a GET with no body and the caller's headers, then decodes a 200 reply into one policy
	 * item. No parameter is added here, so stringUrl must already hold the policy number.
	 * accessToken is only tested for null and never sent: only the entries of headers become
	 * request properties.
	 */
	public static ThirdPartiesPolicyItemResponse getPolicyByPolicyNumber(String stringUrl, Map<String, String> headers, String accessToken) {
		ThirdPartiesPolicyItemResponse thirdPartiesPolicyItemResponse = null;
		
		if(accessToken != null) {
			try {
				HttpURLConnection conn = createConnection(stringUrl, GET, headers, null);
				
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					StringBuilder sb = new StringBuilder("Error to call \"notify the form\" endpoint: ");
					sb.append("the response code expected is ");
					sb.append(HttpURLConnection.HTTP_OK);
					sb.append(", and the actual response code is ");
					sb.append(conn.getResponseCode());
					
					log.error(sb.toString());
				}else {
					ByteArrayOutputStream result = new ByteArrayOutputStream();
					byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
					int length;
					try (InputStream in = conn.getInputStream()) {
						// read returns -1 only at end of stream; writing just length bytes keeps
						// leftover bytes from an earlier, longer read out of the result.
						while ((length = in.read(buffer)) != -1) {
						    result.write(buffer, 0, length);
						}
					}
					// Decoding all the collected bytes at once keeps multi-byte UTF-8 characters
					// intact even when they were split across chunk boundaries.
					String json = result.toString(UTF_8);
					
					// isBodyList is false because the body is a single JSON object, not an array.
					thirdPartiesPolicyItemResponse = GSONConverted.fromJson(json, ThirdPartiesPolicyItemResponse.class, false, DATE_PATTERN);
				}
			} catch (Exception e) {
				StringBuilder sb = new StringBuilder("Error to call \"notify the form\" endpoint: ");
				sb.append("some error happend");
				
				log.error(sb.toString(), e);
			}
		}else {
			StringBuilder sb = new StringBuilder("Error to call \"notify the form\" endpoint: ");
			sb.append("Access token must not be null and file neither");
			
			log.error(sb.toString());
		}
		
		return thirdPartiesPolicyItemResponse;
	}

	/**
	 * Same flow as getPolicyByPolicyNumber; the body is read as one
	 * ThirdPartiesPoliciesListResponse object rather than as a JSON array, so isBodyList stays
	 * false.
	 */
	public static ThirdPartiesPoliciesListResponse getCustomersByDni(String stringUrl, Map<String, String> headers, String accessToken) {
		ThirdPartiesPoliciesListResponse thirdPartiesPoliciesListResponse = null;
		
		if(accessToken != null) {
			try {
				HttpURLConnection conn = createConnection(stringUrl, GET, headers, null);
				
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					StringBuilder sb = new StringBuilder("Error to call \"notify the form\" endpoint: ");
					sb.append("the response code expected is ");
					sb.append(HttpURLConnection.HTTP_OK);
					sb.append(", and the actual response code is ");
					sb.append(conn.getResponseCode());
					
					log.error(sb.toString());
				}else {
					ByteArrayOutputStream result = new ByteArrayOutputStream();
					byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
					int length;
					try (InputStream in = conn.getInputStream()) {
						while ((length = in.read(buffer)) != -1) {
						    result.write(buffer, 0, length);
						}
					}
					String json = result.toString(UTF_8);
					
					thirdPartiesPoliciesListResponse = GSONConverted.fromJson(json, ThirdPartiesPoliciesListResponse.class, false, DATE_PATTERN);
				}
			} catch (Exception e) {
				StringBuilder sb = new StringBuilder("Error to call \"notify the form\" endpoint: ");
				sb.append("some error happend");
				
				log.error(sb.toString(), e);
			}
		}else {
			StringBuilder sb = new StringBuilder("Error to call \"notify the form\" endpoint: ");
			sb.append("Access token must not be null and file neither");
			
			log.error(sb.toString());
		}
		
		return thirdPartiesPoliciesListResponse;
	}
}
