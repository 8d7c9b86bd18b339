/*
 * A plain holder for the version-check reply's fields, set through its setters and read by
 * UpdateDialog, which shows version and displayMessage, downloads from downloadURL and treats
 * forceDown equal to 1 as a forced update.
 */
package com.xml.changebattery.common.version;

/**
 * A newer app version offered by checkAppVersion. forceDown 1 means the update cannot be skipped.
 */
public class VersionInfo {
    private String displayMessage;

    private String downloadURL;

    private String version;

    /**
     * Only the value 1 is tested; 0, the default, and any other number leave the update optional.
     */
    private int forceDown;

    public String getDisplayMessage() {
        return displayMessage;
    }

    public void setDisplayMessage(String displayMessage) {
        this.displayMessage = displayMessage;
    }

    public String getDownloadURL() {
        return downloadURL;
    }

    public void setDownloadURL(String downloadURL) {
        this.downloadURL = downloadURL;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getForceDown() {
        return forceDown;
    }

    public void setForceDown(int forceDown) {
        this.forceDown = forceDown;
    }
}
