/*
 * Lists files found under a folder on external storage and, when one is tapped, starts
 * PlayerControlActivity for it. The list fills only when the select button is pressed:
 * FileUtil.getListFileKREPUB adds paths into listPathFileKREPUB, and the adapter shows them. A tap
 * reads a key from a text file beside the chosen path and hands the path, key, extraction folder
 * and a settings file name to the player as intent extras.
 */
package com.fenbezo.audioviewer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.fenbezo.audioviewer.decryption.FileUtil;
import com.fenbezo.audioviewer.utils.CommonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

public class KrepubListActivity extends Activity {

	private ListView listView;
	private Button btn_select_data;
	
	private List<String> listPathFileKREPUB = new ArrayList<String>();
	private String krepub_dir = Environment.getExternalStorageDirectory().getAbsolutePath() + CONTENT_FOLDER;
	/**
	 * No separator is inserted, so this names a sibling of krepub_dir rather than a folder inside
	 * it.
	 */
	private String extract_dir = krepub_dir + "123";
	private String fileNmeKREPUB;
	private String keyKREPUB;
	private static final String CONTENT_FOLDER = "/AudioViewer";
	private static final String SETTING_FILE = "/setting.xml";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.krepub_list);
		listView = (ListView)findViewById(R.id.lv_krepub);
		btn_select_data = (Button)findViewById(R.id.btn_select_data);
		btn_select_data.setOnClickListener(btSelectData());
		listView.setOnItemClickListener(listViewClick());
	}

	public View.OnClickListener btSelectData(){
		
		return new View.OnClickListener() {
			
			public void onClick(View v) {		
				// Cleared first so pressing the button again rescans instead of appending
				// duplicate entries.
				listPathFileKREPUB.clear();
				FileUtil.getListFileKREPUB(krepub_dir, listPathFileKREPUB);
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(KrepubListActivity.this, android.R.layout.simple_list_item_1, android.R.id.text1, listPathFileKREPUB);
				listView.setAdapter(adapter);
			}
		};
	}

	public AdapterView.OnItemClickListener listViewClick() {
		
		return new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				// The item is the string stored in listPathFileKREPUB, and it is used below as a
				// file path.
				fileNmeKREPUB = (String) listView.getItemAtPosition(position);
				try {
					// The key comes from a sidecar file named after the selected path plus ".txt".
					// On failure the error is only logged, and the player starts with no key, not
					// the key of an earlier selection.
					keyKREPUB = getKeyKREPUB(fileNmeKREPUB + ".txt");
				} catch (Exception e) {
					e.printStackTrace();
					keyKREPUB = null;
				}
				
				Intent i = new Intent(KrepubListActivity.this, PlayerControlActivity.class);
				i.putExtra("contents_id", fileNmeKREPUB);
				i.putExtra("key", keyKREPUB);
				i.putExtra("extract_dir", extract_dir );
				// The settings name is built from the selected path, so each file gets its own
				// settings file next to it.
				i.putExtra("setting_file", fileNmeKREPUB + "_setting.xml");
				startActivity(i);
			}
		};
	}
	
	
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Reads the whole file, splits it on newlines and takes the first line containing the marker.
	 * The value is the text between the first and second colons, trimmed, so "Key(Base16 encoded):
	 * A1B2" gives "A1B2" and a trailing carriage return is dropped. Returns null when no line
	 * matches. A matching line with no colon throws, and the caller turns that into a null key.
	 */
	private String getKeyKREPUB(String drmFileName) throws Exception {
		String value = null;
		
		File fle = new File(drmFileName);
		  
	    FileInputStream fileStream = new FileInputStream(fle);
	    String rightsData = CommonUtil.convertStreamToString(fileStream);
		fileStream.close();
		
		String lines[] = rightsData.split("\n");
		for (int i = 0; i < lines.length; i++) {
			if(lines[i].contains("Key(Base16 encoded)")) {
				value = lines[i].split(":")[1].trim();
				break;
			}
		}
		return value;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
}
