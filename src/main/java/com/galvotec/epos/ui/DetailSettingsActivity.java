/*
 * Shows a grid of six settings entries, each an icon with a label, and opens a separate settings
 * screen when one is tapped. onCreate inflates the layout, then initialWidgets wires the back
 * button and the grid's click listener, and initialData builds and attaches the adapter. The grid
 * field is shared between those two steps, so initialWidgets must run first. Cells are matched to
 * target screens by position only, so the order of entries in initialData and the case numbers in
 * the click listener must agree.
 */
package com.galvotec.epos.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DetailSettingsActivity extends ExitActivity {
	private GridView gvDetailSettings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail_settings);

		// Must run before initialData because it assigns gvDetailSettings, which initialData
		// dereferences when setting the adapter.
		initialWidgets();

		initialData();
	}

	private void initialWidgets() {
		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.tv_title)).setText("详细设置");

		gvDetailSettings = (GridView) findViewById(R.id.gv_detail_settings);
		gvDetailSettings.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position is the adapter index, so entries 0 to 5 follow the order in which
				// initialData adds its maps; for example, tapping the third cell (position 2)
				// opens PaySettingsActivity, and any other position does nothing.
				switch (position) {
				case 0:
					Intent intent0 = new Intent(DetailSettingsActivity.this, ReceiptSettingsActivity.class);
					startActivity(intent0);
					break;
				case 1:
					Intent intent1 = new Intent(DetailSettingsActivity.this, PrinterActivity.class);
					startActivity(intent1);
					break;
				case 2:
					Intent intent2 = new Intent(DetailSettingsActivity.this, PaySettingsActivity.class);
					startActivity(intent2);
					break;
				case 3:
					Intent intent3 = new Intent(DetailSettingsActivity.this, ClerkManageActivity.class);
					startActivity(intent3);
					break;
				case 4:
					Intent intent4 = new Intent(DetailSettingsActivity.this, ColorChoiceActivity.class);
					startActivity(intent4);
					break;
				case 5:
					Intent intent5 = new Intent(DetailSettingsActivity.this, SizeChoiceActivity.class);
					startActivity(intent5);
					break;
				}
			}
		});
	}

	private void initialData() {
		// Labels are read by index 0 to 5, so the string array needs at least six entries or an
		// ArrayIndexOutOfBoundsException is thrown here.
		String[] settings = getResources().getStringArray(R.array.detail_settings);

		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		// Each map is one grid cell: "image" holds a drawable resource id and "name" holds the
		// label text.
		Map<String, Object> map0 = new HashMap<String, Object>();
		map0.put("image", R.drawable.xiaopiaoshezhi_2x);
		map0.put("name", settings[0]);
		Map<String, Object> map1 = new HashMap<String, Object>();
		map1.put("image", R.drawable.dayinji_2x);
		map1.put("name", settings[1]);
		Map<String, Object> map2 = new HashMap<String, Object>();
		map2.put("image", R.drawable.dianpushoukuanma_2x);
		map2.put("name", settings[2]);
		Map<String, Object> map3 = new HashMap<String, Object>();
		map3.put("image", R.drawable.dianyuanguanli_2x);
		map3.put("name", settings[3]);
		Map<String, Object> map4 = new HashMap<String, Object>();
		map4.put("image", R.drawable.yanseku_2x);
		map4.put("name", settings[4]);
		Map<String, Object> map5 = new HashMap<String, Object>();
		map5.put("image", R.drawable.chimaku_2x);
		map5.put("name", settings[5]);

		// The order of adding fixes each cell's grid position, which the click switch relies on.
		data.add(map0);
		data.add(map1);
		data.add(map2);
		data.add(map3);
		data.add(map4);
		data.add(map5);

		// SimpleAdapter binds keys to views pairwise by index: "image" goes to iv_icon, where the
		// int resource id is set as the image, and "name" goes to tv_name.
		SimpleAdapter adapter = new SimpleAdapter(this, data, R.layout.view_detailsettings_item, new String[] { "image",
				"name" }, new int[] { R.id.iv_icon, R.id.tv_name });
		gvDetailSettings.setAdapter(adapter);
	}

	/**
	 * Returning true makes the inflated menu visible.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.detail_settings, menu);
		return true;
	}

}
