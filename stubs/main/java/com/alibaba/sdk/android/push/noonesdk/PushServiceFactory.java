/* Stand-in for the cloud-push client SDK (served by no registry here): hands out this device's push service. */
package com.alibaba.sdk.android.push.noonesdk;

import com.alibaba.sdk.android.push.CloudPushService;

public class PushServiceFactory {
  private static final CloudPushService cloudPushService = new CloudPushService();

  public static CloudPushService getCloudPushService() {
    return cloudPushService;
  }
}
