/*
 * Handles a file download response: on success it writes the body to wifi_config.profile in the
 * app's files directory and calls onSuccess on the main thread. On 401 or 403 it asks
 * ApiAccessorImpl for a new access token. When that returns "201", it resends a GET file request
 * to the url given by setGetFileRequestParam, using this same callback. Other non-2xx codes and
 * transport errors go to onFail.
 */
package jp.ne.wi2.psa.service.logic.api;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.ne.wi2.psa.PSAApp;
import jp.ne.wi2.psa.service.facade.dto.regist.AccessTokenDto;
import jp.ne.wi2.psa.service.logic.api.impl.ApiAccessorImpl;
import jp.ne.wi2.psa.service.logic.vo.api.AccessTokenVo;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public abstract class FileGetCallback implements Callback {

  private static final String LOG_TAG = "FileGetCallback";

  private String baseUrl = null;

  public abstract void onSuccess();
  public abstract void onFail(Exception e);

  /**
   * {@inheritDoc}
   */
  @Override
  public void onFailure(final Call call, final IOException e) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        e.printStackTrace();
        onFail(e);
      }
    });
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onResponse(final Call call, final Response response) throws IOException {
    // The body is read on the OkHttp thread, so the main-thread write below only handles a String.
    final String body = response.body().string();
    final int code = response.code();
    Log.d(LOG_TAG, PSAApp.getContext().getFilesDir() + "/wifi_config.profile");
    Log.d(LOG_TAG, String.valueOf(body.length()));
    Log.d(LOG_TAG, String.valueOf(code));
    if (code == 401 || code == 403) {
  //    On 401 or 403, reissue the access token
      final ApiAccessorImpl accessor = ApiAccessorImpl.getInstance();
      AccessTokenDto tokenDto = new AccessTokenDto();
      tokenDto.setPrefAccessTokenParam();
      // Needed because inside the anonymous class, this is the MainThreadCallback; the outer
      // instance is what gets re-enqueued and told of failures.
      final FileGetCallback callback = this;
      accessor.callCreateAccessTokenApi(tokenDto, new MainThreadCallback() {
        @Override
        public void onFail(Exception exception) {
          callback.onFail(exception);
        }

        @Override
        public void onSuccess(JSONObject json) {
          AccessTokenVo vo = new AccessTokenVo(json);
          if ("201".equals(vo.getResponse_code())) {
            // Resending with this same callback means another 401 or 403 takes this branch again.
            accessor.getOkHttpClient().newCall(
                    accessor.createGetFileRequest(baseUrl)).enqueue(callback);
          } else {
            callback.onFail(new Exception("AccessToken\u518d\u767a\u884c\u5931\u6557"));
          }
        }
      });
    } else if (!response.isSuccessful()) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          onFail(new Exception("FileGetException " + code + " Error"));
        }
      });
    } else {
  //    Success processing
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // FileOutputStream opens without append, so each download replaces the previous file;
          // onSuccess runs only after flush and close succeed.
          try {
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(PSAApp.getContext().getFilesDir() + "/wifi_config.profile"));
            bos.write(body.getBytes("UTF-8"));
            bos.flush();
            bos.close();
            onSuccess();
          } catch (FileNotFoundException e) {
            Log.e(LOG_TAG, "FileNotFound" + PSAApp.getContext().getFilesDir() + "/wifi_config.profile", e);
          } catch (Exception e) {
            Log.e(LOG_TAG, "Failed File Output", e);
            onFail(e);
          }
        }
      });
    }
  }

  /**
   * Set this before the first request is enqueued; otherwise baseUrl is still null when a reissue
   * resends.
   */
  public void setGetFileRequestParam(String url) {
    this.baseUrl = url;
  }

  /**
   * Posts to a Handler on the main Looper, so the runnable runs later on the UI thread even when
   * called from it.
   */
  private void runOnUiThread(Runnable runnable) {
    final Handler UIHandler = new Handler(Looper.getMainLooper());
    UIHandler.post(runnable);
  }
}
