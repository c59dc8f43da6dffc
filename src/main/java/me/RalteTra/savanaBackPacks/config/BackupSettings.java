/*
 * Holds the backup options: an enabled flag, a time string and a folder name, with null or blank
 * time and folder replaced by "23:59" and "backups" and other values trimmed.
 */
package me.RalteTra.savanaBackPacks.config;

public final class BackupSettings {

    private final boolean enabled;
    private final String time;
    private final String folder;

    public BackupSettings(boolean enabled, String time, String folder) {
        this.enabled = enabled;
        // The time is kept as text; it is not parsed or checked here.
        this.time = time == null || time.isBlank() ? "23:59" : time.trim();
        this.folder = folder == null || folder.isBlank() ? "backups" : folder.trim();
    }

    public boolean enabled() {
        return enabled;
    }

    public String time() {
        return time;
    }

    public String folder() {
        return folder;
    }
}
