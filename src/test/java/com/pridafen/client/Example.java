/*
 * Signs in with client credentials at BASE_URL/token, then uses the returned token to read one
 * policy by number and every policy of one DNI, printing each result. The arguments are taken by
 * position, args[0] to args[4], in the order the class comment lists. A null token ends the run
 * early. A null policy or a null list only prints a notice, because the service calls return null
 * instead of throwing when a request fails.
 */
package com.pridafen.client;

import com.pridafen.client.models.AccessToken;
import com.pridafen.client.nn_senior.model.ThirdPartiesPoliciesListResponse;
import com.pridafen.client.nn_senior.model.ThirdPartiesPolicyItemResponse;
import com.pridafen.client.services.NNService;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Runs the library's calls against a server, such as stubs/NNServerStub.java (see the README).
 * Arguments: BASE_URL CLIENT_ID CLIENT_SECRET POLICY_NUMBER DNI
 */
public class Example {
	
	public static void main(String[] args) {
		// A LinkedHashMap keeps the form fields in insertion order, and the service test shows
		// they are sent in that order.
		Map<String, String> securityData = new LinkedHashMap<>();
		securityData.put("grant_type", "client_credentials");
		securityData.put("client_id", args[1]);
		securityData.put("client_secret", args[2]);
		
		AccessToken accessToken = NNService.getAccessToken(args[0] + "/token", securityData);
		if (accessToken == null) {
			System.out.println("No access token came back");
			return;
		}
		// The header joins the token type and the token with one space, so a token_type of Bearer
		// and a token abc give "Bearer abc". The raw token is also passed on its own to each later
		// call.
		Map<String, String> headers = Map.of("Authorization", accessToken.getTokenType() + " " + accessToken.getAccessToken());
		
		ThirdPartiesPolicyItemResponse policy = NNService.getPolicyByPolicyNumber(args[0] + "/policies/" + args[3], headers, accessToken.getAccessToken());
		System.out.println("Policy " + args[3] + ":");
		print(policy);
		
		ThirdPartiesPoliciesListResponse customerPolicies = NNService.getCustomersByDni(args[0] + "/customers/" + args[4] + "/policies", headers, accessToken.getAccessToken());
		System.out.println("Policies of DNI " + args[4] + ":");
		if (customerPolicies == null) {
			System.out.println("  nothing came back");
		} else {
			customerPolicies.getPolicies().forEach(Example::print);
		}
	}
	
	/**
	 * Used both for the single-policy read and for each item of the customer list, so both print
	 * in the same line format.
	 */
	private static void print(ThirdPartiesPolicyItemResponse policy) {
		if (policy == null) {
			System.out.println("  nothing came back");
		} else {
			System.out.println("  " + policy.getPolicyNumber() + ", " + policy.getDni() + ", " + policy.getHolderName() + ", starts " + policy.getStartDate());
		}
	}
}
