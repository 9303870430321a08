/*
 * Shows the titles from dashboard_titles in a plain list and, on a tap, opens the activity whose
 * class name sits at the same position in dashboard_classes, so both arrays must keep the same
 * order and length.
 */
package com.torrodor.christmas.song.lagu.natal;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the audio screens by title and opens the one tapped.
 */
public class MainActivity extends ActionBarListDashboardActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TypedArray titles = getResources().obtainTypedArray(R.array.dashboard_titles);
        String[] items = new String[titles.length()];
        for (int i = 0; i < items.length; i++) {
            items[i] = titles.getString(i);
        }
        // The TypedArray is recycled once its strings are copied out.
        titles.recycle();
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
        // The activity itself handles taps, through onItemClick below.
        list.setOnItemClickListener(this);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.dashboard);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position in the list indexes the class array directly.
        String className = getResources().getStringArray(R.array.dashboard_classes)[position];
        startActivity(new Intent().setClassName(this, className));
    }
}
