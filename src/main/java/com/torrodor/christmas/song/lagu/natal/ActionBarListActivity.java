/*
 * An abstract AndromoActivity that is also an AdapterView item-click listener.
 */
package com.torrodor.christmas.song.lagu.natal;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends AndromoActivity implements AdapterView.OnItemClickListener {}
