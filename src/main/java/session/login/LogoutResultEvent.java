/*
 * Carries one logout response to LoginHelper. success is true only for ResultCodes.SUCCESS, and
 * json holds the raw response text that LoginHelper parses; toString leaves json out.
 */
package session.login;

import com.wellara.luban.comm.conn.core.uint.UInt16;

import app.protocol.ResultCodes;

public class LogoutResultEvent {
    public final boolean success;
    public final UInt16 resCode;

    public final String json;

    public LogoutResultEvent(String json,UInt16 resCode) {
        this.success = ResultCodes.SUCCESS.equals(resCode);
        this.resCode = resCode;
        this.json = json;
    }


    @Override
    public String toString() {
        return "LogoutResultEvent{" +
                "success=" + success +
                ", resCode=" + resCode +
                '}';
    }
}
