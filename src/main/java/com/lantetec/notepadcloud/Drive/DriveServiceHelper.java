/*
 * Runs Drive v3 file calls on one single-thread executor and returns each result as a Task. The
 * result is wrapped in a GoogleDriveFileHolder, or is Void for a download. Because there is only
 * one thread, the calls run one at a time in the order they were made. A Drive or I/O failure
 * fails the returned task with that exception rather than throwing to the caller. Lookups by name
 * and MIME type go through search, which asks only for the fields each caller reads.
 */
package com.lantetec.notepadcloud.Drive;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DriveServiceHelper {

    public static final String TYPE_DB = "application/x-sqlite3";
    private static final String TYPE_FOLDER = "application/vnd.google-apps.folder";
    private final Executor mExecutor = Executors.newSingleThreadExecutor();
    private final Drive mDriveService;

    public DriveServiceHelper(Drive driveService) {
        mDriveService = driveService;
    }

    // Deletes the folders of that name and answers the parent the last of them stood in (no id
    // when there was none), so that the new folder takes the old one's place.
    public Task<GoogleDriveFileHolder> searchAndDeleteExistingFolder(final String name) {
        return Tasks.call(mExecutor, () -> {
            File parent = new File();
            // Each folder that has parents overwrites the id with its first parent, so with
            // several matches the last such folder decides. A folder with no parents keeps the
            // earlier id.
            for (File folder : search(name, TYPE_FOLDER, "files(id,parents)")) {
                if (folder.getParents() != null) {
                    parent.setId(folder.getParents().get(0));
                }
                // A delete that fails stops the loop and fails the task, so the folders after it
                // stay.
                mDriveService.files().delete(folder.getId()).execute();
            }
            return new GoogleDriveFileHolder(parent);
        });
    }

    public Task<GoogleDriveFileHolder> createFolder(final String name, final String parentId) {
        return Tasks.call(mExecutor, () -> {
            // A null parentId puts the folder under "root", Drive's alias for the top of My Drive.
            File metadata = new File()
                    .setParents(Collections.singletonList(parentId == null ? "root" : parentId))
                    .setMimeType(TYPE_FOLDER)
                    .setName(name);
            // Only id and name are asked back, so getCreatedTime on this holder gives null.
            return new GoogleDriveFileHolder(mDriveService.files().create(metadata).setFields("id,name").execute());
        });
    }

    public Task<GoogleDriveFileHolder> uploadFile(final File metadata, String name, final FileContent content) {
        // Asking for createdTime lets the holder report the time the server gave the upload.
        return Tasks.call(mExecutor, () -> new GoogleDriveFileHolder(
                mDriveService.files().create(metadata, content).setFields("id,name,createdTime").execute()));
    }

    // The first file of that name and type, or a holder with no id when there is none.
    public Task<GoogleDriveFileHolder> searchFile(final String name, final String mimeType) {
        return Tasks.call(mExecutor, () -> {
            List<File> files = search(name, mimeType, "files(id,name)");
            return new GoogleDriveFileHolder(files.isEmpty() ? new File() : files.get(0));
        });
    }

    // The download goes to a side file first, which replaces the local file only once complete.
    public Task<Void> downloadFile(final java.io.File local, final String fileId) {
        return Tasks.call(mExecutor, () -> {
            java.io.File part = new java.io.File(local.getPath() + ".part");
            // try-with-resources closes the stream before the move, even when the download throws.
            // A failed download leaves the local file as it was, with the .part file behind.
            try (OutputStream out = new FileOutputStream(part)) {
                mDriveService.files().get(fileId).executeMediaAndDownloadTo(out);
            }
            // With ATOMIC_MOVE, a file system that cannot move atomically makes Files.move throw
            // AtomicMoveNotSupportedException, which fails the task.
            Files.move(part.toPath(), local.toPath(), StandardCopyOption.ATOMIC_MOVE);
            return null;
        });
    }

    private List<File> search(String name, String mimeType, String fields) throws IOException {
        // Matches the exact name and type, leaves out trashed files and looks only in the drive
        // space. The fields argument is a partial-response mask such as files(id,parents).
        return mDriveService.files().list()
                .setQ("name = '" + name + "' and mimeType = '" + mimeType + "' and trashed = false")
                .setSpaces("drive")
                .setFields(fields)
                .execute().getFiles();
    }
}
