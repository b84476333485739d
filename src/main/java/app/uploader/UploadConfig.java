package app.uploader;

import android.content.Context;

import k.l0_2;
import k.n0_2;

import upload.UploadConfigKt;

/**
 * Only the token URL is held here; the other values come from the UploadConfigKt helpers.
 */
public class UploadConfig implements upload.UploadConfig {
  public final String tokenUrl;

  public UploadConfig(@l0_2 String tokenUrl) {
    this.tokenUrl = tokenUrl;
  }

  @Deprecated
  @n0_2
  @Override
  public Context getContext() {
    return UploadConfigKt.getAtomContext(this);
  }

  @Deprecated
  @Override
  public String getBizName() {
    return UploadConfigKt.getLegacyBizName(this);
  }

  @l0_2
  @Override
  public String getAppId() {
    return UploadConfigKt.getAtomKey(this);
  }

  @l0_2
  @Override
  public String getTokenUrl() {
    return tokenUrl;
  }

  @l0_2
  @Override
  public String getUid() {
    return UploadConfigKt.getAtomToken(this);
  }
}
