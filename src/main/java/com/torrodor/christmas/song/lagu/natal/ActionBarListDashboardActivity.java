/*
 * An abstract DashboardActivity that is also an AdapterView item-click listener.
 */
package com.torrodor.christmas.song.lagu.natal;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {}
