/*
 * Resolves one installation identifier per process and keeps copies of it in three stores: shared
 * preferences, a dot-named file at the root of external storage, and an audio entry in MediaStore.
 * getOpenUDID enters id, which under the class lock asks readInstallation to try preferences, then
 * the file, then the media entry, and takes the first non-empty value. On a hit, syncInstallation
 * copies the value to the other stores; on a miss, UniqueId builds a new value, which is then
 * written to the file, the media entry and preferences. The result is cached in sID, so later
 * calls touch no storage. Each storage step checks the Android version and runtime permissions,
 * and most failures are logged and swallowed.
 */
package com.lansavio.sdk.io.event.openudid;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.util.UUID;

class Installation {

    /**
     * Evaluated once when the class loads; the installation file always sits directly in this
     * directory, for both reads and writes.
     */
    private static final String EXT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
    private static final String INSTALLATION = ".EVT_IO_INSTALLATION";
    private static final String SHARED_PREF = "evtio-data";

    /**
     * Process-wide cache of the resolved id: null means not resolved yet, and it is only assigned
     * while holding the Installation.class lock.
     */
    private static volatile String sID = null;

    /**
     * Used as the exact display name on insert but as a LIKE prefix on query, so an entry whose
     * stored name has extra characters appended, such as an extension, still matches.
     */
    private static final String MEDIA_DISPLAY_NAME = "EVT_IO_INSTALLATION";

    /**
     * 为true时输出详细的调试日志。
     */
    private static boolean isEnableDeveloperMode = true;

    /**
     * The application context is passed on, so every preferences and content-resolver lookup uses
     * the same app-wide context whatever the caller hands in.
     */
    static String getOpenUDID(final Context context) {
        return id(context.getApplicationContext());
    }

    /**
     * Lazily resolves sID: the first caller does all the storage work and later callers just read
     * the cache.
     */
    private static String id(final Context context) {
        String result;
        // Holding the class lock across read, generate and write means two threads racing on first
        // use cannot each generate and store different ids.
        synchronized (Installation.class) {
            if (sID == null) {
                try {
                    String installationID = readInstallation(context);
                    if (!TextUtils.isEmpty(installationID)) {
                        sID = installationID;
                        // Only the read path syncs; the generate path below writes every store
                        // itself.
                        syncInstallation(context, sID);
                    } else {
                        if (isEnableDeveloperMode) {
                            Logger.getLogger().d("---> Step 1: generate OpenUDID");
                        }
                        sID = generateId(context);

                        if (isEnableDeveloperMode) {
                            Logger.getLogger().d("---> Step 2: write installation file to sdcard");
                        }
                        writeInstallationFile(context, sID);

                        if (isEnableDeveloperMode) {
                            Logger.getLogger().d("---> Step 3: write installation file to media");
                        }
                        writeIdToMedia(context, sID);

                        // Preferences are written last. If this throws on an empty id, the catch
                        // below still leaves sID set, because it was assigned before the writes.
                        writeInstallationSP(context, sID);
                    }

                } catch (Exception | Error e) {
                    // If an exception escapes before sID is assigned, this call returns null and
                    // sID stays null, so the next call runs the whole resolution again.
                    e.printStackTrace();
                }
            }
            // Read inside the lock so the value returned is the one this thread saw settled.
            result = sID;
        }

        Logger.getLogger().i(String.format("#### The OpenUDID is [%s] ####", result));
        return result;
    }

    /**
     * The new id comes entirely from UniqueId's constructor; see that class for how it is derived.
     */
    private static String generateId(final Context context) {
        return new UniqueId(context).getId();
    }

    /**
     * Tries stores from cheapest to most costly and returns as soon as one yields a non-empty
     * string. A null or empty value falls through, so the result is empty or null only when all
     * three stores miss.
     */
    private static String readInstallation(final Context context) {
        if (isEnableDeveloperMode) {
            Logger.getLogger().d("<--- Step 1: read installation file from sp");
        }
        String installationID = readInstallationSP(context);
        if(!TextUtils.isEmpty(installationID)) {
            Logger.getLogger().i("Hit OpenUDID from sp.");
            return installationID;
        }

        Logger.getLogger().w("Failed get OpenUDID from sp.");
        if (isEnableDeveloperMode) {
            Logger.getLogger().d("<--- Step 2: read installation file from sdcard");
        }

        File externalFile = null;
        // From Android M, reading external storage needs the runtime permission; without it
        // externalFile stays null and the file step is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Logger.getLogger().i("Android M+");
            if (PermissionUtil.hasPermissions(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                Logger.getLogger().i("has READ_EXTERNAL_STORAGE permission");
                externalFile = new File(EXT_PATH, INSTALLATION);
            } else {
                Logger.getLogger().i("don't has READ_EXTERNAL_STORAGE permission");
            }
        } else {
            Logger.getLogger().i("Android M-");
            externalFile = new File(EXT_PATH, INSTALLATION);
        }

        if (externalFile != null) {
            if(externalFile.exists()){
                Logger.getLogger().i("sdcard file exists");
                try {
                    // On a read failure installationID keeps the preferences value (null or
                    // empty), so the check below falls through to the media step.
                    installationID = readInstallationFile(externalFile);
                } catch (InstallationException e) {
                    Logger.getLogger().e(String.format("Failed to read installation file with error %s.", e.getMessage()));
                }
            }else{
                Logger.getLogger().w("sdcard file not exists");
            }
        } else {
            Logger.getLogger().i("sdcard file is null");
        }

        if (!TextUtils.isEmpty(installationID)) {
            Logger.getLogger().i("Hit OpenUDID from sdcard.");
            return installationID;
        }

        Logger.getLogger().w("Failed to read OpenUDID from sdcard.");

        Logger.getLogger().d("<--- Step 3: read from media uri");
        // readIdFromMedia returns "" below Android Q or without permission, null when no entry is
        // found or readable, otherwise the entry's text.
        String uriResult = readIdFromMedia(context);

        if (!TextUtils.isEmpty(uriResult)) {
            Logger.getLogger().i("Hit OpenUDID from media uri.");
        } else {
            Logger.getLogger().w("failed read OpenUDID from media uri.");
        }

        return uriResult;
    }

    /**
     * Works only on Android Q and above with READ_EXTERNAL_STORAGE: it finds an audio entry whose
     * display name starts with MEDIA_DISPLAY_NAME and reads its content as text.
     */
    private static String readIdFromMedia(final Context context) {
        String result = null;
        Uri displayUri = null;
        Logger.getLogger().i("readIdFromMedia...");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Logger.getLogger().i("Android Q+");
            if (PermissionUtil.hasPermissions(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                Logger.getLogger().i("has READ_EXTERNAL_STORAGE permission");

                Cursor cursor = null;
                try {
                    // Only the first matching row is used, since the loop breaks after one
                    // iteration; any later duplicates are ignored. If the query throws, the catch
                    // leaves displayUri null.
                    cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                            MediaStore.Audio.AudioColumns.DISPLAY_NAME + " like ? ", new String[]{MEDIA_DISPLAY_NAME + "%"}, null);

                    while (cursor.moveToNext()) {
                        displayUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID)));
                        Logger.getLogger().i("find same displayName, uri: " + displayUri.toString());
                        break;
                    }
                } catch (Exception | Error e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                if (displayUri != null) {
                    InputStream inputStream = null;
                    try {
                        inputStream = context.getContentResolver().openInputStream(displayUri);
                        if (inputStream != null) {
                            // The whole stream is read as UTF-8 with line breaks removed, so a
                            // stored "abc\n" yields "abc".
                            result = readString(inputStream);
                        }
                    } catch (Exception | Error e) {
                        e.printStackTrace();
                    } finally {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (Exception | Error e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    Logger.getLogger().i("uri is null");
                }
            } else {
                Logger.getLogger().i("don't has READ_EXTERNAL_STORAGE permission");
                // Returning "" rather than null makes no difference to callers, which test both
                // with TextUtils.isEmpty.
                return "";
            }
        } else {
            Logger.getLogger().i("Android Q-, can't read");
            return "";
        }

        return result;
    }

    /**
     * Inserts a new audio entry holding uuid, but returns first if any readable entry already
     * exists, or if entries cannot be looked up (readIdFromMedia gives "" below Q or without
     * READ_EXTERNAL_STORAGE), so repeated syncs do not add duplicate rows.
     */
    private static void writeIdToMedia(final Context context, final String uuid) {

        String mediaId = readIdFromMedia(context);
        if (mediaId != null) {
            Logger.getLogger().i("cancel writeIdToMedia, hasMediaUri");
            return;
        }

        Logger.getLogger().i("writeIdToMedia...");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int targetSdkVersion = context.getApplicationInfo().targetSdkVersion;
            Logger.getLogger().i("Android Q(29)+, targetSdkVersion: " + targetSdkVersion);
            // Apps targeting API 29 or higher go ahead without checking WRITE_EXTERNAL_STORAGE;
            // older targets need that permission to insert.
            if (targetSdkVersion >= Build.VERSION_CODES.Q || PermissionUtil.hasPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Logger.getLogger().i("targetSdkVersion >= 29, or has WRITE_EXTERNAL_STORAGE permission");
                OutputStream outputStream = null;
                try {
                    ContentResolver resolver = context.getContentResolver();
                    ContentValues contentValue = new ContentValues();
                    contentValue.put(MediaStore.Files.FileColumns.DISPLAY_NAME, MEDIA_DISPLAY_NAME);
                    // The MIME type is an audio type because the row goes into the Audio
                    // collection, which readIdFromMedia also queries.
                    contentValue.put(MediaStore.Files.FileColumns.MIME_TYPE, "audio/mpeg");
                    Uri insertUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, contentValue);
                    Logger.getLogger().i("insert finish, result uri: " + insertUri.toString());

                    Logger.getLogger().i("write id to media uri");
                    outputStream = resolver.openOutputStream(insertUri);
                    if (outputStream != null) {
                        // getBytes uses the platform charset while readString decodes UTF-8; ids
                        // from UniqueId are ASCII UUID strings, so both give the same bytes.
                        outputStream.write(uuid.getBytes());
                    }
                } catch (Exception | Error e) {
                    e.printStackTrace();
                } finally {
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (Exception | Error e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                Logger.getLogger().i("targetSdkVersion < 29, and don't has READ_EXTERNAL_STORAGE permission");
            }
        } else {
            Logger.getLogger().i("Android Q-, can't write");
        }
    }

    /**
     * Concatenates all lines without separators and returns null if decoding fails. Closing the
     * reader also closes the stream the caller passed in.
     */
    private static String readString(InputStream is) {
        Reader reader = null;
        String result = null;
        try {
            reader = new InputStreamReader(is, "utf-8");
            BufferedReader in = new BufferedReader(reader);
            StringBuilder sb = new StringBuilder();
            String line = in.readLine();
            while (line != null) {
                sb.append(line);
                line = in.readLine();
            }
            result = sb.toString();
        } catch (Exception | Error e) {
            e.printStackTrace();
        } finally {
            if (null != reader) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Reads the whole file into a buffer sized by its length and decodes it with the platform
     * charset, without trimming. Any Throwable becomes an InstallationException, which
     * readInstallation catches.
     */
    private static String readInstallationFile(final File installation) throws InstallationException {
        RandomAccessFile f = null;
        try {
            f = new RandomAccessFile(installation, "r");
            final byte[] bytes = new byte[(int) f.length()];
            f.readFully(bytes);

            if (isEnableDeveloperMode) {
                Logger.getLogger().d("Success to read id from sdcard.");
            }

            return new String(bytes);
        } catch (Throwable e) {
            throw new InstallationException(e);
        } finally {
            try {
                if (f != null) {
                    f.close();
                }
            } catch (Exception | Error e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A checked wrapper that forces callers of readInstallationFile to handle read failures.
     */
    public static class InstallationException extends Exception {
        public InstallationException(final Throwable throwable) {
            super(throwable);
        }
    }

    /**
     * Derives a new id: a UUID made from the device id when one is available, otherwise a random
     * UUID.
     */
    static class UniqueId {
        private static final String UUID_EMPTY = "00000000-0000-0000-0000-000000000000";
        /**
         * Replaced in every constructor path that completes; the initial value only stands until
         * then.
         */
        private String uniqueId = UUID_EMPTY;

        @SuppressLint("HardwareIds")
        UniqueId(final Context context) {

            String deviceId = DeviceIdUtil.getUniqueDeviceId(context);
            try {
                // nameUUIDFromBytes is deterministic, so the same device id always maps to the
                // same UUID string. An id regenerated after every store is wiped therefore matches
                // the previous one whenever the device id is unchanged.
                if (!TextUtils.isEmpty(deviceId)) {
                    // Use the deviceId with UUID
                    uniqueId = UUID.nameUUIDFromBytes(deviceId.getBytes("UTF-8")).toString();
                } else {
                    uniqueId = UUID.randomUUID().toString();
                }

                if (TextUtils.isEmpty(uniqueId)) {
                    throw new NullPointerException("Oops!!! Null pointer at unique ID.");
                }
            } catch (Throwable e) {
                Logger.getLogger().e("Error message: " + e.getMessage());
                uniqueId = UUID.randomUUID().toString();
            }
            Logger.getLogger().i(String.format("The Unique ID is [%s]", uniqueId));
        }


        String getId() {
            return uniqueId;
        }

        /**
         * Two UniqueId objects are equal exactly when their id strings are equal.
         */
        @Override
        public boolean equals(final Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            UniqueId other = (UniqueId) obj;
            return uniqueId.equals(other.uniqueId);
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            // The result is 31 * 2 + hash of uniqueId, i.e. 62 plus the string hash, or 62 when
            // the field is null.
            int result = 2;
            result = prime * result + ((uniqueId == null) ? 0 : uniqueId.hashCode());
            return result;
        }
    }

    /**
     * write installation file to sdcard
     */
    private static void writeInstallationFile(final Context context, final String sID) {
        File installation = null;
        FileOutputStream out = null;
        try {
            // From Android M, writing needs the WRITE_EXTERNAL_STORAGE runtime permission; below M
            // it is granted at install time.
            boolean hasWritePermission = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (PermissionUtil.hasPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    hasWritePermission = true;
                }
            } else {
                hasWritePermission = true;
            }

            if (hasWritePermission) {
                installation = new File(EXT_PATH, INSTALLATION);
            }

            // An existing file is never overwritten, so whatever value was written first stays on
            // disk even if a sync passes a different one.
            if (installation != null && !installation.exists()) {
                out = new FileOutputStream(installation);
                out.write(sID.getBytes());
                // FileOutputStream writes straight through to the file, so a non-zero length here
                // shows the bytes arrived before the flush in finally.
                if (installation.exists() && installation.length() > 0) {
                    if (isEnableDeveloperMode) {
                        Logger.getLogger().d("Success to write installation file to sdcard");
                    }
                } else {
                    Logger.getLogger().w("Failed to write installation file to sdcard");
                }
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.flush();
                    out.close();
                } catch (Exception | Error e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Rejects empty ids; in id the resulting exception is caught after sID has already been set.
     */
    private static void writeInstallationSP(final Context context, final String sID) {
        if (TextUtils.isEmpty(sID)) {
            throw new NullPointerException("Oops!!! OpenUDID is empty.");
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(INSTALLATION, sID); // UDID
        // apply writes to disk asynchronously and exists from Gingerbread on; older versions fall
        // back to the blocking commit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    private static String readInstallationSP(final Context context) {
        return readInstallationSP(context, null);
    }

    /**
     * Returns defValue, null for the one-argument overload, when no id has been stored.
     */
    private static String readInstallationSP(final Context context, final String defValue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE);
        return sharedPreferences.getString(INSTALLATION, defValue);
    }

    /**
     * 将已读取到的sID与SharedPreferences、sd-card和media uri保持同步。
     */
    private static void syncInstallation(final Context context, final String sID) {
        // Throws on an empty id, although id only calls this after a non-empty read.
        if (TextUtils.isEmpty(sID)) {
            throw new NullPointerException("Oops!!! OpenUDID is empty.");
        }

        //Try to recover from SharedPreferences
        String sp = readInstallationSP(context);
        // An empty preferences value means the hit came from the file or media, so only
        // preferences are filled now. On the next launch the preferences hit takes the else
        // branch, which recreates a missing file or media entry. readInstallation returns the
        // preferences value whenever it is non-empty, so in the else branch sp and sID are the
        // same.
        if (TextUtils.isEmpty(sp)) {
            if (isEnableDeveloperMode) {
                Logger.getLogger().d("<--> sync external installation file to sp");
            }
            writeInstallationSP(context, sID);
        } else {
            if (isEnableDeveloperMode) {
                Logger.getLogger().d("<--> sync sp installation file to sdcard");
            }
            writeInstallationFile(context, sp);

            if (isEnableDeveloperMode) {
                Logger.getLogger().d("<--> sync sp installation file to media uri");
            }
            writeIdToMedia(context, sID);
        }
    }
}
