/*
 * Holds one track as SpotifyManager built it from three API answers, or as an admin entered it for
 * testing; every field is final. toString shows times in whole seconds through integer division,
 * so 30999 of 180000 ms prints as 30/180s.
 */
package com.alvevia.spotify;

/**
 * One player's track as Spotify reports it
 */
public final class SpotifyTrack {

    private final String trackName;
    private final String artist;
    private final String genre;
    /**
     * Whole beats per minute, rounded from the API's tempo.
     */
    private final int bpm;
    private final long durationMs;
    /**
     * Playback position when the track was fetched; nothing moves it forward afterwards.
     */
    private final long progressMs;
    private final boolean playing;

    public SpotifyTrack(String trackName, String artist, String genre, int bpm, long durationMs, long progressMs, boolean playing) {
        this.trackName = trackName;
        this.artist = artist;
        this.genre = genre;
        this.bpm = bpm;
        this.durationMs = durationMs;
        this.progressMs = progressMs;
        this.playing = playing;
    }

    public String getTrackName() {
        return trackName;
    }

    public String getArtist() {
        return artist;
    }

    public String getGenre() {
        return genre;
    }

    public int getBpm() {
        return bpm;
    }

    public boolean isPlaying() {
        return playing;
    }

    @Override
    public String toString() {
        return trackName + " - " + artist + " (" + genre + ", " + bpm + " BPM, " + progressMs / 1000 + "/"
                + durationMs / 1000 + "s)";
    }
}
