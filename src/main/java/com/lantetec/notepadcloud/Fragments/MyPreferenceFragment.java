/*
 * Runs the app's settings screen and handles its Google sign-in, PIN lock, and Drive backup and
 * restore. onCreateView finds the progress views and opens a private preference file.
 * onActivityCreated then loads the preference screen, attaches a listener to each entry, and calls
 * checkValues to rebuild the Drive helper when the cloud switch is already on. Sign-in and
 * permission prompts return through onActivityResult, which finishes the sign-in or resumes the
 * backup. Backup and restore are chains of Drive tasks whose callbacks update the progress text
 * through showProgress, which disables the screen, and hideProgress, which enables it again.
 */
package com.lantetec.notepadcloud.Fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lantetec.notepadcloud.Drive.DriveServiceHelper;
import com.lantetec.notepadcloud.Drive.GoogleDriveFileHolder;
import com.lantetec.notepadcloud.LicenseActivity;
import com.lantetec.notepadcloud.LockActivity;
import com.lantetec.notepadcloud.NotepadCloud;
import com.lantetec.notepadcloud.R;
import com.lantetec.notepadcloud.Values.Config;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveRequestInitializer;
import com.google.api.services.drive.DriveScopes;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

public class MyPreferenceFragment extends PreferenceFragment {


    /**
     * Request code passed to LockActivity when the PIN is enabled or changed. onActivityResult has
     * no branch for this value, so those results reach only the superclass.
     */
    static int REQUEST_CODE_ENABLE = 0;
    /**
     * onActivityResult uses these two values to tell a returning sign-in screen from a returning
     * Drive permission request.
     */
    static int RC_SIGN_IN = 201, RC_AUTH_IN = 202;
    /**
     * Current Google account, shared by the listeners and callbacks. It is set in
     * onActivityCreated, checkValues and handleSignInResult, and set back to null when the cloud
     * switch is turned off. The cloud listener starts sign-in whenever it finds it null.
     */
    GoogleSignInAccount account;
    GoogleSignInOptions gso;
    GoogleSignInClient mGoogleSignInClient;
    /**
     * Private preference file named after the app. It is separate from the default preferences
     * that hold the switch values, and here it stores only "backup_time".
     */
    SharedPreferences pref;
    GoogleAccountCredential credential;
    /**
     * Single Drive gateway for every backup and restore call. It is built only in the cloud switch
     * listener and in checkValues, so one of those must have run with a signed-in account before
     * either feature works.
     */
    DriveServiceHelper mDriveServiceHelper;
    /**
     * Scope tested by the backup dialog before uploading. It matches the DRIVE_FILE scope given to
     * each credential.
     */
    Scope SCOPE_DRIVE_FILE = new Scope(DriveScopes.DRIVE_FILE);
    private TextView mProgressDetails;
    private ProgressBar mProgressBar;
    /**
     * uploadBackup returns this value right after it starts its Drive tasks, before any of them
     * has finished.
     */
    boolean isUploaded = false;
    /**
     * Root of the preference tree. showProgress disables it and hideProgress enables it, which
     * blocks every entry while a task chain runs.
     */
    private PreferenceScreen allScreens;


    public MyPreferenceFragment() {
        //required constructors
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // A custom layout holds the preference list together with the progress bar and text. The
        // helpers use those views later.
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        mProgressBar = rootView.findViewById(R.id.progressBar);
        mProgressDetails = rootView.findViewById(R.id.progress_details);
        // Opened here, before onActivityCreated, because checkValues reads "backup_time" from this
        // file during onActivityCreated.
        pref = NotepadCloud.getContext().getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Every findPreference call below depends on this screen being loaded first. An unknown
        // key would return null and the listener setup would throw.
        addPreferencesFromResource(R.xml.preferences);
        allScreens=getPreferenceScreen();

        //Initialize basic sign-in settings
        gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        // The client starts the sign-in intent and performs sign-out and revoke. The last
        // signed-in account seeds account, so a user who is already signed in skips the sign-in
        // screen.
        mGoogleSignInClient = GoogleSignIn.getClient(NotepadCloud.getContext(), gso);
        account = GoogleSignIn.getLastSignedInAccount(NotepadCloud.getContext());

//--------------------------------------------------------------------------------------------------
//  On change Preferences
//--------------------------------------------------------------------------------------------------

        Preference drive = findPreference(getString(R.string.key_cloud));
        // Android calls this before it saves the new switch value. Returning true in both branches
        // stores the change at once, even while sign-in is still pending.
        drive.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // A switch passes a Boolean, so comparing its text with "true" separates turning
                // on from turning off.
                if ((newValue.toString()).equals("true")) {
                    Log.d(Config.DB_NAME, "Drive Enabled");
                    if (account == null) {
                        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                        // The result comes back through onActivityResult to handleSignInResult,
                        // which builds the Drive helper by calling checkValues.
                        startActivityForResult(signInIntent, RC_SIGN_IN);
                    } else {
                        // Use the authenticated account to sign in to the Drive service.
                        credential =
                                GoogleAccountCredential.usingOAuth2(NotepadCloud.getContext(), Collections.singleton(DriveScopes.DRIVE_FILE));
                        // The credential is tied to the Android account behind the Google sign-in,
                        // so Drive requests are authorised for that user with the DRIVE_FILE scope
                        // only.
                        credential.setSelectedAccount(account.getAccount());
                        preference.setSummary(getString(R.string.signedin) + account.getEmail());

                        // This builder adds a DriveRequestInitializer. The one in checkValues does
                        // not.
                        Drive googleDriveService = new Drive.Builder(
                                AndroidHttp.newCompatibleTransport(),
                                new GsonFactory(),
                                credential)
                                .setApplicationName(getString(R.string.app_name))
                                .setDriveRequestInitializer(new DriveRequestInitializer()).build();

                        mDriveServiceHelper = new DriveServiceHelper(googleDriveService);
                        Log.d(Config.DB_NAME, "Drive Accessed with" + credential.getScope());
                    }

                } else {
                    // Turning the switch off signs out, revokes access and forgets the account, so
                    // turning it on again needs a full sign-in and consent.
                    mGoogleSignInClient.signOut();
                    mGoogleSignInClient.revokeAccess();
                    account = null;
                    preference.setSummary(getString(R.string.menu_cloud_summery));
                }
                return true;
            }
        });


        Preference pin = findPreference(getString(R.string.key_pin));
        // Turning the switch on starts LockActivity for a result with type 0. Turning it off
        // starts it without a result, with type 1. In both cases the switch keeps the new value
        // before LockActivity finishes.
        pin.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Intent lock = new Intent(NotepadCloud.getContext(), LockActivity.class);

                if ((newValue.toString()).equals("true")) {
                    Log.d(Config.DB_NAME, "PIN Enabled");
                    lock.putExtra("type", 0);
                    startActivityForResult(lock, REQUEST_CODE_ENABLE);
                } else {
                    lock.putExtra("type", 1);
                    startActivity(lock);
                }

                return true;
            }
        });

        Preference chPin = findPreference(getString(R.string.key_change_pin));
        chPin.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent lock = new Intent(NotepadCloud.getContext(), LockActivity.class);
                // Type 2 tells LockActivity that this is a PIN change. Returning false lets the
                // preference carry on with its default click handling.
                lock.putExtra("type", 2);
                startActivityForResult(lock, REQUEST_CODE_ENABLE);
                return false;
            }
        });

        Preference backup = findPreference(getString(R.string.key_backup));
        backup.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The backup runs only after the user confirms in this dialog. The No button
                // closes the dialog without doing anything else.
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.dialog_backup_title)
                        .setMessage(R.string.dialog_backup_message)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showProgress(getString(R.string.backing_up));
                                // The check uses the last signed-in account, read again at click
                                // time, rather than the account field. If the scope is missing, a
                                // permission prompt is shown and the backup resumes from
                                // onActivityResult under RC_AUTH_IN.
                                if (!GoogleSignIn.hasPermissions(
                                        GoogleSignIn.getLastSignedInAccount(getActivity()),
                                        SCOPE_DRIVE_FILE )) {
                                    GoogleSignIn.requestPermissions(
                                            getActivity(),
                                            RC_AUTH_IN,
                                            GoogleSignIn.getLastSignedInAccount(getActivity()),
                                            SCOPE_DRIVE_FILE );

                                } else {
                                    uploadBackup();
                                }
                            }
                        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //Do Nothing
                            }
                        }).show();

                return false;
            }
        });

        // Restore asks for confirmation the same way as backup. No permission check is made here
        // before the Drive calls start.
        Preference restore = findPreference(getString(R.string.key_restore));
        restore.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.dialog_restore_title)
                        .setMessage(R.string.dialog_restore_message)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.d(Config.DB_NAME, "Restore Started");
                                showProgress(getString(R.string.restoring));
                                // Restore needs mDriveServiceHelper, which is set only after a
                                // successful sign-in or by checkValues with cloud enabled. Backup
                                // and restore depend on the cloud switch in preferences.xml, which
                                // stays on only with a signed-in account.
                                restoreBackup();
                            }
                        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //Do Nothing
                            }
                        }).show();


        // Returning false leaves the click to the preference's default handling once the dialog is
        // shown.
        return false;
            }
        });

        Preference license = findPreference(getString(R.string.key_license));
        license.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(NotepadCloud.getContext(), LicenseActivity.class);
                startActivity(intent);
                return false;
            }
        });

        // Opens the app's listing on the store with an ACTION_VIEW intent, handled by whatever app
        // accepts that link.
        Preference rate = findPreference(getString(R.string.key_rate));
        rate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.lantetec.notepadcloud"));
                startActivity(intent);
                return false;
            }
        });

        // Runs after every listener is attached. It restores the summaries and the Drive helper
        // from the saved switch state. hideProgress then clears the progress text and enables the
        // screen.
        checkValues();
        hideProgress("");
    }


    /**
     * Starts the backup chain: search and delete the old app folder, create a new folder under the
     * returned parent id, then upload the three database files into it. Each step starts from the
     * success callback of the step before it.
     */
    private boolean uploadBackup() {
        Log.d(Config.DB_NAME, "Drive Backup Started");
        showProgress(getString(R.string.backup_2));
        mDriveServiceHelper.searchAndDeleteExistingFolder(getString(R.string.app_name))
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        Log.d(Config.DB_NAME, "Search Delete Failed");
                        hideProgress(getString(R.string.deletion_failed));
                    }
                })
                .addOnSuccessListener(new OnSuccessListener<GoogleDriveFileHolder>() {
                    @Override
                    public void onSuccess(GoogleDriveFileHolder googleDriveFileHolder) {
                        Log.d(Config.DB_NAME, "Search Delete Succeed");
                        showProgress(getString(R.string.backup_3));
                        // The id returned by the search-and-delete step becomes the parent of the
                        // new app folder.
                        createFolder(googleDriveFileHolder.getId());
                        }

                });
        return isUploaded;
    }


    boolean isRestored = false;

    /**
     * Starts three independent searches, for the ".db", "-shm" and "-wal" backups, without waiting
     * for any of them. Their callbacks can arrive in any order, and each one that finds a file
     * starts its own download.
     */
    private boolean restoreBackup() {
        mDriveServiceHelper.searchFile(Config.DB_NAME, DriveServiceHelper.TYPE_DB)
                .addOnSuccessListener(new OnSuccessListener<GoogleDriveFileHolder>() {
                    @Override
                    public void onSuccess(GoogleDriveFileHolder googleDriveFileHolder) {
                        Log.d(Config.DB_NAME, "Restore Found " + googleDriveFileHolder.getName());
                        // A holder with a null id counts as "no backup found". Only this branch
                        // reports that; the "-shm" and "-wal" searches skip a null id.
                        if (googleDriveFileHolder.getId() != null) {
                            // Downloads the main database into the local path ending in ".db".
                            downloadAndRestore(googleDriveFileHolder.getId(), ".db");
                            //If .db restored then search for -shm

                            mDriveServiceHelper.searchFile(Config.DB_NAME + "-shm", DriveServiceHelper.TYPE_DB)
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            //Searching -shm failed
                                        }
                                    })
                                    .addOnSuccessListener(new OnSuccessListener<GoogleDriveFileHolder>() {
                                        @Override
                                        public void onSuccess(GoogleDriveFileHolder googleDriveFileHolder) {
                                            showProgress("Patching...");
                                           }
                                    });
                        } else {
                            hideProgress(getString(R.string.backup_not_found));
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.d(Config.DB_NAME, "Restore Failed " + e.toString());
                        hideProgress(getString(R.string.restore_failed));
                    }
                });


        // Restores the "-shm" file alongside the main file. A failed search is only logged and
        // leaves the progress text unchanged.
        mDriveServiceHelper.searchFile(Config.DB_NAME+"-shm", DriveServiceHelper.TYPE_DB)
                .addOnSuccessListener(new OnSuccessListener<GoogleDriveFileHolder>() {
                    @Override
                    public void onSuccess(GoogleDriveFileHolder googleDriveFileHolder) {
                        Log.d(Config.DB_NAME, "Restore Found " + googleDriveFileHolder.getName());
                        if (googleDriveFileHolder.getId() != null) {
                            downloadAndRestore(googleDriveFileHolder.getId(), ".db-shm");
                            showProgress("Patching...");
                        }
                        }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.d(Config.DB_NAME, "Restore Failed + Search 2" + e.toString());


                    }
                });

        // Same as the "-shm" search, but for the "-wal" file, written to the local path ending in
        // ".db-wal".
        mDriveServiceHelper.searchFile(Config.DB_NAME+"-wal", DriveServiceHelper.TYPE_DB)
                .addOnSuccessListener(new OnSuccessListener<GoogleDriveFileHolder>() {
                    @Override
                    public void onSuccess(GoogleDriveFileHolder googleDriveFileHolder) {
                        Log.d(Config.DB_NAME, "Restore Found " + googleDriveFileHolder.getName());
                        if (googleDriveFileHolder.getId() != null) {
                            showProgress("Patching...");
                            downloadAndRestore(googleDriveFileHolder.getId(), ".db-wal");
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.d(Config.DB_NAME, "Restore Failed + Search 3" + e.toString());


                    }
                });

        return isRestored;
    }

    /**
     * Creates the app-named folder under parentId and hands the new folder id to createBackupFile.
     * If creation fails, the whole backup starts again through uploadBackup, beginning with
     * another search and delete, with no limit on the number of retries.
     */
    private void createFolder(String parentId) {
        mDriveServiceHelper.createFolder(getString(R.string.app_name), parentId)
                .addOnSuccessListener(new OnSuccessListener<GoogleDriveFileHolder>() {
                    @Override
                    public void onSuccess(GoogleDriveFileHolder googleDriveFileHolder) {
                        Log.d(Config.DB_NAME, "Folder Created Successfully");
                        showProgress(getString(R.string.backup_4));
                        createBackupFile(googleDriveFileHolder.getId());

                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.d(Config.DB_NAME, "Folder Creation Failed" + e.toString());
            uploadBackup();
                    }
                });

    }

    /**
     * Builds three uploads from the local database files into the Drive folder fileId. For a
     * database name N, the local files "<path of N>.db", ".db-shm" and ".db-wal" are uploaded as
     * N, N-shm and N-wal. downloadAndRestore reverses this mapping.
     */
    private void createBackupFile(String fileId) {
        String dbPath = NotepadCloud.getContext().getDatabasePath(Config.DB_NAME).toString();


        String path = dbPath + ".db";
        File db_file = new File(path);
        // Every file is sent with the same TYPE_DB MIME type, which is also set in its metadata.
        FileContent mediaContent = new FileContent(DriveServiceHelper.TYPE_DB, db_file);
        com.google.api.services.drive.model.File metadata =
                new com.google.api.services.drive.model.File()
                        .setParents(Collections.singletonList(fileId))
                        .setMimeType(DriveServiceHelper.TYPE_DB)
                        .setName(Config.DB_NAME);

        String path2 = dbPath + ".db-shm";
        File db_file2 = new File(path2);
        FileContent mediaContent2 = new FileContent(DriveServiceHelper.TYPE_DB, db_file2);
        com.google.api.services.drive.model.File metadata2 =
                new com.google.api.services.drive.model.File()
                        .setParents(Collections.singletonList(fileId))
                        .setMimeType(DriveServiceHelper.TYPE_DB)
                        .setName(Config.DB_NAME+"-shm");

        String path3 = dbPath + ".db-wal";
        File db_file3 = new File(path3);
        FileContent mediaContent3 = new FileContent(DriveServiceHelper.TYPE_DB, db_file3);
        com.google.api.services.drive.model.File metadata3 =
                new com.google.api.services.drive.model.File()
                        .setParents(Collections.singletonList(fileId))
                        .setMimeType(DriveServiceHelper.TYPE_DB)
                        .setName(Config.DB_NAME+"-wal");

                // The three uploads are chained so that "-shm" starts only after ".db" succeeds,
                // and "-wal" only after "-shm". A failed upload stops the chain and ends the
                // progress with its failure text.
                mDriveServiceHelper.uploadFile(metadata, getString(R.string.app_name), mediaContent)
                        .addOnSuccessListener(new OnSuccessListener<GoogleDriveFileHolder>() {
                            @Override
                            public void onSuccess(GoogleDriveFileHolder googleDriveFileHolder) {
                                Log.d(Config.DB_NAME, "File Uploaded " + googleDriveFileHolder.getId() + googleDriveFileHolder.getName());
                                // The backup summary shows the Drive creation time of the main
                                // ".db" upload. It is updated before the "-shm" and "-wal" uploads
                                // have run.
                                findPreference(getString(R.string.key_backup)).setSummary(getString(R.string.last_backup) + googleDriveFileHolder.getCreatedTime());
                                SharedPreferences.Editor pe = pref.edit();
                                // The same time is saved to the private file, where checkValues
                                // reads it back when the screen is next built.
                                pe.putString("backup_time", googleDriveFileHolder.getCreatedTime().toString());
                                // commit writes the preference synchronously, so the time is
                                // stored before the next upload starts.
                                pe.commit();
                                mDriveServiceHelper.uploadFile(metadata2, getString(R.string.app_name)+"-shm", mediaContent2)
                                        .addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(@NonNull Exception e) {
                                                hideProgress(getString(R.string.file_upload_failed));
                                            }
                                        })
                                        .addOnSuccessListener(new OnSuccessListener<GoogleDriveFileHolder>() {
                                            @Override
                                            public void onSuccess(GoogleDriveFileHolder googleDriveFileHolder) {
                                                Log.d(Config.DB_NAME, "File Uploaded " + googleDriveFileHolder.getId() + googleDriveFileHolder.getName());

                                                mDriveServiceHelper.uploadFile(metadata3, getString(R.string.app_name)+"-wal",  mediaContent3)
                                                        .addOnSuccessListener(new OnSuccessListener<GoogleDriveFileHolder>() {
                                                            @Override
                                                            public void onSuccess(GoogleDriveFileHolder googleDriveFileHolder) {
                                                                Log.d(Config.DB_NAME, "File Uploaded " + googleDriveFileHolder.getId() + googleDriveFileHolder.getName());
                                                                // Only the end of the full chain clears the progress
                                                                // text. The success of the first two uploads does
                                                                // not clear it.
                                                                hideProgress("");
                                                            }
                                                        })
                                                        .addOnFailureListener(new OnFailureListener() {
                                                            @Override
                                                            public void onFailure(@NonNull Exception e) {
                                                                hideProgress("Backup File Upload Failed");
                                                            }
                                                        });
                                            }
                                        });
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Log.d(Config.DB_NAME, "File Uploaded Failed" + e.toString());
                                hideProgress(getString(R.string.file_upload_failed));
                            }
                        });
            }


    /**
     * Restores one backup file. fileType is the local suffix: ".db", ".db-shm" or ".db-wal". Each
     * call deletes the database first, so with three files found, deleteDatabase runs up to three
     * times.
     */
    private void downloadAndRestore(String fileId, final String fileType) {
        showProgress("Patching...");
      // deleteDatabase removes the database named Config.DB_NAME and its "-journal", "-shm" and
      // "-wal" files, not the ".db" files restored here. downloadFile replaces the local file only
      // once the whole download has arrived, so a failed download leaves it as it was.
      NotepadCloud.getContext().deleteDatabase(Config.DB_NAME);
                        // For a database path P and fileType ".db-wal", the target file is
                        // "P.db-wal".
                        String path = NotepadCloud.getContext().getDatabasePath(Config.DB_NAME)+ fileType;
                        File local = new File(path);
                        try {
                            // createNewFile returns false when the file already exists. An
                            // IOException is only printed, and the download is still attempted.
                            local.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // The download writes into local. Its success or failure sets the progress
                        // text.
                        mDriveServiceHelper.downloadFile(local, fileId)
                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        Log.d(Config.DB_NAME, "Restore Succeed");
                                        // Every successful download re-enables the screen, even if
                                        // the other restore downloads have not finished yet.
                                        hideProgress("");
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        Log.d(Config.DB_NAME, "Restore Failed " + e.toString());
                                        hideProgress(getString(R.string.restore_failed));
                                    }
                                });
                    }

    /**
     * Rebuilds the Drive state from the saved switches. It sets account, credential and
     * mDriveServiceHelper, and fills in the cloud and backup summaries. It also fills in the
     * version summary.
     */
    private void checkValues() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NotepadCloud.getContext());
        // The switch values come from the default preferences, not from the app-named file in
        // pref.
        boolean drive = prefs.getBoolean(getString(R.string.key_cloud), false);
        // pin is read with a default of true but is not used by the code below.
        boolean pin = prefs.getBoolean(getString(R.string.key_pin), true);

        if (drive) {
            try {
                // With cloud on but no signed-in account, account is null and getEmail throws. The
                // catch then turns the switch off, as mDriveServiceHelper stays unset.
                account = GoogleSignIn.getLastSignedInAccount(NotepadCloud.getContext());
                Log.d(Config.DB_NAME, account.getEmail() + " - OK-PRE");
                credential =
                        GoogleAccountCredential.usingOAuth2(NotepadCloud.getContext(), Collections.singleton(DriveScopes.DRIVE_FILE));
                credential.setSelectedAccount(account.getAccount());

                findPreference(getString(R.string.key_cloud)).setSummary(getString(R.string.signedin) + account.getEmail());
                // Shows the stored backup time, or the "never" text if no backup has been
                // recorded.
                findPreference(getString(R.string.key_backup)).setSummary(getString(R.string.last_backup) + pref.getString("backup_time", getString(R.string.never)));

                // Built the same way as in the cloud listener, except that no
                // DriveRequestInitializer is set.
                Drive googleDriveService = new Drive.Builder(
                        AndroidHttp.newCompatibleTransport(),
                        new GsonFactory(),
                        credential)
                        .setApplicationName(getString(R.string.app_name))
                        .build();


                mDriveServiceHelper = new DriveServiceHelper(googleDriveService);
            } catch (Exception e) {
                // setChecked also stores the cloud flag as false.
                ((SwitchPreference) findPreference(getString(R.string.key_cloud))).setChecked(false);
            }

        }

        String ver_code = String.valueOf(2);
        // Fills the version resource with the fixed name "1.1", the code 2 and the label
        // "release".
        findPreference(getString(R.string.key_version)).setSummary(getString(R.string.version, "1.1", ver_code, "release"));
        }

    /**
     * These helpers act on this fragment's progress views and screen. They fail if they are called
     * before onCreateView and onActivityCreated have set the fields.
     */
    private void showProgress(String msg) {
        // Indeterminate mode makes the bar animate while a chain runs. Disabling allScreens stops
        // a second backup or restore from being started.
        mProgressBar.setIndeterminate(true);
        mProgressDetails.setText(msg);
        allScreens.setEnabled(false);
    }

    private void hideProgress(String msg) {
        // Stops the animation and shows msg, which an empty string clears, then enables the screen
        // again.
        mProgressBar.setIndeterminate(false);
        mProgressDetails.setText(msg);
        allScreens.setEnabled(true);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The superclass runs first. Then the two request codes are checked separately, and any
        // other code, such as REQUEST_CODE_ENABLE, gets no further handling.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            // A cancelled sign-in reaches handleSignInResult as an ApiException, which turns the
            // cloud switch off again: the change listener has already returned true.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
        // Resumes the backup after the Drive permission prompt without checking resultCode.
        if (requestCode == RC_AUTH_IN) {
            uploadBackup();
        }

    }

    /**
     * Turns the sign-in result into the account field. On success it calls checkValues, which
     * finishes the Drive setup.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when sign-in did not succeed.
            account = completedTask.getResult(ApiException.class);
            // Logs the email of the account that signed in before the summary is updated.
            Log.d(Config.DB_NAME, account.getEmail() + " - OK-1ST");
            findPreference(getString(R.string.key_cloud)).setSummary(getString(R.string.signedin) + account.getEmail());
            // checkValues reads the cloud flag saved by the listener's true return, builds the
            // credential and helper, and sets the backup summary.
            checkValues();
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            Log.w("ContentValues", "signInResult:failed code=" + e.getStatusCode());
            ((SwitchPreference) findPreference(getString(R.string.key_cloud))).setChecked(false);

        }
    }






}
