/*
 * Converts an object to a requested reflective Type, reusing it when it already fits and otherwise
 * coercing or rebuilding it. Values assignable to the target come back as the same object, with
 * list elements and map entries converted in place by the target's generic arguments. Numbers,
 * booleans, strings bound for primitives and enum names are coerced directly. Anything else is
 * copied property by property, from a Map's String keys or from the source's accessors, into a new
 * instance of the target class. convertObject calls itself for nested values and passes one
 * ConverterContext down the whole tree, whose options, filter and overridable hooks decide each
 * step.
 */
package com.minolio.xreflector;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Converter {

    /**
     * Settings and hooks shared by one conversion and all of its nested calls; subclass it to
     * override the hooks, then pass it to convertObject or return it from createContext.
     */
    public static class ConverterContext
    {
        public static final long CNV_IGNORE_MISSING_SETTERS = 1; // setter may be absent while searching target's properties
        public static final long CNV_DEEP = 2; // deep collections & maps conversion
        /**
         * Options and filter are handed unchanged to getAccessorsMap for both the source object
         * and the target class.
         */
        public long rtOptions = ReflectionTools.A_DEFAULT;
        public AccessorFilter rtFilter = null;

        /**
         * Deep conversion is on and CNV_IGNORE_MISSING_SETTERS off by default, so by default every
         * source property must have a target accessor.
         */
        public long cnvOptions = CNV_DEEP;
        /**
         * Each context creates its own ReflectionTools, which every nested conversion reuses
         * through ctx.rt.
         */
        public ReflectionTools rt = new ReflectionTools();

        public ConverterContext() {
        }

        public ConverterContext(long rtOptions) {
            this.rtOptions = rtOptions;
        }

        /**
         * Guess class (class + generic params) for obj. You should override this function to get more accurate classes.
         * @param obj - Object to guess class of.
         * @return Returns Class[] where first class - class and other classes - generic params of class.
         */
        public List<Class[]> guess(Object obj, Accessor target)
        {
            // Builds a single candidate: the accessor's generic classes when getGeneric() returns
            // exactly one, otherwise the accessor's declared type, and Object when there is no
            // accessor.
            return new ArrayList<Class[]>() {{
                add(target != null && target.getGeneric() != null && target.getGeneric().length == 1 ?
                        target.getGeneric() : new Class[] { target != null ? target.getType() : Object.class });
            }};
        }

        /**
         * Keeps the class unchanged by default; it is asked once per collection item, so an
         * override can pick a subclass from the item itself.
         */
        public Class[] guess(Object obj, Class clazz) {
            return new Class[] { clazz };
        }

        /**
         * Get target's property name based source obj, sourceClass & property. You should override this function to change property names to get success conversion.
         * @param obj - Source object to get owner (target object class) from.
         * @param targetClass - Target object class request property name for.
         * @param sourceProperty - Original property name
         * @return Property name in targetClass equivalent to sourceProperty. If null targetClass must not have property as sourceProperty.
         */
        public String targetPropertyName(Object obj, Class targetClass, String sourceProperty) {
            // Identity by default, so a source property and a target property match only under
            // exactly the same name.
            return sourceProperty;
        }

        /**
         * Returns Number with compatible data type, use it like into convertObject:
         *		obj = number2Number(obj, clazz);
         * @param obj - Number to convert
         * @param target - Target class.
         * @return Converted object or original one if no conversion required.
         */
        public Number number2number(Number obj, Class target)
        {
            return toCompatibleNumber(obj, target);
        }

        /**
         * Chooses a parser from the target class; boolean, char and any other class give null so
         * the caller can try them another way, and malformed text throws NumberFormatException.
         */
        public Number string2number(String s, Class target) {
            if(target == byte.class || target == Byte.class)
                return (byte) Integer.parseInt(s);
            else if(target == short.class || target == Short.class)
                return Short.parseShort(s);
            else if(target == int.class || target == Integer.class)
                return Integer.parseInt(s);
            else if(target == long.class || target == Long.class)
                return Long.parseLong(s);
            else if(target == float.class || target == Float.class)
                return Float.parseFloat(s);
            else if(target == double.class || target == Double.class)
                return Double.parseDouble(s);
            else if(target == BigDecimal.class)
                return new BigDecimal(s);
            else if(target == BigInteger.class)
                return new BigInteger(s);
            else
                return null;
        }

        /**
         * Converts through the matching Number.xxxValue(), which truncates or wraps like a Java
         * cast: a Double 3.9 for int.class gives Integer 3. Any target not listed, BigDecimal and
         * BigInteger included, gets the original object back.
         */
        public static Number toCompatibleNumber(Number obj, Class target)
        {
            if(Byte.class == target || byte.class == target)
                obj = obj.byteValue();
            else if(Short.class == target || short.class == target)
                obj = obj.shortValue();
            else if(Integer.class == target || int.class == target)
                obj = obj.intValue();
            else if(Long.class == target || long.class == target)
                obj = obj.longValue();
            else if(Float.class == target || float.class == target)
                obj = obj.floatValue();
            else if(Double.class == target || double.class == target)
                obj = obj.doubleValue();

            return obj;
        }
    }

    /**
     * Called only when convertObject receives a null context; override it to supply a
     * ConverterContext subclass.
     */
    public ConverterContext createContext() {
        return new ConverterContext();
    }

    /**
     * Wildcards and type variables give the class of their first upper bound, e.g. "? extends
     * Number" gives Number and "?" gives Object. Returns null for any other Type that is neither
     * a Class nor a ParameterizedType.
     */
    public Class type2class(Type targetType)
    {
        return targetType instanceof Class ? (Class) targetType :
                        targetType instanceof ParameterizedType ? (Class) ((ParameterizedType) targetType).getRawType() :
                        targetType instanceof WildcardType ? type2class(((WildcardType) targetType).getUpperBounds()[0]) :
                        targetType instanceof TypeVariable ? type2class(((TypeVariable) targetType).getBounds()[0]) : null;
    }

    /**
     * Convert given Object to targetType require.
     * Source may be Map<String, Object>, Object or Object[].
	 * @param obj - Source object
	 * @param targetType - Target type to convert.
	 * @param ctx - Converter context. May be null but you should know what you do!
	 * @return Returns converted object, original object if it is already assignable to target type, or null if it's impossible.
	 * @throws IOException
	 */
    public <T> T convertObject(Object obj, Type targetType, ConverterContext ctx) throws IOException
    {
        // A null source or a null target type gives null without any other work.
        if(obj != null && targetType != null)
        {
            // Created once here and passed to every recursive call, so nested values share the
            // same context.
            if(ctx == null) {
                ctx = createContext();
            }

            Class target = type2class(targetType);
            // Generic arguments of the target, used below to convert list elements and map entries
            // and to choose concrete collection classes.
            Type[] targets = ReflectionTools.generics(targetType);

            if(target != null && target.isInterface())
            {
                // A Map whose value argument is itself parameterized becomes LinkedHashMap, and
                // such a List becomes ArrayList; Map<String, List<Long>> resolves to LinkedHashMap
                // while Map<String, Long> stays the interface.
                if(Map.class.equals(target) && targets.length == 2 && targets[1] instanceof ParameterizedType) {
                    target = LinkedHashMap.class;
                } else if (List.class.equals(target) && targets.length == 1 && targets[0] instanceof ParameterizedType) {
                    target = ArrayList.class;
                } else {
                    // Otherwise the first guessed class that is concrete and implements the
                    // interface replaces it. With the default guess the only candidate is Object,
                    // which never matches, so the target stays the interface.
                    List<Class[]> cls = ctx.guess(obj, (Accessor) null);
                    if(cls != null && !cls.isEmpty()) {
                        for(Class[] ccs : cls) {
                            if(ccs != null && ccs.length > 0 && ccs[0] != null) {
                                Class c = ccs[0];
                                if (c != null && !c.isInterface() && target.isAssignableFrom(c)) {
                                    target = c;
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            // A source already of the target class is returned as the same object, but its
            // contents may be rewritten in place first.
            if(target.isAssignableFrom(obj.getClass())) {

                // Runs only for a single generic argument that is a plain class: for a List<Long>
                // target an Integer 5 element becomes Long 5 and is written back, because the two
                // are not equal. The caller's list must accept set() whenever an element changes.
                if(obj instanceof List && targets != null && targets.length == 1 && targets[0] instanceof Class) {
                    List lst = (List) obj;
                    for(int i = 0; i < lst.size(); i++) {
                        Object oi = lst.get(i);
                        Object toi = convertObject(oi, targets[0], ctx);
                        if(toi != null && !toi.equals(oi)) {
                            lst.set(i, toi);
                        }
                    }
                } else if(obj instanceof Map && targets != null && targets.length == 2) {
                    Map map = (Map) obj;
                    // Keys are copied with toArray first because each entry is removed and put
                    // again under its converted key during the loop. In a LinkedHashMap each entry
                    // moves to the end in turn, so the original order survives; two keys that
                    // convert to equal values leave only the one processed later.
                    for(Object mkey : map.keySet().toArray()) {
                        Object key = convertObject(mkey, targets[0], ctx);
                        Object val = convertObject(map.get(mkey), targets[1], ctx);
                        map.remove(mkey);
                        map.put(key, val);
                    }
                }

                return (T) obj;
            } else {
                // try create similar numeric or boolean value
                if((Number.class.isAssignableFrom(target) || (target.isPrimitive() && boolean.class != target && char.class != target)) && obj instanceof Number) {
                    return (T) ctx.number2number((Number) obj, target);
                } else if((Boolean.class.equals(target) || boolean.class.equals(target)) && obj instanceof Boolean) {
                    return (T) obj;
                } else {

                    // Only primitive targets come here, so a String bound for Integer skips this
                    // and goes on to the property copy. Numeric parsing is tried first; then
                    // boolean.class takes parseBoolean, true for "true" in any case and false
                    // otherwise, and char.class takes a one-character string. Other strings, such
                    // as "ab" for char, fall through.
                    if(obj instanceof String && target.isPrimitive()) {
                        Object r = ctx.string2number((String) obj, target);
                        if(r != null) {
                            return (T) r;
                        } else if(boolean.class == target) {
                            r = Boolean.parseBoolean((String) obj);
                            return (T) r;
                        } else if(char.class == target && ((String) obj).length() == 1) {
                            r = ((String) obj).charAt(0);
                            return (T) r;
                        }
                    }

                    // Constants are looked up by exact name through the enum's static valueOf; an
                    // unknown name makes invoke throw, the error is ignored and conversion
                    // continues as a property copy.
                    if(target.isEnum() && obj instanceof String) {
                        try {
                            Method m = target.getMethod("valueOf", String.class);
                            if(m != null) {
                                obj = m.invoke(null, obj);
                            }
                            return (T) obj;
                        } catch (Throwable th) {
                        }
                    }

                    // Source property names: only the String keys of a Map source, or the accessor
                    // names of any other object.
                    Set<String> pns = new HashSet<>();
                    Map<String, Accessor> mao = null;

                    Map map = obj instanceof Map ? (Map) obj : null;

                    if(map != null) {
                        for(Object k : map.keySet()) {
                            if(k instanceof String) {
                                pns.add((String) k);
                            }
                        }
                    } else {
                        // The source's accessors are kept so each property's value can be read
                        // from obj below.
                        mao = ctx.rt.getAccessorsMap(obj, ctx.rtOptions, ctx.rtFilter);
                        pns.addAll(mao.keySet());
                    }
                    Map<String, Accessor> tao = ctx.rt.getAccessorsMap(target, ctx.rtOptions, ctx.rtFilter);

                    // A Map target takes any name as a key, so it never needs matching setters.
                    boolean targetIsMap = Map.class.isAssignableFrom(target);
                    boolean ignoreMissingSetters = targetIsMap || (ctx.cnvOptions & ConverterContext.CNV_IGNORE_MISSING_SETTERS) != 0;
                    boolean deepConversion = (ctx.cnvOptions & ConverterContext.CNV_DEEP) != 0;

                    // Otherwise every source name, as targetPropertyName translates it, must be a
                    // target accessor, or the method returns null.
                    Set<String> tpns = new HashSet<>();
                    // Names are translated only when they must be checked; otherwise the check
                    // below is skipped entirely.
                    if(!ignoreMissingSetters) {
                        for(String pn : pns) {
                            tpns.add(ctx.targetPropertyName(obj, target, pn));
                        }
                    }
                    // When a translated name has no target accessor the whole block is skipped and
                    // null is returned, e.g. a source with id and name against a target whose only
                    // accessor is id.
                    if(ignoreMissingSetters || tao.keySet().containsAll(tpns)) {
                        Object r = null;

                        try {

                            // The List and Map interfaces are swapped for concrete classes so
                            // newInstance can run; any other target needs an accessible
                            // no-argument constructor, or the failure is wrapped as IOException
                            // below.
                            if(List.class.equals(target)) {
                                target = ArrayList.class;
                            } else if(Map.class.equals(target)) {
                                target = LinkedHashMap.class;
                            }

                            r = target.newInstance();

                            // Each source name becomes a key holding its raw value; names are not
                            // translated and values are neither deep-converted nor matched to
                            // generic arguments.
                            if(targetIsMap) {
                                for(String pn : pns) {
                                    Object pv = null;
                                    if(map != null) {
                                        pv = map.get(pn);
                                    } else if(mao != null) {
                                        pv = mao.get(pn).get(obj);
                                    }

                                    ((Map)r).put(pn, pv);
                                }
                            } else {
                                for (String pn : pns) {
                                    // Each source property is written through the target accessor
                                    // found under its translated name.
                                    String tpn = ctx.targetPropertyName(obj, target, pn);

                                    Accessor ta = tao.get(tpn);
                                    // When names were checked above, every translated name had an
                                    // accessor, so the throw is reached only if targetPropertyName
                                    // answers differently on this second call.
                                    if (ta == null) {
                                        if(ignoreMissingSetters) {
                                            continue;
                                        } else {
                                            throw new IOException("Unknown target's class " + target + " property: " + tpn + (!pn.equals(tpn) ? " (original=" + pn + ")" : ""));
                                        }
                                    }

                                    Object pv = null;
                                    if(map != null) {
                                        pv = map.get(pn);
                                    } else if(mao != null) {
                                        pv = mao.get(pn).get(obj);
                                    }

                                    // Each non-null item is converted to the class that
                                    // guess(item, ...) returns for the first class guessed for the
                                    // property, and null items stay null. Any failure, including
                                    // an empty guess list, throws IOException naming the property
                                    // and the item.
                                    if(pv instanceof Collection && deepConversion) {
                                        List lst = new ArrayList();

                                        List<Class[]> cls = ctx.guess(pv, ta);

                                        for(Object oi : (Collection) pv) {
                                            if(oi == null) {
                                                lst.add(oi);
                                                continue;
                                            }

                                            boolean done = false;
                                            // only the first guessed class is tried
                                            Iterator<Class[]> iterator = cls.iterator();
                                            if(iterator.hasNext()) {
                                                Class[] cl = iterator.next();
                                                try {
                                                    Class[] cl2s = ctx.guess(oi, cl[0]);
                                                    lst.add(convertObject(oi, cl2s[0], ctx));
                                                    done = true;
                                                } catch(Throwable th) {
                                                    th.printStackTrace();
                                                }
                                            }

                                            if(!done) {
                                                throw new IOException("Failed deep conversion for " + target + " property: " + pn + " as for collection: item, " + oi + (" in " + pv));
                                            }
                                        }

                                        // The result collection has the source's runtime class when
                                        // the target property takes it, otherwise the property's own
                                        // type. Without a no-argument constructor, as for an
                                        // interface or a fixed-size list, it is a HashSet for a Set
                                        // property and an ArrayList for any other.
                                        Class cc = ta.getType().isInstance(pv) ? pv.getClass() : ta.getType();
                                        Collection coll;
                                        try {
                                            coll = (Collection) cc.newInstance();
                                        } catch(Throwable th) {
                                            coll = Set.class.isAssignableFrom(ta.getType()) ? new HashSet() : new ArrayList();
                                        }
                                        // Items keep the source's iteration order; in a Set
                                        // result, items that became equal after conversion
                                        // collapse into one.
                                        coll.addAll(lst);
                                        pv = coll;

                                    } else if(pv instanceof Map && deepConversion) {
                                        Map pvmap = (Map) pv;
                                        Map tmap = new LinkedHashMap();

                                        // The arguments are read from the getter, else from the
                                        // setter, else from the property's type. With two generic
                                        // arguments, keys and values are converted into a new
                                        // LinkedHashMap. Otherwise the whole map is converted to the
                                        // single argument's type.
                                        Type[] tt = ReflectionTools.generics(ta.getGetter() != null ? ta.getGetter()
                                                : ta.getSetter() != null ? ta.getSetter() : ta.getType());
                                        // For a Map<String, Long> property holding Integer values,
                                        // each value is converted to Long and the key to String,
                                        // and the new map replaces the old.
                                        if(tt.length == 2) {
                                            for(Object mkey : pvmap.keySet()) {
                                                Object key = convertObject(mkey, tt[0], ctx);
                                                Object val = convertObject(pvmap.get(mkey), tt[1], ctx);
                                                tmap.put(key, val);
                                            }

                                            pv = tmap;
                                        } else {
                                            // With one argument the whole map is converted to that
                                            // type, for instance by property copy into a bean.
                                            pv = convertObject(pvmap, tt[0], ctx);
                                        }
                                    }

                                    // Null values are written as null without any conversion.
                                    if(pv == null) {
                                        ta.set(r, null);
                                    } else if(ta.getType().isAssignableFrom(pv.getClass())) {
                                        // A value that already fits the property's declared type
                                        // is set as it is.
                                        ta.set(r, pv);
                                    } else {
                                        // convert number & enum
                                        List<Class[]> cls = ctx.guess(pv, ta);
                                        for(Class[] cl : cls){
                                            try {
                                                Object pv1 = convertObject(pv, cl[0], ctx);
                                                if(pv1 != null) {
                                                    ta.set(r, pv1);
                                                    break;
                                                }
                                            } catch(Throwable th) {
                                                th.printStackTrace();
                                            }
                                        }

                                    }
                                }
                            }

                        } catch(Throwable th) {
                            // IOExceptions, including the unknown-property one above, pass through
                            // unchanged; any other throwable is wrapped with the source class,
                            // target class and cause.
                            if(th instanceof IOException) {
                                throw (IOException) th;
                            } else {
                                throw new IOException("Converter error: " + obj.getClass() + " -> " + target + ": " + th, th);
                            }
                        }

                        return (T) r;
                    }
                }
            }
        }

        // Reached for a null source or type, and when the target lacks accessors for the source's
        // translated names.
        return null;
    }
}
