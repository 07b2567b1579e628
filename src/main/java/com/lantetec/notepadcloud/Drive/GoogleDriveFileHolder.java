/*
 * Copies the id, name and creation time from a Drive File when built. Each value is null when the
 * File lacked it, as createdTime is when the request did not ask for it.
 */
package com.lantetec.notepadcloud.Drive;

import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.File;

public class GoogleDriveFileHolder {

    private final String id;
    private final String name;
    private final DateTime createdTime;

    GoogleDriveFileHolder(File file) {
        id = file.getId();
        name = file.getName();
        createdTime = file.getCreatedTime();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public DateTime getCreatedTime() {
        return createdTime;
    }
}
