package com.fenbezo.audioviewer.coreplayer;

import android.content.Context;

/**
 * The one player of the app: a TrackAudioPlayer that also holds the path of the stream it plays.
 */
public class StatefulMediaPlayer extends TrackAudioPlayer {
    private static StatefulMediaPlayer instance;
    private String mStreamStation;

    private StatefulMediaPlayer(Context context) {
        super(context);
    }

    public static synchronized StatefulMediaPlayer getInstance(Context context) {
        if (instance == null) {
            instance = new StatefulMediaPlayer(context.getApplicationContext());
        }
        return instance;
    }

    public void setmStreamStation(String streamStation) {
        mStreamStation = streamStation;
    }
}
