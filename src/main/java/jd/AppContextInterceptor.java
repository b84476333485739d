package jd;

import android.content.Context;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * The first interceptor of the client IKNetworkManager builds from an app context; requests go on
 * unchanged.
 */
public class AppContextInterceptor implements Interceptor {

    public final Context context;

    public AppContextInterceptor(Context context) {
        this.context = context;
    }

    /**
     * Sends the request on unchanged. The context is only held in a field here.
     */
    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request());
    }
}
