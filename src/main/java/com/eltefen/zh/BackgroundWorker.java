/*
 * Runs as a WorkManager Worker that does several upkeep steps in one doWork call. It passes
 * clipboard and notification-bar upkeep to Utils, shows the word of the day when Utils says it is
 * due, and starts the floating-icon service when it is wanted but not running. When the device is
 * online and a week has passed since the last refresh, it starts a task that resolves a country
 * code, fetches that country's JSON content list, and saves each listed image, audio, video and
 * document file. Timestamps and the list of saved URLs live in the default shared preferences and
 * link one run to the next. Each stage reports its exceptions through Utils.show instead of
 * letting them escape.
 */
package com.eltefen.zh;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import androidx.preference.PreferenceManager;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.zalnotor.utils.EncryptionUtils;
import com.zalnotor.utils.FileUtils;
import com.zalnotor.utils.MyAsyncTask;
import com.zalnotor.utils.Utils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every decision in doWork rests on values read from or written to the preferences field, not on
 * state kept in the worker between runs.
 */
public class BackgroundWorker extends Worker {
    /**
     * Default shared preferences, looked up once in the constructor. If that lookup throws, the
     * field stays null, the first read in doWork throws, and that catch reports it.
     */
    public SharedPreferences sharedPreferences;

    public BackgroundWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        this.sharedPreferences = null;
        try {
            this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        } catch (Exception ex) {
            Utils.show(ex);
        }
    }

    /**
     * Every path returns success, including one where a step threw, so WorkManager never gets a
     * failure or retry result from this worker. A caught exception only goes to Utils.show.
     */
    @Override
    public ListenableWorker.Result doWork() {
        try {
            Context context = getApplicationContext();
            // Runs first and on every call, before any of the time-gated steps below.
            Utils.manageClipboardAndNotificationbar(context);
            // A missing value reads as 0, so on the first run the choice rests entirely on
            // Utils.shouldShowNotification comparing against the epoch.
            long lastWordOfTheDayTime = this.sharedPreferences.getLong("KEY_LAST_WORD_OF_THE_DAY_TIME", 0L);
            long currentTimeMillis = System.currentTimeMillis();
            if (Utils.shouldShowNotification(this.sharedPreferences, lastWordOfTheDayTime, currentTimeMillis)) {
                // The new time is committed synchronously before the word is shown. If
                // showWordOfTheDay then throws, the timestamp is already stored.
                this.sharedPreferences.edit().putLong("KEY_LAST_WORD_OF_THE_DAY_TIME", currentTimeMillis).commit();
                Utils.showWordOfTheDay(context);
            }
            // Starts the service only when Utils reports the floating icon enabled,
            // shouldStartOverlayPermissionActivity returns false, and the service is not already
            // running. Repeated worker runs therefore send no extra start requests while it runs.
            if (Utils.isFloatingIconEnabled(this.sharedPreferences) && !Utils.shouldStartOverlayPermissionActivity(context) && !Utils.isServiceRunning(context, FloatingViewAndClipboardService.class)) {
                context.startService(new Intent(context, FloatingViewAndClipboardService.class));
            }
            if (Utils.isDeviceOnline(getApplicationContext())) {
                // A missing value reads as 0, so the first online run always passes the weekly
                // check below. The refresh task writes this key itself.
                long lastUpdateTime = this.sharedPreferences.getLong("KEY_LAST_UPDATE_TIME", 0L);
                // Refresh downloadable content at most once a week
                if (System.currentTimeMillis() - lastUpdateTime > DateUtils.WEEK_IN_MILLIS) {
                    // Passes the worker's own preferences, so the task's writes to
                    // KEY_LAST_UPDATE_TIME and KEY_SAVED_FILES go to the same store doWork reads.
                    refreshDownloadableContent(context, this.sharedPreferences);
                }
            }
        } catch (Exception ex) {
            Utils.show(ex);
        }
        return ListenableWorker.Result.success();
    }

    /**
     * Static, so it can be called with any context and preferences, not only from doWork. It
     * starts a MyAsyncTask whose only real work is in doInBackground. onPreExecute and
     * onPostExecute are empty, so callers get no completion signal and learn of failures only
     * through Utils.show.
     */
    public static void refreshDownloadableContent(final Context context, final SharedPreferences sharedPreferences) {
        new MyAsyncTask() {
            // Set in doInBackground. A null value means no code could be resolved, and then no
            // list is fetched.
            String countryCode = null;

            @Override
            public void onPreExecute() {
            }

            @Override
            public void doInBackground() {
                try {
                    // Falls back to the package-name mapping in getCountryCode when Utils has no
                    // code.
                    this.countryCode = BackgroundWorker.getCountryCode(context);
                    if (this.countryCode != null) {
                        // Upper-cases the code to build the list name. For example, "cn" or "CN"
                        // both request "CN.json" under the fixed download base.
                        String urlStr = "https://downloads.example/downloadable/" + String.format(Locale.ENGLISH, "%s.json", this.countryCode.toUpperCase());
                        // Downloads the raw bytes, decrypts them with EncryptionUtils,
                        // decompresses them with Utils and parses them as UTF-8 JSON. Any failure
                        // here jumps to the catch, skips every save and leaves
                        // KEY_LAST_UPDATE_TIME unchanged, so the next online run tries again.
                        JSONObject advertisements = new JSONObject(new String(Utils.decompress(EncryptionUtils.decrypt(FileUtils.getBytes(urlStr))), StandardCharsets.UTF_8));
                        // Shared by all four categories, so a URL already seen under images is
                        // skipped if it shows up again under audio, video or documents.
                        List<String> savedFiles = new ArrayList<>();
                        // KEY_SAVED_FILES holds a JSON array of absolute URLs. savedFiles copies
                        // it for contains() lookups and also holds the URLs tried in this run.
                        String strSavedFiles = sharedPreferences.getString("KEY_SAVED_FILES", null);
                        // Starts as an empty array so a first run with nothing stored appends to a
                        // fresh list. Otherwise the stored array is parsed and new URLs are
                        // appended after the earlier entries.
                        JSONArray jsonSavedFiles = new JSONArray();
                        if (strSavedFiles != null) {
                            jsonSavedFiles = new JSONArray(strSavedFiles);
                            for (int i = 0; i < jsonSavedFiles.length(); i++) {
                                // optString turns a non-string entry into its string form and a
                                // null entry into an empty string, so the in-memory list has one
                                // item per stored entry.
                                savedFiles.add(jsonSavedFiles.optString(i));
                            }
                        }
                        // Each of the four keys is optional: a missing or non-array value gives
                        // null and that category is skipped. Categories run in the order images,
                        // audio, video, documents.
                        JSONArray jaImages = advertisements.optJSONArray("i");
                        JSONArray jaAudios = advertisements.optJSONArray("a");
                        JSONArray jaVideos = advertisements.optJSONArray("v");
                        JSONArray jaDocuments = advertisements.optJSONArray("d");
                        if (jaImages != null) {
                            for (int i = 0; i < jaImages.length(); i++) {
                                String imageUrl = jaImages.optString(i);
                                // An entry not starting with "http" is treated as relative to the
                                // download base, so "a.png" becomes the base followed by "a.png".
                                // The full URL is what gets stored and compared, so one file
                                // listed in relative and absolute form matches itself.
                                if (!imageUrl.startsWith("http")) {
                                    imageUrl = "https://downloads.example/downloadable/" + imageUrl;
                                }
                                if (!savedFiles.contains(imageUrl)) {
                                    // The URL is added in memory before the save, so it is
                                    // handled once in this run. Only a saved file goes into the
                                    // committed array; a failed one is tried again next time.
                                    savedFiles.add(imageUrl);
                                    // A non-null URI from FileUtils counts as a saved file. The
                                    // whole array is rewritten and committed after each success,
                                    // so earlier saves stay recorded if a later step throws.
                                    if (FileUtils.getSavedImageURI(context, imageUrl) != null) {
                                        jsonSavedFiles.put(imageUrl);
                                        sharedPreferences.edit().putString("KEY_SAVED_FILES", jsonSavedFiles.toString()).commit();
                                    }
                                }
                            }
                        }
                        // Same per-URL handling as images, with FileUtils.getSavedAudioURI
                        // deciding success.
                        if (jaAudios != null) {
                            for (int i = 0; i < jaAudios.length(); i++) {
                                String audioUrl = jaAudios.optString(i);
                                if (!audioUrl.startsWith("http")) {
                                    audioUrl = "https://downloads.example/downloadable/" + audioUrl;
                                }
                                if (!savedFiles.contains(audioUrl)) {
                                    savedFiles.add(audioUrl);
                                    if (FileUtils.getSavedAudioURI(context, audioUrl) != null) {
                                        jsonSavedFiles.put(audioUrl);
                                        sharedPreferences.edit().putString("KEY_SAVED_FILES", jsonSavedFiles.toString()).commit();
                                    }
                                }
                            }
                        }
                        // Same per-URL handling for videos, with FileUtils.getSavedVideoURI
                        // deciding success.
                        if (jaVideos != null) {
                            for (int i = 0; i < jaVideos.length(); i++) {
                                String videoUrl = jaVideos.optString(i);
                                if (!videoUrl.startsWith("http")) {
                                    videoUrl = "https://downloads.example/downloadable/" + videoUrl;
                                }
                                if (!savedFiles.contains(videoUrl)) {
                                    savedFiles.add(videoUrl);
                                    if (FileUtils.getSavedVideoURI(context, videoUrl) != null) {
                                        jsonSavedFiles.put(videoUrl);
                                        sharedPreferences.edit().putString("KEY_SAVED_FILES", jsonSavedFiles.toString()).commit();
                                    }
                                }
                            }
                        }
                        // Same handling for documents through FileUtils.getSavedDocumentURI. A URL
                        // repeated within one list is handled once, because its first occurrence
                        // went into savedFiles.
                        if (jaDocuments != null) {
                            for (int i = 0; i < jaDocuments.length(); i++) {
                                String docUrl = jaDocuments.optString(i);
                                if (!docUrl.startsWith("http")) {
                                    docUrl = "https://downloads.example/downloadable/" + docUrl;
                                }
                                if (!savedFiles.contains(docUrl)) {
                                    savedFiles.add(docUrl);
                                    if (FileUtils.getSavedDocumentURI(context, docUrl) != null) {
                                        jsonSavedFiles.put(docUrl);
                                        sharedPreferences.edit().putString("KEY_SAVED_FILES", jsonSavedFiles.toString()).commit();
                                    }
                                }
                            }
                        }
                    }
                    // Written even when no country code was found, so an unresolved code still
                    // holds off the next attempt for the weekly window in doWork. An exception
                    // anywhere above skips this write.
                    sharedPreferences.edit().putLong("KEY_LAST_UPDATE_TIME", System.currentTimeMillis()).commit();
                } catch (Exception ex) {
                    Utils.show(ex);
                }
            }

            @Override
            public void onPostExecute() {
            }
        }.start();
    }

    /**
     * Returns the code from Utils if it has one. Otherwise it derives one from the last
     * package-name segment, e.g. "com.eltefen.zh" gives "zh" and then "CN". Returns null for an
     * unlisted suffix or on an exception.
     */
    public static String getCountryCode(Context context) {
        String countryCode = null;
        try {
            // The Utils value wins whenever it is non-null. The package-name mapping below runs
            // only when it is null.
            countryCode = Utils.getCountryCode(context);
            if (countryCode == null) {
                // Fall back to a country derived from the language suffix of the package name
                String packageName = context.getPackageName();
                // Takes the text after the last dot. A name with no dot gives lastIndexOf -1 and
                // so the whole name.
                String languageCode = packageName.substring(packageName.lastIndexOf(".") + 1);
                int languageIndex;
                // Maps the suffix to an index in alphabetical order of the suffixes. "ceb" takes
                // 4, between "bs" and "de", even though its case is written last.
                switch (languageCode) {
                    case "af":
                        languageIndex = 0;
                        break;
                    case "ar":
                        languageIndex = 1;
                        break;
                    case "bn":
                        languageIndex = 2;
                        break;
                    case "bs":
                        languageIndex = 3;
                        break;
                    case "de":
                        languageIndex = 5;
                        break;
                    case "el":
                        languageIndex = 6;
                        break;
                    case "en":
                        languageIndex = 7;
                        break;
                    case "es":
                        languageIndex = 8;
                        break;
                    case "fa":
                        languageIndex = 9;
                        break;
                    case "fr":
                        languageIndex = 10;
                        break;
                    case "gu":
                        languageIndex = 11;
                        break;
                    case "ha":
                        languageIndex = 12;
                        break;
                    case "hi":
                        languageIndex = 13;
                        break;
                    case "ig":
                        languageIndex = 14;
                        break;
                    case "it":
                        languageIndex = 15;
                        break;
                    case "ja":
                        languageIndex = 16;
                        break;
                    case "km":
                        languageIndex = 17;
                        break;
                    case "kn":
                        languageIndex = 18;
                        break;
                    case "ko":
                        languageIndex = 19;
                        break;
                    case "mn":
                        languageIndex = 20;
                        break;
                    case "mr":
                        languageIndex = 21;
                        break;
                    case "ms":
                        languageIndex = 22;
                        break;
                    case "my":
                        languageIndex = 23;
                        break;
                    case "ne":
                        languageIndex = 24;
                        break;
                    case "ru":
                        languageIndex = 25;
                        break;
                    case "so":
                        languageIndex = 26;
                        break;
                    case "sw":
                        languageIndex = 27;
                        break;
                    case "ta":
                        languageIndex = 28;
                        break;
                    case "th":
                        languageIndex = 29;
                        break;
                    case "tl":
                        languageIndex = 30;
                        break;
                    case "tr":
                        languageIndex = 31;
                        break;
                    case "ur":
                        languageIndex = 32;
                        break;
                    case "yo":
                        languageIndex = 33;
                        break;
                    case "zh":
                        languageIndex = 34;
                        break;
                    case "ceb":
                        languageIndex = 4;
                        break;
                    default:
                        // Matching is exact and case-sensitive, so any unlisted or upper-case
                        // suffix lands here and the method returns null.
                        languageIndex = -1;
                        break;
                }
                // Several indexes share a country: "ceb" and "tl" give PH; "gu", "hi", "kn", "mr"
                // and "ta" give IN; "ha", "ig" and "yo" give NG. For example, "kn" maps to 18 and
                // then to "IN".
                switch (languageIndex) {
                    case 0:
                        countryCode = "ZA";
                        break;
                    case 1:
                        countryCode = "SA";
                        break;
                    case 2:
                        countryCode = "BD";
                        break;
                    case 3:
                        countryCode = "BA";
                        break;
                    case 4:
                    case 30:
                        countryCode = "PH";
                        break;
                    case 5:
                        countryCode = "DE";
                        break;
                    case 6:
                        countryCode = "GR";
                        break;
                    case 7:
                        countryCode = "US";
                        break;
                    case 8:
                        countryCode = "ES";
                        break;
                    case 9:
                        countryCode = "IR";
                        break;
                    case 10:
                        countryCode = "FR";
                        break;
                    case 11:
                    case 13:
                    case 18:
                    case 21:
                    case 28:
                        countryCode = "IN";
                        break;
                    case 12:
                    case 14:
                    case 33:
                        countryCode = "NG";
                        break;
                    case 15:
                        countryCode = "IT";
                        break;
                    case 16:
                        countryCode = "JP";
                        break;
                    case 17:
                        countryCode = "KH";
                        break;
                    case 19:
                        countryCode = "KR";
                        break;
                    case 20:
                        countryCode = "MN";
                        break;
                    case 22:
                        countryCode = "MY";
                        break;
                    case 23:
                        countryCode = "MM";
                        break;
                    case 24:
                        countryCode = "NP";
                        break;
                    case 25:
                        countryCode = "RU";
                        break;
                    case 26:
                        countryCode = "SO";
                        break;
                    case 27:
                        countryCode = "TZ";
                        break;
                    case 29:
                        countryCode = "TH";
                        break;
                    case 31:
                        countryCode = "TR";
                        break;
                    case 32:
                        countryCode = "PK";
                        break;
                    case 34:
                        countryCode = "CN";
                        break;
                    default:
                        countryCode = null;
                        break;
                }
            }
        } catch (Exception ex) {
            // The method returns whatever value was held when the exception was thrown, which is
            // null if Utils.getCountryCode itself threw.
            Utils.show(ex);
        }
        return countryCode;
    }
}
