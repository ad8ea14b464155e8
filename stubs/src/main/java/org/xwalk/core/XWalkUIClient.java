/*
 * Stand-in for Crosswalk's XWalkUIClient (org.xwalk.core, not served): the page's UI callbacks;
 * the stand-in view makes none.
 */
package org.xwalk.core;

public class XWalkUIClient {

    public XWalkUIClient(XWalkView view) {
    }
}
