package com.minolio.xreflector;

import java.lang.reflect.InvocationHandler;

/**
 * Invocation handler of a caller's proxy that tells ReflectionTools.toType which class the proxy
 * stands for.
 */
public interface ProxyHelper extends InvocationHandler
{
    Class forClass();
}
