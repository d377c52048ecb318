/*
 * Checks the JSON helper directly. When the flag is true, it parses a JSON array into a list of
 * the given type. It also strips escaped line breaks from the text, and it gives null for null or
 * empty input.
 */
package com.pridafen.client.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pridafen.client.nn_senior.model.ThirdPartiesPolicyItemResponse;

import java.time.LocalDate;
import java.util.List;

import org.junit.Test;

public class GSONConvertedTest {
	/**
	 * The date pattern passed with each call; startDate strings are read with it.
	 */
	private static final String DATE_PATTERN = "yyyy-MM-dd";
	
	@Test
	public void fromJsonParsesListWhenBodyIsList() {
		// The true flag asks for a list of the given class rather than one object.
		List<ThirdPartiesPolicyItemResponse> policies = GSONConverted.fromJson("[{\"policyNumber\":\"P1\",\"startDate\":\"2024-01-02\"},{\"policyNumber\":\"P2\",\"startDate\":\"2023-05-06\"}]", ThirdPartiesPolicyItemResponse.class, true, DATE_PATTERN);
		
		assertEquals(2, policies.size());
		assertEquals("P1", policies.get(0).getPolicyNumber());
		assertEquals(LocalDate.of(2024, 1, 2), policies.get(0).getStartDate());
		assertEquals("P2", policies.get(1).getPolicyNumber());
		assertEquals(LocalDate.of(2023, 5, 6), policies.get(1).getStartDate());
	}
	
	@Test
	public void fromJsonRemovesEscapedLineBreaksAndGivesNullForNoJson() {
		// In the JSON text this is the escape for a carriage return and line feed. Removing it
		// keeps the space that follows, which leaves a single space between the two words.
		ThirdPartiesPolicyItemResponse policy = GSONConverted.fromJson("{\"holderName\":\"Ana\\r\\n Ruiz\"}", ThirdPartiesPolicyItemResponse.class, false, DATE_PATTERN);
		
		assertEquals("Ana Ruiz", policy.getHolderName());
		assertNull(GSONConverted.fromJson(null, ThirdPartiesPolicyItemResponse.class, false, DATE_PATTERN));
		assertNull(GSONConverted.fromJson("", ThirdPartiesPolicyItemResponse.class, false, DATE_PATTERN));
	}
}
