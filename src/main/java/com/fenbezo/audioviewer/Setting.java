package com.fenbezo.audioviewer;

/**
 * Bookmark values of the player, as read from and written to the setting file (all kept as text).
 */
public class Setting {
    private String audioIndex;
    private String autoPlay;
    private String pageIndex;
    private String lastAudioPosition;

    public String getAudioIndex() { return audioIndex; }
    public void setAudioIndex(String audioIndex) { this.audioIndex = audioIndex; }
    public String getAutoPlay() { return autoPlay; }
    public void setAutoPlay(String autoPlay) { this.autoPlay = autoPlay; }
    public String getPageIndex() { return pageIndex; }
    public void setPageIndex(String pageIndex) { this.pageIndex = pageIndex; }
    public String getLastAudioPosition() { return lastAudioPosition; }
    public void setLastAudioPosition(String lastAudioPosition) { this.lastAudioPosition = lastAudioPosition; }
}
