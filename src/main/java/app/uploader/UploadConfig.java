/*
 * Adapts a token URL to the upload library's config interface. The URL given at construction is
 * returned unchanged. Context, business name, app id and uid are each looked up on every call
 * through static UploadConfigKt functions, which receive this instance.
 */
package app.uploader;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import upload.UploadConfigKt;

public class UploadConfig implements upload.UploadConfig {
  public final String tokenUrl;

  public UploadConfig(@NonNull String tokenUrl) {
    this.tokenUrl = tokenUrl;
  }

  @Deprecated
  @Nullable
  @Override
  public Context getContext() {
    return UploadConfigKt.getAtomContext(this);
  }

  @Deprecated
  @Override
  public String getBizName() {
    return UploadConfigKt.getLegacyBizName(this);
  }

  @NonNull
  @Override
  public String getAppId() {
    return UploadConfigKt.getAtomKey(this);
  }

  @NonNull
  @Override
  public String getTokenUrl() {
    return tokenUrl;
  }

  @NonNull
  @Override
  public String getUid() {
    return UploadConfigKt.getAtomToken(this);
  }
}
