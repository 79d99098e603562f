/*
 * Callback with one method that passes a single string to its listener.
 */
package com.jalnevik.walbum.utils;

public interface DataPassListener {
    public void passData(String data);
 }
