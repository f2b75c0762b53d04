package com.fenbezo.audioviewer.decryption;

/**
 * One playlist entry: its title and singer, the path written in the playlist (titleLink), the
 * encrypted audio file (link), the decrypted copy (linkDecypt) and whether that copy is made.
 */
public class MusicItem {
    private String title;
    private String singer;
    private String titleLink;
    private String link;
    private String linkDecypt;
    private boolean decypt;
    private boolean checked;

    public MusicItem(String title, String singer, String titleLink) {
        this.title = title;
        this.singer = singer;
        this.titleLink = titleLink;
    }

    public String getTitle() { return title; }
    public String getSinger() { return singer; }
    public String getTitleLink() { return titleLink; }
    public String getLink() { return link; }
    public void setLink(String link) { this.link = link; }
    public String getLinkDecypt() { return linkDecypt; }
    public void setLinkDecypt(String linkDecypt) { this.linkDecypt = linkDecypt; }
    public boolean isDecypt() { return decypt; }
    public void setDecypt(boolean decypt) { this.decypt = decypt; }
    public boolean isChecked() { return checked; }
    public void setChecked(boolean checked) { this.checked = checked; }
}
