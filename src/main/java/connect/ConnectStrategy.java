package connect;

import connection.Connection;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;

/**
 * 连接策略
 */
public interface ConnectStrategy {

    /**
     * 尝试与服务连接，需要使用 callBack 回调连接结果
     *
     * @param bootstrap 连接使用的Bootstrap
     * @param callBack  连接结果通知，连接结果主要有：连接成功，连接失败等
     */
    void connect(Bootstrap bootstrap, Connection callBack);

    /**
     * 判断还有没有正在连接中的请求
     *
     * @return true: 有连接中的请示；
     *         false:无连接中的请求
     */
    boolean isConnecting();

    /**
     * 返回可用的连接
     * @return 可用连接
     */
    Channel getChannel();

    /**
     * 取消尝试中的连接
     */
    void cancel();


}
