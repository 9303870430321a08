package com.torrodor.christmas.song.lagu.natal;

final class ViewResources {
    static final class styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
