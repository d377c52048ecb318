package com.pridafen.client.models;

/**
 * Body of the token endpoint, filled by NNService with snake_case JSON names: access_token,
 * token_type and expires_in (seconds).
 */
public class AccessToken {
	private String accessToken;
	private String tokenType;
	private long expiresIn;
	
	public String getAccessToken() {
		return accessToken;
	}
	
	public String getTokenType() {
		return tokenType;
	}
	
	public long getExpiresIn() {
		return expiresIn;
	}
}
