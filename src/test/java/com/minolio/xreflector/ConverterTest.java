/*
 * Checks Converter between maps and beans in both directions, between two unrelated beans that
 * share property names, and between scalar values. It also covers the ConverterContext options for
 * unknown keys and deep conversion, and a context that overrides name mapping and the type guess
 * for an interface property. LinesConverter, a StringConverter subclass, is used to read and write
 * a line-based text form through strings, writers, streams and files. The beans come from
 * ReflectionToolsTest, and map() builds the ordered source maps.
 */
package com.minolio.xreflector;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PipedOutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.minolio.xreflector.Converter.ConverterContext;
import com.minolio.xreflector.ReflectionToolsTest.Address;
import com.minolio.xreflector.ReflectionToolsTest.Person;

public class ConverterTest {

    public enum Color {
        RED, GREEN
    }

    public interface Shape {
    }

    public static class Circle implements Shape {
        private double radius;

        public double getRadius() {
            return radius;
        }

        public void setRadius(double radius) {
            this.radius = radius;
        }
    }

    /**
     * Target bean holding an enum, a long, a list and a map of beans, and an interface property.
     * setNear is a setter with no getter that stores into the same byName field.
     */
    public static class Item {
        private Color color;
        private long count;
        private List<Address> places;
        private Map<String, Address> byName;
        private Shape shape;

        public Color getColor() {
            return color;
        }

        public void setColor(Color color) {
            this.color = color;
        }

        public long getCount() {
            return count;
        }

        public void setCount(long count) {
            this.count = count;
        }

        public List<Address> getPlaces() {
            return places;
        }

        public void setPlaces(List<Address> places) {
            this.places = places;
        }

        public Map<String, Address> getByName() {
            return byName;
        }

        public void setByName(Map<String, Address> byName) {
            this.byName = byName;
        }

        public void setNear(Map<String, ? extends Address> near) {
            this.byName = (Map<String, Address>) near;
        }

        public Shape getShape() {
            return shape;
        }

        public void setShape(Shape shape) {
            this.shape = shape;
        }
    }

    /**
     * Builds an insertion-ordered map from alternating keys and values. An odd number of arguments
     * makes kv[i + 1] throw ArrayIndexOutOfBoundsException, and a non-String key causes a
     * ClassCastException.
     */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    @Test
    public void mapBeanConversions() throws IOException {
        Converter cnv = new Converter();
        // The null list item must come through as null and the Long 30 must narrow to the int age.
        // The Long 5 must end up as an Integer, as the Map<String, Integer> type of scores
        // declares.
        Person p = cnv.convertObject(map("name", "Ann", "age", 30L, "addresses", new ArrayList<Object>(Arrays.asList(map("city", "Oslo"), null)),
                "scores", map("math", 5L)), Person.class, null);
        assertEquals("Ann", p.getName());
        assertEquals(30, p.getAge());
        assertEquals("Oslo", p.getAddresses().get(0).getCity());
        assertNull(p.getAddresses().get(1));
        assertEquals(Integer.valueOf(5), p.getScores().get("math"));

        // Going from the bean to a Map, the list is expected back as the very same instance, while
        // age comes back as an Integer.
        Map<String, Object> back = cnv.convertObject(p, Map.class, null);
        assertEquals("Ann", back.get("name"));
        assertEquals(30, back.get("age"));
        assertSame(p.getAddresses(), back.get("addresses"));

        // Address and Place have no type in common, only the city property name.
        Place place = cnv.convertObject(new Address("Oslo"), Place.class, null);
        assertEquals("Oslo", place.getCity());

        // The String "7" must become a long, and the name "GREEN" must become the enum constant.
        Item item = cnv.convertObject(map("color", "GREEN", "count", "7", "places", new ArrayList<Object>(Arrays.asList(map("city", "Rome"))),
                "byName", map("home", map("city", "Lima"))), Item.class, null);
        assertEquals(Color.GREEN, item.getColor());
        assertEquals(7L, item.getCount());
        assertEquals("Rome", item.getPlaces().get(0).getCity());
        assertEquals("Lima", item.getByName().get("home").getCity());
        // A setter-only property, its map values declared with a wildcard
        item = cnv.convertObject(map("near", map("work", map("city", "Kyiv"))), Item.class, null);
        assertEquals("Kyiv", item.getByName().get("work").getCity());

        // 3.9 gives 3, so the fraction is dropped; a null value or a null target class gives null.
        assertEquals(Integer.valueOf(3), cnv.convertObject(3.9, Integer.class, null));
        assertEquals(Character.valueOf('c'), cnv.convertObject("c", char.class, null));
        assertEquals(Boolean.TRUE, cnv.convertObject("true", boolean.class, null));
        assertNull(cnv.convertObject(null, Person.class, null));
        assertNull(cnv.convertObject("x", null, null));
    }

    public static class Place {
        private String city;

        public String getCity() {
            return city;
        }

        public void setCity(String city) {
            this.city = city;
        }
    }

    @Test
    public void unknownPropertiesAndDeepOption() throws IOException {
        Converter cnv = new Converter();
        // With the default options, the key nope has no setter, and the whole result is null
        // instead of an exception.
        assertNull(cnv.convertObject(map("name", "Ann", "nope", 1), Address.class, null));

        ConverterContext lenient = new ConverterContext();
        // The flags are combined with bitwise OR; because missing setters are ignored, nope is
        // skipped and city is still set.
        lenient.cnvOptions = ConverterContext.CNV_IGNORE_MISSING_SETTERS | ConverterContext.CNV_DEEP;
        Address a = cnv.convertObject(map("city", "Oslo", "nope", 1), Address.class, lenient);
        assertEquals("Oslo", a.getCity());

        // Without CNV_DEEP the list is set as it is, its items still maps.
        ConverterContext shallow = new ConverterContext();
        // Zero clears every option, CNV_DEEP included.
        shallow.cnvOptions = 0;
        List<Object> places = new ArrayList<Object>(Arrays.asList(map("city", "Rome")));
        Item item = cnv.convertObject(map("places", places), Item.class, shallow);
        assertSame(places, item.getPlaces());

        // A fixed-size list cannot be made anew, so the items land in a list of the property's kind.
        item = cnv.convertObject(map("places", Arrays.asList(map("city", "Rome"))), Item.class, null);
        assertEquals("Rome", item.getPlaces().get(0).getCity());
        // BLUE names no Color constant; the result is still an Item, with its color left null.
        assertNull(((Item) cnv.convertObject(map("color", "BLUE"), Item.class, null)).getColor());
    }

    @Test
    public void contextOverrides() throws IOException {
        // getTargetPropertyName maps the source key town onto city. guess picks Circle for any map
        // that holds a radius key and otherwise defers to the default.
        ConverterContext ctx = new ConverterContext() {
            @Override
            public String targetPropertyName(Object obj, Class targetClass, String sourceProperty) {
                return "town".equals(sourceProperty) ? "city" : sourceProperty;
            }

            @Override
            public List<Class[]> guess(Object obj, Accessor target) {
                if (obj instanceof Map && ((Map) obj).containsKey("radius")) {
                    return Collections.singletonList(new Class[] {Circle.class});
                }
                return super.guess(obj, target);
            }
        };
        Converter cnv = new Converter();
        assertEquals("Oslo", ((Address) cnv.convertObject(map("town", "Oslo"), Address.class, ctx)).getCity());
        ctx.cnvOptions |= ConverterContext.CNV_IGNORE_MISSING_SETTERS;
        Item item = cnv.convertObject(map("shape", map("radius", 2.0)), Item.class, ctx);
        assertEquals(2.0, ((Circle) item.getShape()).getRadius(), 0);
        // Without the guess override, no class is found for the Shape interface and shape stays
        // null.
        assertNull(((Item) cnv.convertObject(map("shape", map("radius", 2.0)), Item.class, null)).getShape());
    }

    /**
     * A caller's text format: one "name=value" line per property.
     */
    static class LinesConverter extends StringConverter {
        /**
         * Converts obj to a map first, so each property becomes one line in the map's entry order;
         * indent only adds two leading spaces per line.
         */
        @Override
        public void format(Writer wr, Object obj, boolean indent, ConverterContext ctx) throws IOException {
            Map<String, Object> m = convertObject(obj, Map.class, ctx);
            for (Map.Entry<String, Object> e : m.entrySet()) {
                wr.write((indent ? "  " : "") + e.getKey() + "=" + e.getValue() + "\n");
            }
        }

        /**
         * Splits each line at its first '=' and trims only the key, so the line "a = b" gives the
         * key "a" and the value " b".
         */
        @Override
        public Object parse(Reader r, ConverterContext ctx) throws IOException {
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            BufferedReader br = new BufferedReader(r);
            for (String line = br.readLine(); line != null; line = br.readLine()) {
                int eq = line.indexOf('=');
                m.put(line.substring(0, eq).trim(), line.substring(eq + 1));
            }
            return m;
        }

        @Override
        public Object parse(InputStream is, ConverterContext ctx) throws IOException {
            // Decodes the bytes with defaultEncoding() and hands the reader to parse(Reader), so
            // both kinds of input share one parser.
            return parse(new InputStreamReader(is, defaultEncoding()), ctx);
        }

        @Override
        public String getFormatName() {
            return "lines";
        }
    }

    @Test
    public void textFormatsWriteAndRead() throws IOException {
        LinesConverter cnv = new LinesConverter();
        // writeObject without a target returns the text itself.
        assertEquals("city=Zürich\n", cnv.writeObject(new Address("Zürich"), false, null));

        StringWriter sw = new StringWriter();
        cnv.writeObject(sw, new Address("Oslo"), true, null);
        assertEquals("  city=Oslo\n", sw.toString());

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        cnv.writeObject(os, new Address("Rome"), false, null);
        assertEquals("city=Rome\n", os.toString("UTF-8"));

        // Writing to a PipedOutputStream with no connected reader raises an IOException, and
        // writeObject must let it through.
        try {
            cnv.writeObject(new PipedOutputStream(), new Address("Rome"), false, null);
            fail();
        } catch (IOException expected) {
        }

        File f = File.createTempFile("address", ".txt");
        f.deleteOnExit();
        // Counts the process's open descriptors before and after writing, to check that the file
        // stream gets closed. Where /proc/self/fd does not exist, list() returns null and the
        // check is skipped.
        String[] fds = new File("/proc/self/fd").list();
        cnv.writeObject(f, new Address("Lima"), false, null);
        if (fds != null) {
            assertEquals("the file is closed", fds.length, new File("/proc/self/fd").list().length);
        }
        assertEquals("city=Lima\n", new String(Files.readAllBytes(f.toPath()), "UTF-8"));

        assertEquals("Zürich", ((Address) cnv.readObject("city=Zürich", Address.class, null)).getCity());
        assertEquals("Oslo", ((Address) cnv.readObject(new StringReader("city=Oslo"), Address.class, null)).getCity());
        assertEquals("Rome", ((Address) cnv.readObject(new ByteArrayInputStream("city=Rome".getBytes("UTF-8")), Address.class, null)).getCity());
        // A null reader or a null target class gives null rather than an exception.
        assertNull(cnv.readObject((Reader) null, Address.class, null));
        assertNull(cnv.readObject("city=Oslo", null, null));
    }
}
