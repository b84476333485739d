/*
 * Supplies Trackers with its upload settings and per-event identity fields. The upload URL is
 * fixed at construction from the Flutter init call, while uid, device ids, client version, country
 * and language codes are read from the AtomManager singleton on every call, so later changes there
 * reach the next upload.
 */
package inke.analytics.flutter;

import com.quavatro.ingkee.atom.AtomManager;
import com.quavatro.ingkee.tracker.TrackerConfig;

import okhttp3.OkHttpClient;

import java.util.HashMap;

import androidx.annotation.NonNull;

public class UploadTrackerConfig implements TrackerConfig {
  public final String uploadUrl;

  public UploadTrackerConfig(@NonNull String uploadUrl) {
    this.uploadUrl = uploadUrl;
  }

  @Override
  public boolean isDebuggable() {
    // Follows this module's build flag, which is false in the release BuildConfig.
    return BuildConfig.DEBUG;
  }

  @Override
  public String getUid() {
    return AtomManager.getInstance().getAtomModel().getUid();
  }

  @Override
  public String getSmid() {
    return AtomManager.getInstance().getAtomModel().getSmid();
  }

  @Override
  public String getLogId() {
    return AtomManager.getInstance().getAtomModel().getLogId();
  }

  @Override
  public String getCv() {
    return AtomManager.getInstance().getAtomModel().getClientVersion();
  }

  @Override
  public String getCC() {
    return AtomManager.getInstance().getAtomModel().getCountryCode();
  }

  @Override
  public String getDevi() {
    return AtomManager.getInstance().getAtomModel().getDeviceId();
  }

  @Override
  public String getOaid() {
    return AtomManager.getInstance().getAtomModel().getOaid();
  }

  @Override
  public String getNdid() {
    return AtomManager.getInstance().getAtomModel().getNdId();
  }

  @Override
  public String getSourceInfo() {
    return AtomManager.getInstance().getAtomModel().getSourceInfo();
  }

  @Override
  public String getLc() {
    return AtomManager.getInstance().getAtomModel().getLanguageCode();
  }

  @Override
  public String getUploadUrl() {
    return uploadUrl;
  }

  @Override
  public OkHttpClient getOkHttpClient() {
    // No client is supplied here, and getExtras likewise returns null.
    return null;
  }

  @Override
  public HashMap<String, String> getExtras() {
    return null;
  }

  @Override
  public int getRetryInterval() {
    // A constant retry interval handed to Trackers, not configurable from Dart.
    return 10;
  }
}
