/*
 * Holds one scheduled action: its kind, a time of day split into hour, minute and second, a repeat
 * mode, and enabled and running flags that start as true and false. The four-argument constructor
 * fills in -1 as the repeat mode. Nothing here checks the time fields against their usual ranges.
 */
package com.pelvevik.autorun.model;

public class ActionTask {
    public enum ActionType {
        REBOOT,
        JI_HUO_MA,
        CHONGZHI,
        SCORE_EXCHANGE,
        FIRE_WARE,
        DEVICE_UPGRADE,
        DESTROY_DEVICE,
        UPLOAD_FILE,
        AUTH_MANAGER,
        DEVICE_ATTIRBUTE,
        DEVICE_BACKUP,
        HUAN_JI_SELF,
        DEVICE_UPLOAD_FILE;
    }

    public ActionType type;
    public int hour;
    public int minute;
    public int second;
    public int repeatMode;
    private boolean enabled = true;
    private boolean running = false;

    /**
     * Delegates to the full constructor with repeatMode -1.
     */
    public ActionTask(ActionType type, int hour, int minute, int second) {
        this(type, hour, minute, second, -1);
    }

    public ActionTask(ActionType type, int hour, int minute, int second, int repeatMode) {
        this.type = type;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
        this.repeatMode = repeatMode;
        enabled = true;
        running = false;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isRunning() {
        return running;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

}
