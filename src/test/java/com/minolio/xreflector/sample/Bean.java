/*
 * Sample class with a single public Helper field, used by tests.
 */
package com.minolio.xreflector.sample;

public class Bean {
    public Helper helper;
}
