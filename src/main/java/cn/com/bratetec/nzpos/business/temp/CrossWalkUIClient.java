/*
 * Passes the view to XWalkUIClient and overrides nothing, so every UI callback keeps the library's
 * default handling.
 */
package cn.com.bratetec.nzpos.business.temp;

import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

/**
 * XWalkView 的 UI 回调，沿用默认行为
 */
public class CrossWalkUIClient extends XWalkUIClient {

    public CrossWalkUIClient(XWalkView view) {
        super(view);
    }
}
