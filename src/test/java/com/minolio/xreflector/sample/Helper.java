/*
 * Sample Runnable whose run method does nothing, referenced by Bean.
 */
package com.minolio.xreflector.sample;

public class Helper implements Runnable {
    public void run() {
    }
}
