package net.calmera.bookend.sdk.api.data;

/**
 * The token handed back to the app by the custom authentication page (bectwa URL, token_id).
 */
public class CustomAuthInfo {
	public int version = 1;
	public String token_id;
}
