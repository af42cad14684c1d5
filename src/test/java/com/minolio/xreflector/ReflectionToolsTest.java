/*
 * Checks ReflectionTools' accessor discovery and its static helpers on small fixture classes.
 * Person covers properties, lists and maps; Base, Derived and Child cover inheritance, shadowed
 * and private fields, and annotations; Box covers nested generics. The tests cover which accessors
 * each option set yields, reading and writing through accessors and paths, casting, comparing,
 * creating instances, proxy types, class structure and generic type arguments. They also check the
 * MapAccessor, ArrayAccessor, AssociatingAccessor and ValueAccessor classes. person() builds a
 * fresh fixture for each use, so one test's writes never reach another.
 */
package com.minolio.xreflector;

import static com.minolio.xreflector.ReflectionTools.*;
import static org.junit.Assert.*;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.InvalidParameterException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ReflectionToolsTest {

    /**
     * Kept at runtime so that reflection can see it on Tagged, on run and on take's parameter.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Marked {
    }

    public static class Address {
        private String city;

        public Address() {
        }

        public Address(String city) {
            this.city = city;
        }

        public String getCity() {
            return city;
        }

        public void setCity(String city) {
            this.city = city;
        }
    }

    /**
     * Has the read-write properties name, age, addresses and scores, plus id, which has only a
     * getter and is computed from name. count does not follow the get/set naming.
     */
    public static class Person {
        private String name;
        private int age;
        private List<Address> addresses = new ArrayList<Address>();
        private Map<String, Integer> scores = new LinkedHashMap<String, Integer>();

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getAge() {
            return age;
        }

        public void setAge(int age) {
            this.age = age;
        }

        public List<Address> getAddresses() {
            return addresses;
        }

        public void setAddresses(List<Address> addresses) {
            this.addresses = addresses;
        }

        public Map<String, Integer> getScores() {
            return scores;
        }

        public void setScores(Map<String, Integer> scores) {
            this.scores = scores;
        }

        public String getId() {
            return "id-" + name;
        }

        public int count() {
            return addresses.size();
        }
    }

    /**
     * Derived declares its own hidden, which shadows this private one; shared is inherited;
     * getValue is overridden in Derived.
     */
    public static class Base {
        private int hidden;
        public int shared;

        public Number getValue() {
            return 1;
        }
    }

    public static class Derived extends Base implements Runnable {
        private int hidden;
        public final int fixed = 3;

        @Override
        public Number getValue() {
            return 2;
        }

        @Marked
        public void run() {
        }

        public void take(@Marked String s) {
        }
    }

    public static class Box {
        public Map<String, List<Integer>> nested;
    }

    public interface Shape {
        double area();
    }

    /**
     * Ann, aged 30, with the addresses Oslo then Rome and a math score of 5; the assertions on
     * addresses[0] depend on this order.
     */
    static Person person() {
        Person p = new Person();
        p.setName("Ann");
        p.setAge(30);
        p.getAddresses().add(new Address("Oslo"));
        p.getAddresses().add(new Address("Rome"));
        p.getScores().put("math", 5);
        return p;
    }

    static Set<String> names(Collection<Accessor> accessors) {
        Set<String> r = new HashSet<String>();
        for (Accessor a : accessors) {
            r.add(a.getName());
        }
        return r;
    }

    @Test
    public void accessorsFollowOptionsAndFilters() {
        ReflectionTools rt = new ReflectionTools();
        // id is included through its getter alone. count is left out here and listed only with
        // A_PUBLIC_METHODS_EXT.
        assertEquals(new HashSet<String>(Arrays.asList("name", "age", "addresses", "scores", "id")),
                names(rt.getAccessors(Person.class, A_DEFAULT)));
        assertTrue(names(rt.getAccessors(person(), A_PUBLIC_METHODS_EXT)).contains("count"));
        // get() and set(int) name no property and are passed over.
        assertTrue(names(rt.getAccessors(new AtomicInteger(5), A_PUBLIC_METHODS)).contains("andIncrement"));

        // With A_CASE_INSENSITIVE the keys are upper-cased, so lookups must use the upper-case
        // form.
        Map<String, Accessor> map = rt.getAccessorsMap(person(), A_DEFAULT | A_CASE_INSENSITIVE, null);
        assertTrue(map.containsKey("ADDRESSES"));
        assertFalse(map.containsKey("addresses"));

        // checkType filters by property type, so both String properties, name and id, are dropped.
        AccessorFilter noStrings = new BasicAccessorFilter() {
            @Override
            public boolean checkType(Class cl) {
                return cl != String.class;
            }
        };
        assertEquals(new HashSet<String>(Arrays.asList("age", "addresses", "scores")),
                rt.getAccessorsMap(Person.class, A_DEFAULT, noStrings).keySet());

        // Fields: public ones alone, private ones only when asked for, and a field joins the
        // accessor made from its getter.
        assertEquals(new HashSet<String>(Arrays.asList("shared", "fixed")), names(rt.getAccessors(Derived.class, A_PUBLIC_FIELDS)));
        assertTrue(names(rt.getAccessors(Derived.class, A_PRIVATE + A_FIELD)).contains("hidden"));
        // With A_PRIVATE | A_FIELD, the private age field and getAge are joined in one accessor.
        Accessor age = rt.getAccessorsMap(Person.class, A_DEFAULT | A_PRIVATE | A_FIELD, null).get("age");
        assertNotNull(((AccessorImpl) age).getField());
        assertNotNull(age.getGetter());
    }

    @Test
    public void accessorReadsAndWrites() throws Exception {
        Map<String, Accessor> accs = new ReflectionTools().getAccessorsMap(Person.class, A_DEFAULT | A_PUBLIC_FIELDS, null);
        Person p = person();
        Accessor name = accs.get("name");
        assertEquals("Ann", name.get(p));
        name.set(p, "Bob");
        assertEquals("Bob", p.getName());
        assertEquals(String.class, name.getType());
        // id has a getter but no setter, so it is read-only; getGeneric gives Address, the element
        // type of the list.
        assertFalse(name.isReadOnly());
        assertTrue(accs.get("id").isReadOnly());
        assertArrayEquals(new Class[] {Address.class}, accs.get("addresses").getGeneric());

        // tryGet gives null for a null or foreign object. trySet gives false when 42 is not
        // accepted for name, while set throws IllegalArgumentException for "old".
        assertNull(name.tryGet(null));
        assertNull(name.tryGet("not a person"));
        assertFalse(name.trySet(p, 42));
        assertTrue(accs.get("age").trySet(p, 41));
        assertEquals(41, p.getAge());
        try {
            accs.get("age").set(p, "old");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // A public final field gives a read-only accessor.
        assertTrue(new ReflectionTools().getAccessorsMap(Derived.class, A_PUBLIC_FIELDS, null).get("fixed").isReadOnly());
    }

    @Test
    public void valueByPath() {
        Person p = person();
        // [n] selects a list position and ['key'] a map key, and the root object may itself be a
        // map. A missing step throws InvalidParameterException unless EVAL_IGNORE_MISSING is set;
        // then the result is null, even with steps beyond the missing one.
        assertEquals("Oslo", getValue(p, "addresses[0].city", A_DEFAULT));
        assertEquals(Integer.valueOf(5), getValue(p, "scores['math']", A_DEFAULT));
        assertEquals(Integer.valueOf(5), getValue(p.getScores(), "math", A_DEFAULT));
        assertEquals(Integer.valueOf(0), getValue(new Derived(), "shared", A_PUBLIC_FIELDS));
        try {
            getValue(p, "nope", A_DEFAULT);
            fail();
        } catch (InvalidParameterException expected) {
        }
        try {
            getValue(p, "addresses[0].street", A_DEFAULT);
            fail();
        } catch (InvalidParameterException expected) {
        }
        assertNull(getValue(p, "nope", A_DEFAULT | EVAL_IGNORE_MISSING));
        assertNull(getValue(p, "nope.deeper", A_DEFAULT | EVAL_IGNORE_MISSING));
    }

    @Test
    public void boundAccessorByPath() throws Exception {
        Person p = person();
        // The bound accessor is tied to p. Another Person makes both get and set throw
        // InvocationTargetException, and p keeps the value X.
        BoundAccessor acc = getBoundAccessor(p, "addresses[0].city", A_DEFAULT);
        assertEquals("Oslo", acc.get(p));
        acc.set(p, "X");
        assertEquals("X", p.getAddresses().get(0).getCity());
        try {
            acc.get(person());
            fail();
        } catch (InvocationTargetException expected) {
        }
        try {
            acc.set(person(), "Y");
            fail();
        } catch (InvocationTargetException expected) {
        }
        assertEquals("X", p.getAddresses().get(0).getCity());
        // Here a missing step gives null instead of an exception.
        assertNull(getBoundAccessor(p, "addresses[0].street", A_DEFAULT));
        assertNull(getBoundAccessor(p, "nope.city", A_DEFAULT));
    }

    @Test
    public void castConvertsValuesAndStructures() {
        // Strings are parsed and fractions dropped: 2.9 gives 2 and 12.7 gives 12. 300 wraps to
        // the byte 44, since 300 - 256 = 44.
        assertEquals(Integer.valueOf(42), cast("42", int.class));
        assertEquals(Integer.valueOf(2), cast(2.9, Integer.class));
        assertEquals(Long.valueOf(7), cast(7, long.class));
        assertEquals(Byte.valueOf((byte) 44), cast(300, byte.class));
        assertEquals(Double.valueOf(1.5), cast("1.5", double.class));
        assertEquals(new BigDecimal("2.5"), cast("2.5", BigDecimal.class));
        assertEquals(BigInteger.valueOf(12), cast(12.7, BigInteger.class));
        // "TRUE" gives TRUE and "yes" gives FALSE. A number becomes the char with that code, 65
        // giving 'A', and a string gives its first char.
        assertEquals(Boolean.TRUE, cast("TRUE", boolean.class));
        assertEquals(Boolean.FALSE, cast("yes", Boolean.class));
        assertEquals(Character.valueOf('A'), cast(65, char.class));
        assertEquals(Character.valueOf('x'), cast("xy", Character.class));
        assertEquals("12", cast(12, String.class));
        // An unparsable string gives null from tryCast.
        assertNull(tryCast("abc", int.class));

        // A null gives the zero value for every primitive, and no value for a wrapper.
        assertEquals(Integer.valueOf(0), cast(null, int.class));
        assertEquals(Float.valueOf(0f), cast(null, float.class));
        assertEquals(Double.valueOf(0d), cast(null, double.class));
        assertNull(tryCast(null, Integer.class));
        assertNull(tryCast(null, Double.class));

        // A long or a Calendar becomes the target date type through its milliseconds. A String is
        // returned unchanged, and a Date subclass without a long constructor raises
        // InvalidParameterException.
        assertEquals(new Date(1000L), cast(1000L, Date.class));
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(5000L);
        assertEquals(new Timestamp(5000L), cast(cal, Timestamp.class));
        assertEquals("text", cast("text", Date.class));
        try {
            cast(1L, DateWithoutLongConstructor.class);
            fail();
        } catch (InvalidParameterException expected) {
        }

        // Lists and arrays convert both ways, with each item cast to the element type. A Set drops
        // the duplicate "a", and a third argument names the concrete collection class to build.
        assertArrayEquals(new int[] {1, 2}, (int[]) cast(Arrays.asList(1, 2), int[].class));
        assertArrayEquals(new String[] {"1", "2"}, (String[]) cast(Arrays.asList(1, 2), String[].class));
        assertEquals(Arrays.asList("a", "b"), cast(new String[] {"a", "b"}, List.class));
        assertEquals(new HashSet<String>(Arrays.asList("a")), cast(new String[] {"a", "a"}, Set.class));
        assertTrue(cast(new String[] {"a"}, Collection.class, ArrayList.class) instanceof ArrayList);
        // An Enumeration target yields the list's items and then ends.
        Enumeration e = cast(Arrays.asList("a"), Enumeration.class);
        assertEquals("a", e.nextElement());
        assertFalse(e.hasMoreElements());
    }

    public static class DateWithoutLongConstructor extends Date {
    }

    @Test
    public void compareOrdersValuesAndStructures() {
        // null sorts before any value, and two nulls are equal.
        assertEquals(0, compare(null, null, false, false));
        assertEquals(-1, compare(null, 1, false, false));
        assertEquals(1, compare(1, null, false, false));
        assertTrue(compare(1, 2, false, false) < 0);
        // With the fourth argument true, mixed types still get an order: 10 against "9" is
        // positive, 5 against "abc" gives -1, and an array against a number gives 1. With it
        // false, 5 against "abc" has no order and tryCompare gives null.
        assertTrue(compare(10, "9", false, true) > 0);
        assertTrue(compare("x", 9, false, true) > 0);
        assertEquals(-1, compare(5, "abc", false, true));
        assertEquals(1, compare(new Object[0], 5, false, true));
        assertNull(tryCompare(5, "abc", false, false));

        // Sequences compare by length first, so {9} sorts below {1, 2}, and then item by item.
        // int[] and Integer[] with the same items are equal, and so are a List and a Set with the
        // same items.
        assertEquals(0, compare(new int[] {1, 2}, new Integer[] {1, 2}, false, false));
        assertEquals(-1, compare(new int[] {9}, new int[] {1, 2}, false, false));
        assertTrue(compare(new int[] {1, 3}, new int[] {1, 2}, false, false) > 0);
        assertEquals(0, compare(Arrays.asList(1, 2), new HashSet<Integer>(Arrays.asList(1, 2)), false, false));
        assertEquals(-1, compare(Arrays.asList(1, 2), Arrays.asList(1, 2, 3), false, false));

        // An array against an iterable needs castStructure.
        assertEquals(0, compare(new int[] {1, 2}, Arrays.asList(1, 2), true, false));
        assertEquals(0, compare(Arrays.asList(1, 2), new int[] {1, 2}, true, false));
        assertEquals(-1, compare(new int[] {1, 2}, iterable(1, 2, 3), true, false));
        assertEquals(1, compare(iterable(1, 2, 3), new int[] {1, 2}, true, false));
        // Without castStructure, an array against a list throws and tryCompare turns that into
        // null. Even with castStructure, an array against a plain Object has no order.
        try {
            compare(new int[] {1}, Arrays.asList(1), false, false);
            fail();
        } catch (InvalidParameterException expected) {
        }
        assertNull(tryCompare(new int[] {1}, Arrays.asList(1), false, false));
        assertNull(tryCompare(new int[] {1}, new Object(), true, false));

        // The same object compares equal to itself even though Object is not Comparable.
        Object a = new Object();
        assertEquals(0, compare(a, a, false, false));
    }

    /**
     * An Iterable that is not a Collection, so compare also has to read plain iterables.
     */
    static Iterable<Integer> iterable(final Integer... items) {
        return new Iterable<Integer>() {
            public java.util.Iterator<Integer> iterator() {
                return Arrays.asList(items).iterator();
            }
        };
    }

    @Test
    public void createBuildsInstances() throws Exception {
        // The argument "Kyiv" fits Address(String), while an int fits no constructor and raises
        // InvalidParameterException. For Object, create gives null.
        assertEquals("Kyiv", ((Address) create(Address.class, "Kyiv")).getCity());
        assertNull(((Address) create(Address.class)).getCity());
        assertNull(create(Object.class));
        try {
            create(Address.class, 1);
            fail();
        } catch (InvalidParameterException expected) {
        }

        Map<String, Accessor> accs = new ReflectionTools().getAccessorsMap(Person.class, A_DEFAULT, null);
        // For the list property, an accessor's create builds the element type Address, and for
        // name it returns a String. For scores, tryCreate gives null and create throws a
        // RuntimeException.
        Object item = accs.get("addresses").create("Lima");
        assertEquals("Lima", ((Address) item).getCity());
        assertEquals("Lima", ((Address) create(accs.get("addresses"), "Lima")).getCity());
        assertEquals("n", create(accs.get("name"), "n"));
        assertNull(accs.get("scores").tryCreate());
        try {
            accs.get("scores").create();
            fail();
        } catch (RuntimeException expected) {
        }
    }

    /**
     * forClass names the interface the proxy stands for, and toType returns it; a proxy with an
     * ordinary handler gives null.
     */
    static class ShapeHandler implements ProxyHelper {
        public Class forClass() {
            return Shape.class;
        }

        public Object invoke(Object proxy, Method method, Object[] args) {
            return 1.0;
        }
    }

    @Test
    public void toTypeReportsTheClass() {
        Object shape = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Shape.class}, new ShapeHandler());
        assertEquals(Shape.class, toType(shape));
        Object plain = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Shape.class}, new java.lang.reflect.InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                return 1.0;
            }
        });
        assertNull(toType(plain));
        // A Class is returned as itself, any other object gives its class, and null gives null.
        assertEquals(String.class, toType(String.class));
        assertEquals(String.class, toType("x"));
        assertNull(toType(null));
    }

    @Test
    public void classStructure() throws Exception {
        // A shadowed field lists the subclass's field, then its parent's; a parent's private field
        // comes with a leading null.
        Field hidden = Derived.class.getDeclaredField("hidden"), baseHidden = Base.class.getDeclaredField("hidden");
        assertArrayEquals(new Field[] {hidden, baseHidden}, rowOf(fields(Derived.class), "hidden"));
        assertArrayEquals(new Field[] {null, hidden, baseHidden}, rowOf(fields(Child.class), "hidden"));
        // shared is declared only in Base, yet it heads Derived's row.
        assertEquals(Base.class.getField("shared"), rowOf(fields(Derived.class), "shared")[0]);

        Method[] getValue = null;
        // Each row lists one method, overriding method first, so the getValue row holds Derived's
        // and then Base's.
        for (Method[] row : methods(Derived.class)) {
            if (row[0].getName().equals("getValue")) {
                getValue = row;
            }
        }
        assertArrayEquals(new Method[] {Derived.class.getMethod("getValue"), Base.class.getMethod("getValue")}, getValue);

        // The overload with modifier bits filters by them; Object's public methods are included,
        // and Derived has no method that is both private and static.
        List<Method> publicMethods = Arrays.asList(methods(Derived.class, Modifier.PUBLIC));
        assertTrue(publicMethods.contains(Derived.class.getMethod("run")));
        assertTrue(publicMethods.contains(Object.class.getMethod("toString")));
        for (Method m : methods(Derived.class, Modifier.PRIVATE)) {
            assertTrue(Modifier.isPrivate(m.getModifiers()));
        }
        assertTrue(Arrays.asList(methods(Derived.class, Modifier.PRIVATE | Modifier.STATIC)).isEmpty());

        // classes lists the class, its interface, then the superclasses up to Object; interfaces
        // gives Runnable alone.
        assertEquals(Arrays.asList(Derived.class, Runnable.class, Base.class, Object.class), classes(Derived.class, null));
        assertEquals(Arrays.asList(Runnable.class), interfaces(Derived.class));
        // The first argument selects where annotations are read; both -1 and 0 find exactly one
        // @Marked across the given methods.
        assertEquals(1, annotations(-1, Derived.class.getMethod("run")).size());
        assertEquals(1, annotations(0, Derived.class.getMethod("take", String.class), Derived.class.getMethod("run")).size());

        assertTrue(isSameSignature(Derived.class.getMethod("getValue"), Base.class.getMethod("getValue")));
        assertFalse(isSameSignature(Derived.class.getMethod("getValue"), Derived.class.getMethod("run")));
        // Even the same static method compared with itself gives false.
        assertFalse(isSameSignature(String.class.getMethod("valueOf", int.class), String.class.getMethod("valueOf", int.class)));
        // Arguments are matched by assignability: null fits a reference type but not int, and the
        // counts must agree. A null type list matches an empty argument list.
        assertTrue(isParametersListMatching(new Class[] {CharSequence.class, Object.class}, "a", null));
        assertTrue(isParametersListMatching(null));
        assertFalse(isParametersListMatching(new Class[] {int.class}, (Object) null));
        assertFalse(isParametersListMatching(new Class[] {String.class}, 1));
        assertFalse(isParametersListMatching(new Class[] {String.class}, "a", "b"));

        Method getName = Person.class.getMethod("getName"), setName = Person.class.getMethod("setName", String.class);
        assertTrue(canBeGetter(getName));
        assertFalse(canBeGetter(setName));
        assertTrue(canBeSetter(setName));
        assertFalse(canBeSetter(Derived.class.getMethod("run")));
        // The get, set or is prefix is dropped and the first letter lower-cased. count has no
        // prefix and keeps its name, while run, which takes and returns nothing, gives null.
        assertEquals("name", defaultGetterOrSetterName(getName));
        assertEquals("name", defaultGetterOrSetterName(setName));
        assertEquals("empty", defaultGetterOrSetterName(String.class.getMethod("isEmpty")));
        assertEquals("count", defaultGetterOrSetterName(Person.class.getMethod("count")));
        assertNull(defaultGetterOrSetterName(Derived.class.getMethod("run")));
    }

    public static class Child extends Derived {
    }

    /**
     * Returns the first row whose first non-null field has the given name; the break stops after
     * that field, so later fields in a row are never compared.
     */
    static Field[] rowOf(Field[][] rows, String name) {
        for (Field[] row : rows) {
            for (Field f : row) {
                if (f != null) {
                    if (f.getName().equals(name)) {
                        return row;
                    }
                    break;
                }
            }
        }
        return null;
    }

    @Test
    public void genericTypeArguments() throws Exception {
        // Reads type arguments from a return or parameter type. An object or a non-generic class
        // gives its own class, and a method without type arguments gives null.
        Type[] scores = generics(Person.class.getMethod("getScores"));
        assertArrayEquals(new Type[] {String.class, Integer.class}, scores);
        assertArrayEquals(new Type[] {Address.class}, generics(Person.class.getMethod("setAddresses", List.class)));
        assertArrayEquals(new Type[] {Person.class}, generics(person()));
        assertArrayEquals(new Type[] {String.class}, generics(String.class));
        assertNull(generics(Person.class.getMethod("equals", Object.class)));
        assertNull(generics((Object) null));

        Field nested = Box.class.getField("nested");
        // Only the outer arguments come back, as raw classes, so List<Integer> reports List; a raw
        // type gives null.
        assertArrayEquals(new Class[] {String.class, List.class}, generics(nested.getType(), nested.getGenericType()));
        assertArrayEquals(new Class[] {Address.class}, generics(List.class, Person.class.getDeclaredField("addresses").getGenericType()));
        assertNull(generics(List.class, List.class));
    }

    /**
     * Sums the Integer items of a list. A non-list makes the cast fail, which tryGet turns into
     * null; with no setter the accessor is read-only.
     */
    static class Total extends ValueAccessor<Integer> {
        public String getName() {
            return "total";
        }

        public Integer get(Object obj) {
            int sum = 0;
            for (Object o : (List) obj) {
                sum += (Integer) o;
            }
            return sum;
        }
    }

    @Test
    public void otherAccessors() throws Exception {
        Map<String, Object> map = new HashMap<String, Object>();
        // Reads and writes one key. On a non-map, get gives null and set throws
        // InvocationTargetException; an unmodifiable map gives IllegalAccessException; create
        // builds a LinkedHashMap.
        MapAccessor key = new MapAccessor("k", String.class);
        key.set(map, "v");
        assertEquals("v", key.get(map));
        assertNull(key.get("not a map"));
        assertTrue(key.trySet(map, "w"));
        assertFalse(key.trySet("not a map", "w"));
        assertEquals("w", key.tryGet(map));
        try {
            key.set("not a map", "x");
            fail();
        } catch (InvocationTargetException expected) {
        }
        try {
            key.set(Collections.unmodifiableMap(map), "x");
            fail();
        } catch (IllegalAccessException expected) {
        }
        assertTrue(key.create() instanceof LinkedHashMap);

        // Reads and writes position 1 of an array or a list; trySet gives false on a one-item
        // array, where that position does not exist.
        ArrayAccessor second = new ArrayAccessor(1, "second", Integer.class);
        int[] ints = {1, 2};
        assertEquals(2, (int) (Integer) second.get(ints));
        second.set(ints, 5);
        assertEquals(5, ints[1]);
        List<String> list = new ArrayList<String>(Arrays.asList("a", "b"));
        second.set(list, "c");
        assertEquals("c", second.get(list));
        assertNull(second.tryGet(ints));
        assertEquals("c", second.tryGet(new String[] {"a", "c"}));
        assertFalse(second.trySet(new int[1], 1));
        assertTrue(second.trySet(ints, 7));
        assertEquals(7, ints[1]);

        Accessor name = new ReflectionTools().getAccessorsMap(Person.class, A_DEFAULT, null).get("name");
        Map<String, Accessor> assoc = new HashMap<String, Accessor>();
        assoc.put("key", key);
        // get, set and getName go to the wrapped name accessor. getAssociated looks its key up in
        // the map, and gives null when the map itself is null.
        AssociatingAccessor associating = new AssociatingAccessor(name, assoc);
        Person p = person();
        associating.set(p, "Eve");
        assertEquals("Eve", associating.get(p));
        assertEquals("name", associating.getName());
        assertSame(key, associating.getAssociated("key"));
        assertNull(new AssociatingAccessor(name, null).getAssociated("key"));

        Total total = new Total();
        assertEquals(Integer.valueOf(6), total.get(Arrays.asList(1, 2, 3)));
        assertNull(total.tryGet("not a list"));
        assertTrue(total.isReadOnly());
        try {
            // trySet on this read-only accessor throws UnsupportedOperationException instead of
            // returning false.
            total.trySet(Arrays.asList(1), 1);
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }
}
