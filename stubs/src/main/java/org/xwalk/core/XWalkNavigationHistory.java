/*
 * Stand-in for Crosswalk's XWalkNavigationHistory (org.xwalk.core, not served): the URLs an
 * XWalkView loaded; navigating opens the entry again.
 */
package org.xwalk.core;

import java.util.ArrayList;
import java.util.List;

public class XWalkNavigationHistory {

    public enum Direction {
        BACKWARD, FORWARD
    }

    private final XWalkView mView;
    private final List<String> mUrls = new ArrayList<>();
    private int mCurrent = -1;

    XWalkNavigationHistory(XWalkView view) {
        mView = view;
    }

    /** 新的加载：丢掉当前之后的条目 */
    void add(String url) {
        mUrls.subList(mCurrent + 1, mUrls.size()).clear();
        mUrls.add(url);
        mCurrent = mUrls.size() - 1;
    }

    public boolean canGoBack() {
        return mCurrent > 0;
    }

    public void navigate(Direction direction, int steps) {
        int to = mCurrent + (direction == Direction.BACKWARD ? -steps : steps);
        if (to >= 0 && to < mUrls.size()) {
            mCurrent = to;
            mView.open(mUrls.get(to));
        }
    }
}
