/*
 * Keeps downloaded files on disk in a directory under the parent of the app's files directory, and
 * tracks each one in a text index keyed by URL. initialize must run first: it creates the
 * directory, marks the class ready and loads the index into the shared entries list. Until then
 * the lookup, index and fetch methods return early, null or false, or report an error.
 * fetchInBackground starts a thread that serves a file from disk when its entry is unexpired and
 * its size and CRC32 match; otherwise it downloads the file through ApiClient, writes it and
 * registers an entry. Each registerEntry call rewrites the whole index file, leaving out entries
 * whose file is gone or has expired.
 */
package jp.valdelix.sdk.common.adid;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.CRC32;

import jp.valdelix.sdk.common.AppSettings;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.SdkModule;
import jp.valdelix.sdk.common.http.ApiClient;
import jp.valdelix.sdk.common.http.AsyncCallback;

import static jp.valdelix.sdk.common.error.ErrorCode.VALDELIX_NEED_TO_INITIALIZE;
import static jp.valdelix.sdk.common.error.ErrorCode.VALDELIX_NETWORK_ERROR;
import static jp.valdelix.sdk.common.error.ErrorCode.VALDELIX_UNEXPECTED_ERROR;

public class CacheManager {
    // index file name, also used as the lock for index reads and writes
    private static final String INDEX = "cacheindex.txt";
    /**
     * Set only by initialize and never reset; findEntry, registerEntry, saveIndex, readIndex and
     * loadOrDownload all check it first.
     */
    private static boolean initialized = false;
    /**
     * Lifetime in seconds, added to the current Unix time in seconds whenever an entry is
     * downloaded or served from disk.
     */
    private static long expirySeconds = 864000; //10 days
    private static String cacheDir = null;
    /**
     * In-memory index shared by all threads; findEntry and registerEntry lock on this list object,
     * and initialize replaces it with what readIndex loaded.
     */
    private static List<Entry> entries = new ArrayList<Entry>();
    /**
     * Needed because Entry is a non-static inner class, so new entries are built as
     * getInstance().new Entry().
     */
    private final static CacheManager instance = new CacheManager();
    private CacheManager() {
    }

    public static CacheManager getInstance() {
        return instance;
    }

    /**
     * A second call after success does nothing. The path is built with a trailing slash, but File
     * drops trailing separators, so cacheDir has none and callers append "/" plus a relative path.
     */
    public static void initialize() {
        if (initialized) {
            return;
        }
        Context context = AppSettings.getContext();
        if (null == context || context.equals("")) {
            return;
        }
        File file = new File(context.getFilesDir().getParent() + "/" + "ValdelixCacheDir/");
        AppLog.logWithPrefix("StorageFileManager path:" + context.getFilesDir().getParent() + "/" + "ValdelixCacheDir/");
        if (file != null) {
            cacheDir = file.getPath();
            if (!file.exists()) {        // ディレクトリがない場合は新規作成
                file.mkdirs();
                AppLog.logWithPrefix("########## StorageFileManager Dir Create. ##########");
            }
            initialized = true;
        }
        // Runs after initialized is set, because readIndex returns null while the class is not
        // initialized.
        entries = readIndex();
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static String getCacheDir() {
        return cacheDir;
    }

    /**
     * Each call starts its own thread, so the cache-hit callbacks run on that thread rather than
     * the caller's; path is relative to the cache directory.
     */
    public static void fetchInBackground(final String url, final String path, final CacheCallback handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadOrDownload(url, path, handler);
            }
        }).start();

    }

    public static boolean isUnsupported() {
        return false;
    }

    /**
     * The entry's state picks the branch: an expiry still in the future means verify and serve
     * from disk; an expiry of -1 means wait and retry; anything else, including no entry or expiry
     * 0, means download.
     */
    private static void loadOrDownload(final String url, final String path, final CacheCallback handler) {
        if (!CacheManager.isInitialized()) {
            if (null != handler) handler.onError(url, new ValdelixException(VALDELIX_NEED_TO_INITIALIZE));
            return;
        }
        Entry entry = CacheManager.findEntry(url);
        // expiry is in Unix seconds, so it is compared against the current milliseconds divided by
        // 1000.
        if (entry != null && entry.expiry > new Date().getTime() / 1000) {
            final String CACHEPATH = CacheManager.getCacheDir() + "/" + path;
            AppLog.logWithPrefix("########## CACHEPATH : " + CACHEPATH);
            File file = new File(CACHEPATH);
            if (!file.exists() || !file.canRead()) {
                AppLog.logWithPrefix("########## cache file not exists : " + CACHEPATH);
                // Setting expiry to 0 and calling again sends the request to the download branch,
                // since 0 is neither in the future nor -1.
                entry.expiry = 0;
                CacheManager.registerEntry(entry);
                CacheManager.loadOrDownload(url, path, handler);
                return;
            }
            int length;
            byte[] buffer = new byte[1024];
            try (FileInputStream in = new FileInputStream(CACHEPATH)) {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                while (true) {
                    length = in.read(buffer);
                    if (length <= 0) break;
                    bout.write(buffer, 0, length);
                }
                bout.close();
                buffer = bout.toByteArray();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The whole file is read into memory for its CRC32, which is kept as the decimal text
            // of getValue(), the same form the download path records.
            CRC32 crc = new CRC32();
            crc.update(buffer, 0, buffer.length);
            String sum = String.valueOf(crc.getValue());
            // Both the size and the checksum must match what was recorded at download; for
            // example, a file cut from 2048 to 1024 bytes fails the size test and is downloaded
            // again.
            if (file.length() != entry.size || !sum.equals(entry.checksum)) {
                AppLog.logWithPrefix("########## cache file broken : " + CACHEPATH);
                entry.expiry = 0;
                CacheManager.registerEntry(entry);
                CacheManager.loadOrDownload(url, path, handler);
                return;
            }
            // A hit renews the lifetime, so a file used at least once per expiry window stays
            // cached; registerEntry writes the renewed value to the index.
            entry.expiry = new Date().getTime() / 1000 + CacheManager.expirySeconds;
            CacheManager.registerEntry(entry);
            if (null != handler) handler.onSuccess(entry.url, CacheManager.getCacheDir() + "/" + entry.filePath);
        } else if (entry != null && entry.expiry == -1) {
            try {
                Thread.sleep(3);
                CacheManager.loadOrDownload(url, path, handler);
            } catch (InterruptedException e) {
                if (null != handler) handler.onError(url, new ValdelixException(VALDELIX_UNEXPECTED_ERROR));
            } catch (Exception e) {
                if (null != handler) handler.onError(url, new ValdelixException(VALDELIX_NETWORK_ERROR));
            }
        } else {
            // onBytes stores the body, onFailure reports a network error, and a String body only
            // logs, with no call to handler.
            AsyncCallback resultHandler = new AsyncCallback() {
                @Override
                protected void onBytes(byte[] body) {
                    // The checksum comes from the received body, so it matches what the cache-hit
                    // path later computes from the written file.
                    CRC32 crc = new CRC32();
                    crc.update(body, 0, body.length);
                    File file = new File(CacheManager.getCacheDir() + "/" + path);
                    File dir = file.getParentFile();
                    // Creates any subdirectories named in path; for example, "img/a.png" needs an
                    // img directory under the cache directory.
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }

                    try (FileOutputStream out = new FileOutputStream(file)) {
                        out.write(body);
                        out.flush();
                    } catch (FileNotFoundException e) {
                        // A write failure reports onError only; no entry is registered.
                        if (handler != null) handler.onError(url, e);
                        return;
                    } catch (IOException e) {
                        if (handler != null) handler.onError(url, e);
                        return;
                    }

                    // A download again of a known URL renews its entry; registerEntry keeps the
                    // entry object it already holds for that URL.
                    Entry entry = CacheManager.findEntry(url);
                    if (entry == null) {
                        entry = CacheManager.getInstance().new Entry();
                    }
                    entry.url = url;
                    entry.filePath = path;
                    entry.expiry = new Date().getTime() / 1000 + CacheManager.expirySeconds;
                    entry.size = file.length();
                    entry.checksum = String.valueOf(crc.getValue());
                    CacheManager.registerEntry(entry);
                    if (handler != null) handler.onSuccess(entry.url, CacheManager.getCacheDir() + "/" + entry.filePath);
                }

                @Override
                protected void onFailure(Throwable error, String body) {
                    if (handler != null) {
                        handler.onError(url, new ValdelixException(VALDELIX_NETWORK_ERROR));
                    }
                }

                @Override
                protected void onSuccess(String body) {
                    AppLog.logWithPrefix("########## Error: successed response not equals byte");
                }
            };

            ApiClient.create(SdkModule.AdType.SDK_VALDELIX).executeGet(url, null, false, resultHandler, true);
        }

    }

    /**
     * Only entries written or renewed after the call get the new lifetime; expiry values already
     * stored are left as they are.
     */
    public static void setExpirySeconds(long seconds) {
        expirySeconds = seconds;
    }

    /**
     * Returns the live Entry object, so callers that change its fields change the index in memory.
     * The lookup holds the entries lock, as registerEntry does.
     */
    public static Entry findEntry(String url) {
        if (CacheManager.isInitialized()) {
            synchronized (entries) {
                for (Entry entry : entries) {
                    if (entry.url.equals(url)) {
                        return entry;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Appends entry only when no listed entry has its URL; a caller holding the listed object has
     * already changed it in place. Either way the whole list is saved while the entries lock is
     * held, and saveIndex then takes the INDEX lock. Returns saveIndex's result, or false before
     * initialization.
     */
    private static boolean registerEntry(Entry entry) {
        if (CacheManager.isInitialized()) {
            boolean isFound = false;
            synchronized (entries) {
                for (Entry entryOne : entries) {
                    if (entry.url.equals(entryOne.url)) {
                        isFound = true;
                    }
                }
                if (!isFound) {
                    entries.add(entry);
                }
                return saveIndex(entries);
            }
        }
        return false;
    }

    /**
     * Rewrites the index from scratch; an empty list returns false without touching the file, so
     * the old index stays on disk.
     */
    private static boolean saveIndex(List<Entry> entryList) {
        if (!CacheManager.isInitialized()) {
            return false;
        }
        if (entryList.size() <= 0) {
            return false;
        }

        synchronized (INDEX) {
            File file = new File(CacheManager.getCacheDir() + "/" + INDEX);
            try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)))) {

                for (Entry entry : entryList) {
                    // Entries whose file is missing are left out of the file but stay in the
                    // in-memory list.
                    if (!CacheManager.hasCacheFile("/" + entry.filePath)) {
                        AppLog.logWithPrefix("########## cacheFile not exists : " + CacheManager.getCacheDir() + "/" + entry.filePath);
                        continue;
                    }
                    long now = new Date().getTime() / 1000;
                    // An expiry of 0, set when a cached file was missing or broken, does not count
                    // as expired here, so such entries are still written out.
                    if (entry.expiry > 0 && entry.expiry < now) {
                        AppLog.logWithPrefix("########## cacheFile expired : " + CacheManager.getCacheDir() + "/" + entry.filePath);
                        if (CacheManager.hasCacheFile("/" + entry.filePath)) {
                            File f = new File(CacheManager.getCacheDir() + "/" + entry.filePath);
                            if (f.delete()) {
                                AppLog.logWithPrefix("########## cacheFile expired file deleted : " + CacheManager.getCacheDir() + "/" + entry.filePath);
                            } else {
                                AppLog.logWithPrefix("########## cacheFile expired file delete unknown error : " + CacheManager.getCacheDir() + "/" + entry.filePath);
                            }
                        }
                        continue;
                    }
                    out.write(serialize(entry));
                    out.newLine();
                }

                // IO failures fall through to return false.
                return true;
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            }

            return false;
        }
    }

    public static String getCachePath() {
        return cacheDir;
    }

    /**
     * path is appended directly to the cache directory, so it must start with "/", as the callers'
     * "/" + filePath does.
     */
    public static boolean hasCacheFile(String path) {
        File f = new File(CacheManager.getCacheDir() + path);
        if (f.exists()) {
            return true;
        }
        return false;
    }

    /**
     * Lines that don't parse are skipped, and expired entries are dropped and their files deleted.
     * An index that can't be read, as on first run, gives an empty list.
     */
    public static List<Entry> readIndex() {
        if (!CacheManager.isInitialized()) {
            return null;
        }
        List<Entry> entryList = new ArrayList<Entry>();
        synchronized (INDEX) {
            File file = new File(CacheManager.getCacheDir() + "/" + INDEX);
            if (file.canRead()) {
                try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
                    while (true) {
                        String line = br.readLine();
                        if (line == null) {
                            break;
                        }
                        Entry entry = parseEntry(line);
                        if (entry != null) {
                            long now = new Date().getTime() / 1000;
                            if (entry.expiry > 0 && entry.expiry < now) {
                                File f = new File(CacheManager.getCacheDir() + "/" + entry.filePath);
                                if (f.exists()) {
                                    f.delete();
                                }
                                continue;
                            }
                            entryList.add(entry);
                        }
                    }
                    return entryList;
                } catch (FileNotFoundException e) {
                } catch (IOException e) {
                }
            }
        }

        return entryList;
    }

    /**
     * Writes one line per entry as url::filePath::expiry::size::checksum. Any "::" inside url or
     * filePath becomes a marker, so parseEntry's split still yields five fields; for example, the
     * url "a::b" is stored as "a%_:_:_%b".
     */
    private static String serialize(Entry entry) {
        String data = "";
        data = entry.url.replaceAll("::", "%_:_:_%")
                + "::"
                + entry.filePath.replaceAll("::", "%_:_:_%")
                + "::"
                + entry.expiry
                + "::"
                + entry.size
                + "::"
                + entry.checksum;
        return data;
    }

    /**
     * Reverses serialize: the marker is turned back into "::", and a line that doesn't split into
     * exactly five fields returns null.
     */
    private static Entry parseEntry(String line) {
        String[] strItems = line.split("::");
        if (strItems.length != 5) {
            return null;
        }
        strItems[0] = strItems[0].replaceAll("%_:_:_%", "::");
        strItems[1] = strItems[1].replaceAll("%_:_:_%", "::");

        Entry entry = CacheManager.getInstance().new Entry();
        entry.url = strItems[0];
        entry.filePath = strItems[1];
        entry.expiry = Long.parseLong(strItems[2]);
        entry.size = Long.parseLong(strItems[3]);
        entry.checksum = strItems[4];

        return entry;
    }

    /**
     * onSuccess gets the URL and the absolute path of the cached file; onError gets the URL and
     * the failure.
     */
    public interface CacheCallback {
        void onSuccess(String url, String path);

        void onError(String url, Exception e);
    }

    /**
     * The field defaults are overwritten by parseEntry or the download path. expiry is in Unix
     * seconds: 0 sends the next request to the download branch, and -1 makes loadOrDownload wait.
     */
    public class Entry {
        public String filePath = "path";
        public String url = "url";
        public long expiry = 0;
        public long size = 0;
        public String checksum = "sum";
    }
}
