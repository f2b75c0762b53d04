/*
 * Binds each MusicItem of the playlist to a row, reusing the recycled row the list view passes in
 * when there is one, and tints the checked item's row so the current track stands out.
 */
package com.fenbezo.audioviewer;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenbezo.audioviewer.decryption.MusicItem;

import java.util.List;

/**
 * Playlist rows: title and singer; the row of the current track (checked) is highlighted.
 */
public class ListViewAdapter extends ArrayAdapter<MusicItem> {
    private final int layout;

    public ListViewAdapter(Context context, int layout, List<MusicItem> items) {
        super(context, layout, items);
        this.layout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(layout, parent, false);
        MusicItem item = getItem(position);
        ((TextView) row.findViewById(R.id.tv_row_title)).setText(item.getTitle());
        ((TextView) row.findViewById(R.id.tv_row_singer)).setText(item.getSinger());
        // Set in both branches because a recycled row may still carry the highlight of another
        // item.
        row.setBackgroundColor(item.isChecked() ? Color.parseColor("#FFCC80") : Color.TRANSPARENT);
        return row;
    }
}
