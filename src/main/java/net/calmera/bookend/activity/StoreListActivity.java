/*
 * Lists the stores OpenStoreListTask left in BookendAppSetting.storeList and opens the tapped one
 * through StoreUtil. Rows are built in the list's order, so a tapped position indexes the same
 * StoreInfo. Any failure while building the screen is logged and leaves it as far as it got.
 */
package net.calmera.bookend.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import net.calmera.bookend.BookendAppSetting;
import net.calmera.bookend.R;
import net.calmera.bookend.sdk.api.data.StoreInfo;
import net.calmera.bookend.util.StoreUtil;
import net.calmera.bookendlib.Logput;

/**
 * The stores OpenStoreListTask left in BookendAppSetting.storeList (when there is more than one).
 * A tap opens the store as StoreUtil does.
 */
public class StoreListActivity extends BookendActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.store_list);

            // Read once at creation. Later taps index this captured list, so it must keep at least
            // as many entries as the rows shown.
            final List<StoreInfo> stores = BookendAppSetting.getInstance().storeList;
            List<String> rows = new ArrayList<String>();
            for (StoreInfo store : stores) {
                // Each row shows only the store's URL.
                rows.add(store.url);
            }
            ListView list = (ListView) findViewById(R.id.store_list_view);
            list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // A failure to open is logged and its message shown, and the list stays
                        // open for another try.
                        StoreUtil.openStore(StoreListActivity.this, stores.get(position));
                    } catch (Exception e) {
                        Logput.e("openStore", e);
                        showErrorDialog(e.getMessage());
                    }
                }
            });
        } catch (Throwable t) {
            Logput.e("onCreate", t);
        }
    }
}
