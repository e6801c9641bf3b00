/*
 * Wraps backup and restore I/O in MyAsyncTask runs that report through OnSuccessFailureListener.
 * Two methods build system document-picker intents for text files. saveInFile and the Uri form of
 * readFile write or read a picked document through a ContentResolver, while createFile, the fileId
 * form of readFile and queryFiles upload, download or list files through a Google Drive client.
 * Each task keeps any exception from doInBackground in a field, and onPostExecute calls onSuccess
 * with the result or onFailure with that exception. Tasks that post a progress notification in
 * onPreExecute cancel it after the callback.
 */
package com.eltefen.zh;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.zalnotor.utils.MyAsyncTask;
import com.zalnotor.utils.Utils;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

/**
 * Abstract and made only of static members, so callers use it without an instance.
 */
public abstract class BackupRestoreServiceHelper {

    /**
     * onSuccess receives null from saveInFile, a byte array from both readFile methods, the new
     * Drive file ID String from createFile, and a FileList from queryFiles. Callers must cast
     * according to the method they called. Every method accepts a null listener and then drops the
     * result.
     */
    public interface OnSuccessFailureListener {
        void onFailure(Exception exception);

        void onSuccess(Object result);
    }

    /**
     * Builds an intent for the system picker to open an existing openable document filtered to
     * text/plain. The Uri it yields is the kind the ContentResolver form of readFile takes.
     */
    public static final Intent chooseAnExistingFile() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/plain");
        return intent;
    }

    /**
     * Builds an intent for the system picker to create a new text/plain document, suggesting
     * filename as its title. The Uri it yields is the kind saveInFile writes to.
     */
    public static final Intent chooseANewFile(String filename) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.putExtra(Intent.EXTRA_TITLE, filename);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/plain");
        return intent;
    }

    /**
     * Writes contents to the document at uri in the background step, then reports onSuccess(null)
     * or onFailure.
     */
    public static final void saveInFile(final Context context, final ContentResolver contentResolver, final Uri uri, final byte[] contents, final OnSuccessFailureListener onSuccessFailureListener) {
        try {
            new MyAsyncTask() {
                Exception exception = null;
                long startTime;

                @Override
                public void onPreExecute() {
                    try {
                        this.startTime = System.currentTimeMillis();
                        Utils.showNotification(context, context.getString(R.string.app_name), context.getString(R.string.backing_up_in_google_drive));
                    } catch (Exception ex) {
                        Utils.show(ex);
                    }
                }

                @Override
                public void doInBackground() {
                    try {
                        // Only checks that the document resolves to at least one row. A null or
                        // empty cursor fails the save with an IOException before any bytes are
                        // written.
                        Cursor cursor = contentResolver.query(uri, null, null, null, null);
                        if (cursor == null || !cursor.moveToFirst()) {
                            throw new IOException("Empty cursor returned for file.");
                        }
                        int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        cursor.getString(nameIndex);
                        cursor.close();
                        // try-with-resources closes the stream even if write throws. That
                        // exception then reaches the catch and becomes the onFailure argument.
                        try (OutputStream outputStream = contentResolver.openOutputStream(uri)) {
                            outputStream.write(contents);
                        }
                        // Keep the operation running for a minimum duration
                        long diffTime = System.currentTimeMillis() - this.startTime;
                        if (diffTime < 1) {
                            Thread.sleep(1 - diffTime);
                        }
                    } catch (Exception ex) {
                        // Kept for onPostExecute, which chooses success or failure only by whether
                        // this field is null.
                        this.exception = ex;
                        Utils.show(ex);
                    }
                }

                @Override
                public void onPostExecute() {
                    try {
                        if (onSuccessFailureListener != null) {
                            if (this.exception == null) {
                                onSuccessFailureListener.onSuccess(null);
                            } else {
                                onSuccessFailureListener.onFailure(this.exception);
                            }
                        }
                        // Runs after the listener returns. If the listener throws, the catch below
                        // reports it and this cancel call is skipped.
                        Utils.cancelNotification(context);
                    } catch (Exception ex) {
                        Utils.show(ex);
                    }
                }
            }.start();
        } catch (Exception ex) {
            Utils.show(ex);
        }
    }

    /**
     * Reads the whole document at uri into memory and hands the bytes to onSuccess. The same
     * cursor check as saveInFile runs first.
     */
    public static final void readFile(final Context context, final ContentResolver contentResolver, final Uri uri, final OnSuccessFailureListener onSuccessFailureListener) {
        try {
            new MyAsyncTask() {
                Exception exception = null;
                byte[] contents = null;
                long startTime;

                @Override
                public void onPreExecute() {
                    try {
                        this.startTime = System.currentTimeMillis();
                        Utils.showNotification(context, context.getString(R.string.app_name), context.getString(R.string.restoring_from_in_google_drive));
                    } catch (Exception ex) {
                        Utils.show(ex);
                    }
                }

                @Override
                public void doInBackground() {
                    try {
                        Cursor cursor = contentResolver.query(uri, null, null, null, null);
                        if (cursor == null || !cursor.moveToFirst()) {
                            throw new IOException("Empty cursor returned for file.");
                        }
                        cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        cursor.close();
                        try (InputStream inputStream = contentResolver.openInputStream(uri)) {
                            // readFully keeps the full content in memory, so the document must fit
                            // in the heap.
                            this.contents = BackupRestoreServiceHelper.readFully(inputStream);
                        }
                        long diffTime = System.currentTimeMillis() - this.startTime;
                        if (diffTime < 1) {
                            Thread.sleep(1 - diffTime);
                        }
                    } catch (Exception ex) {
                        this.exception = ex;
                        Utils.show(ex);
                    }
                }

                @Override
                public void onPostExecute() {
                    try {
                        if (onSuccessFailureListener != null) {
                            if (this.exception == null) {
                                onSuccessFailureListener.onSuccess(this.contents);
                            } else {
                                onSuccessFailureListener.onFailure(this.exception);
                            }
                        }
                        Utils.cancelNotification(context);
                    } catch (Exception ex) {
                        Utils.show(ex);
                    }
                }
            }.start();
        } catch (Exception ex) {
            Utils.show(ex);
        }
    }

    /**
     * Uploads data as a new application/zip file named filename in the Drive root through the
     * given client, then passes the new file's ID to onSuccess. It makes no check for an existing
     * file with that name, and Drive allows several files with the same name.
     */
    public static final void createFile(final Context context, final Drive mDriveService, final String filename, final byte[] data, final OnSuccessFailureListener onSuccessFailureListener) {
        try {
            new MyAsyncTask() {
                Exception exception = null;
                String fileID = null;
                long startTime;

                @Override
                public void onPreExecute() {
                    try {
                        this.startTime = System.currentTimeMillis();
                        Utils.showNotification(context, context.getString(R.string.app_name), context.getString(R.string.backing_up_in_google_drive));
                    } catch (Exception ex) {
                        Utils.show(ex);
                    }
                }

                @Override
                public void doInBackground() {
                    try {
                        // "root" is Drive's alias for the top-level folder. The same MIME type is
                        // given again to the ByteArrayContent below.
                        File metadata = new File().setParents(Collections.singletonList("root")).setMimeType("application/zip").setName(filename);
                        File googleFile = mDriveService.files().create(metadata, new ByteArrayContent("application/zip", data)).execute();
                        // A null response becomes an IOException below, so the listener gets
                        // onFailure rather than onSuccess(null).
                        if (googleFile != null) {
                            this.fileID = googleFile.getId();
                            long diffTime = System.currentTimeMillis() - this.startTime;
                            if (diffTime < 1) {
                                Thread.sleep(1 - diffTime);
                            }
                            return;
                        }
                        throw new IOException("Null result when requesting file creation.");
                    } catch (Exception ex) {
                        this.exception = ex;
                        Utils.show(ex);
                    }
                }

                @Override
                public void onPostExecute() {
                    try {
                        if (onSuccessFailureListener != null) {
                            if (this.exception == null) {
                                onSuccessFailureListener.onSuccess(this.fileID);
                            } else {
                                onSuccessFailureListener.onFailure(this.exception);
                            }
                        }
                        Utils.cancelNotification(context);
                    } catch (Exception ex) {
                        Utils.show(ex);
                    }
                }
            }.start();
        } catch (Exception ex) {
            Utils.show(ex);
        }
    }

    /**
     * Copies the stream in 8192-byte chunks until read returns -1, then returns all bytes
     * collected. An empty stream gives a zero-length array. The stream is not closed here.
     */
    public static byte[] readFully(InputStream inputStream) throws IOException {
        byte[] buffer = new byte[8192];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        while (true) {
            int read = inputStream.read(buffer);
            if (read == -1) {
                return baos.toByteArray();
            }
            baos.write(buffer, 0, read);
        }
    }

    /**
     * Downloads the body of the Drive file with ID fileId and passes its bytes to onSuccess. The
     * notification shown is the restore text.
     */
    public static final void readFile(final Context context, final Drive mDriveService, final String fileId, final OnSuccessFailureListener onSuccessFailureListener) {
        try {
            new MyAsyncTask() {
                Exception exception = null;
                byte[] contents = null;
                long startTime;

                @Override
                public void onPreExecute() {
                    try {
                        this.startTime = System.currentTimeMillis();
                        Utils.showNotification(context, context.getString(R.string.app_name), context.getString(R.string.restoring_from_in_google_drive));
                    } catch (Exception ex) {
                        Utils.show(ex);
                    }
                }

                @Override
                public void doInBackground() {
                    try {
                        // executeMediaAsInputStream fetches the file's content rather than its
                        // metadata.
                        InputStream inputStream = mDriveService.files().get(fileId).executeMediaAsInputStream();
                        this.contents = BackupRestoreServiceHelper.readFully(inputStream);
                        long diffTime = System.currentTimeMillis() - this.startTime;
                        if (diffTime < 1) {
                            Thread.sleep(1 - diffTime);
                        }
                    } catch (Exception ex) {
                        this.exception = ex;
                        Utils.show(ex);
                    }
                }

                @Override
                public void onPostExecute() {
                    try {
                        if (onSuccessFailureListener != null) {
                            if (this.exception == null) {
                                onSuccessFailureListener.onSuccess(this.contents);
                            } else {
                                onSuccessFailureListener.onFailure(this.exception);
                            }
                        }
                        Utils.cancelNotification(context);
                    } catch (Exception ex) {
                        Utils.show(ex);
                    }
                }
            }.start();
        } catch (Exception ex) {
            Utils.show(ex);
        }
    }

    /**
     * Lists files in the "drive" space and passes the FileList to onSuccess, with no notification.
     * Only the single response is fetched; no page token is followed.
     */
    public static final void queryFiles(final Drive mDriveService, final OnSuccessFailureListener onSuccessFailureListener) {
        try {
            new MyAsyncTask() {
                Exception exception = null;
                FileList fileList = null;

                @Override
                public void onPreExecute() {
                }

                @Override
                public void doInBackground() {
                    try {
                        this.fileList = mDriveService.files().list().setSpaces("drive").execute();
                    } catch (Exception ex) {
                        this.exception = ex;
                        Utils.show(ex);
                    }
                }

                @Override
                public void onPostExecute() {
                    try {
                        if (onSuccessFailureListener != null) {
                            if (this.exception == null) {
                                onSuccessFailureListener.onSuccess(this.fileList);
                            } else {
                                onSuccessFailureListener.onFailure(this.exception);
                            }
                        }
                    } catch (Exception ex) {
                        Utils.show(ex);
                    }
                }
            }.start();
        } catch (Exception ex) {
            Utils.show(ex);
        }
    }
}
