package com.welverio.syakirdaulay;

/**
 * One track of a playlist: where it is, how it is shown, and what kind of file it is.
 */
public class AudioItem {
    public String url;
    public String title;
    public String description;
    public String type;

    public AudioItem(String url, String title, String description, String type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * A track whose type names a playlist file (m3u or pls) lists other tracks instead of holding
     * audio of its own.
     */
    public boolean isPlaylistFile() {
        return "m3u".equalsIgnoreCase(type) || "pls".equalsIgnoreCase(type);
    }
}
