package app.firewall;

/**
 * Holds four strings as given. None is checked for null.
 */
public final class ServerEntry {
    public final String name;
    public final String host;
    public final String path;
    public final String token;
    public ServerEntry(String name, String host, String path, String token) {
        this.name = name; this.host = host; this.path = path; this.token = token;
    }
}
