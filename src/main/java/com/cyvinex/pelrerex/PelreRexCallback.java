/*
 * Its single abstract method lets a lambda or a method reference, such as an AtomicReference
 * setter, serve as the callback.
 */
package com.cyvinex.pelrerex;

/**
 * Receives the SUI-Id, or the complete SUI as JSON, on the UI thread.
 */
public interface PelreRexCallback {
    void callback(String sui);
}
