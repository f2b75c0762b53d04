/*
 * Looks up the account's auth ID in the background behind a modal spinner and exposes it through
 * getEmailAddress. doInBackground turns the outcome into one of three result types: OK when
 * GetAuthID succeeds, NOT_REGISTERD for library return code 101, and ERROR for any other library
 * failure. onPostExecute closes the spinner and then passes the result and the stored error text
 * to the optional listener.
 */
package net.calmera.bookend.asynctask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import net.calmera.bookend.R;
import net.calmera.bookend.sdk.api.Bookend;
import net.calmera.bookend.sdk.api.BookendException;
import net.calmera.bookend.sdk.api.param.GetAuthIDParam;
import net.calmera.bookendlib.Logput;

public class GetEmailAddressTask extends AsyncTask<Integer, Integer, GetEmailAddressTask.ResultListener.Type> {

    private Activity mActivity;
    private ProgressDialog mProgressDialog;
    private ResultListener mResultListener;

    /**
     * Holds the auth_id from GetAuthID. It stays null on NOT_REGISTERD or ERROR.
     */
    private String mEmailAddress;

    /**
     * Filled for both NOT_REGISTERD and ERROR, so the listener gets the library's message in
     * either failure case.
     */
    private String mErrorMessage;

    public interface ResultListener {
        enum Type {
            OK,
            NOT_REGISTERD,
            ERROR,
        }

        void onResult(GetEmailAddressTask task, Type resultType, String errorMessage);
    }

    public GetEmailAddressTask(Activity activity, ResultListener resultListener) {
        mActivity = activity;
        mResultListener = resultListener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mProgressDialog = new ProgressDialog(mActivity);
        mProgressDialog.setIcon(R.drawable.icon);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(mActivity.getString(R.string.regist_check));
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();

    }

    @Override
    protected ResultListener.Type doInBackground(Integer... params) {
        try {

            GetAuthIDParam param = new GetAuthIDParam();
            mEmailAddress = Bookend.GetAuthID(param).auth_id;

        } catch (BookendException e) {
            mErrorMessage = e.getErrorMessage();

            // Code 101 returns NOT_REGISTERD without logging. Every other code is logged and
            // reported as ERROR.
            if ( e.getReturnCode() == 101 ) { // ユーザー未登録
                return ResultListener.Type.NOT_REGISTERD;

            } else {
                Logput.e("GetEmailAddressTask", e);
                return ResultListener.Type.ERROR;
            }
        }

        return ResultListener.Type.OK;
    }

    @Override
    protected void onPostExecute(ResultListener.Type resultType) {
        // Closing errors are only logged, so a dismissal failure never stops the listener from
        // receiving the result.
        try{
            super.onPostExecute(resultType);
            mProgressDialog.dismiss();

        } catch ( Throwable t ) {
            Logput.e( "Ignored exception.", t);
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
     * Meaningful only after the listener has received OK.
     */
    public String getEmailAddress() {
        return mEmailAddress;
    }

}
