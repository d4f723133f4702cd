/*
 * Stand-in for com.franmontiel:PersistentCookieJar (see PersistentCookieJar): the jar's
 * in-memory cookies.
 */
package com.franmontiel.persistentcookiejar.cache;

import java.util.Collection;

import okhttp3.Cookie;

public interface CookieCache extends Iterable<Cookie> {

    void addAll(Collection<Cookie> cookies);

    void clear();
}
