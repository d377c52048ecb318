package com.pridafen.client.nn_senior.model;

import java.time.LocalDate;

/**
 * One policy, as the policy endpoints answer it. startDate is read with the date pattern given to
 * GSONConverted.
 */
public class ThirdPartiesPolicyItemResponse {
	private String policyNumber;
	private String dni;
	private String holderName;
	private LocalDate startDate;
	
	public String getPolicyNumber() {
		return policyNumber;
	}
	
	public String getDni() {
		return dni;
	}
	
	public String getHolderName() {
		return holderName;
	}
	
	public LocalDate getStartDate() {
		return startDate;
	}
}
