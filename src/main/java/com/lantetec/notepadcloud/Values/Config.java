package com.lantetec.notepadcloud.Values;

/**
 * Changing the name renames both the database and its Drive backup.
 */
public class Config {
    // The notes database's name; also the log tag and the name of the Drive backup files.
    public static final String DB_NAME = "notes";
}
