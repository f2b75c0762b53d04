package com.fenbezo.audioviewer.coreplayer;

/**
 * Told by MediaPlayerService when its player is ready.
 */
public interface IMediaPlayerServiceClient {
    void onInitializePlayerSuccess();
}
