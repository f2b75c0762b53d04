package net.calmera.bookend.sdk.file;

/**
 * The contents ID and URL of a link ticket.
 */
public class LinkFileData {

    private String contentsID;
    private String url;

    public LinkFileData(String contentsID, String url) {
        this.contentsID = contentsID;
        this.url = url;
    }

    public String get_contentsID() {
        return contentsID;
    }

    public String get_url() {
        return url;
    }
}
