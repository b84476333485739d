/*
 * Plain data holder for connection settings: timeouts, heartbeat interval, backup HTTP timeouts, a
 * session value, backup URIs and a server address list. Its toString prints every field except
 * hosts.
 */
package app.cache;

import address.ServerAddress;

import java.util.Arrays;
import java.util.List;

public class ConnConfig {
    public int connectTimeout; // 连接超时
    public int handshakeTimeout; // 握手超时
    public int loginTimeout; // 登录超时
    public int heartbeatInterval; // 心跳间隔;
    public int subscribeTimeout; // 订阅超时时间

    public int backupConnectTimeout;
    public int backupReadTimeout;
    public int linkSession;

    public String[] singleBackupUris; // 单连接备用地址
    /**
     * Left out of toString, so logged configs never show the address list.
     */
    public List<ServerAddress> hosts;


    @Override
    public String toString() {
        // Labels use snake_case and the prefix ConnConfigResponse rather than the field names.
        // Arrays.toString prints "null" for a null singleBackupUris.
        return "ConnConfigResponse{" +
                " connect_timeout=" + connectTimeout +
                ", heartbeat_interval=" + heartbeatInterval +
                ", handshake_timeout=" + handshakeTimeout +
                ", login_timeout=" + loginTimeout +
                ", subscribe_timeout=" + subscribeTimeout +
                ", backup_connect_timeout=" + backupConnectTimeout +
                ", backup_read_timeout=" + backupReadTimeout +
                ", link_session=" + linkSession +
                ", single_backup_uri=" + Arrays.toString(singleBackupUris) +
                '}';
    }
}
