package com.torrodor.christmas.song.lagu.natal;

import android.app.Application;

/**
 * Stand-in for the AirBop push-messaging library's Application base class, which no registry
 * serves. It registers for no push messages; it is a plain Application.
 */
public class AirBopApplication extends Application {
}
