package com.Solleren.NehaKakkarJukebox;

/**
 * A live stream's statistics as its Shoutcast server reports them on /7.html.
 */
public class ShoutcastStats {
    private static final ShoutcastStats EMPTY = new ShoutcastStats(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** Nonzero while the stream's source is connected. */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    ShoutcastStats(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one instance that stands for "no stats"; callers compare it by reference. */
    public static ShoutcastStats empty() {
        return EMPTY;
    }

    /** The song now playing; empty when the server names none. */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses a /7.html body: "currentListeners,status,peakListeners,maxListeners,uniqueListeners,
     * bitrate,songTitle", wrapped in HTML tags. The song title is everything after the sixth comma
     * and may hold commas itself. Throws IllegalArgumentException when the body has fewer fields
     * or a count is not a number.
     */
    static ShoutcastStats parse(String body) {
        String text = body.replaceAll("<[^>]*>", "").trim();
        String[] fields = text.split(",", 7);
        if (fields.length < 7) {
            throw new IllegalArgumentException("Not a Shoutcast 7.html body: " + text);
        }
        int[] numbers = new int[6];
        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = Integer.parseInt(fields[i].trim());
        }
        return new ShoutcastStats(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                numbers[5], fields[6].trim());
    }
}
