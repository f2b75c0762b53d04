package net.calmera.bookend.epubviewer.cache;

/**
 * A file of a streamed book: its URL and, when the distribution lists one, its MD5 (hex; null =
 * checked by size).
 */
public class ManifestItemData {
    private final String itemUrl;
    private final String itemHash;

    public ManifestItemData(String itemUrl, String itemHash) {
        this.itemUrl = itemUrl;
        this.itemHash = itemHash;
    }

    public String getItemUrl() {
        return itemUrl;
    }

    public String getItemHash() {
        return itemHash;
    }
}
