/*
 * Checks Finder's class scanning, class matchers, dependency walk and path helpers against the
 * sample classes Bean and Helper. classBytes reads a class file through the class's own resource.
 * jarOf packs such bytes into a temporary jar along with one entry that is not a class file.
 * testClasses finds the folder the test classes were loaded from. The URLClassLoaders get a null
 * parent, so the classes found come from the given jar or folder and not from the test's own
 * loader.
 */
package com.minolio.xreflector;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import com.minolio.xreflector.Finder.AndCM;
import com.minolio.xreflector.Finder.AnnotationCM;
import com.minolio.xreflector.Finder.ClassMatcher;
import com.minolio.xreflector.Finder.CompositeCM;
import com.minolio.xreflector.Finder.InheritanceCM;
import com.minolio.xreflector.Finder.OrCM;
import com.minolio.xreflector.Finder.POJOCM;
import com.minolio.xreflector.ReflectionToolsTest.Address;
import com.minolio.xreflector.ReflectionToolsTest.Derived;
import com.minolio.xreflector.ReflectionToolsTest.Marked;
import com.minolio.xreflector.ReflectionToolsTest.Person;
import com.minolio.xreflector.sample.Bean;
import com.minolio.xreflector.sample.Helper;

public class FinderTest {

    /**
     * Reads one byte at a time until read() returns -1. If the class file is not on the resource
     * path, is is null and the first read throws NullPointerException.
     */
    static byte[] classBytes(Class cl) throws IOException {
        InputStream is = cl.getResourceAsStream("/" + cl.getName().replace('.', '/') + ".class");
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int c = is.read(); c >= 0; c = is.read()) {
            data.write(c);
        }
        is.close();
        return data.toByteArray();
    }

    /**
     * Writes a jar holding the given classes under their own entry names, with a text entry beside
     * them.
     */
    static File jarOf(Class... classes) throws IOException {
        File jar = File.createTempFile("sample", ".jar");
        jar.deleteOnExit();
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(jar));
        for (Class cl : classes) {
            zos.putNextEntry(new ZipEntry(cl.getName().replace('.', '/') + ".class"));
            zos.write(classBytes(cl));
        }
        // A non-class entry beside the classes; the scans below still report only Bean and Helper.
        zos.putNextEntry(new ZipEntry("readme.txt"));
        zos.write("text".getBytes());
        zos.close();
        return jar;
    }

    static File testClasses() throws Exception {
        // Turns the code source location into a File; toURI decodes any escaped characters in the
        // path.
        return new File(Bean.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    static Set<String> names(Collection<Class> classes) {
        Set<String> r = new HashSet<String>();
        for (Class cl : classes) {
            r.add(cl.getName());
        }
        return r;
    }

    @Test
    public void findClassesInJarsAndFolders() throws Exception {
        URLClassLoader jarLoader = new URLClassLoader(new URL[] {jarOf(Bean.class, Helper.class).toURI().toURL()}, null);
        // A null pattern lets both classes through, each defined by jarLoader itself.
        Collection<Class> all = Finder.findClasses(jarLoader, null);
        assertEquals(new HashSet<String>(Arrays.asList(Bean.class.getName(), Helper.class.getName())), names(all));
        for (Class cl : all) {
            assertSame(jarLoader, cl.getClassLoader());
        }
        assertEquals(new HashSet<String>(Arrays.asList(Bean.class.getName())), names(Finder.findClasses(jarLoader, ".*\\.Bean")));
        assertEquals(new HashSet<String>(Arrays.asList(Helper.class.getName())), names(Finder.findClasses(jarLoader, null, new InheritanceCM(Runnable.class))));
        // The pattern selects Bean and the matcher rejects it, so the result is empty.
        assertTrue(Finder.findClasses(jarLoader, ".*\\.Bean", new InheritanceCM(Runnable.class)).isEmpty());

        URLClassLoader folderLoader = new URLClassLoader(new URL[] {testClasses().toURI().toURL()}, null);
        assertEquals(new HashSet<String>(Arrays.asList(Bean.class.getName(), Helper.class.getName())),
                names(Finder.findClasses((ClassLoader) folderLoader, "com\\.minolio\\.xreflector\\.sample\\..*")));
        assertEquals(new HashSet<String>(Arrays.asList(Helper.class.getName())),
                names(Finder.findClasses(folderLoader, ".*\\.sample\\..*", new InheritanceCM(Runnable.class), new InheritanceCM(Number.class))));

        // A bare ClassLoader subclass gives an empty collection rather than failing.
        assertTrue(Finder.findClasses(new ClassLoader() {
        }, null).isEmpty());
    }

    @Marked
    public static class Tagged {
        @Marked
        public int field;
    }

    @Test
    public void classMatchers() {
        // InheritanceCM(Runnable.class) accepts Helper but not Bean. The addSub(Bean.class)
        // matcher accepts Object and rejects Helper.
        ClassMatcher runnable = new InheritanceCM(Runnable.class), bean = new InheritanceCM().addSub(Bean.class);
        assertTrue(runnable.matches(Helper.class));
        assertFalse(runnable.matches(Bean.class));
        assertTrue(bean.matches(Object.class));
        assertFalse(bean.matches(Helper.class));
        assertFalse(runnable.matches(null));

        assertTrue(new AndCM(runnable, new InheritanceCM(Helper.class)).matches(Helper.class));
        assertFalse(new AndCM(runnable).and(bean).matches(Helper.class));
        assertTrue(new OrCM(bean).and(runnable).matches(Helper.class));
        assertFalse(new OrCM(bean, runnable).matches(String.class));
        // With no members, the default CompositeCM accepts and CompositeCM(true) rejects. A null
        // in the member list does not stop Helper from matching.
        assertTrue(new CompositeCM().matches(Helper.class));
        assertFalse(new CompositeCM(true).matches(Helper.class));
        assertTrue(new CompositeCM(false, runnable, null, runnable).matches(Helper.class));

        // type needs the annotation on the class itself, so Derived, which has only a marked
        // method and a marked parameter, fails. method still matches SubDerived, which inherits
        // the marked run.
        assertTrue(new AnnotationCM().type(Marked.class).matches(Tagged.class));
        assertFalse(new AnnotationCM().type(Marked.class).matches(Derived.class));
        assertTrue(new AnnotationCM().field(Marked.class).matches(Tagged.class));
        assertTrue(new AnnotationCM().method(Marked.class).matches(Derived.class));
        assertTrue(new AnnotationCM().methodParameter(Marked.class).matches(Derived.class));
        assertTrue(new AnnotationCM().method(Marked.class).matches(SubDerived.class));
        // All-mode needs every list satisfied; any-mode one of them.
        assertFalse(new AnnotationCM(Marked.class).matches(Tagged.class));
        assertTrue(new AnnotationCM(true, Marked.class).matches(Tagged.class));
        assertFalse(new AnnotationCM(true).matches(Tagged.class));
        assertFalse(new AnnotationCM().type(Marked.class).use(Marked.class).matches(Tagged.class));

        // By default, Address passes as a POJO and Person does not; with both flags false, Person
        // passes. An isAllowedMethod override that admits only Object's methods rejects Person
        // again.
        assertTrue(new POJOCM().matches(Address.class));
        assertFalse(new POJOCM().matches(Person.class));
        assertTrue(new POJOCM(false, false).matches(Person.class));
        assertFalse(new POJOCM().matches(Runnable.class));
        assertFalse(new POJOCM(false, false) {
            @Override
            public boolean isAllowedMethod(java.lang.reflect.Method m) {
                return m.getDeclaringClass() == Object.class;
            }
        }.matches(Person.class));
        // Address gives one accessor, its city property.
        assertEquals(1, new POJOCM().getAccessors(Address.class).size());
    }

    public static class SubDerived extends Derived {
    }

    @Test
    public void classDependencies() {
        Set<Class> found = new HashSet<Class>();
        List<Throwable> errors = new ArrayList<Throwable>();
        // Starting from Bean, both Bean and Helper are gathered into found, and nothing is added
        // to errors.
        Finder.findClassDependencies(Bean.class, Bean.class.getClassLoader(), found, errors);
        assertEquals(new HashSet<Class>(Arrays.asList(Bean.class, Helper.class)), found);
        assertTrue(errors.isEmpty());

        found.clear();
        // A null error list is accepted. The walk collects Child's superclasses Derived and Base
        // but leaves out Runnable and Object.
        Finder.findClassDependencies(ReflectionToolsTest.Child.class, Bean.class.getClassLoader(), found, null);
        assertTrue(found.containsAll(Arrays.asList(ReflectionToolsTest.Child.class, Derived.class, ReflectionToolsTest.Base.class)));
        assertFalse(found.contains(Runnable.class));
        assertFalse(found.contains(Object.class));

        // All-null arguments give an empty result.
        assertTrue(Finder.findClassDependencies(null, null, null, null).isEmpty());
    }

    @Test
    public void classPathAndFiles() throws Exception {
        URL jar = jarOf(Bean.class).toURI().toURL();
        // The same URL given twice is listed once.
        assertEquals(Arrays.asList(jar), Finder.getClassPath(new URLClassLoader(new URL[] {jar, jar}, null)));
        assertTrue(Finder.getClassPath(null).isEmpty());

        File folder = testClasses();
        File sample = new File(folder, "com/minolio/xreflector/sample");
        assertEquals(new HashSet<File>(Arrays.asList(new File(sample, "Bean.class"), new File(sample, "Helper.class"))), Finder.findClassFiles(sample));
        assertTrue(Finder.findClassFiles(folder).contains(new File(sample, "Bean.class")));
        // A single class file, rather than a folder, gives an empty set.
        assertTrue(Finder.findClassFiles(new File(sample, "Bean.class")).isEmpty());

        // With a root, the root folder and the .class suffix are removed and separators become
        // dots; a path not ending in .class gives null. The Object overload turns backslashes into
        // dots, returns "x/Y" unchanged, reads a Class's name, and gives null for 1.
        assertEquals(Bean.class.getName(), Finder.toClassName(folder.getAbsolutePath(), new File(sample, "Bean.class").getAbsolutePath()));
        assertEquals("x.Y", Finder.toClassName(null, "x/Y.class"));
        assertNull(Finder.toClassName(folder.getAbsolutePath(), "x/Y.txt"));
        assertEquals("x.Y", Finder.toClassName((Object) "x\\Y.class"));
        assertEquals("x/Y", Finder.toClassName((Object) "x/Y"));
        assertEquals(Bean.class.getName(), Finder.toClassName((Object) Bean.class));
        assertNull(Finder.toClassName((Object) 1));
    }
}
