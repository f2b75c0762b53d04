/*
 * Runs a two-step mail address registration. mailSendBtnAction stores the typed address as a
 * temporary address in BookendAppPref, calls RegistAuthIDStart and keeps the returned check code.
 * pinBtnAction then sends the typed PIN with that check code to RegistAuthIDEnd, clears the
 * temporary address and opens the cloud library. tempAddressCheck reads the temporary address on
 * every resume and after a send to pick which step the screen shows.
 */
package net.calmera.bookend.activity;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.calmera.bookend.BookendAppPref;
import net.calmera.bookend.R;
import net.calmera.bookend.sdk.api.Bookend;
import net.calmera.bookend.sdk.api.BookendException;
import net.calmera.bookend.sdk.api.param.RegistAuthIDEndParam;
import net.calmera.bookend.sdk.api.param.RegistAuthIDStartParam;
import net.calmera.bookend.sdk.api.param.RegistAuthIDStartResult;
import net.calmera.bookend.sdk.util.StringUtil;
import net.calmera.bookend.util.CustomAppUtil;
import net.calmera.bookendlib.Logput;

public class RegistFormActivity extends BookendActivity {

	private LinearLayout mLayout;
	private Button mAddressBtn;
	private EditText mAddressInputForm;
	private EditText mPinInputForm;
	private TextView mGuideMess;
	private CheckBox mCheckPrivacyPolicy;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Failures are only logged, so the activity stays open even if the layout could not be
		// bound.
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.mail_address_regist);
			setLayout();
		} catch (Throwable t) {
			Logput.e("onCreate", t) ;
		}
	}

	@Override
	public void onRestart() {
		try {
			super.onRestart();			
			// The layout is inflated again and the view fields rebound here; onResume runs next
			// and refreshes the step text for the new views.
			setContentView(R.layout.mail_address_regist);
			setLayout();
		} catch (Throwable t) {
			Logput.e("onRestart", t) ;
		}
	}

	@Override
	public void onResume() {
		try {
			super.onResume();
			tempAddressCheck();
		} catch (Throwable t) {
			Logput.e("onResume", t) ;
		}
	}

	/**
	 * Must run before tempAddressCheck and the button handlers, which all use these fields.
	 */
	public void setLayout() {
		mLayout = (LinearLayout) findViewById(R.id.mail_address_regist);
		mGuideMess = (TextView) mLayout.findViewById(R.id.regist_message);
		mAddressInputForm = (EditText) mLayout.findViewById(R.id.mail_address);
		mAddressBtn = (Button) mLayout.findViewById(R.id.mail_address_send);

		mPinInputForm = (EditText) mLayout.findViewById(R.id.pin);
		mCheckPrivacyPolicy = (CheckBox)findViewById(R.id.check_privacy_policy);
		// メールアドレス入力フォームがタッチされた場合
		mAddressInputForm.setOnTouchListener(new View.OnTouchListener() {

			// Touching the address field re-enables the send button that a successful send leaves
			// disabled, so the user can edit and resend. Returning false lets the EditText handle
			// the touch as usual.
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try {
					mAddressBtn.setEnabled(true);
				} catch (Throwable t) {
					Logput.e("mAddressInputForm.onTouch", t) ;
				}
				return false;
			}

		});

	}

    public void pinBtnAction(View v) {
    	try{
        	// Disabled to block repeated taps. Only a BookendException turns it back on. Any other
        	// exception, such as a failed cast, is only logged and leaves it disabled.
        	v.setEnabled(false);
    		//PINを取得
    	   	SpannableStringBuilder editablePin  = (SpannableStringBuilder) mPinInputForm.getText();
        	String pin = editablePin.toString();
        	RegistAuthIDEndParam param = new RegistAuthIDEndParam();
        	param.pin_code = pin;
        	// The check code is the one saved by the latest successful mailSendBtnAction.
        	param.check_code = BookendAppPref.getInstance(this).getCheckCode();
        	// The temporary address is cleared only after this call succeeds, so if it throws, the
        	// next onResume still shows the PIN step.
        	Bookend.RegistAuthIDEnd(param);
			//メールアドレス削除
			BookendAppPref.getInstance(this).setMailAddress_temporary(null);
        	//クラウド書棚画面に移動
        	openCloudLibrary();
    	} catch (BookendException e) {
    		Logput.e("send pin error", e);
    		v.setEnabled(true);
    		showErrorDialog(e.getMessage());
    	} catch (Throwable t) {
    		Logput.e("send pin error", t) ;
    	}
    }

    public void mailSendBtnAction(View v) {
    	try {
        	// The check applies only when the app requires the privacy policy. It returns before
        	// the button is disabled, so the user can tick the box and tap again.
        	if (CustomAppUtil.getRequiredPrivacyPolicy(this) && ! mCheckPrivacyPolicy.isChecked()) {
    			showErrorDialog(getString(R.string.required_privacy_policy));
    			return;
        	}
        	v.setEnabled(false);
    		SpannableStringBuilder editableAddress  = (SpannableStringBuilder) mAddressInputForm.getText();
        	String address = editableAddress.toString();
        	//メールアドレスを仮保存
        	BookendAppPref.getInstance(this).setMailAddress_temporary(address);

        	RegistAuthIDStartParam param = new RegistAuthIDStartParam();
        	param.mail_address = address;
        	RegistAuthIDStartResult ret = Bookend.RegistAuthIDStart(param);
        	BookendAppPref.getInstance(this).setCheckCode(ret.check_code);

        	//仮保存したメールアドレスで画面表示を更新
        	tempAddressCheck();
    	} catch (BookendException e) {
    		Logput.e("send e-mail error", e);
    		v.setEnabled(true);
    		showErrorDialog(e.getMessage());
    	} catch (Throwable t) {
    		Logput.e("send e-mail error", t) ;
    	}
    }

	//メールアドレスを仮保存しているかを確認する
	private void tempAddressCheck(){
		//メールアドレス仮保存チェック
		String address = BookendAppPref.getInstance(this).getMailAddress_temporary();
		// A null or empty address shows the first step. Otherwise the PIN step message is shown
		// with the address, the address field is refilled and focus moves to the PIN.
		if (StringUtil.isEmpty(address)) {
			mGuideMess.setText(R.string.bookshelf_regist_message);
		} else {
			mGuideMess.setText(getString(R.string.shelf_regist_after_mes, address));
			mAddressInputForm.setText(address);
			// requestFocus has no effect on a view that cannot take focus, so focusability is set
			// first.
			mPinInputForm.setFocusable(true);
			mPinInputForm.setFocusableInTouchMode(true);
			mPinInputForm.requestFocus();
		}
		// Otherwise the whole privacy policy row is hidden, not just the check box.
		if (CustomAppUtil.getRequiredPrivacyPolicy(this)) {
			mCheckPrivacyPolicy.setText(R.string.check_privacy_policy);
			((TextView)findViewById(R.id.text_link_privacy_policy)).setText(CustomAppUtil.getPrivacyPolicyUrl(this));
		} else {
			((LinearLayout)findViewById(R.id.layout_privacy_policy)).setVisibility(View.GONE);
		}
	}
}
