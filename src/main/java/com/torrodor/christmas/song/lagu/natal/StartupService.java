package com.torrodor.christmas.song.lagu.natal;

/**
 * The app's startup singleton; AndromoApplication reads Holder.INSTANCE so that it exists from
 * launch on.
 */
public final class StartupService {
    static final class Holder {
        static final StartupService INSTANCE = new StartupService();
    }
}
