/*
 * Carries one login response from LoginManager to LoginHelper.onUserEvent: the raw text, the
 * result code, and the time since login was sent, measured with NetUtil.elapsedRealtime. success
 * is true only when the code equals ResultCodes.SUCCESS.
 */
package session.login;

import com.wellara.luban.comm.conn.core.uint.UInt16;

import app.protocol.ResultCodes;

public class LoginResultEvent {
    public final boolean success;
    public final UInt16 resCode;
    public final long cost;
    public String text;

    public LoginResultEvent(String text, UInt16 resCode, long cost) {
        this.success = ResultCodes.SUCCESS.equals(resCode);
        this.resCode = resCode;
        this.cost = cost;
        this.text=text;
    }

    @Override
    public String toString() {
        return "LoginResultEvent{" +
                "success=" + success +
                ", resCode=" + resCode +
                ", cost=" + cost +
                ", text=" + text +
                '}';
    }
}
