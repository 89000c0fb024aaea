package interceptor;

import android.content.Context;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Interceptor of the ninja build flavor, added before the API mock. It passes each request on
 * unchanged.
 */
public class NinjaBuildInterceptor implements Interceptor {

    public NinjaBuildInterceptor(Context context) {
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request());
    }
}
