package com.torrodor.christmas.song.lagu.natal;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/** What the screen tests share: the host, the screen opened from the launcher, and a user's steps on it. */
abstract class ScreenTest<T extends Activity> {
    final AppHost host = new AppHost();
    private final Class<T> type;
    ActivityController<T> controller;
    T screen;

    ScreenTest(Class<T> type) {
        this.type = type;
    }

    ActivityController<T> open() throws Exception {
        controller = host.openScreen(type);
        screen = controller.get();
        return controller;
    }

    /** Plays the row's track, then leaves the screen with back and opens it again from the launcher. */
    void reopenPlaying(int position) throws Exception {
        row(position).performClick();
        host.idle(1000);
        controller.pause().stop().destroy();
        open();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.idle(0);
    }

    View row(int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    AudioService service() {
        return host.service(AudioService.class);
    }

    /** Picks the context menu entry of that group on a row, as the menu hands it to the screen. */
    void contextItem(int group, int position) throws Exception {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.idle(0);
    }
}
