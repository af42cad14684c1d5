package com.minolio.xreflector;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Accessor interface.
 * It allows to access to class fields or getters/setter via get/set methods only,
 * without direct with java.lang.reflect.* then.
 * All application code should not import any java.lang.reflect members except Method.
 */
public interface Accessor
{
	/**
	 * Tells whether this accessor can only read, with no way to set a value.
	 */
	boolean isReadOnly();

	String getName();
	<T> T tryGet(Object obj);
	boolean trySet(Object obj, Object value);
	<T> T create(Object... initargs);
	<T> T tryCreate(Object... initargs);

	Class getClazz();

	Method getGetter();

	Method getSetter();

	Class getType();

	/**
	 * Converter's default guess uses this array as the guessed classes only when it holds exactly
	 * one class.
	 */
	Class[] getGeneric();

	<T> T get(Object obj) throws IllegalAccessException, InvocationTargetException;
	void set(Object obj, Object value) throws IllegalAccessException, InvocationTargetException;
}
