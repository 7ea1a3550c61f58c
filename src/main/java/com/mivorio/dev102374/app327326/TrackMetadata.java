/*
 * An immutable set of audio tags, built field by field through the nested Builder, whose setters
 * store a value and return the same builder so calls can chain; build copies the six values into a
 * new instance.
 */
package com.mivorio.dev102374.app327326;

/**
 * Tags of an audio file, as MediaMetadataRetriever gives them; any of them may be null.
 */
public final class TrackMetadata {
    /**
     * No setter is called, so all six fields are null; empty() returns this same instance each
     * time.
     */
    private static final TrackMetadata EMPTY = new Builder().build();

    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    public final String duration;
    public final String genre;

    /**
     * Package-private, reached through Builder.build; the values are copied, so later changes to
     * the builder do not reach an instance already built.
     */
    TrackMetadata(Builder builder) {
        title = builder.title;
        artist = builder.artist;
        album = builder.album;
        year = builder.year;
        duration = builder.duration;
        genre = builder.genre;
    }

    /**
     * The shared instance without any tag, given when a file could not be read.
     */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    public static final class Builder {
        String title;
        String artist;
        String album;
        String year;
        String duration;
        String genre;

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder artist(String artist) {
            this.artist = artist;
            return this;
        }

        public Builder album(String album) {
            this.album = album;
            return this;
        }

        public Builder year(String year) {
            this.year = year;
            return this;
        }

        public Builder duration(String duration) {
            this.duration = duration;
            return this;
        }

        public Builder genre(String genre) {
            this.genre = genre;
            return this;
        }

        /**
         * Each call makes a new instance from the builder's current values, so one builder can
         * produce several results.
         */
        public TrackMetadata build() {
            return new TrackMetadata(this);
        }
    }
}
