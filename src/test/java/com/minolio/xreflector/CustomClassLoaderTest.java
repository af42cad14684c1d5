/*
 * Exercises the two variants of CustomClassLoader: MapCustomClassLoader, which is fed class bytes
 * by name, and ZipCustomClassLoader, which is fed a jar file or stream. The first test walks a
 * loader through its states: adding classes while substituting, loading once substitution is off,
 * and the refusal to add or remove a class after it has been defined. The bytes come from
 * FinderTest.classBytes, so each sample class exists twice, once in the test's own loader and once
 * in the loader under test.
 */
package com.minolio.xreflector;

import static com.minolio.xreflector.FinderTest.classBytes;
import static org.junit.Assert.*;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

import org.junit.Test;

import com.minolio.xreflector.CustomClassLoader.MapCustomClassLoader;
import com.minolio.xreflector.CustomClassLoader.ZipCustomClassLoader;
import com.minolio.xreflector.sample.Bean;
import com.minolio.xreflector.sample.Helper;

public class CustomClassLoaderTest {

    @Test
    public void mapLoaderDefinesClassesFromBytes() throws Exception {
        MapCustomClassLoader loader = new MapCustomClassLoader();
        assertTrue(loader.isSubstituting());
        // The path form ending in .class and the dotted name refer to one entry. Adding identical
        // bytes again is accepted; other bytes under a taken name, or a null name, are refused.
        assertTrue(loader.addClass("com/minolio/xreflector/sample/Bean.class", classBytes(Bean.class)));
        assertTrue(loader.addClass(Helper.class.getName(), classBytes(Helper.class)));
        assertTrue(loader.addClass(Bean.class.getName(), classBytes(Bean.class)));
        assertFalse(loader.addClass(Bean.class.getName(), classBytes(Helper.class)));
        assertFalse(loader.addClass(null, classBytes(Helper.class)));
        assertEquals(new HashSet<String>(Arrays.asList(Bean.class.getName(), Helper.class.getName())), new HashSet<String>(loader.getLocalClassNames()));

        // With substitution off, the loader defines Bean itself. The result differs from the
        // test's own Bean, and the type of its helper field also comes from this loader.
        loader.setSubstituting(false);
        assertFalse(loader.isSubstituting());
        Class bean = loader.loadClass(Bean.class.getName());
        assertNotSame(Bean.class, bean);
        assertSame(loader, bean.getClassLoader());
        assertSame(bean, loader.loadClass(Bean.class.getName()));
        assertSame(loader, bean.getField("helper").getType().getClassLoader());
        // Once a class has been loaded, setSubstituting(true) no longer takes effect.
        loader.setSubstituting(true);
        assertFalse(loader.isSubstituting());

        Collection<Class> deps = loader.getLocalDependencies(bean);
        assertTrue(deps.contains(loader.loadClass(Helper.class.getName())));
        assertFalse(deps.contains(Runnable.class));
        // Dependencies are reported only for classes this loader defined; the Bean from the test
        // loader gives an empty set.
        assertTrue(loader.getLocalDependencies(Bean.class).isEmpty());

        assertFalse(loader.addClass(Bean.class.getName(), classBytes(Bean.class)));
        assertFalse(loader.removeClass(Bean.class.getName()));
        assertSame(String.class, loader.loadClass("java.lang.String"));
        // Unknown names and bytes that fail to define both give null. The broken entry can still
        // be removed because it was never defined.
        assertNull(loader.loadClass("no.such.Clazz"));
        assertTrue(loader.addClass("broken.Clazz", new byte[] {1, 2, 3}));
        assertNull(loader.loadClass("broken.Clazz"));
        assertTrue(loader.removeClass("broken.Clazz"));
        assertFalse(loader.isLocalClassName("broken.Clazz"));
        assertFalse(loader.removeClass("broken.Clazz"));
    }

    @Test
    public void substitutingLoaderKeepsDefinedClasses() throws Exception {
        MapCustomClassLoader loader = new MapCustomClassLoader();
        loader.addClass(Helper.class.getName(), classBytes(Helper.class));
        Class helper = loader.loadClass(Helper.class.getName());
        assertSame(helper, loader.getLocalClass(Helper.class.getName()));
        // After the class is defined, its bytes are no longer returned, yet the class stays cached
        // and cannot be replaced or removed.
        assertNull(loader.getLocalClassData(Helper.class.getName()));
        assertFalse(loader.addClass(Helper.class.getName(), classBytes(Helper.class)));
        assertFalse(loader.removeClass(Helper.class.getName()));
        assertSame(helper, loader.loadClass(Helper.class.getName()));
        assertTrue(((Runnable) helper.newInstance()) != null);
    }

    @Test
    public void zipLoaderTakesClassEntries() throws Exception {
        java.io.File jar = FinderTest.jarOf(Bean.class, Helper.class);
        ZipCustomClassLoader fromFile = new ZipCustomClassLoader(jar);
        assertEquals(new HashSet<String>(Arrays.asList(Bean.class.getName(), Helper.class.getName())), new HashSet<String>(fromFile.getLocalClassNames()));
        assertSame(fromFile, fromFile.loadClass(Helper.class.getName()).getClassLoader());

        InputStream is = new FileInputStream(jar);
        // The stream is closed right after construction and loading still works afterwards. Two
        // loaders built from the same jar give two distinct Bean classes.
        ZipCustomClassLoader fromStream = new ZipCustomClassLoader(getClass().getClassLoader(), is);
        is.close();
        Class bean = fromStream.loadClass(Bean.class.getName());
        assertSame(fromStream, bean.getClassLoader());
        assertNotSame(fromFile.loadClass(Bean.class.getName()), bean);
    }

    @Test
    public void guessClassNameReadsOlderClassFiles() throws Exception {
        assertEquals("org.junit.runner.JUnitCore", CustomClassLoader.guessClassName(classBytes(org.junit.runner.JUnitCore.class)));
        assertNull(CustomClassLoader.guessClassName(new byte[] {1, 2, 3}));
        assertEquals("a.B", new MapCustomClassLoader().toClassName("a/B.class"));
    }
}
