/*
 * Runs when Firebase issues a new instance token. It saves the token in Preferences, then calls
 * ApiCommon.getVersion, and catches and logs every Throwable so that no failure leaves the
 * callback.
 */
package net.calmera.bookend.sdk.service;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import net.calmera.bookend.sdk.api.ApiCommon;
import net.calmera.bookend.sdk.prefs.Preferences;
import net.calmera.bookendlib.Logput;

/**
 * FCM/GCM 登録・更新処理
 */
public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService
{
	/**
	 * トークンの生成・更新時に呼び出される。
	 */
	@Override
	public void onTokenRefresh()
	{
		try {
			String token = FirebaseInstanceId.getInstance().getToken();
			Logput.d( "Refreshed token: " + token );
			// The token is saved before getVersion runs, so it is still stored if that call fails.
			Preferences.getInstance( getApplicationContext() ).setGcmPushToken(token);

			ApiCommon.getVersion() ;
		} catch (Throwable t) {
			Logput.e( "MyFirebaseInstanceIDService.onTokenRefresh()" , t ) ;
		}
	}
}
