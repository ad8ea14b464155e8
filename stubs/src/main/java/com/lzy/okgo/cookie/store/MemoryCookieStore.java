/*
 * Stand-in for OkGo's MemoryCookieStore (com.lzy.okgo, not served): cookies per host, in memory
 * only.
 */
package com.lzy.okgo.cookie.store;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public class MemoryCookieStore implements CookieStore {
    private final Map<String, List<Cookie>> mCookies = new HashMap<>();

    @Override
    public synchronized void saveCookie(HttpUrl url, List<Cookie> cookies) {
        List<Cookie> saved = mCookies.get(url.host());
        if (saved == null) {
            saved = new ArrayList<>();
            mCookies.put(url.host(), saved);
        }
        for (Cookie cookie : cookies) {
            for (int i = saved.size() - 1; i >= 0; i--) {
                if (saved.get(i).name().equals(cookie.name())) {
                    saved.remove(i);
                }
            }
            saved.add(cookie);
        }
    }

    @Override
    public synchronized List<Cookie> loadCookie(HttpUrl url) {
        List<Cookie> result = new ArrayList<>();
        List<Cookie> saved = mCookies.get(url.host());
        if (saved != null) {
            long now = System.currentTimeMillis();
            for (Cookie cookie : saved) {
                if (cookie.expiresAt() > now) {
                    result.add(cookie);
                }
            }
        }
        return result;
    }
}
