/*
 * Reads the freehand pen from a reader-page JSON object, where a missing weight becomes 0 and a
 * missing colour an empty string; the values cannot change once built.
 */
package net.calmera.bookend.epubviewer.data;

import org.json.JSONObject;

/**
 * Pen of the freehand memo: line weight and colour ("#rrggbb").
 */
public class DrawingSetting {
    private int weight;
    private String color;

    public static DrawingSetting createFromJSON(JSONObject jo) {
        DrawingSetting setting = new DrawingSetting();
        setting.weight = jo.optInt("weight", 0);
        setting.color = jo.optString("color");
        return setting;
    }

    public int getWeight() {
        return weight;
    }

    public String getColor() {
        return color;
    }
}
