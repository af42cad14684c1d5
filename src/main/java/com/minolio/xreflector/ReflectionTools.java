package com.minolio.xreflector;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Comprehensive reflection tools (mostly focused on getters and properties).
 * <br/>
 * It solves such tasks as:
 * <ul>
 *     <li>collect all the required reflection data such as top classes (includes inheritance and implementation model), methods and fields</li>
 *     <li>convert Type object to Class object</li>
 *     <li>extract generic types from a method's return type or a field type</li>
 *     <li>get collections of annotations</li>
 *     <li>create instances of classes and attributes encapsulated in Accessor objects</li>
 *     <li>advanced casting objects to Java-primitives, String, Date-like objects</li>
 *     <li>compare two objects/arrays/iterables</li>
 *     <li>compare methods</li>
 *     <li>evaluation of a setter or a getter name in Java-Bean style</li>
 *     <li>allows getting (and setting) properties and bound properties from object using mere string path.</li>
 * </ul> 
 * 
 * The class is intended to be a helper or an extension for common reflection tools provided by a Java SE.
 * 
 */
public class ReflectionTools
{
    // Primary option bits
    public static final long A_PUBLIC = 1; // public (unless protected or private)

    /**
     * Options are single bits combined with +, which equals | only while no bit is added twice.
     */
    public static final long A_PROTECTED = 2; // protected (unless private)

    public static final long A_PRIVATE = 4; // private (unless some than one of above)

    public static final long A_FIELD = 16; // get fields

    public static final long A_METHOD = 32; // get known method-based properties

    public static final long A_METHOD_LIKE_FIELD = 64; // include simple getters (i.e. no get-prefixes)

    public static final long A_GENERICS = 128; // generic types of property elements

    public static final long A_STATIC = 256; // process static fields and methods

    /**
     * Bit 16; only getAccessorsMap reads it.
     */
    public static final long A_CASE_INSENSITIVE = 65536; // maintain case insensitive field name map

    // Combined option sets
    public static final long A_PUBLIC_METHODS = A_PUBLIC + A_METHOD + A_GENERICS; // collect public known fields and methods

    /**
     * 161 + 64 = 225: public methods plus field-like methods such as size().
     */
    public static final long A_PUBLIC_METHODS_EXT = A_PUBLIC_METHODS + A_METHOD_LIKE_FIELD; // collect public known fields and methods

    /**
     * 1 + 16 + 128 = 145: fields only, no method scan.
     */
    public static final long A_PUBLIC_FIELDS = A_PUBLIC + A_FIELD + A_GENERICS; // collect public attributes only

    /**
     * Same value as A_PUBLIC_METHODS, 161.
     */
    public static final long A_DEFAULT = A_PUBLIC_METHODS; // collect public known fields and methods

    /**
     * 161 + 16 + 64 = 241: public fields, methods and field-like methods, with generics.
     */
    public static final long A_MAD = A_DEFAULT + A_FIELD + A_METHOD_LIKE_FIELD;

    /**
     * Bit 25, kept clear of the A_ bits so both fit in one options value; only getValue reads it.
     */
    public static final long EVAL_IGNORE_MISSING = 0x02000000; // evaluate expression ignoring missing objects (like complex.deeper.path.for.nothing)

    /**
     * Retrieves array of fields collection for given class or given class object
     * entirely for its super class inheritance chain.
     * Each field collection is a series of fields for sub-class, then it's parent
     * and so on.
     * 
     * @param master
     * @return
     */
    public static Field[][] fields(Class master)
    {
        // Declared fields of any access but this class only, followed by public fields including
        // inherited ones; static fields are dropped from both.
        Field[] declaredFields = master.getDeclaredFields();
        Field[] publicFields = master.getFields();

        List<Field> ffs = new ArrayList();
        for (Field[] fieldGroup : new Field[][] {declaredFields, publicFields})
        {
            for (Field f : fieldGroup)
            {
                if (!Modifier.isStatic(f.getModifiers()))
                {
                    ffs.add(f);
                }
            }
        }

        // Each row starts with one field visible on master; rows from superclasses are appended
        // below.
        Field[][] result = new Field[ffs.size()][];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = new Field[] {ffs.get(i)};
        }

        // Superclass rows are built recursively down to, but not including, Object, and each level
        // adds one leading slot.
        List<Field[]> missing = new ArrayList();
        if (master.getSuperclass() != null && Object.class != master.getSuperclass())
        {
            Field[][] sfs = fields(master.getSuperclass());
            for (Field[] fs : sfs)
            {
                boolean found = false;
                Field f = fs[0];
                if (f != null)
                {
                    for (int j = 0; j < result.length; j++)
                    {
                        Field[] rff = result[j];
                        if (rff[0] != null && rff[0].getName() == f.getName())
                        {
                            Field[] nfs = new Field[fs.length + 1];
                            nfs[0] = rff[0];
                            for (int i = 0; i < fs.length; i++)
                            {
                                nfs[i + 1] = fs[i];
                            }
                            result[j] = nfs;
                            found = true;
                            break;
                        }
                    }
                }

                // A superclass row whose first element is null is never matched by name, so it
                // always lands here.
                if (!found)
                {
                    missing.add(fs);
                }
            }
        }

        if (!missing.isEmpty())
        {
            int idx = result.length;
            result = Arrays.copyOf(result, result.length + missing.size());
            for (Field[] fs : missing)
            {
                // A row carried up from a superclass is shifted right by one with a null in front.
                // E.g. a private field declared two levels up arrives from the parent as [null, f]
                // and is stored here as [null, null, f]. The index of the first non-null element
                // is its depth below master.
                Field[] nfs = new Field[fs.length + 1];
                nfs[0] = null;
                for (int i = 0; i < fs.length; i++)
                {
                    nfs[i + 1] = fs[i];
                }
                result[idx++] = nfs;
            }
        }

        return result;
    }

    /**
     * Retrieves array of method collections for given class or given class object 
     * entirely for its super class inheritance chain.
     * Each method collection is a series of methods for sub-class, then it's parent
     * and so on.
     * 
     * @param master    Class to get info for
     * @return
     */
    public static Method[][] methods(Class master)
    {
        // composition holds master, its interfaces and its superclasses, each once.
        Collection<Class> composition = classes(master, null);

        Method[] ms = master.getMethods();
        // Keeps the order of classes() and drops the same inherited Method seen through several
        // supertypes.
        Set<Method> mms = new LinkedHashSet();
        for (Class cl : composition)
        {
            if (cl == master) continue;
            for (Method m : cl.getMethods())
            {
                if ((m.getModifiers() & Modifier.STATIC) == 0) // not static
                {
                    mms.add(m);
                }
            }
        }

        // One row per public method of master, inherited and static ones included. A static method
        // gets no partners, because isSameSignature rejects static methods.
        Method[][] result = new Method[ms.length][];

        int idxM = 0;
        for (Method m : ms)
        {
            int idx = 0;
            // A row holds at most one method per class in composition, plus m itself. A signature
            // is declared at most once per class, so composition.size() slots always suffice.
            Method[] mm = new Method[composition.size()];
            mm[idx++] = m;

            for (Method m2 : mms)
            {
                // Partners are same-signature public methods from supertypes, not declared by
                // master. When m is inherited, the same Method follows itself once, since its
                // declaring supertype also lists it.
                if (isSameSignature(m, m2) && !master.equals(m2.getDeclaringClass()))
                {
                    mm[idx++] = m2;
                }
            }

            // Trims to the slots used; element 0 is always the method as master exposes it.
            result[idxM++] = Arrays.copyOf(mm, idx);
        }

        return result;
    }

    /**
     * Collects list of methods with given modifiers.
     * 
     * @param master
     * @param modifiers
     * @return  List with methods; including private, static etc. with given modifiers 
     */
    public static Method[] methods(Class master, int modifiers)
    {
        // Result order: public methods, inherited ones included, then declared non-public ones.
        List<Method> ms = new ArrayList();

        // first include public methods
        for (Method m : master.getMethods())
        {
            ms.add(m);
        }

        // then include others
        for (Method m : master.getDeclaredMethods())
        {
            // Method.equals compares declaring class, name, parameter types and return type, so
            // public methods declared on master are not added twice.
            if (!ms.contains(m))
            {
                ms.add(m);
            }
        }

        // Filter by given modifiers
        for (Iterator<Method> it = ms.iterator(); it.hasNext();)
        {
            Method m = it.next();
            // A method is kept only if it has every bit in modifiers; 0 keeps all.
            if ((m.getModifiers() & modifiers) != modifiers)
            {
                it.remove();
            }
        }

        Method[] result = new Method[ms.size()];
        for (int i = 0; i < ms.size(); i++)
        {
            result[i] = ms.get(i);
        }

        return result;
    }

    /**
     * Retrieves collection of annotations for given method and given parameter index. 
     * 
     * @param parameter parameter index; -1 to get method annotations
     * @param m         method
     *
     * @return
     */
    public static Collection<Annotation> annotations(int parameter, Method... m)
    {
        // Annotations of all given methods are concatenated in order with duplicates kept; a null
        // array gives an empty list.
        List<Annotation> result = new ArrayList();
        if (m != null)
        {
            for (Method m2 : m)
            {
                if (parameter == -1)
                {
                    for (Annotation a : m2.getAnnotations())
                    {
                        result.add(a);
                    }
                }
                else
                {
                    Annotation[][] pas = m2.getParameterAnnotations();
                    // An index at or beyond a method's parameter count adds nothing for that
                    // method instead of failing.
                    if (parameter < pas.length)
                    {
                        for (Annotation a : pas[parameter])
                        {
                            result.add(a);
                        }
                    }
                }
            }
        }

        return result;
    }

    // Collect parent classes and interfaces
    // Collect all parent classes and parent's interfaces to all levels
    public static Collection<Class> classes(Class cl, Collection<Class> list)
    {
        // A fresh list is made on the first call; recursive calls share it.
        if (list == null)
        {
            list = new ArrayList();
        }

        // A class already in the list is skipped together with its ancestors, which stops repeated
        // walks through shared interfaces. A pre-filled list passed in therefore also hides the
        // ancestors of every class it holds.
        if (!list.contains(cl))
        {
            list.add(cl);

            Class[] clis = cl.getInterfaces();
            if (clis != null)
            {
                for (Class cli : clis)
                {
                    classes(cli, list);
                }
            }

            // Interfaces, primitives and Object have no superclass, so the walk ends there; an
            // interface argument does not bring in Object.
            if (cl.getSuperclass() != null)
            {
                classes(cl.getSuperclass(), list);
            }
        }

        return list;
    }

    /**
     * Retrieves interfaces of a class including parent classes.
     * @param cl
     * @return
     */
    public static Collection<Class> interfaces(Class cl)
    {
        List<Class> result = new ArrayList();

        // The order follows classes(): the class's own interfaces depth first, then those of each
        // superclass.
        Collection<Class> cls = ReflectionTools.classes(cl, null);
        for (Class c : cls)
        {
            if (c != null && c.isInterface())
            {
                if (!result.contains(c))
                {
                    result.add(c);
                }
            }
        }

        return result;
    }

    // Collect specific generic types for a particular class (generic) or field
    // Naive & non-reliable approach, may require more inspection or a whole new approach.
    public static Class[] generics(Class clazz, Type type)
    {
        // A raw class passed as its own type carries no type arguments, so null is returned.
        if (!type.equals(clazz))
        {
            ParameterizedType pt = (type instanceof ParameterizedType) ? (ParameterizedType) type : null;
            // Wildcards, arrays and plain classes other than clazz are not ParameterizedType and
            // also give null.
            if (pt == null)
            {
                return null;
            }

            Type rpt[] = ((Class) pt.getRawType()).getGenericInterfaces();
            for (int i = 0; i < rpt.length; i++)
            {
                if (rpt[i] instanceof ParameterizedType)
                {
                    rpt = ((ParameterizedType) rpt[i]).getActualTypeArguments();
                    break;
                }
            }

            Type apt[] = pt.getActualTypeArguments();
            // One slot per type argument; a slot stays null when its argument cannot be turned
            // into a class.
            Class[] result = new Class[apt.length];
            if (apt != null)
            {
                for (int i = 0; i < apt.length; i++)
                {
                    Type at = apt[i], ar = (rpt != null && rpt.length > i) ? rpt[i] : null;

                    try
                    {
                        // A nested parameterized argument yields only its raw class: Map<String,
                        // List<Integer>> gives [String, List].
                        if (at instanceof ParameterizedType)
                        {
                            result[i] = (Class) ((ParameterizedType) at).getRawType();
                        }
                        else
                        {
                            // Other arguments are loaded by type name through this class's own
                            // loader. Type variables, wildcards, arrays and classes that loader
                            // cannot see throw and are handled below.
                            result[i] = ReflectionTools.class.getClassLoader().loadClass(at.getTypeName());
                        }
                    }
                    catch (Throwable th)
                    {
                        if (at instanceof TypeVariable && at.getTypeName().indexOf('.') < 0)
                        {
                            TypeVariable tv = (TypeVariable) at;
                            Type[] tbs = tv.getBounds();
                            result[i] = (tbs != null && tbs.length > 0 && tbs[0] instanceof Class) ? (Class) tbs[0] : Object.class;
                        }
                    }
                }
            }

            return result;
        }

        return null;
    }

    /**
     * Extracts generic type information from either Class object (e.g. typeof(a)),
     * or Field object, or Method object (a getter or a setter), or any other object.
     * Returns array of Types.
     *
     * @param obj Class, Field, Method/getter, other object
     *
     * @return array of types.
     */
    public static Type[] generics(Object obj)
    {
        // Only the outer type arguments are returned. A field List<Map<K,V>> gives [Map<K,V>] as a
        // Type, not as a class.
        Type t = null;
        if (obj instanceof Field)
        {
            t = ((Field) obj).getGenericType();
        }
        else if (obj instanceof Method)
        {
            // A method without parameters is read by its return type, and a void method with one
            // parameter by that parameter. Any other method yields null.
            Method m = (Method) obj;

            // getter-type method
            if (m.getParameterTypes() == null || m.getParameterTypes().length == 0)
            {
                t = m.getGenericReturnType();
            }
            // setter-type method
            else if (m.getParameterTypes() != null && m.getParameterTypes().length == 1 && m.getReturnType().equals(void.class))
            {
                t = m.getGenericParameterTypes()[0];
            }
        }
        else if (obj instanceof Class)
        {
            t = (Class) obj;
        }
        else if (obj instanceof ParameterizedType)
        {
            t = (Type) obj;
        }
        else if (obj != null)
        {
            // A runtime class carries no type arguments, so this always ends as a one-element
            // array holding that class.
            t = obj.getClass();
        }

        if (t instanceof ParameterizedType)
        {
            return ((ParameterizedType) t).getActualTypeArguments();
        }
        else if (t != null)
        {
            return new Type[] {t};
        }

        // Reached for null input or an unsupported method shape.
        return null;
    }

    /**
     * Cast given object to given class. In addition to standard Java class cast magic (is-a),
     * this method includes some data conversion; i.e. collections to array, Long number to Date etc.
     * 
     * @param obj
     * @param cl
     * @param instanceClass array of allowed list implementations should List or Set cast is required for given object.
     * @param <T>
     * @return
     */
    public static <T> T tryCast(Object obj, Class cl, Class... instanceClass)
    {
        // Every failure gives null, which cannot be told apart from a converted null; e.g.
        // tryCast("abc", int.class) returns null.
        try
        {
            return cast(obj, cl, instanceClass);
        }
        catch (Throwable th)
        {
            return null;
        }
    }

    /**
     * Casts given value to a data type. It may be used with fields and methods alike.
     * Type is defined by interface/class or primitive type wraper (e.g. float for java
     * field and Float for a java class field).
     *
     * @param obj   value to cast
     * @param cl    class to cast value to
     * @param instanceClass     array of allowed list implementations should List or Set cast is required for given object.
     *
     * @return
     */
    public static <T> T cast(Object obj, Class cl, Class... instanceClass)
    {
        // This branch runs even for a null obj. Primitive, wrapper and Number targets are
        // converted by value, and the converted value comes back boxed.
        if (cl.isPrimitive() || Number.class.isAssignableFrom(cl) || Boolean.class == cl || Character.class == cl)
        {
            if (cl.equals(Boolean.TYPE) || cl.equals(Boolean.class))
            {
                // Strings go through Boolean.parseBoolean, so anything other than "true" in any
                // case is false.
                obj = obj == null ? Boolean.FALSE : obj instanceof Boolean ? ((Boolean) obj).booleanValue()
                    : obj instanceof String ? Boolean.parseBoolean((String) obj)
                    : ((Boolean.TYPE == cl) ? Boolean.FALSE : null).booleanValue();
            }
            else if (cl.equals(Character.TYPE) || cl.equals(Character.class))
            {
                // A string gives its first char, and an empty string throws. A number is narrowed
                // through int, e.g. 65 becomes 'A'.
                obj = (obj instanceof Character) ? ((Character) obj).charValue()
                    : (obj instanceof String) ? ((String) obj).charAt(0)
                    : (obj instanceof Number) ? (char) ((Number) obj).intValue()
                    : ((Character.TYPE == cl) ? Character.valueOf('\000') : null).charValue();
            }
            else if (cl.equals(Byte.TYPE) || cl.equals(Byte.class))
            {
                // Numbers keep only their low bits, e.g. 300 becomes 44 as a byte. Strings must
                // parse within byte range or throw NumberFormatException.
                obj = (obj instanceof Byte) ? ((Byte) obj).byteValue()
                    : (obj instanceof String) ? Byte.parseByte((String) obj)
                    : obj instanceof Number ? ((Number) obj).byteValue()
                    : ((Byte.TYPE == cl) ? Byte.valueOf((byte) 0) : null).byteValue();
            }
            else if (cl.equals(Short.TYPE) || cl.equals(Short.class))
            {
                obj = (obj instanceof Short) ? ((Short) obj).shortValue()
                    : (obj instanceof String) ? Short.parseShort((String) obj)
                    : (obj instanceof Number) ? ((Number) obj).shortValue()
                    : ((Short.TYPE == cl) ? Short.valueOf((short) 0) : null).shortValue();
            }
            else if (cl.equals(Integer.TYPE) || cl.equals(Integer.class))
            {
                // Fractions are cut toward zero, e.g. 2.9 becomes 2. Out-of-range strings throw
                // NumberFormatException.
                obj = (obj instanceof Integer) ? ((Integer) obj).intValue()
                    : (obj instanceof String) ? Integer.parseInt((String) obj)
                    : (obj instanceof Number) ? ((Number) obj).intValue()
                    : ((Integer.TYPE == cl) ? Integer.valueOf(0) : null).intValue();
            }
            else if (cl.equals(Long.TYPE) || cl.equals(Long.class))
            {
                obj = (obj instanceof Long) ? ((Long) obj).longValue()
                    : (obj instanceof String) ? Long.parseLong((String) obj)
                    : (obj instanceof Number) ? ((Number) obj).longValue()
                    : ((Long.TYPE == cl) ? Long.valueOf(0L) : null).longValue();
            }
            else if (cl.equals(Float.TYPE) || cl.equals(Float.class))
            {
                obj = (obj instanceof Float) ? ((Float) obj).floatValue()
                    : (obj instanceof String) ? Float.parseFloat((String) obj)
                    : (obj instanceof Number) ? ((Number) obj).floatValue()
                    : ((Float.TYPE == cl) ? Float.valueOf(0f) : null).floatValue();
            }
            else if (cl.equals(Double.TYPE) || cl.equals(Double.class))
            {
                obj = (obj instanceof Double) ? ((Double) obj).doubleValue()
                    : (obj instanceof String) ? Double.parseDouble((String) obj)
                    : (obj instanceof Number) ? ((Number) obj).doubleValue()
                    : ((Double.TYPE == cl) ? Double.valueOf(0l) : null).doubleValue();
            }
            else if (cl.equals(BigDecimal.class))
            {
                // Strings and numbers pass through double, so only about 15 to 17 significant
                // digits survive; "12345678901234567890" does not come back exactly.
                obj = (obj instanceof BigDecimal) ? (BigDecimal) obj
                    : (obj instanceof String) ? BigDecimal.valueOf(Double.parseDouble((String) obj))
                    : (obj instanceof Number) ? BigDecimal.valueOf(((Number) obj).doubleValue())
                    : null;
            }
            else if (cl.equals(BigInteger.class))
            {
                // Strings must fit in a long or throw. Numbers go through longValue, so fractions
                // are cut and larger BigDecimal values wrap.
                obj = (obj instanceof BigInteger) ? (BigInteger) obj
                    : (obj instanceof String) ? BigInteger.valueOf(Long.parseLong((String) obj))
                    : (obj instanceof Number) ? BigInteger.valueOf(((Number) obj).longValue())
                    : null;
            }
        }
        else if (obj != null && !cl.isAssignableFrom(obj.getClass()))
        {
            // Reached only for a non-null value that is not already an instance of cl; otherwise
            // obj is returned unchanged.
            if (String.class == cl)
            {
                obj = obj.toString();
            }
            else if (Date.class.isAssignableFrom(cl))
            {
                // construct a Date-like object from a number, Date or Calendar
                Long time = (obj instanceof Number) ? ((Number) obj).longValue() : null;
                // For other source types time stays null, and obj is returned unconverted.
                if (time == null)
                {
                    if (obj instanceof Date)
                    {
                        time = ((Date) obj).getTime();
                    }
                    else if (obj instanceof Calendar)
                    {
                        time = ((Calendar) obj).getTimeInMillis();
                    }
                }

                if (time != null)
                {
                    try
                    {
                        // The target needs a public constructor taking a long, as Date and
                        // java.sql.Timestamp have. Any failure is reported as
                        // InvalidParameterException.
                        Constructor c = cl.getConstructor(long.class);
                        obj = c.newInstance(time);
                    }
                    catch (Throwable th)
                    {
                        throw new InvalidParameterException("Failed to instantiate Date-like object for " + cl + "(" + time + "): " + th);
                    }
                }
            }
            else if (obj instanceof Collection && Enumeration.class.isAssignableFrom(cl))
            {
                // grab collection enumerator
                obj = Collections.enumeration((Collection) obj);
            }
            else if (obj instanceof Collection && cl.isArray())
            {
                // try to copy to an array
                Collection c = (Collection) obj;

                // Elements are cast one by one to the component type. Array.set unboxes for
                // primitive arrays, so a List of Integer can fill an int[].
                Class ct = cl.getComponentType();
                Object a = Array.newInstance(ct, c.size());

                int idx = 0;
                for (Object o : c)
                {
                    Array.set(a, idx++, cast(o, ct, instanceClass));
                }

                obj = a;
            }
            else if (obj != null && obj.getClass().isArray() && Collection.class.isAssignableFrom(cl))
            {
                // For an interface target the first instantiable Collection class in instanceClass
                // is used, then ArrayList for List and HashSet for Set. Any other interface, or a
                // class without an accessible no-arg constructor, leaves the array as it is.
                Collection c = null;
                if (cl.isInterface())
                {
                    if (instanceClass != null)
                    {
                        for (Class ic : instanceClass)
                        {
                            try
                            {
                                if (Collection.class.isAssignableFrom(ic))
                                {
                                    c = (Collection) ic.newInstance();
                                }
                                if (c != null) break;
                            }
                            catch (Throwable e)
                            {}
                        }
                    }

                    if (c == null)
                    {
                        if (List.class.isAssignableFrom(cl))
                        {
                            c = new ArrayList();
                        }
                        else if (Set.class.isAssignableFrom(cl))
                        {
                            c = new HashSet();
                        }
                    }
                }
                else
                {
                    try
                    {
                        c = (Collection) cl.newInstance();
                    }
                    catch (Throwable e)
                    {}
                }

                if (c != null)
                {
                    for (int i = 0; i < Array.getLength(obj); i++)
                    {
                        // Elements are added unconverted; Array.get boxes primitive elements.
                        c.add(Array.get(obj, i));
                    }

                    obj = c;
                }
            }
        }

        // The unchecked cast checks nothing here; a wrong T fails at the caller's assignment with
        // ClassCastException.
        return (T) obj;
    }

    /**
     * A safe version of compare method.
     * @param a
     * @param b
     * @param castStructure
     * @param castValue
     * @return
     */
    public static Integer tryCompare(Object a, Object b, boolean castStructure, boolean castValue)
    {
        // null means the values could not be compared, which is not the same as 0; every exception
        // maps to null.
        try
        {
            return compare(a, b, castStructure, castValue);
        }
        catch (ClassCastException ccex)
        {
            return null;
        }
        catch (Throwable th)
        {
            return null;
        }
    }

    /**
     * Compares two objects. If a is less then b the method returns less, than 0;
     * if a is bigger than b the method returns more than 0, if a equals to b then 0 is returned. 
     * <br/>
     * If either object is Comparable, it is compared with the other one; with castValue = true the other
     * object is first cast to the class of the Comparable one, and if the cast fails the Comparable object
     * is considered the lesser one.
     * <br/>
     * Arrays and iterables are compared item by item (with castStructure an array may be compared to an iterable);
     * structures that may not be matched cause an exception. Other objects are ordered by their identity hash codes.
     * <br/>
     * Note, if both iterables are collections, it will check if their sizes match prior iterating them.
     * 
     * @param a
     * @param b
     * @param castStructure     if objects that may not be compared directly
     *                          e.g. if a is an array and b is a list of the same length, we can compare all
     *                          values in array with all values in list
     * @param castValue         cast the other value to the class of the Comparable one before comparing
     * 
     * @return
     */
    static public int compare(Object a, Object b, boolean castStructure, boolean castValue)
    {
        // Order of rules: null is less than non-null and two nulls are equal; then Comparable,
        // then arrays and iterables, then identity.
        if (a != null && b != null)
        {
            if (a instanceof Comparable)
            {
                // The left Comparable wins even when b is also Comparable. Without castValue,
                // compareTo gets b as is and may throw ClassCastException, e.g. for an Integer
                // against a String.
                b = castValue ? tryCast(b, a.getClass()) : b;
                if (b == null) return -1; // b could not be cast
                return ((Comparable) a).compareTo(b);
            }
            else if (b instanceof Comparable)
            {
                a = castValue ? tryCast(a, b.getClass()) : a;
                if (a == null) return 1; // a could not be cast
                return -((Comparable) b).compareTo(a);
            }
            else if (a.getClass().isArray() || b.getClass().isArray() || a instanceof Iterable || b instanceof Iterable)
            {
                int ac, bc; // if the objects are collections, their length may be used instead comparison over iterator
                // Sizes are compared before contents, so a shorter structure is always less: [9]
                // is less than [1, 2].
                if (a.getClass().isArray() || b.getClass().isArray())
                {
                    ac = a.getClass().isArray() ? Array.getLength(a) : -1;
                    bc = b.getClass().isArray() ? Array.getLength(b) : -1;

                    if (ac == -1 || bc == -1) // different type, compare via iterator
                    {
                        if (ac != -1 && castStructure)
                        {
                            // An array meets a non-array here. The non-array side must itself be
                            // Iterable, otherwise the cast to Iterable throws ClassCastException,
                            // which tryCompare maps to null. tryCast cannot turn other objects
                            // into an Iterable, because its collection branch needs a Collection
                            // target.
                            Iterable bit = (b instanceof Iterable) ? (Iterable) b : (Iterable) tryCast(b, Iterable.class, ArrayList.class);
                            if (bit instanceof Collection)
                            {
                                bc = ((Collection) bit).size();
                                if (ac > bc) return 1;
                                if (ac < bc) return -1;
                            }

                            // When the iterable is not a Collection its length is unknown. Items
                            // are compared first, and length decides only when one side runs out:
                            // array [1, 2] against an iterable of 1, 2, 3 gives -1.
                            Iterator bi = bit.iterator();
                            for (int i = 0; i < ac; i++)
                            {
                                if (bi.hasNext())
                                {
                                    int c = compare(Array.get(a, i), bi.next(), castStructure, castValue);
                                    if (c != 0) return c;
                                }
                                else
                                {
                                    return 1; // b has fewer items
                                }
                            }
                            return bi.hasNext() ? -1 : 0; // b has more items, or both are equal
                        }
                        else if (castStructure)
                        {
                            Iterable ait = (a instanceof Iterable) ? (Iterable) a : (Iterable) tryCast(a, Iterable.class, ArrayList.class);
                            if (ait instanceof Collection)
                            {
                                ac = ((Collection) ait).size();
                                if (ac > bc) return 1;
                                if (ac < bc) return -1;
                            }

                            Iterator ai = ait.iterator();
                            for (int i = 0; i < bc; i++)
                            {
                                if (ai.hasNext())
                                {
                                    int c = compare(ai.next(), Array.get(b, i), castStructure, castValue);
                                    if (c != 0) return c;
                                }
                                else
                                {
                                    return -1; // a has fewer items
                                }
                            }
                            return ai.hasNext() ? 1 : 0; // a has more items than b
                        }
                        else
                        {
                            throw new InvalidParameterException("Cannot compare unmatching structures: " + a.getClass().getName() + " and " + b.getClass().getName());
                        }
                    }
                    else
                    {
                        // Two arrays: the longer is greater; at equal length, elements are
                        // compared in order, recursing with the same flags.
                        if (ac > bc) return 1;
                        if (ac < bc) return -1;
                        for (int i = 0; i < ac; i++)
                        {
                            int c = compare(Array.get(a, i), Array.get(b, i), castStructure, castValue);
                            if (c != 0) return c;
                        }
                        return 0;
                    }
                }
                else // a or b is an instance of Iterable
                {
                    // The same length-first rule applies when both sides are Collections;
                    // otherwise items decide first and a proper prefix is less. A side that is not
                    // Iterable makes the cast throw ClassCastException.
                    Iterable ac2 = (a instanceof Iterable) ? (Iterable) a : (Iterable) tryCast(a, Iterable.class);
                    Iterable bc2 = (b instanceof Iterable) ? (Iterable) b : (Iterable) tryCast(b, Iterable.class);

                    if (ac2 instanceof Collection && bc2 instanceof Collection)
                    {
                        if (((Collection) ac2).size() > ((Collection) bc2).size()) return 1;
                        if (((Collection) ac2).size() < ((Collection) bc2).size()) return -1;
                    }

                    Iterator itA = ac2.iterator(), itB = bc2.iterator();
                    while (itA.hasNext())
                    {
                        Object ia = itA.next();
                        if (itB.hasNext())
                        {
                            Object ib = itB.next();
                            int c = compare(ia, ib, castStructure, castValue);
                            if (c != 0) return c;
                        }
                        else
                        {
                            return 1; // b is less by length
                        }
                    }
                    return itB.hasNext() ? -1 : 0; // b is longer or both are same
                }
            }

            // Objects without a natural order are ordered by identity hash code. The order is
            // stable for the same two instances in one run, but two distinct equal objects almost
            // never compare as 0.
            return Integer.valueOf(System.identityHashCode(a)).compareTo(Integer.valueOf(System.identityHashCode(b)));
        }
        else if (a == b)
        {
            return 0;
        }
        else
        {
            // Exactly one side is null here.
            return (a == null) ? -1 : 1;
        }
    }

    /**
     * Return types must be equal, so an override with a covariant return type does not match its
     * parent. Static methods never match, and declaring classes are not compared.
     */
    public static boolean isSameSignature(Method m1, Method m2)
    {
        if (m1 != null && m2 != null)
        {
            if (m1.getName().equals(m2.getName()))
            {
                if ((m1.getModifiers() & Modifier.STATIC) == 0 && (m2.getModifiers() & Modifier.STATIC) == 0) // must be not static
                {
                    if (m1.getReturnType().equals(m2.getReturnType()))
                    {
                        Class[] p1 = m1.getParameterTypes(), p2 = m2.getParameterTypes();
                        if (p1.length == p2.length)
                        {
                            for (int i = 0; i < p1.length; i++)
                            {
                                if (!p1[i].equals(p2[i]))
                                {
                                    return false;
                                }
                            }

                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    // Checks either two lists are same and may be used as a series of arguments to each other
    public static boolean isParametersListMatching(Class[] parameterTypes, Object... parameters)
    {
        // null and empty lists count as the same, so a no-arg constructor matches both create(cl)
        // and create(cl, (Object[]) null).
        boolean hasPTs = (parameterTypes != null && parameterTypes.length > 0), hasPs = (parameters != null && parameters.length > 0);

        if (!hasPTs && !hasPs)
        {
            return true;
        }
        if (hasPTs != hasPs)
        {
            return false;
        }
        if (parameterTypes.length != parameters.length)
        {
            return false;
        }

        for (int i = 0; i < parameterTypes.length; i++)
        {
            Class cl = parameterTypes[i];

            // A null argument fits any non-primitive parameter.
            if (parameters[i] == null)
            {
                if (cl.isPrimitive())
                {
                    return false;
                }
            }
            else
            {
                if (!cl.isAssignableFrom(parameters[i].getClass()))
                {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Collects accessors mapped by name (upper-cased names with A_CASE_INSENSITIVE).
     *
     * @param obj
     * @param options
     * @param filter
     * @return
     */
    public Map<String, Accessor> getAccessorsMap(Object obj, long options, AccessorFilter filter)
    {
        // Insertion order follows getAccessors. With A_CASE_INSENSITIVE, names that differ only in
        // case collide: the later accessor replaces the value and the first key position is kept.
        // toUpperCase uses the default locale.
        Map<String, Accessor> result = new LinkedHashMap();

        // Map result
        List<Accessor> list = getAccessors(obj, options, filter);

        boolean upcase = (options & A_CASE_INSENSITIVE) != 0;
        for (Accessor accessor : list)
        {
            result.put(upcase ? accessor.getName().toUpperCase() : accessor.getName(), accessor);
        }

        return result;
    }

    /**
     * Collects getters and setters (both or individually, with corresponding paired with gets Field) for given class.
     * Type is detected either by class or by Type of object.
     *
     * @param obj       either Class or an object (in case of bound getters or binding ObjectObserver/Filter)
     * @param options   configuration options
     *
     * @return          Accessors for given class 
     */
    public List<Accessor> getAccessors(Object obj, long options)
    {
        return getAccessors(obj, options, null);
    }

    /**
     * Collect getters and setters (both or individualy, with corresponding gets Field) for given class.
     * Filters getters and setters for security.
     * <br/>
     * Type is detected either by class or by Type of object.
     *
     * @param obj       either Class or an object (in case of bound getters or binding ObjectObserver/Filter)
     * @param options   configuration options A_*
     * @param filter    filter to choose appropriate fields, types etc
     *
     * @return          Accessors for given class 
     */
    public List<Accessor> getAccessors(Object obj, long options, AccessorFilter filter)
    {
        List<Accessor> result = new ArrayList();

        // The default filter drops methods declared on Object, such as getClass.
        if (filter == null)
        {
            filter = new BasicAccessorFilter();
        }

        // obj must not be null. A Class is used as is, anything else by its runtime class.
        Class clazz = (obj instanceof Class) ? (Class) obj : obj.getClass();

        // A_METHOD_LIKE_FIELD alone also turns on method scanning.
        boolean tryMethods = (options & (A_METHOD | A_METHOD_LIKE_FIELD)) != 0, enableFieldLikeMethods = (options & A_METHOD_LIKE_FIELD) != 0, tryFields = (options & A_FIELD) != 0, tryGenerics = (options & A_GENERICS) != 0, tryStatic = (options & A_STATIC) != 0;

        // Access options become Modifier bits to match accessModifiers. With no access option the
        // mask is 0 and no member passes.
        int modifiers = 0;
        if ((options & A_PUBLIC) != 0)
        {
            modifiers |= Modifier.PUBLIC;
        }
        if ((options & A_PROTECTED) != 0)
        {
            modifiers |= Modifier.PROTECTED;
        }
        if ((options & A_PRIVATE) != 0)
        {
            modifiers |= Modifier.PRIVATE;
        }

        // Methods are scanned before fields, so a field can join the accessor made from its getter
        // and setter.
        Method[] methods = tryMethods ? methods(clazz, 0) : null;
        Field[][] fields = tryFields ? fields(clazz) : null;

        // Iterate methods and find getName and setName candidates
        Set<String> processedProperties = new HashSet();
        Set<Method> processedMethods = new HashSet();
        Map<String, AccessorImpl> mappedAccessors = new HashMap();

        if (tryMethods && methods != null && methods.length > 0)
        {
            for (Method m : methods)
            {
                // A method passes only if it is visible under the access mask, is non-static
                // unless A_STATIC is set, has not yet been used as the opposite of an earlier
                // method, and is accepted by the filter.
                if ((accessModifiers(m) & modifiers) != 0 && (!Modifier.isStatic(m.getModifiers()) || tryStatic) && !processedMethods.contains(m)
                    && filter.checkMethod(m))
                {
                    String n = getterOrSetterName(m);

                    // Methods whose derived name equals their own name, such as size() or
                    // hashCode(), are field-like and are taken only with A_METHOD_LIKE_FIELD.
                    if (n != null && !processedProperties.contains(n) && (!m.getName().equals(n) || enableFieldLikeMethods)) // composed name and not just a get or set
                    {
                        processedMethods.add(m);

                        boolean isSetter = canBeSetter(m), isGetter = canBeGetter(m);
                        if (isSetter || isGetter)
                        {
                            Class mType = isSetter ? m.getParameterTypes()[0] : m.getReturnType();
                            if (filter.checkType(mType))
                            {
                                boolean success = false;

                                // n is claimed before the opposite method is searched. Any later
                                // method with the same property name, an unpaired opposite
                                // included, is skipped by this loop, so the first method in
                                // methods order decides the property.
                                processedProperties.add(n);

                                // Opposite method should also be of callable type (setter if this is getter, getter if this is setter)
                                boolean needSetter = !isSetter && isGetter;

                                // Find opposite method
                                for (Method m2 : methods)
                                {
                                    if ((accessModifiers(m2) & modifiers) != 0 && (!Modifier.isStatic(m2.getModifiers()) || tryStatic)
                                        && !processedMethods.contains(m2) && filter.checkMethod(m2))
                                    {
                                        String n2 = getterOrSetterName(m2);
                                        if (n2 != null && n2.equals(n))
                                        {
                                            boolean isNeeded = needSetter ? canBeSetter(m2) : canBeGetter(m2);

                                            if (isNeeded)
                                            {
                                                Method getter = needSetter ? m : m2, setter = needSetter ? m2 : m;

                                                Class m2Type = m.equals(setter) ? getter.getReturnType() : setter.getParameterTypes()[0];
                                                // The two types only need to be related in one
                                                // direction: a getter returning List pairs with a
                                                // setter taking ArrayList, and the reverse pairs
                                                // too. mType belongs to m, m2Type to the other
                                                // method.
                                                if (filter.checkType(m2Type) && (mType.isAssignableFrom(m2Type) || m2Type.isAssignableFrom(mType)))
                                                {
                                                    AccessorImpl acc = new AccessorImpl(clazz, null, getter, setter, (tryGenerics ? generics(getter.getClass(), getter.getGenericReturnType()) : null));
                                                    // The pair is kept only when the accessor's own name
                                                    // equals n. That name comes from
                                                    // defaultGetterOrSetterName, setter first.
                                                    // getterOrSetterName can be overridden, so a
                                                    // subclass that names methods differently loses the
                                                    // pair here and falls through to the single-method
                                                    // branch. The opposite method is then skipped later,
                                                    // because n is already in processedProperties.
                                                    if (n.equals(acc.getName()))
                                                    {
                                                        processedMethods.add(m2);
                                                        result.add(acc);
                                                        mappedAccessors.put(n, acc);
                                                        success = true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                if (!success) // OK if it's a single method whether getter or setter
                                {
                                    Class[] gts = (isGetter ?
                                        (tryGenerics ? generics(m.getClass(), m.getGenericReturnType()) : null) :
                                        (tryGenerics && isSetter ? generics(m.getClass(), m.getGenericParameterTypes()[0]) : null));

                                    AccessorImpl acc = new AccessorImpl(clazz, null, isGetter ? m : null, isSetter ? m : null, gts);
                                    if (acc.getName() != null)
                                    {
                                        result.add(acc);
                                        mappedAccessors.put(n, acc);
                                        success = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        if (tryFields && fields != null && fields.length > 0)
        {
            // If found field is not present in the list of methods, add as is
            for (Field[] fs : fields)
            {
                // Only the first element of each row, the field visible on clazz itself, is used.
                // Rows that start with null are skipped, so private and protected fields declared
                // in superclasses are not reported.
                Field f = fs[0];
                if (f != null && (accessModifiers(f) & modifiers) != 0 && (!Modifier.isStatic(f.getModifiers()) || tryStatic) && filter.checkField(f) && filter.checkType(f.getType()))
                {
                    String n = f.getName();
                    AccessorImpl acc = mappedAccessors.get(n);

                    // A field joins the accessor that methods already produced under the same name
                    // instead of producing a second one.
                    if (acc != null)
                    {
                        if (acc.getField() == null)
                        {
                            // The field is attached only if the getter can return the field's type
                            // and the setter's argument can be stored in it. E.g. a getter
                            // returning Number accepts an Integer field, but a getter returning
                            // Integer does not accept a Number field. If either check fails, the
                            // accessor keeps its methods and gets no field.
                            boolean getterCompatible = (acc.getGetter() == null || (acc.getGetter() != null && acc.getGetter().getReturnType().isAssignableFrom(f.getType())));
                            boolean setterCompatible = (acc.getSetter() == null || (acc.getSetter() != null && f.getType().isAssignableFrom(acc.getSetter().getParameterTypes()[0])));

                            if (getterCompatible && setterCompatible)
                            {
                                acc.setField(f);
                                // Generics read from the field replace those taken from the
                                // getter.
                                if (tryGenerics)
                                {
                                    acc.setGeneric(generics(f.getType(), f.getGenericType()));
                                }
                            }
                        }
                    }
                    else
                    {
                        // A field with no matching method accessor; its own name becomes the
                        // property name.
                        acc = new AccessorImpl(clazz, f, null, null, (tryGenerics ? generics(f.getType(), f.getGenericType()) : null));
                        processedProperties.add(n);
                        result.add(acc);
                        mappedAccessors.put(n, acc);
                    }
                }
            }
        }

        return result;
    }

    static long accessModifiers(Field f)
    {
        return accessModifiers(f.getModifiers());
    }

    static long accessModifiers(Method m)
    {
        return accessModifiers(m.getModifiers());
    }

    /**
     * Maps raw Modifier bits onto a three-bit access mask. Bits 1, 2 and 4 are Modifier.PUBLIC,
     * PRIVATE and PROTECTED. Callers test the result against masks built from those same Modifier
     * constants, not against the A_ option values. A member with none of the three bits, i.e.
     * package-private, becomes 4, so it passes whenever protected access is asked for.
     */
    static long accessModifiers(long accessModifiers)
    {
        long l = accessModifiers & (Modifier.PUBLIC | Modifier.PRIVATE | Modifier.PROTECTED);
        return (l == 0) ? Modifier.PROTECTED : l; // package-private members count as protected
    }

    /**
     * Any non-void method without parameters qualifies, whatever its name, e.g. toString() or
     * size().
     */
    public static boolean canBeGetter(Method m)
    {
        return m.getParameterTypes().length == 0 && !"void".equals(m.getReturnType().getName());
    }

    /**
     * Exactly one parameter and a void return; setters that return this do not qualify.
     */
    public static boolean canBeSetter(Method m)
    {
        return m.getParameterTypes().length == 1 && "void".equals(m.getReturnType().getName());
    }

    /**
     * Naming hook used only by getAccessors; AccessorImpl names still come from
     * defaultGetterOrSetterName.
     */
    public String getterOrSetterName(Method m)
    {
        return defaultGetterOrSetterName(m);
    }

    /**
     * Returns null for methods that are neither getter- nor setter-shaped. E.g. getFooBar gives
     * fooBar, isActive gives active, setX gives x; a name without a prefix is kept as is.
     */
    public static String defaultGetterOrSetterName(Method m)
    {
        String result = null;

        if (canBeGetter(m))
        {
            String n = m.getName();
            // The prefix test is case-sensitive, ignores the letter that follows, and applies to
            // any return type. A method named issue therefore gives sue.
            if (n.startsWith("get") || n.startsWith("is"))
            {
                n = n.substring(n.startsWith("is") ? 2 : 3);
                n = n.isEmpty() ? n : n.substring(0, 1).toLowerCase() + n.substring(1);
            }

            result = n;
        }
        else if (canBeSetter(m))
        {
            String n = m.getName();
            if (n.startsWith("set"))
            {
                n = n.substring(3);
                n = n.isEmpty() ? n : n.substring(0, 1).toLowerCase() + n.substring(1);
            }

            result = n;
        }

        if (result != null && result.trim().isEmpty())
        {
            result = null;
        }

        return result;
    }

    /**
     * Converts object to corresponding Java class:
     * <ul>
     *     <li>return provided class object</li>
     *     <li>return class of a real object</li>
     *     <li>if object is a Proxy (dynamically created class FooProxy), return object's is-a class.</li>
     * </ul>
     *
     * @param obj   class of object, proxy or an object
     *
     * @return  corresponding Class object.
     */
    public static Class toType(Object obj)
    {
        if (obj instanceof Class) return (Class) obj; // obvious
        // Proxy classes extend java.lang.reflect.Proxy, which holds the handler in "h".
        // getDeclaredField does not see inherited fields, so the lookup goes one level up.
        if (obj instanceof Proxy)
        {
            // Read the proxy's invocation handler from its "h" field
            try
            {
                Field f = obj.getClass().getSuperclass().getDeclaredField("h");
                f.setAccessible(true);
                InvocationHandler ih = (InvocationHandler) f.get(obj);
                // Only a ProxyHelper handler reports a class. Any other proxy, or a failure to
                // read the field, gives null.
                if (!(ih instanceof ProxyHelper)) return null;

                return ((ProxyHelper) ih).forClass();
            }
            catch (Throwable th)
            {
                // stay silent
            }
            return null;
        }

        // null gives null.
        return (obj != null) ? obj.getClass() : null;
    }

    /**
     * Create a data object suit with provided accessor
     *
     * @param accessor  accessor to create data object equal to accessor data type
     *
     * @param <T>   data object of accessor's data type
     *
     * @return  accessor's data type instance.
     */
    public static <T> T create(Accessor accessor, Object... parameters)
    {
        if (accessor == null || accessor.getClazz() == null)
        {
            throw new InvalidParameterException("Either accessor or related data type is undefined.");
        }

        Class cl = null;
        // With exactly one generic type, the element type is built, not the property type: an
        // accessor for List<Item> creates an Item. With zero or several generic types, e.g. a Map,
        // the declared type is used.
        if (accessor.getGeneric() != null && accessor.getGeneric().length == 1)
        {
            cl = accessor.getGeneric()[0];
        }
        else
        {
            cl = accessor.getType();
        }

        // Every failure, a missing constructor included, comes back as a RuntimeException naming
        // the accessor.
        try
        {
            return create(cl, parameters);
        }
        catch (Exception ex)
        {
            throw new RuntimeException("Failed to create object instance for accessor (" + accessor.getName() + "): " + ex, ex);
        }
    }

    /**
     * Create an instance of provided data type.
     *
     * @param cl    class to create object of
     *
     * @param <T>   data type
     *
     * @return  data type instance.
     *
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    public static <T> T create(Class cl, Object... parameters) throws InstantiationException, IllegalAccessException, InvocationTargetException
    {
        // Object.class yields null instead of a bare Object.
        if (Object.class.equals(cl)) // not applicable
        {
            return null;
        }

        if (cl != null)
        {
            Constructor constructor = null;
            // The first public constructor that accepts the arguments wins. getConstructors
            // returns them in no fixed order, so with several matches the choice is not fixed.
            for (Constructor c : cl.getConstructors())
            {
                if (Modifier.isPublic(c.getModifiers()) && isParametersListMatching(c.getParameterTypes(), parameters))
                {
                    constructor = c;
                    break;
                }
            }

            if (constructor != null)
            {
                // Exceptions thrown by the constructor arrive wrapped in
                // InvocationTargetException.
                return (T) constructor.newInstance(parameters);
            }
            else
            {
                throw new InvalidParameterException("No matching constructor found for class " + cl + ".");
            }
        }
        else
        {
            throw new InvalidParameterException("Data type (class) is undefined.");
        }
    }

    /**
     * Resolves a dotted path down to the object that owns the last name and binds an accessor to
     * it. Returns null if a step yields null or fails, or if the last name matches no member. No
     * AccessorFilter is applied here, so methods declared on Object are found too.
     */
    public static BoundAccessor getBoundAccessor(Object object, String property, long options)
    {
        boolean tryMethods = (options & (A_METHOD | A_METHOD_LIKE_FIELD)) != 0, enableFieldLikeMethods = (options & A_METHOD_LIKE_FIELD) != 0,
            tryFields = (options & A_FIELD) != 0, tryGenerics = (options & A_GENERICS) != 0, tryStatic = (options & A_STATIC) != 0;

        int modifiers = 0;
        if ((options & A_PUBLIC) != 0)
        {
            modifiers |= Modifier.PUBLIC;
        }
        if ((options & A_PROTECTED) != 0)
        {
            modifiers |= Modifier.PROTECTED;
        }
        if ((options & A_PRIVATE) != 0)
        {
            modifiers |= Modifier.PRIVATE;
        }

        BoundAccessor result = null;

        Iterator<Path.PathItem> it = Path.parse(property.replace(".", "/")).iterable().iterator();
        Method getter = null, setter = null;
        Field field = null;

        Object obj = object;
        // The walk stops as soon as a step yields null, leaving result null.
        while (obj != null && it.hasNext())
        {
            Path.PathItem pi = it.next();

            Class clazz = obj.getClass();

            Method[] methods = tryMethods ? methods(clazz, 0) : null;
            Field[][] fields = tryFields ? fields(clazz) : null;

            // A later getter or setter with the same name replaces an earlier one; the scan stops
            // once both are known.
            if (tryMethods && methods != null && methods.length > 0)
            {
                for (Method m : methods)
                {
                    if ((accessModifiers(m) & modifiers) != 0 && (!Modifier.isStatic(m.getModifiers()) || tryStatic))
                    {
                        String n = defaultGetterOrSetterName(m);

                        if (n != null && (!m.getName().equals(n) || enableFieldLikeMethods)
                            && pi.name.equals(n))
                            // composed name and not just a get or set
                        {
                            if (canBeGetter(m))
                            {
                                getter = m;
                            }
                            else
                            {
                                setter = m;
                            }

                            if (getter != null && setter != null)
                            {
                                break;
                            }
                        }
                    }
                }
            }

            if (tryFields && fields != null && fields.length > 0)
            {
                for (Field[] fs : fields)
                {
                    Field f = fs[0];
                    if (f != null && (accessModifiers(f) & modifiers) != 0 && (!Modifier.isStatic(f.getModifiers()) || tryStatic))
                    {
                        String n = f.getName();

                        if (pi.name.equals(n))
                        {
                            field = f;
                            break;
                        }
                    }
                }
            }

            // Every step but the last moves obj one level down; the last step only records
            // members.
            if (it.hasNext())
            {
                try
                {
                    // A field wins over a getter when both exist.
                    if (field != null)
                    {
                        obj = field.get(obj);
                    }
                    else if (getter != null)
                    {
                        obj = getter.invoke(obj);
                    }

                    // An index selects a Map entry by key, or a List or array element by a
                    // non-negative integer. An index that does not parse or is out of range leaves
                    // obj unchanged.
                    if (pi.index != null)
                    {
                        if (obj instanceof Map)
                        {
                            obj = ((Map) obj).get(pi.index);
                        }
                        else
                        {
                            Integer idx = null;
                            try
                            {
                                idx = Integer.parseInt(pi.index);
                            }
                            catch (Throwable th)
                            {
                            }

                            if (idx != null && idx >= 0)
                            {
                                if (obj instanceof List)
                                {
                                    List lst = (List) obj;
                                    if (idx < lst.size())
                                    {
                                        obj = lst.get(idx);
                                    }
                                }
                                else if (obj != null && obj.getClass().isArray())
                                {
                                    if (idx < Array.getLength(obj))
                                    {
                                        obj = Array.get(obj, idx);
                                    }
                                }
                            }
                        }
                    }
                }
                catch (Throwable th)
                {
                    // Any failure, including access errors on non-public members, ends the walk
                    // with a null result.
                    obj = null;
                }

                // Members found for this step must not carry over into the next one.
                getter = null;
                setter = null;
                field = null;
            }
            else if (getter != null || setter != null || field != null)
            {
                // obj is the owner of the last name, not its value, so the accessor works on that
                // owner's live state. An index on the last path step is not applied.
                result = new BoundAccessor(object, property, obj, field, getter, setter);
            }
        }

        return result;
    }

    /**
     * Gets a value defined at JavaScript path-like pattern.
     * @param object    object to get value from
     * @param property   JavaScript path-like pattern, e.g. a.b['complex']
     * @param options    options for fields and methods
     * 
     * @param <T>   value type
     * 
     * @return
     */
    public static <T> T getValue(Object object, String property, long options)
    {
        // Returns the value at the end of the path; each step uses the same member lookup as
        // getBoundAccessor.
        boolean tryMethods = (options & (A_METHOD | A_METHOD_LIKE_FIELD)) != 0, enableFieldLikeMethods = (options & A_METHOD_LIKE_FIELD) != 0,
            tryFields = (options & A_FIELD) != 0, tryGenerics = (options & A_GENERICS) != 0, tryStatic = (options & A_STATIC) != 0,
            missingAllowed = (options & EVAL_IGNORE_MISSING) != 0;

        int modifiers = 0;
        if ((options & A_PUBLIC) != 0)
        {
            modifiers |= Modifier.PUBLIC;
        }
        if ((options & A_PROTECTED) != 0)
        {
            modifiers |= Modifier.PROTECTED;
        }
        if ((options & A_PRIVATE) != 0)
        {
            modifiers |= Modifier.PRIVATE;
        }

        Iterator<Path.PathItem> it = Path.parse(property.replace(".", "/")).iterable().iterator();
        Method getter = null, setter = null;
        Field field = null;

        Object obj = object;
        while (obj != null && it.hasNext())
        {
            Path.PathItem pi = it.next();

            Class clazz = obj.getClass();

            Method[] methods = tryMethods ? methods(clazz, 0) : null;
            Field[][] fields = tryFields ? fields(clazz) : null;

            // A Map is read by key only, so its own getters such as isEmpty cannot be reached by
            // path.
            if (!(obj instanceof Map))
            {
                if (tryMethods && methods != null && methods.length > 0)
                {
                    for (Method m : methods)
                    {
                        if ((accessModifiers(m) & modifiers) != 0 && (!Modifier.isStatic(m.getModifiers()) || tryStatic))
                        {
                            String n = defaultGetterOrSetterName(m);

                            if (n != null && (!m.getName().equals(n) || enableFieldLikeMethods)
                                && pi.name.equals(n))
                                // composed name and not just a get or set
                            {
                                if (canBeGetter(m))
                                {
                                    getter = m;
                                }
                                else
                                {
                                    setter = m;
                                }

                                if (getter != null && setter != null)
                                {
                                    break;
                                }
                            }
                        }
                    }
                }

                if (tryFields && fields != null && fields.length > 0)
                {
                    for (Field[] fs : fields)
                    {
                        Field f = fs[0];
                        if (f != null && (accessModifiers(f) & modifiers) != 0 && (!Modifier.isStatic(f.getModifiers()) || tryStatic))
                        {
                            String n = f.getName();

                            if (pi.name.equals(n))
                            {
                                field = f;
                                break;
                            }
                        }
                    }
                }
            }

            // Precedence is field, then getter, then Map key. A setter alone is no way to read.
            try
            {
                if (field != null)
                {
                    obj = field.get(obj);
                }
                else if (getter != null)
                {
                    obj = getter.invoke(obj);
                }
                else if (obj instanceof Map)
                {
                    obj = ((Map) obj).get(pi.name);
                }
                else if (!missingAllowed)
                {
                    // Without EVAL_IGNORE_MISSING an unknown name throws. With it the value
                    // becomes null and the loop ends, so deeper path parts are ignored.
                    throw new InvalidParameterException("No property '" + pi.name + "' found in " + property);
                }
                else
                {
                    obj = null;
                }

                if (pi.index != null)
                {
                    if (obj instanceof Map)
                    {
                        obj = ((Map) obj).get(pi.index);
                    }
                    else
                    {
                        Integer idx = null;
                        try
                        {
                            idx = Integer.parseInt(pi.index);
                        }
                        catch (Throwable th)
                        {
                        }

                        if (idx != null && idx >= 0)
                        {
                            if (obj instanceof List)
                            {
                                List lst = (List) obj;
                                if (idx < lst.size())
                                {
                                    obj = lst.get(idx);
                                }
                            }
                            else if (obj != null && obj.getClass().isArray())
                            {
                                if (idx < Array.getLength(obj))
                                {
                                    obj = Array.get(obj, idx);
                                }
                            }
                        }
                    }
                }
            }
            catch (Throwable th)
            {
                // Exceptions other than InvalidParameterException are replaced by a "No property"
                // message that drops their cause.
                if (!missingAllowed)
                {
                    throw (th instanceof InvalidParameterException) ?
                        (InvalidParameterException) th : new InvalidParameterException("No property '" + pi.name + "' found in " + property);
                }

                obj = null;
            }

            getter = null;
            setter = null;
            field = null;
        }

        // Also null when object itself is null or any step yields null.
        return (T) obj;
    }

    /**
     * Base accessor implementation. Each accessor has:
     * <ol>
     *     <li>name</li>
     *     <li>data type</li>
     *     <li>generic type (for collections)</li>
     *     <li>getter and/or setter for the attribute</li>
     *     <li>original context class (class where it was found). Note, that
     *      an accessor may be derived from a parent class attribute and intepret
     *      real accessible attribute in a sub-class (that's why existence of accessor
     *      does not necessary mean the object of generic class has an attribute with
     *      same name and type)
     *     </li>
     * </ol>
     *
     */
    public static class AccessorImpl implements Accessor
    {
        /**
         * name is fixed at construction: the field name first, else the setter-derived name, else
         * the getter-derived name. It is null when all three members are null.
         */
        private String name;
        
        Class clazz;
        
        Field field;
        
        Method getter;
        
        Method setter;

        Class[] generic;

        public int successfulTryGets;
        
        public int failedTryGets;
        
        
        // Constructors
        public AccessorImpl(Class clazz, Field field, Method getter, Method setter)
        {
            this.clazz = clazz;
            
            this.field = field;
            
            this.getter = getter;
            this.setter = setter;
            
            evaluateName();
        }

        public AccessorImpl(Class clazz, Field field, Method getter, Method setter, Class[] generic)
        {
            this.clazz = clazz;
            
            this.field = field;
            
            this.getter = getter;
            this.setter = setter;
            
            this.generic = generic;
            
            evaluateName();
        }

        @Override
        public boolean isReadOnly()
        {
            // With a field present, read-only means the field is final, even when a setter exists.
            if (getField() != null )
            {
                return Modifier.isFinal(getField().getModifiers());
            }
            return getSetter() == null;
        }

        void evaluateName()
        {
            if (getField() != null)
            {
                name = getField().getName();
            }
            else if (getSetter() != null)
            {
                name = ReflectionTools.defaultGetterOrSetterName(getSetter());
            }
            else if (getGetter() != null)
            {
                name = ReflectionTools.defaultGetterOrSetterName(getGetter());
            }
        }

        @Override
        public String getName()
        {
            return name;
        }

        @Override
        public Class getClazz()
        {
            return clazz;
        }

        public Field getField()
        {
            return field;
        }

        /**
         * Changing the field, getter or setter afterwards does not rename the accessor.
         */
        public void setField(Field field)
        {
            this.field = field;
        }

        @Override
        public Method getGetter()
        {
            return getter;
        }

        public void setGetter(Method getter)
        {
            this.getter = getter;
        }

        @Override
        public Method getSetter()
        {
            return setter;
        }

        public void setSetter(Method setter)
        {
            this.setter = setter;
        }

        /**
         * The type comes from the field, then the getter's return type, then the setter's
         * argument; null when none is set.
         */
        @Override
        public Class getType()
        {
            if (field != null)
            {
                return field.getType();
            }
            else if (getter != null)
            {
                return getter.getReturnType();
            }
            else if (setter != null)
            {
                return setter.getParameterTypes()[0];
            }

            return null;
        }

        @Override
        public <T> T get(Object object) throws IllegalAccessException, InvocationTargetException
        {
            // The getter wins over the field. The field is read directly, so it must be
            // accessible.
            if (getter != null)
            {
                return (T) getter.invoke(object);
            }
            else if (field != null)
            {
                return (T) field.get(object);
            }
            return null;
        }

        @Override
        public void set(Object object, Object value) throws IllegalAccessException, InvocationTargetException
        {
            // The setter wins over the field.
            if (setter != null)
            {
                setter.invoke(object, value);
            }
            else if (field != null)
            {
                field.set(object, value);
            }
        }
        
        @Override
        public <T> T tryGet(Object object)
        {
            // A null object gives null without calling anything. A failure also gives null, so a
            // null result does not tell a null value from an error.
            if (object == null)
            {
                return null;
            }
            
            try
            {
                return get(object);
            }
            catch (Throwable th)
            {
                // stay silent
            }

            return null;
        }

        @Override
        public boolean trySet(Object object, Object value)
        {
            if (object == null)
            {
                return false;
            }

            try
            {
                set(object, value);
                return true;
            }
            catch (Throwable th)
            {
                // stay silent
            }

            return false;
        }

        @Override
        public Class[] getGeneric()
        {
            return generic;
        }

        public void setGeneric(Class[] generic)
        {
            this.generic = generic;
        }

        @Override
        public <T> T create(Object... parameters)
        {
            return ReflectionTools.create(this, parameters);
        }
        
        @Override
        public <T> T tryCreate(Object... parameters)
        {
            try
            {
                return ReflectionTools.create(this, parameters);
            }
            catch (Throwable th)
            {
                return null;
            }
        }

        @Override
        public String toString()
        {
            return "Accessor{" +
                "name=" + name +
                ", clazz=" + clazz +
                (field != null ? ", field" : "") +
                (getter != null ? ", getter[" + getter.getName() + "]" : "") +
                (setter != null ? ", setter[" + setter.getName() + "]" : "") +
                ", type=" + getType() +
                ", generic=" + asString(generic) +
                '}';
        }
    }

    /**
     * An accessor that binds to some particular instance of corresponding data type.
     * Each bound accessor instance is detached, so access
     * to object other than bound one results into InvocationTargetExceptions.
     * <br/>
     * The instance of BoundAccessor has initial object it has been instantiated with,
     * and path to target object.
     */
    public static class BoundAccessor extends AccessorImpl
    {
        /**
         * The accessor acts only on obj, the owner resolved at creation. Later replacements of
         * intermediate objects under rootObj are not followed.
         */
        String path;

        Object rootObj, obj;

        public BoundAccessor(Object rootObj, String path, Object obj, Field field, Method getter, Method setter)
        {
            // obj must not be null; getBoundAccessor only builds one for a non-null owner.
            super(obj.getClass(), field, getter, setter);

            this.path = path;
            this.rootObj = rootObj;
            this.obj = obj;
        }

        public BoundAccessor(Object rootObj, String path, Object obj, Field field, Method getter, Method setter, Class[] generic)
        {
            super(obj.getClass(), field, getter, setter, generic);

            this.path = path;
            this.rootObj = rootObj;
            this.obj = obj;
        }

        @Override
        public void set(Object object, Object value) throws IllegalAccessException, InvocationTargetException
        {
            // The argument is matched against rootObj with equals, not identity; any other object
            // throws.
            if (rootObj == null || !rootObj.equals(object))
            {
                throw new InvocationTargetException(new Exception(), "Invalid bound object.");
            }

            // The value goes to the resolved owner, not to the argument.
            super.set(obj, value);
        }

        @Override
        public <T> T get(Object object) throws IllegalAccessException, InvocationTargetException
        {
            if (rootObj == null || !rootObj.equals(object))
            {
                throw new InvocationTargetException(new Exception(), "Invalid bound object.");
            }

            return super.get(obj);
        }

        public Object getRootObject()
        {
            return rootObj;
        }

        public Object getObject()
        {
            return obj;
        }

        public String getPath()
        {
            return path;
        }
    }

    /**
     * The accessor that works with Map<String,?> objects, does not have any field, getter and/or setter.
     */
    public static class MapAccessor implements Accessor
    {
        /**
         * Works on any Map: name is the key, and type is only reported.
         */
        String name;
        Class type;

        public MapAccessor(String name, Class type)
        {
            this.name = name;
            this.type = type;
        }

        @Override
        public boolean isReadOnly()
        {
            return false;
        }

        @Override
        public String getName()
        {
            return name;
        }

        @Override
        public <T> T tryGet(Object object)
        {
            try
            {
                return get(object);
            }
            catch (Throwable th)
            {
                return null;
            }
        }

        @Override
        public boolean trySet(Object object, Object value)
        {
            if (object instanceof Map)
            {
                try
                {
                    ((Map) object).put(name, value);
                    return true;
                }
                catch (Throwable e)
                {
                }
            }

            return false;
        }

        @Override
        public <T> T create(Object... parameters)
        {
            // Always new Map instance
            return (T) new LinkedHashMap();
        }

        @Override
        public <T> T tryCreate(Object... parameters)
        {
            return create(parameters);
        }

        @Override
        public Class getClazz()
        {
            return Map.class;
        }

        @Override
        public Method getGetter()
        {
            return null;
        }

        @Override
        public Method getSetter()
        {
            return null;
        }

        @Override
        public Class getType()
        {
            return type;
        }

        @Override
        public Class[] getGeneric()
        {
            return new Class[0];
        }

        /**
         * A non-Map, null included, reads as null.
         */
        @Override
        public <T> T get(Object object) throws IllegalAccessException, InvocationTargetException
        {
            return (T) ((object instanceof Map) ?
                ((Map) object).get(name) : null);
        }

        @Override
        public void set(Object object, Object value) throws IllegalAccessException, InvocationTargetException
        {
            // A failing put, e.g. on an unmodifiable map, becomes IllegalAccessException. A null
            // object is ignored, and any other non-Map throws.
            if (object instanceof Map)
            {
                try
                {
                    ((Map) object).put(name, value);
                }
                catch (Throwable th)
                {
                    throw new IllegalAccessException("Failed to put '" + value + "' as '" + name + "' to " + object + ": ERROR: " + th);
                }
            }
            else if (object != null)
            {
                throw new InvocationTargetException(null, "Expected Map, got " + object);
            }
        }
    }

    /**
     * index is fixed; name and type are only reported.
     */
    public static class ArrayAccessor implements Accessor
    {
        String name;
        Class type;
        int index;

        public ArrayAccessor(int index, String name, Class type)
        {
            this.name = name;
            this.type = type;
            this.index = index;
        }

        @Override
        public boolean isReadOnly()
        {
            return false;
        }

        @Override
        public String getName()
        {
            return name;
        }

        @Override
        public <T> T tryGet(Object object)
        {
            try
            {
                // Only object arrays succeed here; primitive arrays and Lists give null, unlike
                // get.
                return (T) ((Object[]) object)[index]; // may be Array.get(object, index) too
            }
            catch (Throwable th)
            {
                return null;
            }
        }

        @Override
        public boolean trySet(Object object, Object value)
        {
            // Only the upper bound is checked; a negative index fails in Array.set and gives
            // false.
            if (object != null && object.getClass().isArray() && index < Array.getLength(object))
            {
                try
                {
                    Array.set(object, index, value);
                    return true;
                }
                catch (Throwable e)
                {
                }
            }

            return false;
        }

        @Override
        public <T> T create(Object... parameters)
        {
            return null;
        }

        @Override
        public <T> T tryCreate(Object... parameters)
        {
            return null;
        }

        @Override
        public Class getClazz()
        {
            return Object[].class;
        }

        @Override
        public Method getGetter()
        {
            return null;
        }

        @Override
        public Method getSetter()
        {
            return null;
        }

        @Override
        public Class getType()
        {
            return type;
        }

        @Override
        public Class[] getGeneric()
        {
            return new Class[0];
        }

        /**
         * Handles Lists and any array, primitive ones included. A bad index throws an
         * IndexOutOfBoundsException, and a non-array non-List throws.
         */
        @Override
        public <T> T get(Object object) throws IllegalAccessException, InvocationTargetException
        {
            if (object instanceof List)
            {
                return (T) ((List) object).get(index);
            }

            return (T) Array.get(object, index);
        }

        /**
         * List.set replaces an existing element and never grows the list.
         */
        @Override
        public void set(Object object, Object value) throws IllegalAccessException, InvocationTargetException
        {
            if (object instanceof List)
            {
                ((List) object).set(index, value);
            }
            else
            {
                Array.set(object, index, value);
            }
        }
    }

    /**
     * Directly provided value accessor for synthetic attributes.
     *
     * @param <T>   type of the attribute
     */
    public static abstract class ValueAccessor<T> implements Accessor
    {
        /**
         * Read-only base; subclasses supply getName and get. Unlike the other accessors, trySet
         * and tryCreate throw instead of reporting failure.
         */
        @Override
        public boolean isReadOnly()
        {
            return true;
        }

        @Override
        public <T> T tryGet(Object object)
        {
            try
            {
                return get(object);
            }
            catch (Throwable th)
            {
             }
            return null;
        }

        @Override
        public boolean trySet(Object object, Object value)
        {
            throw new UnsupportedOperationException("Not supported for read-only property.");
        }

        @Override
        public <T> T create(Object... parameters)
        {
            throw new UnsupportedOperationException("Not supported for read-only property.");
        }

        @Override
        public <T> T tryCreate(Object... parameters)
        {
            throw new UnsupportedOperationException("Not supported for read-only property.");
        }

        @Override
        public Class getClazz()
        {
            return Object.class;
        }

        @Override
        public Method getGetter()
        {
            return null;
        }

        @Override
        public Method getSetter()
        {
            return null;
        }

        @Override
        public Class getType()
        {
            return Object.class;
        }

        @Override
        public Class[] getGeneric()
        {
            return new Class[0]; // primitive objects
        }

        @Override
        public void set(Object object, Object value) throws IllegalAccessException, InvocationTargetException
        {
            throw new UnsupportedOperationException("Not supported for read-only property.");
        }

        @Override
        public String toString()
        {
            return "ValueAccessor{" +
                    getName() + ": " + getType() +
                    '}';
        }
    }

    /**
     * An accessor that associates an item with something else;
     * e.g. for object Item having property parent: Item and associated items: Collection<Item>,
     * when parent == Item, then Item.items() will be in associated.
     */
    public static class AssociatingAccessor implements Accessor
    {
        /**
         * Every Accessor method delegates to main; associated only feeds getAssociated,
         * getAssociatedMap and toString.
         */
        Accessor main;
        Map<String, Accessor> associated;

        public AssociatingAccessor(Accessor main, Map<String, Accessor> associated)
        {
            this.main = main;
            this.associated = associated;
        }

        // Delegating interface

        @Override
        public boolean isReadOnly()
        {
            return main.isReadOnly();
        }

        @Override
        public String getName()
        {
            return main.getName();
        }

        @Override
        public <T> T tryGet(Object object)
        {
            return main.tryGet(object);
        }

        @Override
        public boolean trySet(Object object, Object value)
        {
            return main.trySet(object, value);
        }

        @Override
        public <T> T create(Object... parameters)
        {
            return main.create(parameters);
        }

        @Override
        public <T> T tryCreate(Object... parameters)
        {
            return main.tryCreate(parameters);
        }

        @Override
        public Class getClazz()
        {
            return main.getClazz();
        }

        @Override
        public Method getGetter()
        {
            return main.getGetter();
        }

        @Override
        public Method getSetter()
        {
            return main.getSetter();
        }

        @Override
        public Class getType()
        {
            return main.getType();
        }

        @Override
        public Class[] getGeneric()
        {
            return main.getGeneric();
        }

        @Override
        public <T> T get(Object object) throws IllegalAccessException, InvocationTargetException
        {
            return main.get(object);
        }

        @Override
        public void set(Object object, Object value) throws IllegalAccessException, InvocationTargetException
        {
            main.set(object, value);
        }

        // Own interface

        /**
         * Retrieves associated accessor.
         * @param name
         * @return
         */
        public Accessor getAssociated(String name)
        {
            // A null map gives null for every name.
            return (associated != null) ? associated.get(name) : null;
        }

        public Map<String, Accessor> getAssociatedMap()
        {
            return associated;
        }

        @Override
        public String toString()
        {
            StringBuilder sb = new StringBuilder();
            sb.append("AssociatingAccessor{\n  main=" + main.toString().replace("\n", "\n  ") + "\n  associated=");
            for (String key : associated != null ? associated.keySet() : Collections.<String>emptySet())
            {
                sb.append("\n    " + key + ": " + associated.get(key).toString().replace("\n", "\n    "));
            }
            sb.append("\n}");

            return sb.toString();
        }
    }

    /**
     * Arrays, primitive ones included, print as [a, b]. Nested arrays print their default
     * toString, and anything else, null included, goes through string concatenation.
     */
    static String asString(Object obj)
    {
        if (obj != null && obj.getClass().isArray())
        {
            StringBuilder sb = new StringBuilder();
            sb.append('[');
            boolean first = true;
            for (int i = 0; i < Array.getLength(obj); i++)
            {
                if (first)
                {
                    first = false;
                }
                else
                {
                    sb.append(", ");
                }
                sb.append(Array.get(obj, i));
            }
            sb.append(']');
            return sb.toString();
        }

        return "" + obj;
    }

    public static class BasicAccessorFilter implements AccessorFilter
    {
        /**
         * Method.equals includes the declaring class. A class's own override of toString or
         * hashCode is therefore not in this set and passes the filter.
         */
        Set<Method> forbiddenMethods = new HashSet() {
            {
                // Add default forbidden methods: getClass etc.
                // All the methods declared at Object.class should be ignored for path-based
                // accessing (getClass can't be overriden though)
                for (Method m : Object.class.getDeclaredMethods())
                {
                    add(m);
                }
            }
        };

        @Override
        public boolean checkType(Class cl)
        {
            // Only null types are rejected.
            return cl != null;
        }

        @Override
        public boolean checkField(Field f)
        {
            return f != null;
        }

        @Override
        public boolean checkMethod(Method m)
        {
            return m != null && !forbiddenMethods.contains(m);
        }
    }
}
