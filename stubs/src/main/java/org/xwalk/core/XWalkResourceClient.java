/*
 * Stand-in for Crosswalk's XWalkResourceClient (org.xwalk.core, not served): the load callbacks
 * the stand-in XWalkView makes. A null response leaves the request to the network.
 */
package org.xwalk.core;

import android.webkit.WebResourceResponse;

public class XWalkResourceClient {

    public XWalkResourceClient(XWalkView view) {
    }

    public void onLoadStarted(XWalkView view, String url) {
    }

    public WebResourceResponse shouldInterceptLoadRequest(XWalkView view, String url) {
        return null;
    }

    public void onLoadFinished(XWalkView view, String url) {
    }
}
