package net.calmera.bookend.epubviewer.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Media overlay playback settings: follow the read text (page turns with the audio), rate, volume.
 */
public class MediaOverlaySettings {
    public boolean followText = true;
    public double rate = 1.0;
    public double volume = 1.0;

    public static MediaOverlaySettings fromJSONObject(JSONObject jo) {
        MediaOverlaySettings settings = new MediaOverlaySettings();
        settings.followText = jo.optBoolean("followText", true);
        settings.rate = jo.optDouble("rate", 1.0);
        settings.volume = jo.optDouble("volume", 1.0);
        return settings;
    }

    /** As a JavaScript object literal. */
    public String jsonString() throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put("followText", followText);
        jo.put("rate", rate);
        jo.put("volume", volume);
        return jo.toString();
    }
}
