/*
 * Maps content URLs to local cache files and downloads them on demand, through one instance shared
 * by all threads. Callers set the cache directory and, optionally, a manifest list of URL-to-hash
 * pairs. createUrlCache then decides whether an existing file can be used: by its expected hash
 * when one is known, otherwise by comparing its size with the Content-Length from an HTTP HEAD
 * request. If not, it downloads the URL again. A "~" file next to the cache file marks a download
 * in progress and also receives the data, so other callers for the same URL wait for it. URLs that
 * pass a check are remembered until clearData.
 */
package net.calmera.bookend.epubviewer.cache;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import net.calmera.bookend.sdk.util.FileUtil;
import net.calmera.bookend.sdk.util.HashUtil;
import net.calmera.bookend.sdk.util.Util;
import net.calmera.bookend.epubviewer.util.Utility;
import net.calmera.bookend.epubviewer.webview.HashValueNotMatchedException;
import net.calmera.bookendlib.Logput;
import net.calmera.bookendlib.util.URLUtil;

public class CacheManager {

    /**
     * Verification state per URL, kept in cacheCheckStatus; createUrlCache skips checking a URL
     * only when its entry is CheckOK.
     */
    public enum CacheCheckStatus {
        NotChecked,
        CheckNG,
        CheckOK,
    }

    private static CacheManager instance;

    /**
     * Synchronized so that concurrent first calls still create a single instance; the cache
     * directory, hashes and check status are shared by every caller.
     */
    public static synchronized CacheManager getInstance() {
        if(instance == null) instance = new CacheManager();
        return instance;
    }

    private CacheManager() {
        cacheCheckStatus = new ConcurrentHashMap<String, CacheCheckStatus>();
    }

    /** キャッシュディレクトリ */
    private String cacheDirPath;

    public String getCacheDirPath() {
        return cacheDirPath;
    }

    public void setCacheDirPath(String cacheDirPath) {
        this.cacheDirPath = cacheDirPath;
    }

    /** キャッシュ対象データリスト */
    private HashMap<String, String> manifestItemHashes;

    /**
     * Builds a map from URL to expected hash; when a URL appears twice, the later item's hash
     * wins. The previous map is replaced, but recorded check results are kept.
     */
    public void setManifestItemList(List<ManifestItemData> manifestItemDataList) {
        manifestItemHashes = new HashMap<String, String>();
        for(int i=0; i<manifestItemDataList.size(); i++) {
            manifestItemHashes.put(
                    manifestItemDataList.get(i).getItemUrl(),
                    manifestItemDataList.get(i).getItemHash());
        }
    }

    /**
     * Afterwards createUrlCache has no hashes, so it falls back to size checks, and every URL is
     * checked again on its next use.
     */
    public void clearData() {
        manifestItemHashes = null;
        cacheCheckStatus = new ConcurrentHashMap<String, CacheCheckStatus>();
    }

    /**
     * Needs cacheDirPath to be set first. The name is the encoded MD5 digest of the URL's UTF-8
     * bytes, so the same URL always maps to the same file in one flat directory.
     */
    public File getCacheFilePathForUrl(String url) throws IOException {

        // urlから、キャッシュファイルのパスを取得する
        String fileName = Util.base16enc(HashUtil.getMD5(url.getBytes("UTF-8")));  // ファイル名
        return new File(cacheDirPath, fileName);
    }

    public File getCacheTempFilePath(File urlCache) {
        // For example, /cache/ab12 becomes /cache/ab12~, which is both the in-progress marker and
        // the download target.
        return new File(urlCache.getAbsolutePath() + "~");
    }

    public boolean isProcessingCreateCacheFile(File urlCache) throws IOException {
        return getCacheTempFilePath(urlCache).exists();
    }

    /**
     * Concurrent map because several threads can call createUrlCache on the singleton; only URLs
     * that passed a check are stored here.
     */
    private ConcurrentHashMap<String, CacheCheckStatus> cacheCheckStatus;

    /**
     * キャッシュサーバにHEADメッセージを出して、キャッシュファイルのサイズチェックをする。<br>
     * チェックでエラーになった場合はtrueを返す。
     *
     * @param url metadata.xmlに記載のurl
     * @param cacheFile キャッシュファイル
     * @return キャッシュサーバにHEADメッセージをOK
     */
    private boolean checkCacheFileSize(String url, File cacheFile) {
        // Starts as true, so a missing Content-Length header or an IOException during the request
        // leaves the file accepted as valid.
        boolean result = true;
        HttpURLConnection urlConnection = null;
        try {
            URL u = new URL(url);
            urlConnection = (HttpURLConnection)u.openConnection();
            urlConnection.setRequestMethod("HEAD");

            // Opening and closing the response stream performs the request, so the headers can be
            // read afterwards.
            urlConnection.getInputStream().close();

            String contentLengthStr = urlConnection.getHeaderField("Content-Length");

            if (contentLengthStr != null) {
                long contentLength = Long.parseLong(contentLengthStr);

                // For example, a 1000-byte file against a Content-Length of 1200 gives false, and
                // the caller downloads the file again.
                if (cacheFile.length() == contentLength) {
                    result = true;
                } else {
                    result = false;
                }

                Logput.v("checkCacheFileSize: "+result+
                        ", cacheFile.length() = "+cacheFile.length()+
                        ", contentLength = "+contentLength);
            }
        } catch (IOException e) {
            Logput.v("checkCacheFileSize", e);
        } finally {
            if (urlConnection != null) urlConnection.disconnect();
        }
        return result;
    }

    /**
     * cacheFileのハッシュチェックをする。<br>
     *
     * @param cacheFile キャッシュファイル
     * @return cacheFileが期待するハッシュ値と一致
     * @throws IOException
     */
    private boolean checkCacheFileHash(File cacheFile, String hash) throws IOException {
        String cacheFileHash = Util.base16enc(Utility.getMD5(cacheFile));
        // Compared ignoring letter case, so the computed hash matches the expected one whatever
        // case either uses.
        boolean result = (cacheFileHash.compareToIgnoreCase(hash) == 0); //　ハッシュ値一致

        Logput.v("checkCacheFileHash: "+result+
                ", cacheFileHash = "+cacheFileHash+
                ", hash = "+hash);
        return result;
    }

    /**
     * urlのキャッシュファイルを作成する。（urlの内容をローカルファイルにコピー）
     *
     * @param url metadata.xmlに記載のurl
     * @return urlのキャッシュファイル
     * @throws java.io.IOException
     * @throws net.calmera.bookend.epubviewer.webview.HashValueNotMatchedException
     */
    public File createUrlCache(String url) throws IOException, HashValueNotMatchedException {
        File urlCache = getCacheFilePathForUrl(url);

        // hash stays null when no manifest is set or the URL is not listed in it; the size check
        // is used instead.
        String hash = null;
        if(manifestItemHashes != null) {
            hash = manifestItemHashes.get(url);
        }

        // キャッシュが作成済みでない場合
        boolean needCreateUrlCache = false;
        // A zero-length file counts as missing and is downloaded without any check.
        if(!urlCache.exists() || urlCache.length() <= 0) {
            // 新しくキャッシュファイルを作る
            needCreateUrlCache = true;
        } else if(cacheCheckStatus.get(url) != null &&
                  cacheCheckStatus.get(url) == CacheCheckStatus.CheckOK) {
            // チェック済みなので次へ
        } else {
            // チェックNGかNotCheckedなので、チェックする
            if(hash == null) {
                // 　サイズチェック
                if(checkCacheFileSize(url, urlCache)) {
                    // チェック成功
                    cacheCheckStatus.put(url, CacheCheckStatus.CheckOK);
                } else {
                    // チェック失敗
                    needCreateUrlCache = true;
                }
            } else {
                // ハッシュ値チェック
                if(checkCacheFileHash(urlCache, hash)) {
                    // チェック成功
                    cacheCheckStatus.put(url, CacheCheckStatus.CheckOK);
                } else {
                    // チェック失敗
                    needCreateUrlCache = true; // キャッシュを作りなおす
                }
            }
        }

        if(needCreateUrlCache) {

            // While another caller's marker exists, this polls every 100 ms until it is deleted.
            // It then re-enters so the newly written file goes through the normal checks, or is
            // downloaded again if that attempt failed.
            if(isProcessingCreateCacheFile(urlCache)) {
                // 別スレッドでこのURLのキャッシュを作成中
                Logput.v("isProcessingCreateCacheFile: "+urlCache);

                // 作成完了を待つ
                while(isProcessingCreateCacheFile(urlCache)) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {}
                }
                // 作成済みなので、戻る前にもう一度チェックする
                return createUrlCache(url);
            }

            // キャッシュファイルがないか、ハッシュ値が一致しないので、
            // ア　キャッシュファイルを生成
            // イ　キャッシュファイルをチェック

            Logput.v("createUrlCache: " +
                    "url="+url+", " +
                    "cache="+urlCache.getAbsolutePath()+", " +
                    "hash="+hash);

            urlCache.getParentFile().mkdirs(); // キャッシュディレクトリ指定がフルパスなのでディレクトリがなければつくる。

            // urlCache作成中を示すファイルを作成
            File urlCacheTemp = getCacheTempFilePath(urlCache);
            // The marker is created before the download starts. The download is written into this
            // same file. Creating it is atomic: when another thread created it first, wait for that one.
            if(!urlCacheTemp.createNewFile()) {
                // The re-entered call finds the marker and waits in the loop above, unless the
                // other download has already finished.
                return createUrlCache(url);
            }

            // キャッシュファイル生成
            InputStream inStream = null;
            OutputStream outStream = null;
            boolean created = false;
            try {
                // The download goes into the marker file, so the final cache file only ever
                // receives complete, checked data.
                outStream = new BufferedOutputStream(new FileOutputStream(urlCacheTemp));
                inStream = URLUtil.openStream(url);
                net.calmera.bookendlib.util.Util.copyStream(inStream, outStream, 4096);
                // Closed before the hash check so that all buffered bytes are on disk; set to null
                // so the finally block does not close it twice.
                outStream.close();

                outStream = null;
                // キャッシュファイルをチェック
                if(hash != null) {
                    // Without an expected hash the download is accepted as it is, with no size
                    // check.
                    if (!checkCacheFileHash(urlCacheTemp, hash)) {
                        // NG
                        throw new HashValueNotMatchedException("");
                    }
                }
                created = true;
            } finally {
                if (inStream != null) {
                    inStream.close();
                }
                if (outStream != null) {
                    outStream.close();
                }
                // created is still false only when something above threw. Both files are then
                // deleted, so a stale cache file that failed its check is removed too. The
                // exception reaches the caller, and the next call downloads again.
                if (!created) {
                    Logput.v("create cache NG: " + urlCache.getAbsolutePath());
                    urlCache.delete();
                    urlCacheTemp.delete();
                }
            }
            try {
                // Reached only after a successful download; the checked data replaces any stale
                // cache file.
                FileUtil.copyFile(urlCacheTemp, urlCache);
                Logput.v("create cache OK: " + urlCache.getAbsolutePath());
            } finally {
                // Deleting the marker last (also when the copy fails) is what lets waiting threads continue.
                urlCacheTemp.delete();
            }
        }
        // The same path is returned whether or not a download was needed.
        return urlCache;
    }
}
