/*
 * Predicates on classes, fields and methods; Converter passes one to getAccessorsMap.
 */
package com.minolio.xreflector;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public interface AccessorFilter {
    boolean checkType(Class clazz);
    boolean checkField(Field field);
    boolean checkMethod(Method method);
}
