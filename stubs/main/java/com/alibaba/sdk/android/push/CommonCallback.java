/* Stand-in for the cloud-push client SDK (served by no registry here): the answer to a push call. */
package com.alibaba.sdk.android.push;

public interface CommonCallback {
  void onSuccess(String response);

  void onFailed(String errorCode, String errorMessage);
}
