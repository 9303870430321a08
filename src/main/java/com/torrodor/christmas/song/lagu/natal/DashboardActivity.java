package com.torrodor.christmas.song.lagu.natal;

/**
 * Base of the dashboard, the top screen that leads to the others; it has no parent to go up to.
 */
public abstract class DashboardActivity extends AndromoActivity {
}
