package portal;

/**
 * What the portal's operator does to the running replacement, for the tests: sets an account's paid
 * level, and the lowest app version served, as if the replacement had been started with it.
 */
public final class Operator {

    private Operator() {
    }

    /** The account's level and its expiry (seconds; 0 for none). */
    public static void setAccountLevel(PortalServer server, String username, int level, long expire) {
        synchronized (server) {
            server.users.get(username).profile.put("account_level", level).put("account_expire", expire);
        }
    }

    /** The lowest app version served; null: every version. */
    public static void setLowestVersion(PortalServer server, String version) {
        synchronized (server) {
            server.lowestVersion = version;
        }
    }
}
