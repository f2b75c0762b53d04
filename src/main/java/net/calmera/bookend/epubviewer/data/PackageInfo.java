/*
 * Mutable holder for package metadata, filled through setters and read through getters. No value
 * is checked or converted, so each field keeps exactly what was set, and the strings are null
 * until then.
 */
package net.calmera.bookend.epubviewer.data;

/**
 * Metadata of the open book's package document.
 */
public class PackageInfo {
    private String title;
    private String author;
    private String publisher;
    private String pubdate;
    private String right;
    /**
     * A whole number that stays 0 until setMaxHeightMM is called.
     */
    private int maxHeightMM;

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getAuthor() { return author; }
    public void setAuthor(String author) { this.author = author; }
    public String getPublisher() { return publisher; }
    public void setPublisher(String publisher) { this.publisher = publisher; }
    public String getPubdate() { return pubdate; }
    public void setPubdate(String pubdate) { this.pubdate = pubdate; }
    public String getRight() { return right; }
    public void setRight(String right) { this.right = right; }
    public int getMaxHeightMM() { return maxHeightMM; }
    public void setMaxHeightMM(int maxHeightMM) { this.maxHeightMM = maxHeightMM; }
}
