package app.firewall;

/**
 * One DNS-over-HTTPS provider: the id stored as "upstream", its display title, its URL and a
 * description. None is checked for null.
 */
public final class ServerEntry {
    public final String id;
    public final String title;
    public final String url;
    public final String description;
    public ServerEntry(String id, String title, String url, String description) {
        this.id = id; this.title = title; this.url = url; this.description = description;
    }
}
