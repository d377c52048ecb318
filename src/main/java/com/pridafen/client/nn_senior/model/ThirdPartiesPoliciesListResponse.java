package com.pridafen.client.nn_senior.model;

import java.util.List;

/**
 * A customer's policies, as the customer endpoint answers them: {"policies":[...]}.
 */
public class ThirdPartiesPoliciesListResponse {
	private List<ThirdPartiesPolicyItemResponse> policies;
	
	public List<ThirdPartiesPolicyItemResponse> getPolicies() {
		return policies;
	}
}
