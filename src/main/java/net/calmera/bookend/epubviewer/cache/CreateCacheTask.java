/*
 * Runs on a background thread and asks the shared CacheManager to cache each manifest item's URL
 * in list order. It reports progress after each item and the final outcome (OK, CANCEL or ERROR)
 * through ResultListener, so the callbacks run on that background thread. The CacheManager cache
 * directory must be set before execution, otherwise the run reports ERROR. Each URL gets up to
 * four attempts, and a failing item is logged without stopping the loop.
 */
package net.calmera.bookend.epubviewer.cache;

import android.os.AsyncTask;

import java.util.List;

import net.calmera.bookendlib.Logput;

/**
 * キャッシュ作成タスク
 */
public class CreateCacheTask extends AsyncTask<Long, Long, Long> {

    private List<ManifestItemData> mItemList;
    private ResultListener mResultListener;

    public CreateCacheTask(List<ManifestItemData> itemList, ResultListener resultListener) {
        mItemList = itemList;
        mResultListener = resultListener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Long doInBackground(Long... params) {
        // Failures outside the per-item handling, such as the missing cache directory or a null
        // item list, end the run with ERROR.
        try {
            CacheManager cacheMgr = CacheManager.getInstance();

            if(cacheMgr.getCacheDirPath() == null) {
                // Caught below, so the listener receives ERROR with this message.
                throw new IllegalArgumentException("CacheManager is not initialized.");
            }

            int count = mItemList.size();
            // An empty list reports OK at once, with no progress events.
            for(int i = 0; i < count; i++) {
                String url = mItemList.get(i).getItemUrl();
                try {
                    // Cancellation is checked before each item starts and after the last one. A
                    // cancelled run reports CANCEL and never reports OK.
                    if(isCancelled()) {
                        // キャンセルされた場合
                        Logput.v("CreateCacheTask canceled.");
                        if(mResultListener != null) {
                            mResultListener.onResult(
                                this,
                                ResultListener.Type.CANCEL,
                                null);
                        }
                        return null;
                    }

                    Logput.v("create cache: (" + (i+1) + " / " + count + "): "+url);

                    // キャッシュファイル作成
                    if(!createUrlCache(cacheMgr, url)) {
                        // retry
                        for(int j=0; j < 3; j++) {
                            Logput.v("retry create cache: (" + (i+1) + " / " + count + "): " + url);
                            if(createUrlCache(cacheMgr, url)) {
                                break;
                            }
                        }
                    }
                } catch (Throwable e) {
                    Logput.v("CreateCacheTask", e);
                }

                // 進捗イベント
                if(mResultListener != null) {
                    // nowCount is 1-based: five items report 1/5 through 5/5.
                    mResultListener.onProcess(
                            this,
                            i + 1,
                            count);
                }
            }

            if(mResultListener != null) {
                mResultListener.onResult(
                        this,
                        isCancelled() ? ResultListener.Type.CANCEL : ResultListener.Type.OK,
                        null);
            }
        } catch (Throwable e) {
            Logput.v("Error on doInBackground()", e);
            if(mResultListener != null) {
                mResultListener.onResult(
                        this,
                        ResultListener.Type.ERROR,
                        e.getMessage());
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Long result) {
        super.onPostExecute(result);
    }

    @Override
    protected void onProgressUpdate(Long ... values) {
        super.onProgressUpdate(values);
    }

    /**
     * Turns any Exception, including a hash mismatch, into false so the retry loop can count the
     * attempt.
     */
    private boolean createUrlCache(CacheManager cacheMgr, String url) {
        try {
            cacheMgr.createUrlCache(url);
            return true;
        } catch (Exception e) {
            Logput.v("createUrlCache", e);
            return false;
        }
    }

    /**
     * onProcess is called after each item, and onResult carries the outcome; message is set only
     * for ERROR, and there it is the exception's message, which may be null.
     */
    public interface ResultListener {
        enum Type {
            OK,     // 正常完了
            CANCEL, // キャンセル
            ERROR   // エラー
        }
        void onProcess(AsyncTask<Long, Long, Long> task, int nowCount, int maxCount);
        void onResult(AsyncTask<Long, Long, Long> task, Type type, String message);
    }
}
