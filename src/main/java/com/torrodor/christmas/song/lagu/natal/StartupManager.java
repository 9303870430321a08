package com.torrodor.christmas.song.lagu.natal;

/**
 * The app's startup manager singleton; AndromoApplication reads Holder.INSTANCE so that it exists
 * from launch on.
 */
public final class StartupManager {
    static final class Holder {
        static final StartupManager INSTANCE = new StartupManager();
    }
}
