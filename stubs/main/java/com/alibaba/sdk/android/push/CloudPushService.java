/*
 * Stand-in for the cloud-push client SDK (served by no registry here; its cloud service is not
 * rebuilt). It keeps this device's push settings and answers each call through its callback with
 * what is now in force.
 */
package com.alibaba.sdk.android.push;

import android.graphics.Bitmap;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class CloudPushService {
  private boolean channelOn = true;
  private String account = "";
  private final Map<Integer, Set<String>> tagsByTarget = new TreeMap<>();
  private final Set<String> aliases = new LinkedHashSet<>();
  private String phoneNumber = "";
  private String doNotDisturb = "";
  private String soundFilePath = "";
  private Bitmap largeIcon;
  private int smallIcon;

  /**
   * The callback runs at once on the calling thread, before this method returns, while the push
   * SDK answers only after a round trip to its service.
   */
  public void turnOnPushChannel(CommonCallback callback) {
    channelOn = true;
    checkPushChannelStatus(callback);
  }

  public void turnOffPushChannel(CommonCallback callback) {
    channelOn = false;
    checkPushChannelStatus(callback);
  }

  public void checkPushChannelStatus(CommonCallback callback) {
    callback.onSuccess(channelOn ? "on" : "off");
  }

  public void bindAccount(String account, CommonCallback callback) {
    this.account = account;
    callback.onSuccess(this.account);
  }

  public void unbindAccount(CommonCallback callback) {
    bindAccount("", callback);
  }

  /**
   * alias is ignored here, so tags are kept by target number alone, while the push SDK binds them
   * to that alias when target is its alias target.
   */
  public void bindTag(int target, String[] tags, String alias, CommonCallback callback) {
    Set<String> bound = tagsByTarget.computeIfAbsent(target, t -> new LinkedHashSet<>());
    bound.addAll(Arrays.asList(tags));
    callback.onSuccess(String.join(",", bound));
  }

  public void unbindTag(int target, String[] tags, String alias, CommonCallback callback) {
    Set<String> bound = tagsByTarget.computeIfAbsent(target, t -> new LinkedHashSet<>());
    bound.removeAll(Arrays.asList(tags));
    callback.onSuccess(String.join(",", bound));
  }

  public void addAlias(String alias, CommonCallback callback) {
    aliases.add(alias);
    callback.onSuccess(String.join(",", aliases));
  }

  public void removeAlias(String alias, CommonCallback callback) {
    aliases.remove(alias);
    callback.onSuccess(String.join(",", aliases));
  }

  public void bindPhoneNumber(String phoneNumber, CommonCallback callback) {
    this.phoneNumber = phoneNumber;
    callback.onSuccess(this.phoneNumber);
  }

  public void unbindPhoneNumber(CommonCallback callback) {
    bindPhoneNumber("", callback);
  }

  public void setDoNotDisturb(int startHour, int startMinute, int endHour, int endMinute, CommonCallback callback) {
    if (startHour < 0 || startHour > 23 || endHour < 0 || endHour > 23
        || startMinute < 0 || startMinute > 59 || endMinute < 0 || endMinute > 59) {
      callback.onFailed("invalid-time", "hours run 0-23 and minutes 0-59");
      return;
    }
    doNotDisturb = String.format("%02d:%02d-%02d:%02d", startHour, startMinute, endHour, endMinute);
    callback.onSuccess(doNotDisturb);
  }

  public void closeDoNotDisturbMode() {
    doNotDisturb = "";
  }

  public void setNotificationSoundFilePath(String soundFilePath) {
    this.soundFilePath = soundFilePath;
  }

  public void setNotificationLargeIcon(Bitmap largeIcon) {
    this.largeIcon = largeIcon;
  }

  public void setNotificationSmallIcon(int smallIcon) {
    this.smallIcon = smallIcon;
  }

  @Override
  public String toString() {
    return "channel=" + (channelOn ? "on" : "off") + " account=" + account + " tags=" + tagsByTarget
        + " aliases=" + aliases + " phone=" + phoneNumber + " doNotDisturb=" + doNotDisturb
        + " sound=" + soundFilePath + " largeIcon="
        + (largeIcon == null ? "none" : largeIcon.getWidth() + "x" + largeIcon.getHeight())
        + " smallIcon=" + smallIcon;
  }
}
