package net.calmera.bookend.sdk.server.api;

import java.io.IOException;

import net.calmera.bookend.sdk.api.data.NetworkSetting;
import net.calmera.bookend.sdk.http.ContentType;
import net.calmera.bookend.sdk.http.HttpErrorException;
import net.calmera.bookend.sdk.http.HttpRequest;
import net.calmera.bookend.sdk.http.RequestBodyData;
import net.calmera.bookend.sdk.server.BookendServerRequest;
import net.calmera.bookendlib.Logput;

/**
 * 読書ログをバイナリデータとして送信する API を実行します。
 */
public class SendReadingLog {
    
    /**
     * 読書ログ送信 API を実行します。
     * @param url 送信先の URL
     * @param data 送信するバイナリデータ
     * @param setting 接続に関する設定
     * @throws IOException 
     * @throws HttpErrorException 
     */
    public static void exec(String url, byte[] data, NetworkSetting setting)
            throws IOException, HttpErrorException {
        // data must be non-null, because its length is read before the request is made.
        Logput.d("Parameters: (binary data " + data.length + " bytes)");
        // This overload takes no environment and sends the bytes as a raw octet-stream body instead of
        // name-value pairs.
        HttpRequest request = BookendServerRequest.exec(url, setting, new RequestBodyData(ContentType.APPLICATION_OCTET_STREAM, data));
        byte[] responseBinary = request.readResponseData();
        // The response body is only logged, decoded with the platform default charset; nothing is
        // returned to the caller.
        Logput.d("Response = " + (responseBinary == null ? null : new String(responseBinary)));
    }
}
