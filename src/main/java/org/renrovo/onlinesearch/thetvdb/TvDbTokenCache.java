package org.renrovo.onlinesearch.thetvdb;

/**
 * Holds the TheTVDB Bearer token in memory and tracks its age.
 *
 * A token is treated as stale after 23 days.
 */
public class TvDbTokenCache {

    /**
     * 23 × 24 × 60 × 60 × 1000 = 1,987,200,000 ms. The L keeps the product a long; at 25 days or
     * more an int product would overflow.
     */
    private static final long TOKEN_TTL_MS = 23L * 24 * 60 * 60 * 1000; // 23 days

    /**
     * This state is static, so one token is shared by every search task in the process.
     */
    private static String token = null;
    private static long tokenTimestamp = 0;

    private TvDbTokenCache() {
    }

    /**
     * Returns true if a stored token exists and has not yet expired.
     */
    public static boolean hasValidToken() {
        // A token stored at time T counts as valid until just before T plus TTL. After invalidate,
        // token is null, so this returns false.
        return token != null && (System.currentTimeMillis() - tokenTimestamp) < TOKEN_TTL_MS;
    }

    /**
     * Returns the stored token, or null if none has been fetched yet.
     */
    public static String getToken() {
        return token;
    }

    /**
     * Stores a new token and resets the expiry timer.
     */
    public static void setToken(String newToken) {
        token = newToken;
        tokenTimestamp = System.currentTimeMillis();
    }

    /**
     * Clears the stored token.
     */
    public static void invalidate() {
        token = null;
        tokenTimestamp = 0;
    }
}
