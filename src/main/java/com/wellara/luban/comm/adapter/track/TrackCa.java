/*
 * Turns connection, login, subscription, parse-failure, round-trip and push-acknowledgement
 * callbacks into quality tracking events sent through the Trackers singleton. TrackCa acts as both
 * a connection listener and a push acknowledgement listener. Most lifecycle callbacks are passed
 * straight on to ConnectionNotifier. The rest build an event entity and fill in the connected
 * server address, the device's network state and, for most link events, the current scores from
 * the IkSolmeVanEvaluator singleton. Handshake, login and connect results, plus every rtt sample,
 * are fed into that evaluator before its scores are read; onExceptionCaught stores the latest
 * error for the next channel break, and static fields keep the last reported connect failure and
 * the location attached to sampled rtt reports.
 */
package com.wellara.luban.comm.adapter.track;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.wellara.luban.comm.adapter.track.entity.TrackLinkCaBackup;
import com.wellara.luban.comm.adapter.track.entity.TrackLinkCaConnBreak;
import com.wellara.luban.comm.adapter.track.entity.TrackLinkCaConnRtt;
import com.wellara.luban.comm.adapter.track.entity.TrackLinkCaConnect;
import com.wellara.luban.comm.adapter.track.entity.TrackLinkCaHandshake;
import com.wellara.luban.comm.adapter.track.entity.TrackLinkCaLogin;
import com.wellara.luban.comm.adapter.track.entity.TrackLinkCaParseFail;
import com.wellara.luban.comm.adapter.track.entity.TrackLinkCaSubscribe;
import com.wellara.luban.comm.adapter.track.entity.TrackLinkCaUnsubscribe;
import com.wellara.luban.comm.adapter.track.entity.TrackPushLinkAck;
import com.wellara.luban.comm.adapter.track.entity.TrackPushLinkArrive;
import com.wellara.luban.comm.adapter.track.entity.TrackPushLinkSyn;
import com.wellara.luban.comm.api.LuBanCommManager;
import com.wellara.luban.comm.conn.core.InkeConnException;
import com.wellara.luban.comm.conn.core.uint.UInt16;
import com.quavatro.iknetevaluator.IkSolmeVanEvaluator;
import com.quavatro.ingkee.tracker.Trackers;

import app.addr.ConnAddrFunction;
import address.ServerAddress;
import androidx.annotation.NonNull;
import codec.MsgParseFailException;
import codec.MsgParseFailHandler;
import app.connection.ConnectionListener;
import app.connection.ConnectionNotifier;
import app.connection.InkeProtocol;
import handshake.HandshakeResult;
import session.login.LoginResultEvent;
import app.model.StringTriple;
import netmodel.NetQuality;
import netmodel.RttReport;
import app.push.observer.PushAckListener;
import app.heartbeat.RttEvent;
import app.event.BackupEvent;
import app.event.SubscribeResult;
import app.subscribe.Subscriber;
import backoff.TimeoutEvent;
import function.Maybe;

import java.util.List;

/**
 * Apart from the callbacks that only forward to ConnectionNotifier, each handler sends at most one
 * tracking event per call, always in the "quality" category with the last flag false.
 */
public class TrackCa implements ConnectionListener, PushAckListener {

    /**
     * Written to the stat field of handshake, subscribe, login and connect events; every timeout
     * path uses FAILURE regardless of anything else.
     */
    public static final String SUCCESS = "0";
    public static final String FAILURE = "1";

    /**
     * Hash of the last connect failure cause string that was reported; being static, the
     * deduplication in shouldTrackConnectFailed spans every TrackCa instance, and nothing in this
     * class resets it when a connect succeeds.
     */
    public static volatile int lastCauseId;

    public final Context context;
    /**
     * Read through getApi on every report rather than cached, and public and non-final, so the
     * address in each event is whatever this manager resolves at that moment.
     */
    public LuBanCommManager inkeConnApi;
    /**
     * Set by onExceptionCaught and read by onChannelInActive, so a connection break carries the
     * most recent exception seen; it is never cleared here, so an older exception can be attached
     * to a later break, and if none was ever recorded the cause reads "unknown".
     */
    public volatile Throwable lastCause;

    public TrackCa(Context context, LuBanCommManager inkeConnApi) {
        this.context = context;
        this.inkeConnApi = inkeConnApi;
    }

    private LuBanCommManager getApi() {
        return inkeConnApi;
    }

    /**
     * Joins the exception's fully qualified class name and its message with a dash, e.g. an
     * IOException with message "reset" gives "java.io.IOException-reset"; a null message is
     * appended as the text "null".
     */
    public static String getCause(Throwable cause) {
        return null == cause ? "unknown" : cause.getClass().getName() + "-" + cause.getMessage();
    }

    /**
     * Formats a 16-bit result code from its unsigned value as lower-case hex without padding: 258
     * gives "0x102" and 5 gives "0x5".
     */
    public static String getCause(UInt16 cause) {
        return "0x" + Integer.toHexString(cause.getUnsignedValue());
    }

    // "1" when an active network is connected, "0" otherwise
    public static String getConnStat(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return (info != null && info.isConnected()) ? "1" : "0";
    }

    @NonNull
    public static ServerAddress getConnectedAddress(LuBanCommManager inkeConnApi) {
        // Resolves the address through ConnAddrFunction on every call and, when that chain yields
        // no value, returns a placeholder ServerAddress with port 0, so callers read host and port
        // without a null check and such events carry port "0".
        return (ServerAddress) Maybe.of(inkeConnApi)
                .map(ConnAddrFunction.INSTANCE)
                .orElseGet(() -> new ServerAddress("", 0));
    }

    /***********************************上报方法***************************************/
    // Skips reporting when the failure cause is the same as the previous one
    public static boolean shouldTrackConnectFailed(String newCauseStr) {
        // Causes are compared by String.hashCode, and the stored id changes only when a cause is
        // reported; failures with causes A, A, B, A report A, skip the second A, report B, then
        // report A again, since only the immediately previous cause is remembered.
        int newCauseId = newCauseStr.hashCode();
        if (newCauseId == lastCauseId) {
            return false;
        }
        lastCauseId = newCauseId;
        return true;
    }

    public static String str(int value) {
        return String.valueOf(value);
    }

    public static String str(long value) {
        return String.valueOf(value);
    }

    /**
     * Feeds result.cost into the evaluator as an rtt sample first and only then reads the scores,
     * so net_score and stability_score already include this handshake; if result.cause is null the
     * cause is sent as "unknown".
     */
    private void trackHandshake(HandshakeResult result) {
        TrackLinkCaHandshake event = new TrackLinkCaHandshake();
        event.stat = result.success ? SUCCESS : FAILURE;
        final ServerAddress serverAddress = getConnectedAddress(getApi());
        event.host = serverAddress.host;
        event.port = str(serverAddress.port);
        event.cost = str(result.cost);
        event.cause = getCause(result.cause);
        event.conn_state = getConnStat(context);
        IkSolmeVanEvaluator.getInstance().updateRttReport(new RttReport(result.cost));
        NetQuality solmeVan = IkSolmeVanEvaluator.getInstance().getSolmeVan();
        event.net_status = solmeVan.getStatus();
        event.net_score = String.valueOf(solmeVan.rttScore);
        event.stability_score = String.valueOf(solmeVan.lossScore);
        event.wait_score = String.valueOf(IkSolmeVanEvaluator.getInstance().getLocalCongestionScore());
        Trackers.getInstance().sendTrackData(event, "link_ca_handshake", "quality", false);
    }

    /**
     * A handshake timeout is sent with the fixed cost 10000 and cause "timeout", and the same
     * 10000.0 is pushed into the evaluator as an rtt sample before the scores are read, so
     * timeouts count toward the scores reported afterwards.
     */
    private void trackHandshakeTimeout() {
        TrackLinkCaHandshake event = new TrackLinkCaHandshake();
        event.stat = FAILURE;
        final ServerAddress serverAddress = getConnectedAddress(getApi());
        event.host = serverAddress.host;
        event.port = str(serverAddress.port);
        event.cost = str(10000);
        event.cause = "timeout";
        event.conn_state = getConnStat(context);
        IkSolmeVanEvaluator.getInstance().updateRttReport(new RttReport(10000.0));
        NetQuality solmeVan = IkSolmeVanEvaluator.getInstance().getSolmeVan();
        event.net_status = solmeVan.getStatus();
        event.net_score = String.valueOf(solmeVan.rttScore);
        event.stability_score = String.valueOf(solmeVan.lossScore);
        event.wait_score = String.valueOf(IkSolmeVanEvaluator.getInstance().getLocalCongestionScore());
        Trackers.getInstance().sendTrackData(event, "link_ca_handshake", "quality", false);
    }

    /**
     * Each header field of the packet that failed to decode (cmd, seq, version, rescode, body
     * length) is written as its unsigned decimal value; unlike the handshake path no rtt sample is
     * added, so the scores are read as they stand.
     */
    private void trackMsgParseFail(InkeProtocol packet, Throwable cause) {
        TrackLinkCaParseFail event = new TrackLinkCaParseFail();
        final ServerAddress serverAddress = getConnectedAddress(getApi());
        event.host = serverAddress.host;
        event.port = str(serverAddress.port);
        event.cmd = str(packet.cmd.getUnsignedValue());
        event.seq = str(packet.seq.getUnsignedValue());
        event.version = str(packet.version.getUnsignedValue());
        event.rescode = str(packet.rescode.getUnsignedValue());
        event.body_len = str(packet.bodyLength.getUnsignedValue());
        event.cause = getCause(cause);
        event.conn_state = getConnStat(context);
        NetQuality solmeVan = IkSolmeVanEvaluator.getInstance().getSolmeVan();
        event.net_status = solmeVan.getStatus();
        event.net_score = String.valueOf(solmeVan.rttScore);
        event.stability_score = String.valueOf(solmeVan.lossScore);
        event.wait_score = String.valueOf(IkSolmeVanEvaluator.getInstance().getLocalCongestionScore());
        Trackers.getInstance().sendTrackData(event, "link_ca_parse_fail", "quality", false);
    }

    /**
     * Chooses the event from result.action: subscribe and resubscribe both give link_ca_subscribe,
     * and every other action, including a null one because equals is called on the constant, gives
     * link_ca_unsubscribe. Neither branch touches the evaluator or adds score fields.
     */
    private void trackSubscribe(SubscribeResult result) {
        final ServerAddress serverAddress = getConnectedAddress(getApi());

        // A resubscribe is reported as a subscribe. A timeout, however, is always reported on the
        // subscribe event.
        if(Subscriber.SUBSCRIBE_ACTION.equals(result.action) || Subscriber.RESUBSCRIBE_ACTION.equals(result.action)){
            TrackLinkCaSubscribe event = new TrackLinkCaSubscribe();
            event.stat = result.success ? SUCCESS : FAILURE;
            event.host = serverAddress.host;
            event.port = str(serverAddress.port);
            event.cost = str(result.cost);
            event.cause = getCause(result.cause);
            event.conn_state = getConnStat(context);
            Trackers.getInstance().sendTrackData(event, "link_ca_subscribe", "quality", false);
        }else{
            TrackLinkCaUnsubscribe event = new TrackLinkCaUnsubscribe();
            event.stat = result.success ? SUCCESS : FAILURE;
            event.host = serverAddress.host;
            event.port = str(serverAddress.port);
            event.cost = str(result.cost);
            event.cause = getCause(result.cause);
            event.conn_state = getConnStat(context);
            Trackers.getInstance().sendTrackData(event, "link_ca_unsubscribe", "quality", false);
        }

    }

    /**
     * Reached only for timeout type 2 in onUserEvent; sends cost 10000 and cause "timeout" with
     * the same fields as trackSubscribe and no quality scores.
     */
    private void trackSubscribeTimeout() {
        final ServerAddress serverAddress = getConnectedAddress(getApi());

        TrackLinkCaSubscribe event = new TrackLinkCaSubscribe();
        event.stat = FAILURE;
        event.host = serverAddress.host;
        event.port = str(serverAddress.port);
        event.cost = str(10000);
        event.cause = "timeout";
        event.conn_state = getConnStat(context);
        Trackers.getInstance().sendTrackData(event, "link_ca_subscribe", "quality", false);
    }

    /**
     * The cause comes from the UInt16 resCode, so it appears as a hex code such as "0x102" rather
     * than an exception name; the login cost is fed to the evaluator as an rtt sample before the
     * scores are read.
     */
    private void trackUaLogin(LoginResultEvent loginResultEvent) {
        TrackLinkCaLogin event = new TrackLinkCaLogin();
        event.stat = loginResultEvent.success ? SUCCESS : FAILURE;
        final ServerAddress serverAddress = getConnectedAddress(getApi());
        event.host = serverAddress.host;
        event.port = str(serverAddress.port);
        event.cost = str(loginResultEvent.cost);
        event.cause = getCause(loginResultEvent.resCode);
        event.conn_state = getConnStat(context);
        IkSolmeVanEvaluator.getInstance().updateRttReport(new RttReport(loginResultEvent.cost));
        NetQuality solmeVan = IkSolmeVanEvaluator.getInstance().getSolmeVan();
        event.net_status = solmeVan.getStatus();
        event.net_score = String.valueOf(solmeVan.rttScore);
        event.stability_score = String.valueOf(solmeVan.lossScore);
        event.wait_score = String.valueOf(IkSolmeVanEvaluator.getInstance().getLocalCongestionScore());
        Trackers.getInstance().sendTrackData(event, "link_ca_login", "quality", false);
    }

    private void trackUaLoginTimeout() {
        TrackLinkCaLogin event = new TrackLinkCaLogin();
        event.stat = FAILURE;
        final ServerAddress serverAddress = getConnectedAddress(getApi());
        event.host = serverAddress.host;
        event.port = str(serverAddress.port);
        event.cost = str(10000);
        event.cause = "timeout";
        event.conn_state = getConnStat(context);
        IkSolmeVanEvaluator.getInstance().updateRttReport(new RttReport(10000.0));
        NetQuality solmeVan = IkSolmeVanEvaluator.getInstance().getSolmeVan();
        event.net_status = solmeVan.getStatus();
        event.net_score = String.valueOf(solmeVan.rttScore);
        event.stability_score = String.valueOf(solmeVan.lossScore);
        event.wait_score = String.valueOf(IkSolmeVanEvaluator.getInstance().getLocalCongestionScore());
        Trackers.getInstance().sendTrackData(event, "link_ca_login", "quality", false);
    }

    /**
     * Sends exactly the same entity and event name, link_ca_login, as trackUaLoginTimeout, so in
     * the tracking data a logout timeout cannot be told apart from a login timeout.
     */
    private void trackUaLogoutTimeout() {
        TrackLinkCaLogin event = new TrackLinkCaLogin();
        event.stat = FAILURE;
        final ServerAddress serverAddress = getConnectedAddress(getApi());
        event.host = serverAddress.host;
        event.port = str(serverAddress.port);
        event.cost = str(10000);
        event.cause = "timeout";
        event.conn_state = getConnStat(context);
        IkSolmeVanEvaluator.getInstance().updateRttReport(new RttReport(10000.0));
        NetQuality solmeVan = IkSolmeVanEvaluator.getInstance().getSolmeVan();
        event.net_status = solmeVan.getStatus();
        event.net_score = String.valueOf(solmeVan.rttScore);
        event.stability_score = String.valueOf(solmeVan.lossScore);
        event.wait_score = String.valueOf(IkSolmeVanEvaluator.getInstance().getLocalCongestionScore());
        Trackers.getInstance().sendTrackData(event, "link_ca_login", "quality", false);
    }

    /************ConnectionListener*****************/
    @Override
    public void onShutdown()  {
        // Callbacks like this one only forward to ConnectionNotifier with this instance as the
        // source and send no tracking event of their own.
        ConnectionNotifier.notifyShutdown(this);
    }

    @Override
    public void onChannelInActive() {
        // Sends a link_ca_conn_break event tagged conn "ca", with the address resolved at the
        // moment of the break and the cause taken from lastCause.
        final ServerAddress serverAddress = getConnectedAddress(getApi());
        TrackLinkCaConnBreak event = new TrackLinkCaConnBreak();
        event.host = serverAddress.host;
        event.port = str(serverAddress.port);
        event.conn = "ca";
        event.cause = getCause(lastCause);
        event.conn_state = getConnStat(context);
        NetQuality solmeVan = IkSolmeVanEvaluator.getInstance().getSolmeVan();
        event.net_status = solmeVan.getStatus();
        event.net_score = String.valueOf(solmeVan.rttScore);
        event.stability_score = String.valueOf(solmeVan.lossScore);
        event.wait_score = String.valueOf(IkSolmeVanEvaluator.getInstance().getLocalCongestionScore());
        Trackers.getInstance().sendTrackData(event, "link_ca_conn_break", "quality", false);
    }

    @Override
    public void onPacketReceived(InkeProtocol packet) {
        ConnectionNotifier.notifyPacketReceived(this, packet);
    }

    @Override
    public void onConnecting(ServerAddress serverAddress, long managerCost) {
        ConnectionNotifier.notifyConnecting(this, serverAddress, managerCost);
    }

    @Override
    public void onConnectFailed(Throwable cause, long managerCost) {
        // Invalid-address and no-network failures return before anything is built, so they are
        // never reported and leave lastCauseId untouched; the next failure is still compared with
        // the last reported cause.
        if(cause instanceof InkeConnException.InvalidConnAddressException){
            return;
        }

        if(cause instanceof InkeConnException.NoNetWorkException){
            return ;
        }

        TrackLinkCaConnect trackBean = new TrackLinkCaConnect();
        trackBean.stat = FAILURE;
        // No address is taken for a failed attempt, so host and port are sent as empty strings
        // instead of the values from getConnectedAddress.
        trackBean.host = "";
        trackBean.port = "";
        trackBean.cost = str(managerCost);
        String newCause = getCause(cause);
        trackBean.cause = newCause;
        trackBean.conn_state = getConnStat(context);
        // Unlike onConnectSuccess, the cost of a failed connect is not fed to the evaluator, so
        // failures add no rtt sample.
        NetQuality solmeVan = IkSolmeVanEvaluator.getInstance().getSolmeVan();
        trackBean.net_status = solmeVan.getStatus();
        trackBean.net_score = String.valueOf(solmeVan.rttScore);
        trackBean.stability_score = String.valueOf(solmeVan.lossScore);
        trackBean.wait_score = String.valueOf(IkSolmeVanEvaluator.getInstance().getLocalCongestionScore());
        // The event is built in full even when it will be dropped; shouldTrackConnectFailed both
        // decides and records the cause, so it must be called exactly once per failure.
        if (shouldTrackConnectFailed(newCause)) {
            Trackers.getInstance().sendTrackData(trackBean, "link_ca_connect", "quality", false);
        }
    }

    @Override
    public void onConnectSuccess(ServerAddress serverAddress, long managerCost) {
        TrackLinkCaConnect trackBean = new TrackLinkCaConnect();
        trackBean.stat = SUCCESS;
        trackBean.host = serverAddress.host;
        trackBean.port = str(serverAddress.port);
        trackBean.cost = str(managerCost);
        trackBean.cause = "";
        trackBean.conn_state = getConnStat(context);
        // The manager's connect cost is treated as an rtt sample before the scores are read, so
        // the reported scores include this connection.
        IkSolmeVanEvaluator.getInstance().updateRttReport(new RttReport(managerCost));
        NetQuality solmeVan = IkSolmeVanEvaluator.getInstance().getSolmeVan();
        trackBean.net_status = solmeVan.getStatus();
        trackBean.net_score = String.valueOf(solmeVan.rttScore);
        trackBean.stability_score = String.valueOf(solmeVan.lossScore);
        trackBean.wait_score = String.valueOf(IkSolmeVanEvaluator.getInstance().getLocalCongestionScore());
        Trackers.getInstance().sendTrackData(trackBean, "link_ca_connect", "quality", false);
    }

    @Override
    public void onLoginStart() {
        ConnectionNotifier.notifyLoginStart(this);
    }

    @Override
    public void onLogoutStart() {
        ConnectionNotifier.notifyLogoutStart(this);
    }

    @Override
    public void onLoginSuccess(long uid)  {
        ConnectionNotifier.notifyLoginSuccess(this, uid);
    }

    @Override
    public void onLogoutSuccess() {
        ConnectionNotifier.notifyLogoutSuccess(this);
    }

    @Override
    public void onExceptionCaught(Throwable cause) {
        // Only remembered for the next onChannelInActive report; nothing is sent here.
        lastCause = cause;
    }

    @Override
    public void onUserEvent(Object event) {
        // Dispatches by runtime type in this order and ignores any object matching none of them;
        // both parse-failure event types end in trackMsgParseFail.
        if (event instanceof HandshakeResult) {
            trackHandshake((HandshakeResult) event);
        } else if (event instanceof LoginResultEvent) {
            trackUaLogin((LoginResultEvent) event);
        } else if (event instanceof MsgParseFailException.ParseFailEvent) {
            MsgParseFailException.ParseFailEvent parseFailEvent = (MsgParseFailException.ParseFailEvent) event;
            trackMsgParseFail(parseFailEvent.protocol, parseFailEvent.cause);
        } else if (event instanceof MsgParseFailHandler.ParseFailEventAlt) {
            MsgParseFailHandler.ParseFailEventAlt failEventAlt = (MsgParseFailHandler.ParseFailEventAlt) event;
            trackMsgParseFail(failEventAlt.protocol, failEventAlt.cause);
        } else if (event instanceof TimeoutEvent) {
            // 0: handshake, 1: login, 2: subscribe, 4: logout
            int eventType = ((TimeoutEvent) event).type;
            // Any other type value, such as 3, falls through without a report.
            if (eventType == 0) {
                trackHandshakeTimeout();
            } else if (eventType == 1) {
                trackUaLoginTimeout();
            } else if (eventType == 2) {
                trackSubscribeTimeout();
            } else if (eventType == 4) {
                trackUaLogoutTimeout();
            }
        } else if (event instanceof SubscribeResult) {
            trackSubscribe((SubscribeResult) event);
        } else if (event instanceof RttEvent) {
            final RttEvent rttEvent = (RttEvent) event;
            // Every rtt sample updates the evaluator whatever the random draw; only the report
            // below is sampled.
            IkSolmeVanEvaluator.getInstance().updateRttReport(new RttReport(rttEvent.rttMillis));
            // only about 1% of rtt samples are reported
            if (Math.random() <= 0.01) {
                TrackLinkCaConnRtt trackBean = new TrackLinkCaConnRtt();
                trackBean.rtt = String.valueOf(rttEvent.rttMillis);
                // The static field is copied to a local once so the null check and the three reads
                // use the same triple; without a location those three fields are left as the
                // entity sets them.
                StringTriple locationInfo = mLocationInfo;
                if(null != locationInfo){
                    trackBean.coutry = locationInfo.first;
                    trackBean.provience = locationInfo.second;
                    trackBean.city =locationInfo.third;
                }
                NetQuality solmeVan = IkSolmeVanEvaluator.getInstance().getSolmeVan();
                trackBean.net_status = solmeVan.getStatus();
                trackBean.net_score = String.valueOf(solmeVan.rttScore);
                trackBean.stability_score = String.valueOf(solmeVan.lossScore);
                trackBean.wait_score = String.valueOf(IkSolmeVanEvaluator.getInstance().getLocalCongestionScore());
                Trackers.getInstance().sendTrackData(trackBean, "link_ca_conn_rtt", "quality", false);
            }
        } else if (event instanceof BackupEvent) {
            BackupEvent backupEvent = (BackupEvent) event;
            TrackLinkCaBackup trackBean = new TrackLinkCaBackup();
            trackBean.cost = String.valueOf(backupEvent.cost);
            // A successful backup is always reported with code "200"; otherwise the event's own
            // code is sent unchanged. Backup events carry no address or quality scores.
            trackBean.code = backupEvent.success ? "200" : backupEvent.code;
            trackBean.conn_state = getConnStat(context);
            trackBean.msg_count = String.valueOf(backupEvent.msgCount);
            Trackers.getInstance().sendTrackData(trackBean, "link_ca_backup", "quality", false);
        }
    }

    /**
     * Static, so shared by all instances; it supplies country, province and city only to sampled
     * rtt reports.
     */
    public static StringTriple mLocationInfo;

    /**********************PushAckListener******************************/
    @Override
    public void onPushArrive(long uid, List<String> taskIds) {
        // Task ids are joined with commas, so ["a", "b"] becomes "a,b" and an empty list gives an
        // empty string.
        TrackPushLinkArrive event = new TrackPushLinkArrive();
        event.uid = String.valueOf(uid);
        event.taskid = TextUtils.join(",", taskIds);
        Trackers.getInstance().sendTrackData(event, "push_link_arrive", "quality", false);
    }

    @Override
    public void onRevAckResult(long uid, List<String> taskIds) {
        TrackPushLinkAck event = new TrackPushLinkAck();
        event.uid = String.valueOf(uid);
        event.taskid = TextUtils.join(",", taskIds);
        Trackers.getInstance().sendTrackData(event, "push_link_ack", "quality", false);
    }

    @Override
    public void onSendSynResult(long uid, List<String> taskIds, int stat, Throwable cause) {
        // The numeric stat is sent as its decimal string and the cause goes through getCause, so a
        // null cause is reported as "unknown".
        TrackPushLinkSyn event = new TrackPushLinkSyn();
        event.uid = String.valueOf(uid);
        event.taskid = TextUtils.join(",", taskIds);
        event.stat = String.valueOf(stat);
        event.cause = getCause(cause);
        Trackers.getInstance().sendTrackData(event, "push_link_syn", "quality", false);
    }
}
