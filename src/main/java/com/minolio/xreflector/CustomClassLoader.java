/*
 * Loads classes from bytecode held in memory, letting a subclass decide which names are local,
 * supply their bytes and cache the defined classes, while other names are delegated to the parent
 * loader. loadClass is the entry point: for a local name it asks getLocalClass for an already
 * defined class and otherwise defines one through loadLocalClass, which reports success to
 * onLoadedLocalClass and failures to onLoadError. MapCustomClassLoader keeps the bytes in a map
 * keyed by class name, and ZipCustomClassLoader fills that map from zip archives. The loader is
 * also the Principal of the ProtectionDomain its classes are defined in.
 */
package com.minolio.xreflector;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Principal;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public abstract class CustomClassLoader extends ClassLoader implements Principal {

    public CustomClassLoader(ClassLoader parent) {
        super(parent);
    }

    public CustomClassLoader() {
        super();
    }

    /**
     * Decides whether loadClass handles the name itself or delegates to the parent;
     * MapCustomClassLoader answers from its map keys.
     */
    abstract public boolean isLocalClassName(String name);

    abstract public byte[] getLocalClassData(String name);

    /**
     * Must return null when the class is not yet defined, which makes loadClass define it from
     * getLocalClassData.
     */
    abstract public Class getLocalClass(String name);

    /**
     * Turns a resource path or a Class into a binary class name: "a/b/C.class" and "a\b\C.class"
     * both give "a.b.C", other strings come back unchanged, and any other object, including null,
     * gives null.
     */
    public String toClassName(Object obj) {
        if (obj instanceof String) {
            String name = (String) obj;
            if (name.endsWith(".class")) {
                name = name.substring(0, name.lastIndexOf(".class")).replace("/", ".").replace("\\", ".");
            }
            return name;
        } else if (obj instanceof Class) {
            return ((Class) obj).getName();
        } else {
            return null;
        }
    }

    /**
     * Any failure, including null bytes or a format error from defineClass, goes to onLoadError.
     * When it returns true the result is null; when it returns false a ClassNotFoundException
     * carrying the failure is thrown, as loadClass does for names the parent cannot find.
     */
    private Class loadLocalClass(String name) throws ClassNotFoundException {
        try {
            byte buf[] = getLocalClassData(name);
            // defineClass rejects a null buffer or malformed bytes with an exception, which the
            // catch below hands to onLoadError.
            Class c = defineClass(name, buf, 0, buf.length, getProtectionDomain());
            // Links the class before it is passed to onLoadedLocalClass, so the subclass records
            // only resolved classes.
            this.resolveClass(c);
            onLoadedLocalClass(c);
            return c;
        } catch (Throwable th) {
            if (!onLoadError(name, th)) {
                throw new ClassNotFoundException(name, th);
            }
        }
        return null;
    }

    /**
     * Builds a fresh domain on each call, granting only permissions added to its list, with no
     * code source and this loader as both class loader and sole principal.
     */
    protected ProtectionDomain getProtectionDomain() {
        PermissionCollection permissions = new PermissionCollection() {
            List<Permission> perms = new ArrayList<Permission>();

            @Override
            public void add(Permission permission) {
                // A permission equal to one already held is ignored, so the list holds no
                // duplicates.
                if (permission != null && !perms.contains(permission)) {
                    perms.add(permission);
                }
            }

            @Override
            public boolean implies(Permission permission) {
                // Every check is echoed to standard output, and a permission is implied only when
                // an equal one was added, not when a broader one would cover it.
                System.out.println("implied: " + permission);
                return permission != null && perms.contains(permission);
            }

            @Override
            public Enumeration<Permission> elements() {
                return new Enumeration<Permission>() {
                    Iterator<Permission> it = perms.iterator();

                    @Override
                    public boolean hasMoreElements() {
                        return it.hasNext();
                    }

                    @Override
                    public Permission nextElement() {
                        return it.next();
                    }
                };
            }
        };

        Principal[] principals = new Principal[]{this};

        return new ProtectionDomain(null, permissions, this, principals);
    }

    /**
     * Called once per class right after it is defined and resolved; the base version does nothing.
     */
    public void onLoadedLocalClass(Class cl) {
    }

    /**
     * Returning true turns a load failure into a null result and returning false makes loadClass
     * throw; the base version always returns true.
     */
    public boolean onLoadError(String name, Throwable th) {
        return true;
    }

    @Override
    public Class loadClass(String name) throws ClassNotFoundException {
        // Local names never reach the parent, so a local class shadows a parent class of the same
        // name.
        if (isLocalClassName(name)) {
            Class cl = getLocalClass(name);
            if (cl == null) {
                cl = loadLocalClass(name);
            }
            return cl;
        } else {
            try {
                return super.loadClass(name);
            } catch (ClassNotFoundException cnfex) {
                // A name the parent cannot find goes to onLoadError, so with the default hook the
                // caller gets null rather than ClassNotFoundException.
                if (onLoadError(name, cnfex)) {
                    return null;
                }
                throw cnfex;
            }
        }
    }

    @Override
    public String getName() {
        // The principal name is "$" followed by the identity hash, for example "$12345".
        return "$" + System.identityHashCode(this);
    }

    /**
     * Tries to read a class name out of raw class bytes by scanning for markers rather than
     * parsing them; any exception, such as running past the end of the array, is swallowed and the
     * last name found so far, or null, is returned.
     */
    static public String guessClassName(byte[] classData) {
        String name = null;
        try {
            byte[][] srch = new byte[][]{"SourceFile".getBytes(), ".java".getBytes()};
            int[] srchs = new int[srch.length];
            int srchA = 0;
            int srchIdx = 0;
            byte[] namebuf = null;
            int namelen = 0;

            // Matches "SourceFile" and then ".java" in order, storing in srchs the index of the
            // last byte of each match; once both match, srchIdx is set to that last position and
            // the scan stops.
            for (int i = 0; i < classData.length; i++) {
                if (srch[srchA][srchIdx] == classData[i]) {
                    if (++srchIdx == srch[srchA].length) {
                        srchs[srchA] = i;
                        srchA++;
                        srchIdx = 0;
                        if (srchA == srch.length) {
                            namebuf = new byte[classData.length];
                            srchIdx = i;
                            break;
                        }
                    }
                } else {
                    // A mismatch restarts the current pattern from its first byte.
                    srchIdx = 0;
                }
            }

            // Takes the text from four bytes after the end of "SourceFile" through the end of
            // ".java" and cuts it before ".java", leaving the source file stem that the name must
            // contain.
            String fn = new String(classData, srchs[0] + 4, srchs[1] - srchs[0] - 4 + 1);
            fn = fn.substring(0, fn.indexOf(".java"));
            String tn = "";
            // Each pass skips forward to the next byte equal to 1 and copies the bytes from two
            // positions after it up to the next 1 or 59, turning slashes into dots; passes repeat
            // until the candidate contains the stem, and if none is found while name is still null
            // the contains check throws and the catch returns null.
            while (!tn.contains(fn)) {
                namelen = 0;
                if (namebuf != null) {
                    if (srchIdx > 0) {
                        while (classData[srchIdx] != 1) {
                            srchIdx++;
                            if (srchIdx == classData.length) {
                                break;
                            }
                        }
                        for (int i = srchIdx + 2; i < classData.length && classData[i] != 1 && classData[i] != 59; i++) {
                            namebuf[namelen++] = classData[i];
                        }
                    }
                }

                if (namelen > 0) {
                    name = new String(namebuf, 0, namelen);
                    name = name.replace("/", ".").trim();
                }
                // Moving one byte on makes the next pass look for a later marker instead of
                // finding the same one again.
                srchIdx++;
                tn = name;
            }
        } catch (Throwable err) {
        }
        return name;
    }

    /**
     * Keeps class bytes in memory by name; each entry holds a byte[] until its class is defined
     * and, in substituting mode, the defined Class afterwards.
     */
    static public class MapCustomClassLoader extends CustomClassLoader {

        /**
         * Keys are names normalized by toClassName; values are either byte[] or Class.
         */
        Map<String, Object> classData = new HashMap<String, Object>();
        /**
         * Null means substituting mode, where defined classes replace their bytes in classData;
         * otherwise they are recorded here and the bytes stay in classData.
         */
        Map<String, Class> classLoaded;
        /**
         * Cleared by the first defined class, which freezes the substituting mode.
         */
        boolean canChangeSubstitute = true;
        /**
         * Cached so every class from this loader shares one domain and one permission set.
         */
        ProtectionDomain pd;

        public MapCustomClassLoader(ClassLoader parent) {
            super(parent);
        }

        public MapCustomClassLoader() {
            super();
        }

        @Override
        protected ProtectionDomain getProtectionDomain() {
            if (pd == null) {
                pd = super.getProtectionDomain();
            }
            return pd;
        }

        public boolean isSubstituting() {
            return classLoaded == null;
        }

        /**
         * Only has effect before the first class is defined.
         */
        public void setSubstituting(boolean substituting) {
            if (canChangeSubstitute) {
                if (!substituting) {
                    classLoaded = new HashMap<String, Class>();
                } else if (substituting) {
                    classLoaded = null;
                }
            }
        }

        public Collection<String> getLocalClassNames() {
            return classData.keySet();
        }

        /**
         * Starts from the roots this loader defined, collects what Finder.findClassDependencies
         * puts into found, then keeps only classes whose names have entries in classData; roots
         * from other loaders are ignored and the collected errors are not returned.
         */
        public Collection<Class> getLocalDependencies(Class... roots) {
            Set<Class> r = new HashSet<Class>();
            List<Class> cs = new ArrayList<Class>();

            if (roots != null) {
                for (Class cl : roots) {
                    if (this == cl.getClassLoader()) {
                        cs.add(cl);
                    }
                }
            }

            Set<Class> found = new HashSet<Class>();
            List<Throwable> errors = new ArrayList<Throwable>();
            for (Class cl : cs) {
                Finder.findClassDependencies(cl, this, found, errors);
            }
            r.addAll(found);

            Iterator<Class> clIt = r.iterator();
            while (clIt.hasNext()) {
                Class cl = clIt.next();
                if (!classData.containsKey(cl.getName())) {
                    clIt.remove();
                }
            }

            return r;
        }

        /**
         * Returns true when the bytes are stored or identical bytes are already stored, and false
         * for null arguments, a class already defined or different bytes under the same name; for
         * example adding "a/B.class" twice with the same bytes returns true both times and keeps
         * one entry "a.B".
         */
        public boolean addClass(String name, byte[] data) {
            if (name != null && data != null) {
                name = toClassName(name);
                if (classData.containsKey(name)) {
                    Object obj = classData.get(name);
                    if (obj instanceof Class) {
                        return false;
                    } else {
                        if (classLoaded != null && classLoaded.get(name) != null) {
                            return false;
                        }
                        if (obj instanceof byte[]) {
                            byte[] dd = (byte[]) obj;
                            boolean ok = true;
                            if (dd.length != data.length) {
                                ok = false;
                            }
                            if (ok) {
                                for (int i = 0; i < dd.length; i++) {
                                    if (dd[i] != data[i]) {
                                        ok = false;
                                        break;
                                    }
                                }
                            }
                            if (ok) {
                                return true;
                            } else {
                                return false;
                            }
                        }
                    }
                }
                classData.put(name, data);
                return true;
            } else {
                return false;
            }
        }

        /**
         * Only entries still held as bytes and not yet defined can be removed; an unknown name
         * also returns false.
         */
        public boolean removeClass(String name) {
            name = toClassName(name);
            if ((classLoaded != null && classLoaded.containsKey(name)) || classData.get(name) instanceof Class) {
                // already loaded, cannot be unloaded
                return false;
            } else if (classData.containsKey(name)) {
                classData.remove(name);
                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean isLocalClassName(String name) {
            name = toClassName(name);
            return classData.containsKey(name);
        }

        @Override
        public byte[] getLocalClassData(String name) {
            name = toClassName(name);
            Object obj = classData.get(name);
            if (obj instanceof byte[]) {
                return (byte[]) obj;
            } else {
                return null;
            }
        }

        @Override
        public Class getLocalClass(String name) {
            name = toClassName(name);
            // In non-substituting mode a defined class is found here, since classData still holds
            // its bytes.
            if (classLoaded != null && classLoaded.get(name) != null) {
                return classLoaded.get(name);
            }
            Object obj = classData.get(name);
            if (obj instanceof Class) {
                return (Class) obj;
            } else {
                return null;
            }
        }

        @Override
        public void onLoadedLocalClass(Class cl) {
            super.onLoadedLocalClass(cl);
            // After the first definition the mode can no longer change, so lookups keep using one
            // map.
            canChangeSubstitute = false;
            if (classLoaded != null) {
                classLoaded.put(cl.getName(), cl);
            } else {
                classData.put(cl.getName(), cl);
            }
        }

    }

    /**
     * Adds classes from zip archives to the map through addClass, so an entry whose bytes differ
     * from a class already held under its name is skipped without error.
     */
    static public class ZipCustomClassLoader extends MapCustomClassLoader {

        public ZipCustomClassLoader(ClassLoader parent) {
            super(parent);
        }

        public ZipCustomClassLoader() {
            super();
        }

        public ZipCustomClassLoader(ClassLoader parent, File zip) throws IOException {
            super(parent);
            addZip(zip);
        }

        public ZipCustomClassLoader(File zip) throws IOException {
            super();
            addZip(zip);
        }

        public ZipCustomClassLoader(ClassLoader parent, InputStream zip) throws IOException {
            super(parent);
            addZip(zip);
        }

        public ZipCustomClassLoader(InputStream zip) throws IOException {
            super();
            addZip(zip);
        }

        public void addZip(File file) throws IOException {
            // The file stream is closed here, while a stream passed directly to
            // addZip(InputStream) is left open.
            try (ZipInputStream zis = new ZipInputStream(new FileInputStream(file))) {
                addZip(zis);
            }
        }

        /**
         * Only non-directory ".class" entries are taken, named from their entry path, for example
         * "a/B.class" becomes "a.B". A ZipException, like any other IOException, stops reading and
         * propagates.
         */
        public void addZip(InputStream is) throws IOException {
            ZipInputStream zis = is instanceof ZipInputStream ? (ZipInputStream) is : new ZipInputStream(is);
            ZipEntry ze = null;
            byte[] buf = new byte[1024];
            while ((ze = zis.getNextEntry()) != null) {
                if (!ze.isDirectory() && ze.getName().endsWith(".class")) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    int c = 0;
                    // Reads the current entry until the zip stream reports its end, gathering the
                    // bytes in 1024-byte chunks.
                    while ((c = zis.read(buf)) > 0) {
                        baos.write(buf, 0, c);
                    }
                    baos.close();

                    addClass(ze.getName(), baos.toByteArray());
                }
            }

        }

    }

}
