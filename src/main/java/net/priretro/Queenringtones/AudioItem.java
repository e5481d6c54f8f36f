package net.priretro.Queenringtones;

/**
 * One track of a playlist: the URL of its clip, its title, description and type.
 */
public class AudioItem {
    final String file;
    final String title;
    final String description;
    final String type;

    AudioItem(String file, String title, String description, String type) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
