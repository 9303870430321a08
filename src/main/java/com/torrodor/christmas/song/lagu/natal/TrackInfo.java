package com.torrodor.christmas.song.lagu.natal;

/** The tags of a bundled or remote track file; a tag the file lacks is null. */
class TrackInfo extends TrackMetadata {
    String artist;
    String album;
    String year;

    TrackInfo() {
        super("");
    }
}
