package unnamed;

public final class HttpRequest {
    public String url;
    public String method;
    public String host;
    public String accept;
    private String port;
    public String contentType;
    public String userAgent;
    public String cookies;
    public String extraHeader;
    private int mode;
    public String previousUrl;
    public String platform;

    public HttpRequest() {
        this.method = "GET";
        this.accept = "*/*";
        this.contentType = "application/x-www-form-urlencoded";
        this.port = "80";
        this.mode = 0;
        // The user agent is the device platform name, or j2me when the property is absent,
        // followed by the MIDP and CLDC profile tags.
        this.platform = System.getProperty("microedition.platform");
        if (this.platform == null) {
            this.platform = "j2me";
        }
        this.userAgent = this.platform + " Profile/MIDP-2.1 Configuration/CLDC-1.1";
    }

    public final void setUrl(final String s) {
        this.previousUrl = this.url;
        this.url = (s.indexOf("http://") == -1) ? ("http://" + s) : s;
    }

    public final String buildRequestUrl() {
        // mode is private and set only to 0, in the constructor, so this gateway branch is the one
        // taken.
        if (this.mode == 0) {
            // Proxy mode: keep the target host separately and send the path through the gateway
            this.host = extractBetween(this.url, "http://", "/");
            if (this.host.indexOf(":") < 0) {
                this.host = this.host + ":" + this.port;
            }
            int slash = this.url.indexOf("/", 10);
            if (slash == -1) {
                slash = this.url.length() - 1;
            }
            return "http://10.0.0.172:80/" + this.url.substring(slash + 1);
        }
        this.host = null;
        return this.url;
    }

    public static String extractBetween(final String s, final String str, final String str2) {
        try {
            int indexOf = s.indexOf(str);
            if (indexOf == -1) {
                return "";
            }
            final int n = indexOf + str.length();
            // The end search starts one past the start marker, so the end marker cannot sit right
            // after it. A missing end marker takes the rest of s; a missing start marker or any
            // exception gives an empty string.
            indexOf = s.indexOf(str2, n + 1);
            if (indexOf == -1) {
                indexOf = s.length();
            }
            return s.substring(n, indexOf);
        }
        catch (Exception ex) {
            return "";
        }
    }
}
