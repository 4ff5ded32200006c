/*
 * Lets only one request at a time through to the servlets behind it, using a fair one-permit
 * semaphore that the container creates in init before any doFilter call. A request that wins the
 * permit, or one that Jetty dispatches again after resuming its continuation, goes on down the
 * chain; any other request gets 503 at once instead of waiting.
 */
package jp.co.velralio.isdk.browserservlet;

import java.io.IOException;
import java.util.concurrent.Semaphore;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.continuation.ContinuationSupport;

public class SmartSdkBrowserServletFilter implements Filter {
    private static final String TAG = "SmartSdkBrowserServletFilter";
    // maximum number of requests handled at the same time
    private static final int DEFAULT_MAX_REQUESTS = 1;
    private Semaphore requestPasses;

    @Override
    public void destroy() {
        Log.d(TAG, "Destroying MaxRequestsFilter");
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res,
            FilterChain chain) throws IOException, ServletException {


        Log.d(TAG, "Filtering with MaxRequestsFilter, current passes are: "
                + requestPasses.availablePermits());

        boolean firstEntry = requestPasses.tryAcquire();
        // A resumed request passes without holding the permit.
        boolean resumed = ContinuationSupport.getContinuation(req)
                .isResumed();

        try {
            if (firstEntry || resumed) {
                chain.doFilter(req, res);
            } else {
                // HTTP status code 503: Service Unavailable
                HttpServletResponse httpResponse = (HttpServletResponse) res;
                httpResponse
                        .sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            }
        } finally {
            // Only the call that took the permit calls SettingServlet.destroyReceiver and gives
            // the permit back, even when the chain throws.
            if (firstEntry) {
                Log.d(TAG, "Filtering release!!");
                SettingServlet.destroyReceiver();
                requestPasses.release();
            }
        }
    }

    @Override
    public void init(FilterConfig config) throws ServletException {
        Log.d(TAG, "Creating MaxRequestsFilter");
        requestPasses = new Semaphore(DEFAULT_MAX_REQUESTS, true);
    }

}
