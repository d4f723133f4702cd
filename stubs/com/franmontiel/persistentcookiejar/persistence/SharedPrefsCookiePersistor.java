/*
 * Stand-in for com.franmontiel:PersistentCookieJar (see PersistentCookieJar): each cookie is
 * written to the given SharedPreferences in its Set-Cookie form, under a key that names its
 * domain, path and name, and read back with OkHttp's own parser.
 */
package com.franmontiel.persistentcookiejar.persistence;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public class SharedPrefsCookiePersistor implements CookiePersistor {

    private static final String PREFIX = "cookie|";

    private final SharedPreferences prefs;

    public SharedPrefsCookiePersistor(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    private static String keyOf(Cookie cookie) {
        return PREFIX + cookie.domain() + "|" + cookie.path() + "|" + cookie.name();
    }

    @Override
    public List<Cookie> loadAll() {
        List<Cookie> cookies = new ArrayList<>();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            String[] key = entry.getKey().split("\\|", 4);
            if (key.length < 4 || !entry.getKey().startsWith(PREFIX)) continue;
            HttpUrl url = HttpUrl.parse("https://" + key[1] + key[2]);
            Cookie cookie = url == null ? null : Cookie.parse(url, String.valueOf(entry.getValue()));
            if (cookie != null) cookies.add(cookie);
        }
        return cookies;
    }

    @Override
    public void saveAll(Collection<Cookie> cookies) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Cookie cookie : cookies) {
            editor.putString(keyOf(cookie), cookie.toString());
        }
        editor.apply();
    }

    @Override
    public void removeAll(Collection<Cookie> cookies) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Cookie cookie : cookies) {
            editor.remove(keyOf(cookie));
        }
        editor.apply();
    }

    /**
     * Removes only keys with the cookie| prefix, while the library's clear() empties the whole
     * preferences file.
     */
    @Override
    public void clear() {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith(PREFIX)) editor.remove(key);
        }
        editor.apply();
    }
}
