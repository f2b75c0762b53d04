/*
 * Fetches the full content list in the background while a modal spinner blocks the activity. The
 * constructor fixes the sort type, filter type and an optional single label. onPreExecute shows
 * the spinner, and doInBackground builds the query and stores the list or the error text.
 * onPostExecute closes the spinner and then calls the listener, which reads the list through
 * getContentsList.
 */
package net.calmera.bookend.asynctask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import net.calmera.bookend.R;
import net.calmera.bookend.sdk.api.Bookend;
import net.calmera.bookend.sdk.api.BookendException;
import net.calmera.bookend.sdk.api.data.ContentInfo;
import net.calmera.bookend.sdk.api.param.GetContentsParam;
import net.calmera.bookendlib.Logput;

public class GetContentsTask extends AsyncTask<Integer, Integer, GetContentsTask.ResultListener.Type> {

    private Activity mActivity;
    /**
     * Created in onPreExecute and dismissed in onPostExecute, so it exists only while the task is
     * running.
     */
    private ProgressDialog mProgressDialog;
    private ResultListener mResultListener;

    /**
     * Set only when GetContents returns normally. It stays null on ERROR or before the task
     * finishes, so check the result type before reading it.
     */
    private List<ContentInfo> mContentsList;

    private int mSortType;
    private int mFilterType;
    /**
     * Null means no label restriction: label_ids is then never built for the query.
     */
    private String mLabelId;

    private String mErrorMessage;

    public interface ResultListener {
        enum Type {
            OK,
            ERROR,
        }

        void onResult(GetContentsTask task, Type resultType, String errorMessage);
    }

    public GetContentsTask(Activity activity, ResultListener resultListener, int sortType, int filterType, String labelId) {
        mActivity = activity;
        mResultListener = resultListener;
        mSortType = sortType;
        mFilterType = filterType;
        mLabelId = labelId;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mProgressDialog = new ProgressDialog(mActivity);
        mProgressDialog.setIcon(R.drawable.icon);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(mActivity.getString(R.string.updating));
        // The dialog cannot be cancelled, so the user cannot dismiss the spinner while the fetch
        // is still running.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();

    }
    @Override
    protected ResultListener.Type doInBackground(Integer... params) {

        try {
            GetContentsParam getContentsParam = new GetContentsParam();
            getContentsParam.index = 0;
            getContentsParam.size = -1; // 全件取得
            getContentsParam.sort_type = mSortType;
            getContentsParam.filter_type = mFilterType;

            // A non-null label becomes a one-element label_ids list. Otherwise the field keeps
            // whatever default GetContentsParam has.
            if (mLabelId != null) {
                getContentsParam.label_ids = new ArrayList<String>();
                getContentsParam.label_ids.add(mLabelId);
            }

            mContentsList = Bookend.GetContents(getContentsParam);

        } catch (BookendException e) {
            mErrorMessage = e.getErrorMessage();
            Logput.e("GetContentsTask", e);
            return ResultListener.Type.ERROR;
        }

        return ResultListener.Type.OK;
    }

    @Override
    protected void onPostExecute(ResultListener.Type resultType) {
        // Any Throwable from closing the dialog is logged and swallowed, so the listener below is
        // still called.
        try {
            super.onPostExecute(resultType);
            mProgressDialog.dismiss();

        } catch ( Throwable t ) {
            Logput.e("Ignored exception.", t);
        }

        if ( mResultListener != null ) {
            mResultListener.onResult(this, resultType, mErrorMessage);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    /**
     * Returns the list stored by doInBackground. Read it from the listener callback after an OK
     * result.
     */
    public List<ContentInfo> getContentsList() {
        return mContentsList;
    }
}
