package sdk.startup;

import android.content.Context;

import com.wellara.luban.comm.api.NotificationChannelParams;
import com.quavatro.iknetevaluator.IkSolmeVanEvaluator;

import java.util.concurrent.atomic.AtomicBoolean;

import app.coords.ArtifactCoordinates;
import app.init.AppInitializer;
import app.locale.LocaleUtils;
import app.push2.LuBanCommInitializer;
import autotrack.AutoTrackInitializer;
import env.NetworkInitializer;
import androidx.annotation.NonNull;
import channel.ChannelInfoInitializer;
import callback.Callback;
import push.PushInitializer;

/**
 * SDK 初始化入口，分两个阶段：
 * - init 初始化各模块（只执行一次）
 * - setupChannels 配置通知渠道（只执行一次，需在 init 之后）
 */
public class SdkInitializer {

  /**
   * Eagerly created, so getInstance never returns null and needs no locking.
   */
  public static final SdkInitializer INSTANCE = new SdkInitializer();

  @NonNull
  public static SdkInitializer getInstance() {
    return INSTANCE;
  }

  public final AtomicBoolean initialized = new AtomicBoolean(false);
  public final AtomicBoolean channelInitialized = new AtomicBoolean(false);

  public Context context;

  /**
   * 初始化各模块，只执行一次
   */
  public void init(@NonNull Context context) {
    // The flag is set before any module starts, so a second or concurrent call returns even if the
    // first call later throws partway through.
    if (!initialized.compareAndSet(false, true)) {
      return;
    }
    // This can only return if context was set outside init, since the flag above already lets
    // just one caller through.
    if(this.context != null){
      return;
    }

    this.context = context;

    // Locale is applied before any module is initialized, so the modules that follow start with
    // the updated locale.
    LocaleUtils.updateLocale(context);

    //网络库
    NetworkInitializer.init(context);
    //网络质量评估
    IkSolmeVanEvaluator.getInstance().init(context);
    AppInitializer.init(context);
    //推送初始化
    PushInitializer.init(context);
    //埋点初始化
    AutoTrackInitializer.init(context);
    //渠道初始化
    ChannelInfoInitializer.init(context);
  }

  /**
   * 根据传入的配置创建通知渠道参数并进行配置
   */
  public void setNotificationChannel(@NonNull ArtifactCoordinates coordinates) {
    String groupId = coordinates.getGroupId();
    String version = coordinates.getVersion();
    String artifactId = coordinates.getArtifactId();
    String channelSuffix = coordinates.getChannelSuffix();

    NotificationChannelParams params = new NotificationChannelParams().add(
      new NotificationChannelParams.ChannelInfo(groupId, version, artifactId, channelSuffix)
    );
    this.setupChannels(params);
  }

  /**
   * 此方法需要在 {@link #init} 后执行 !!
   */
  public void setupChannels(@NonNull NotificationChannelParams params) {
    // The flag is claimed before the context check, so a call made too early throws once and every
    // later call returns silently without configuring channels.
    if (!channelInitialized.compareAndSet(false, true)) {
      return;
    }

    Context context = this.context;
    if (context == null) {
      throw new IllegalStateException("You must call this method after initBeforeAppCreated method called !!");
    }

    // These steps run in this fixed order and only after init has stored the context; the channel
    // parameters are handed over last.
    LocaleUtils.resetAtom();
    ChannelInfoInitializer.setup();
    AppInitializer.shutdown();
    PushInitializer.setup();

    LuBanCommInitializer.init(context, params);
  }

  /**
   * 更新token
   */
  public void setAppToken(@NonNull String token){
    PushInitializer.setAppToken(token);
  }

  /**
   * 推送的回调
   */
  public void setCallback(@NonNull Callback<String> callback){
    PushInitializer.setCallback(callback);
  }

}
