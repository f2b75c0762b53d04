/*
 * Handles the notification button broadcasts sent by MediaPlayerService and turns each one into a
 * call on the PlayerControlActivity instance returned by getInstance. Every handled action first
 * checks MediaPlayerService.isDecrypt. While it is set, the receiver only shows a short toast.
 * Otherwise previous and next are passed to manageAction with the activity's current audio, and
 * play is handled as a toggle. Any other action falls through with no effect.
 */
package com.fenbezo.audioviewer.coreplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.fenbezo.audioviewer.PlayerControlActivity;
import com.fenbezo.audioviewer.R;

public class NotificationReceiver  extends BroadcastReceiver {

    /**
     * These strings are the actions MediaPlayerService puts on the button intents, so the two must
     * match exactly.
     */
    public static final String BUTTON_PLAY = "BUTTON_PLAY";
    public static final String BUTTON_STOP = "BUTTON_STOP";
    public static final String BUTTON_PREV = "BUTTON_PREV";
    public static final String BUTTON_NEXT = "BUTTON_NEXT";

    public static Boolean playflag = false;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Get the action for the current intent.
        String action = intent.getAction();

        // Play acts as a toggle on the activity's isPlaying. When it is set, the play icon is
        // shown before manageAction is called with PAUSE_ACTION; otherwise with PLAY_ACTION.
        if (BUTTON_PLAY.equals(action)) {

            // Each branch checks the decrypt flag first, so no player action runs while audio is
            // being decrypted.
            if(MediaPlayerService.isDecrypt){
                Toast.makeText(context, ("Music is decrypting"), Toast.LENGTH_SHORT).show();
            } else if (PlayerControlActivity.getInstance().isPlaying) {
                // The activity's play button is changed here directly, from the broadcast, before
                // the pause is handed to manageAction.
                PlayerControlActivity.getInstance().ibtn_play_audio.setBackgroundResource(R.drawable.play_selector);
                PlayerControlActivity.getInstance().manageAction(PlayerControlActivity.PAUSE_ACTION, PlayerControlActivity.getInstance().currentAudio);
            } else {
                PlayerControlActivity.getInstance().manageAction(PlayerControlActivity.PLAY_ACTION, PlayerControlActivity.getInstance().currentAudio);
            }

        }else if (BUTTON_PREV.equals(action)) {

            if(MediaPlayerService.isDecrypt){
                Toast.makeText(context, ("Music is decrypting"), Toast.LENGTH_SHORT).show();
            } else {
                PlayerControlActivity.getInstance().manageAction(PlayerControlActivity.PREVIOUS_ACTION, PlayerControlActivity.getInstance().currentAudio);
            }

        } else if (BUTTON_NEXT.equals(action)) {
            if(MediaPlayerService.isDecrypt){
                Toast.makeText(context, ("Music is decrypting"), Toast.LENGTH_SHORT).show();
            } else {
                PlayerControlActivity.getInstance().manageAction(PlayerControlActivity.NEXT_ACTION, PlayerControlActivity.getInstance().currentAudio);
            }
        }

    }
}
