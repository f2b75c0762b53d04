/*
 * Mutable reader settings that AppUtil fills from, and writes to, the settings file under the
 * current screen-size key. The field initialisers are the values a screen size keeps when the file
 * has no entry for it.
 */
package net.calmera.bookend.epubviewer.data;

/**
 * Reader settings of one book: last page, font size (percent, 0 = not set), theme, view mode, zoom.
 */
public class ViewerSetting {
    /**
     * Stays null until a position is loaded or set, and saveViewerSetting then omits the lastPage
     * key.
     */
    private Page lastPage;
    private int fontSize = 0;
    private Theme theme = Theme.Default;
    private ViewMode viewMode = ViewMode.Auto;
    private ZoomStyle zoomStyle = ZoomStyle.FitScreen;
    /**
     * zoom and defaultZoom start at 100. They are also the fallbacks when the file lacks these
     * keys, because loadViewerSetting passes the current values to optDouble.
     */
    private double zoom = 100;
    private double defaultZoom = 100;

    public Page getLastPage() { return lastPage; }
    public void setLastPage(Page lastPage) { this.lastPage = lastPage; }
    public int getFontSize() { return fontSize; }
    public void setFontSize(int fontSize) { this.fontSize = fontSize; }
    public Theme getTheme() { return theme; }
    public void setTheme(Theme theme) { this.theme = theme; }
    public ViewMode getViewMode() { return viewMode; }
    public void setViewMode(ViewMode viewMode) { this.viewMode = viewMode; }
    public ZoomStyle getZoomStyle() { return zoomStyle; }
    public void setZoomStyle(ZoomStyle zoomStyle) { this.zoomStyle = zoomStyle; }
    public double getZoom() { return zoom; }
    public void setZoom(double zoom) { this.zoom = zoom; }
    public double getDefaultZoom() { return defaultZoom; }
    public void setDefaultZoom(double defaultZoom) { this.defaultZoom = defaultZoom; }

    @Override
    public String toString() {
        return "ViewerSetting{lastPage=" + lastPage + ", fontSize=" + fontSize + ", theme=" + theme
                + ", viewMode=" + viewMode + ", zoomStyle=" + zoomStyle + ", zoom=" + zoom
                + ", defaultZoom=" + defaultZoom + "}";
    }
}
