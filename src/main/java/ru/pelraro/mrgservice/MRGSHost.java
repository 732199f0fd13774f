package ru.pelraro.mrgservice;

/**
 * The MRGS server's addresses, from the "host" option (a URL such as "https://mrgs.example/").
 */
public class MRGSHost {
    private final String mrgsHost;

    MRGSHost(String url) {
        mrgsHost = url.endsWith("/") ? url : url + "/";
    }

    /** The host without the scheme, ending with "/". */
    public String getHost() {
        return mrgsHost.substring(mrgsHost.indexOf("://") + 3);
    }

    /** The server's base URL, ending with "/". */
    public String getMRGSHost() {
        return mrgsHost;
    }

    /** The country (geo) endpoint. */
    public String getGEO() {
        return mrgsHost + "pub/geo.php";
    }

    /** The GDPR events endpoint. */
    public String getGDPR() {
        return mrgsHost + "pub/gdpr.php";
    }
}
