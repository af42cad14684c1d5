/*
 * Finds classes on a class loader's classpath and filters them, gathers the classes a given class
 * depends on, and offers composable ClassMatcher predicates for that filtering. findClasses
 * collects classpath URLs, including ones read reflectively from the loader's internals, then
 * lists .class files in directories and entries in archives. It turns each into a binary name,
 * checks it against an optional regex, loads it, and keeps it if any supplied matcher accepts it.
 * findClassDependencies walks types referenced by a class's signatures recursively, with a shared
 * set as its cycle guard. The nested matchers combine with AND/OR logic, or test for inheritance,
 * annotations or bean-style accessors.
 */
package com.minolio.xreflector;

import java.io.File;
import java.io.FileInputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Class helper
 *
 */
public class Finder {

	/**
	 * Predicate used by findClasses to decide whether a loaded class is kept; the composite
	 * matchers below nest instances of it.
	 */
	public static interface ClassMatcher {
		boolean matches(Class cl);
	}

	/**
	 * A null loader falls back to the loader of Finder; any loader that is not a URLClassLoader
	 * yields an empty set, since its URLs cannot be listed.
	 */
	public static Collection<Class> findClasses(ClassLoader classLoader, String namePattern, ClassMatcher... matchers) {
		if (classLoader == null) {
			classLoader = Finder.class.getClassLoader();
		}
		if (classLoader instanceof URLClassLoader) {
			return findClasses((URLClassLoader) classLoader, namePattern, matchers);
		}
		return Collections.emptySet();
	}

	/**
	 * Scanning failures are swallowed at every level, so a class or URL that cannot be read or
	 * loaded is simply missing from the result rather than raising an exception.
	 */
	public static Collection<Class> findClasses(URLClassLoader classLoader, String namePattern,
			ClassMatcher... matchers) {
		if (classLoader == null) {
			return Collections.emptySet();
		}
		Set<Class> r = new HashSet<>();
		Set<String> classFiles = new HashSet<>();
		try {
			// Uses a list with contains checks so URLs keep their order and appear once.
			List<URL> aurls = new ArrayList<>();
			for (URL path : classLoader.getURLs()) {
				if (!aurls.contains(path)) {
					aurls.add(path);
				}
			}
			try {
				// Walks the loader's class hierarchy for a declared field named "ucp", then reads
				// a field "lmap" on its value and treats String keys of that map as extra URLs.
				// Any reflection failure, such as denied access, is caught and leaves only the
				// getURLs entries.
				for (Class cl = classLoader.getClass(); cl != null; cl = cl.getSuperclass()) {
					Field[] flds = cl.getDeclaredFields();
					for (Field fld : flds) {
						if (fld.getName().equals("ucp")) {
							fld.setAccessible(true);
							Object ucp = fld.get(classLoader);
							if (ucp != null) {
								Field[] uflds = ucp.getClass().getDeclaredFields();
								for (Field ufld : uflds) {
									if (ufld.getName().equals("lmap")) {
										ufld.setAccessible(true);
										Map map = (Map) ufld.get(ucp);
										for (Object key : map.keySet()) {
											if (key instanceof String) {
												URL url = new URL((String) key);
												if (!aurls.contains(url)) {
													aurls.add(url);
												}
											}
										}
									}
								}
							}
						}
					}
				}
			} catch (Throwable ee) {
			}
			// Names from directories go into classNames and are loaded after the try; archive
			// entries are loaded inline as they are read.
			for (URL path : aurls) {
				Set<String> classNames = new HashSet<>();
				try {
					// A URL that is not a file URL makes the File conversion throw; the outer
					// catch then skips that URL.
					File f = new File(path.toURI());
					if (f.exists()) {
						if (f.isDirectory()) {
							// Each file's path is made relative to the directory, e.g. base /cp
							// and /cp/a/B.class give a.B.
							for (File ff : findClassFiles(f)) {
								classNames.add(toClassName(f.getAbsolutePath(), ff.getAbsolutePath()));
							}
						} else if (f.isFile()) {
							if (f.getName().endsWith(".class")) {
								classNames.add(toClassName(null, f.getName()));
							} else {
								// Any existing file that does not end in .class is read as a zip
								// archive such as a jar; a file that is not a valid archive fails
								// inside the catch and adds nothing.
								try (ZipInputStream zis = new ZipInputStream(new FileInputStream(f))) {
									ZipEntry ze = null;
									while ((ze = zis.getNextEntry()) != null) {
										if (ze.isDirectory() || !ze.getName().endsWith(".class")) {
											continue;
										}
										try {
											// Entry name a/b/C.class becomes a.b.C, the binary
											// name loadClass expects.
											String cn = ze.getName().substring(0, ze.getName().lastIndexOf(".class"))
													.replace("/", ".").replace("\\", ".");
											// String.matches requires the whole name to match, so
											// a pattern like com\.x\..* is needed rather than just
											// com.x.
											if (namePattern != null && !cn.matches(namePattern)) {
												continue;
											}
											Class cl = classLoader.loadClass(cn);
											// Every matcher is evaluated, and the class is kept if
											// at least one accepts it, so varargs matchers act as
											// an OR; pass an AndCM to require all.
											if (matchers != null && matchers.length > 0) {
												boolean matches = false;
												for (ClassMatcher matcher : matchers) {
													if (matcher.matches(cl)) {
														matches = true;
													}
												}
												if (!matches) {
													cl = null;
												}
											}
											if (cl != null) {
												if (!r.contains(cl)) {
													r.add(cl);
												}
											}
										} catch (Throwable ex) {
										}
									}
								} catch (Throwable th) {

								}
							}
						}
					}
				} catch (Throwable th) {

				}
				// Applies the same regex, load and matcher steps as the archive branch to names
				// found under a directory.
				if (!classNames.isEmpty()) {
					for (String className : classNames) {
						if (namePattern != null && !className.matches(namePattern)) {
							continue;
						}
						try {
							Class cl = classLoader.loadClass(className);
							if (matchers != null && matchers.length > 0) {
								boolean matches = false;
								for (ClassMatcher matcher : matchers) {
									if (matcher.matches(cl)) {
										matches = true;
									}
								}
								if (!matches) {
									cl = null;
								}
							}
							if (cl != null) {
								if (!r.contains(cl)) {
									r.add(cl);
								}
							}
						} catch (Throwable th) {
						}
					}
				}
			}
		} catch (Throwable th) {

		}
		// The set holds each class once, even when it appears under several URLs.
		return r;
	}

	/**
	 * Walks superclass, interfaces, annotations, method signatures and field types of root. Every
	 * class that this call visits is added to found and returned; found guards against cycles, so
	 * a class already in it is not visited again. Each part runs in its own try, so a reflection
	 * error in one part does not stop the others; errors are only collected when the list is
	 * non-null.
	 */
	public static Collection<Class> findClassDependencies(Class root, ClassLoader loaderOnly, Set<Class> found,
												 List<Throwable> errors) {
		// r gets classes first visited by this call and its recursion, while found spans the whole
		// traversal, so a repeat call with the same found set returns only newly reached classes.
		Collection<Class> r = new HashSet<>();
		if (found == null) {
			found = new HashSet<>();
		}
		if (root == null) {
			return found;
		}
		// A class already visited yields an empty result, which ends recursion through cycles such
		// as a field whose type is its own class.
		if (found.contains(root)) {
			return r;
		}
		if (root == null || root.equals(Object.class)) {
			return r;
		}

		// With loaderOnly set, classes from any other loader, including JDK classes whose loader
		// is null, are neither visited nor added.
		if (loaderOnly != null && loaderOnly != root.getClassLoader()) {
			return r;
		}
		found.add(root);
		r.add(root);

		try {
			// Each superclass is visited in turn up to Object; the walk stops at the first
			// superclass from another loader, so its ancestors are skipped even if they share
			// loaderOnly.
			for (Class cl = root.getSuperclass(); cl != null;) {
				if (cl == null || cl.equals(Object.class)) {
					break;
				}
				if (loaderOnly != null && loaderOnly != cl.getClassLoader()) {
					break;
				}
				r.addAll(findClassDependencies(cl, loaderOnly, found, errors));
				cl = cl.getSuperclass();
			}
		} catch (Throwable t) {
			if (errors != null) {
				errors.add(t);
			}
		}

		// Only directly declared interfaces are listed here; their own super-interfaces are
		// reached by the recursive call.
		try {
			if (root.getInterfaces() != null) {
				for (Class cl : root.getInterfaces()) {
					if (loaderOnly == null || loaderOnly == cl.getClassLoader()) {
						r.addAll(findClassDependencies(cl, loaderOnly, found, errors));
					}
				}
			}
		} catch (Throwable t) {
			if (errors != null) {
				errors.add(t);
			}
		}

		// getClass on an annotation instance gives its runtime implementation class, so that
		// class, not the annotation interface, is what gets visited.
		try {
			if (root.getAnnotations() != null) {
				for (Annotation cl : root.getAnnotations()) {
					if (loaderOnly == null || loaderOnly == cl.getClass().getClassLoader()) {
						r.addAll(findClassDependencies(cl.getClass(), loaderOnly, found, errors));
					}
				}
			}
		} catch (Throwable t) {
			if (errors != null) {
				errors.add(t);
			}
		}

		// For each declared method, return type (void excluded), parameter, exception and
		// annotation classes are pooled into a set so each is visited at most once per method.
		try {
			if (root.getDeclaredMethods() != null) {
				for (Method m : root.getDeclaredMethods()) {
					Set<Class> mts = new HashSet<>();
					try {
						if (m.getReturnType() != null && void.class != m.getReturnType()) {
							mts.add(m.getReturnType());
						}
					} catch (Throwable t) {
						if (errors != null) {
							errors.add(t);
						}
					}

					try {
						if (m.getParameterTypes() != null) {
							for (Class cl : m.getParameterTypes()) {
								mts.add(cl);
							}
						}
					} catch (Throwable t) {
						if (errors != null) {
							errors.add(t);
						}
					}

					try {
						if (m.getExceptionTypes() != null) {
							for (Class cl : m.getExceptionTypes()) {
								mts.add(cl);
							}
						}
					} catch (Throwable t) {
						if (errors != null) {
							errors.add(t);
						}
					}

					try {
						if (m.getAnnotations() != null) {
							for (Annotation cl : m.getAnnotations()) {
								mts.add(cl.getClass());
							}
						}
					} catch (Throwable t) {
						if (errors != null) {
							errors.add(t);
						}
					}

					try {
						if (m.getParameterAnnotations() != null) {
							for (Annotation[] aa : m.getParameterAnnotations()) {
								for (Annotation cl : aa) {
									mts.add(cl.getClass());
								}
							}
						}
					} catch (Throwable t) {
						if (errors != null) {
							errors.add(t);
						}
					}

					// With loaderOnly null every pooled type, primitives and JDK types included,
					// is passed to the recursion.
					for (Class cl : mts) {
						if (loaderOnly == null || loaderOnly == cl.getClassLoader()) {
							r.addAll(findClassDependencies(cl, loaderOnly, found, errors));
						}
					}

				}
			}
		} catch (Throwable t) {
			if (errors != null) {
				errors.add(t);
			}
		}

		// Each declared field contributes its declared type and the classes of its annotations.
		try {
			if (root.getDeclaredFields() != null) {
				for (Field f : root.getDeclaredFields()) {
					Set<Class> fcs = new HashSet<>();
					fcs.add(f.getType());
					try {
						if (f.getAnnotations() != null) {
							for (Annotation an : f.getAnnotations()) {
								fcs.add(an.getClass());
							}
						}
					} catch (Throwable t) {
						if (errors != null) {
							errors.add(t);
						}
					}
					try {
						for (Class cl : fcs) {
							if (loaderOnly == null || loaderOnly == cl.getClassLoader()) {
								r.addAll(findClassDependencies(cl, loaderOnly, found, errors));
							}
						}
					} catch (Throwable t) {
						if (errors != null) {
							errors.add(t);
						}
					}
				}
			}
		} catch (Throwable t) {
			if (errors != null) {
				errors.add(t);
			}
		}

		return r;
	}
	
	/**
	 * Returns null for anything not ending in .class; e.g. base /cp and url /cp/a/B.class give
	 * a.B.
	 */
	public static String toClassName(String base, String url) {
		if (url == null || !url.endsWith(".class")) {
			return null;
		}
		if (base != null && url != null) {
			// The extra +1 drops the separator after base; a url outside base keeps its full path.
			if (url.startsWith(base)) {
				url = url.substring(base.length() + 1);
			}
		}
		url = url.substring(0, url.lastIndexOf(".class"));
		url = url.replace("/", ".").replace("\\", ".");
		return url;
	}

	/**
	 * A String is converted only if it ends in .class, otherwise returned unchanged; a Class gives
	 * getName; any other object gives null.
	 */
	public static String toClassName(Object obj) {
		if (obj instanceof String) {
			String name = (String) obj;
			if (name.endsWith(".class")) {
				name = name.substring(0, name.lastIndexOf(".class")).replace("/", ".").replace("\\", ".");
			}
			return name;
		} else {
			if (obj instanceof Class) {
				return ((Class) obj).getName();
			}
		}
		return null;
	}
	
	/**
	 * Recurses through subdirectories and returns every file whose name ends in .class; a null or
	 * non-directory argument gives an empty set.
	 */
	public static Collection<File> findClassFiles(File folder) {
		Set<File> r = new HashSet<>();
		File[] files = folder == null || !folder.isDirectory() ? null : folder.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					r.addAll(findClassFiles(f));
				} else if (f.getName().endsWith(".class")) {
					r.add(f);
				}
			}
		}
		return r;
	}
	
	/**
	 * Lists a loader's URLs the same way findClasses does and keeps them in first-seen order
	 * without duplicates.
	 */
	public static List<URL> getClassPath(ClassLoader classLoader) {
		List<URL> aurls = new ArrayList<>();
		if (classLoader instanceof URLClassLoader) {
			for (URL path: ((URLClassLoader) classLoader).getURLs()) {
				if (!aurls.contains((path))) {
					aurls.add(path);
				}
			}
		}
		// A null loader throws here and is caught, so the result is then an empty list.
		try {
			for (Class cl=classLoader.getClass(); cl != null; cl = cl.getSuperclass()) {
				Field[] flds = cl.getDeclaredFields();
				for (Field fld: flds) {
					if (fld.getName().equals("ucp")) {
						fld.setAccessible(true);
						Object ucp = fld.get(classLoader);
						if (ucp != null) {
							Field[] uflds = ucp.getClass().getDeclaredFields();
							for (Field ufld : uflds) {
								if (ufld.getName().equals("lmap")) {
									ufld.setAccessible(true);
									Map map = (Map) ufld.get(ucp);
									for (Object key: map.keySet()) {
										if (key instanceof String) {
											URL url = new URL((String)key);
											if (!aurls.contains(url)) {
												aurls.add(url);
											}
										}
									}
								}
							}
						}
					}
				}
			}
			
		} catch (Throwable ee) {
		}
		return aurls;
	}

	/**
	 * Combines matchers: with any false all must match (AND), with any true one suffices (OR).
	 */
	public static class CompositeCM implements ClassMatcher {
		List<ClassMatcher> list = new ArrayList<>();
		boolean any = false;

		public CompositeCM() {
		}

		public CompositeCM(boolean any) {
			this.any = any;
		}

		public CompositeCM(ClassMatcher... matchers) {
			add(matchers);
		}

		public CompositeCM(boolean any, ClassMatcher... matchers) {
			this.any = any;
			add(matchers);
		}

		/**
		 * Null matchers are skipped and an equal matcher already present is not added twice;
		 * returns this so calls can be chained.
		 */
		public CompositeCM add(ClassMatcher... matchers) {
			for (ClassMatcher matcher : matchers) {
				if (matcher != null) {
					if (!list.contains(matcher)) {
						list.add(matcher);
					}
				}
			}
			return this;
		}

		@Override
		public boolean matches(Class cl) {
			// In all-mode the first failing matcher returns false; in any-mode the first passing
			// one returns true. Otherwise all-mode has passed and any-mode has failed, so an empty
			// list is true for all-mode and false for any-mode.
			for (ClassMatcher matcher : list) {
				if (matcher.matches(cl)) {
					if (any) {
						return true;
					}
				} else {
					if (!any) {
						return false;
					}
				}
			}
			return !any;
		}

	}

	/**
	 * All-mode composite: a class matches only if every added matcher does, and an empty AndCM
	 * matches everything.
	 */
	public static class AndCM extends CompositeCM {
		public AndCM() {
		}

		public AndCM(ClassMatcher... matchers) {
			super(matchers);
		}

		public AndCM add(ClassMatcher... matchers) {
			return (AndCM) super.add(matchers);
		}

		public AndCM and(ClassMatcher... matchers) {
			return add(matchers);
		}
	}

	/**
	 * Any-mode composite: a class matches if one added matcher does, and an empty OrCM matches
	 * nothing; and() here also adds to this OR list.
	 */
	public static class OrCM extends CompositeCM {
		public OrCM() {
			super(true);
		}

		public OrCM(ClassMatcher... matchers) {
			super(true, matchers);
		}

		public OrCM add(ClassMatcher... matchers) {
			return (OrCM) super.add(matchers);
		}

		public OrCM and(ClassMatcher... matchers) {
			return add(matchers);
		}
	}

	/**
	 * Matches a class by position in a type hierarchy relative to configured super- and
	 * subclasses.
	 */
	public static class InheritanceCM implements ClassMatcher {
		List<Class> superClasses = new ArrayList<>();
		List<Class> subClasses = new ArrayList<>();

		public InheritanceCM(Class... superClasses) {
			addSuper(superClasses);
		}

		public InheritanceCM addSuper(Class... superClasses) {
			if (superClasses != null) {
				for (Class superClass : superClasses) {
					if (superClass != null) {
						if (!this.superClasses.contains(superClass)) {
							this.superClasses.add(superClass);
						}
					}
				}
			}
			return this;
		}

		public InheritanceCM addSub(Class... subClasses) {
			if (subClasses != null) {
				for (Class subClass : subClasses) {
					if (subClass != null) {
						if (!this.subClasses.contains(subClass)) {
							this.subClasses.add(subClass);
						}
					}
				}
			}
			return this;
		}

		/**
		 * isAssignableFrom is reflexive, so with superClasses [Number] both Integer and Number
		 * itself match; with subClasses [Integer], Number and Integer match.
		 */
		@Override
		public boolean matches(Class cl) {
			if (cl == null) {
				return false;
			}
			for (Class cx : superClasses) {
				if (cx.isAssignableFrom(cl)) {
					return true;
				}
			}
			for (Class cx : subClasses) {
				if (cl.isAssignableFrom(cx)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Matches classes by annotations on the type, on declared fields, on methods, on method
	 * parameters, or on the use list; each category has its own list of annotation types.
	 */
	public static class AnnotationCM implements ClassMatcher {
		List<Class> typeAnnotations = new ArrayList<>();
		List<Class> fieldAnnotations = new ArrayList<>();
		List<Class> methodAnnotations = new ArrayList<>();
		List<Class> parameterAnnotations = new ArrayList<>();
		List<Class> useAnnotations = new ArrayList<>();
		boolean any = false;

		public AnnotationCM() {
		}

		public AnnotationCM(boolean any) {
			this.any = any;
		}

		public AnnotationCM(Class... classes) {
			addAny(classes);
		}

		public AnnotationCM(boolean any, Class... classes) {
			this.any = any;
			addAny(classes);
		}

		/**
		 * Adds the classes to the type, field, method and parameter lists; the use list is left
		 * untouched.
		 */
		public AnnotationCM addAny(Class... classes) {
			if (classes != null && classes.length > 0) {
				type(classes);
				field(classes);
				method(classes);
				methodParameter(classes);
			}
			return this;
		}

		public AnnotationCM type(Class... classes) {
			add(typeAnnotations, classes);
			return this;
		}

		public AnnotationCM field(Class... classes) {
			add(fieldAnnotations, classes);
			return this;
		}

		public AnnotationCM method(Class... classes) {
			add(methodAnnotations, classes);
			return this;
		}

		public AnnotationCM methodParameter(Class... classes) {
			add(parameterAnnotations, classes);
			return this;
		}

		public AnnotationCM use(Class... classes) {
			add(useAnnotations, classes);
			return this;
		}

		/**
		 * Skips null entries and entries already in the target list.
		 */
		void add(List<Class> target, Class... classes) {
			if (target != null && classes != null) {
				for (Class cl : classes) {
					if (cl != null) {
						if (!target.contains(cl)) {
							target.add(cl);
						}
					}
				}
			}
		}

		@Override
		public boolean matches(Class cl) {
			if (cl == null) {
				return false;
			}
			// An empty category starts as true so it does not block all-mode; any-mode below
			// ignores empty categories explicitly.
			boolean type = typeAnnotations.isEmpty();
			boolean field = fieldAnnotations.isEmpty();
			boolean method = methodAnnotations.isEmpty();
			boolean parameter = parameterAnnotations.isEmpty();
			boolean use = useAnnotations.isEmpty();

			boolean mandatory = !(type && field && method && parameter);

			if (!type) {
				type = testTypeAnnotation(cl);
			}

			if (!field) {
				field = false;
				for (Field f : cl.getDeclaredFields()) {
					if (field = testFieldAnnotation(f)) {
						break;
					}
				}
			}

			// Declared methods are searched first, including private ones; if none match, public
			// methods, inherited ones included, are searched too.
			if (!method) {
				method = false;
				for (Method m : cl.getDeclaredMethods()) {
					if (method = testMethodAnnotation(m)) {
						break;
					}
				}
				if (!method) {
					for (Method m : cl.getMethods()) {
						if (method = testMethodAnnotation(m)) {
							break;
						}
					}
				}
			}

			if (!parameter) {
				parameter = false;
				for (Method m : cl.getDeclaredMethods()) {
					if (parameter = testMethodParameterAnnotation(m)) {
						break;
					}
				}
				if (!parameter) {
					for (Method m : cl.getMethods()) {
						if (parameter = testMethodParameterAnnotation(m)) {
							break;
						}
					}
				}
			}

			if (!use) {
				use = testUseAnnotation(cl);
			}

			// In any-mode a class passes if a non-empty category found a match, so an AnnotationCM
			// with no lists never matches; all-mode with no lists matches every non-null class.
			if (any) {
				return (type && !typeAnnotations.isEmpty())
						|| (field && !fieldAnnotations.isEmpty())
						|| (method && !methodAnnotations.isEmpty())
						|| (parameter && !parameterAnnotations.isEmpty())
						|| (use && !useAnnotations.isEmpty());
			} else {
				return type && field && method && parameter && use;
			}
		}

		public boolean testTypeAnnotation(Class cl) {
			if (cl == null || typeAnnotations.isEmpty()) {
				return false;
			}
			Annotation[] anns = cl.getAnnotations();
			if (anns == null || anns.length == 0) {
				return false;
			}
			for (Class ac : typeAnnotations) {
				for (Annotation ann : anns) {
					// An annotation's runtime class implements its annotation interface, so
					// isAssignableFrom on the configured type finds it; the same test is used in
					// the field, method and parameter checks.
					if (ac.isAssignableFrom(ann.getClass())) {
						return true;
					}
				}
			}
			return false;
		}

		public boolean testFieldAnnotation(Field f) {
			if (f == null || fieldAnnotations.isEmpty()) {
				return false;
			}
			Annotation[] anns = f.getAnnotations();
			if (anns == null || anns.length == 0) {
				return false;
			}
			for (Class ac : fieldAnnotations) {
				for (Annotation ann : anns) {
					if (ac.isAssignableFrom(ann.getClass())) {
						return true;
					}
				}
			}
			return false;
		}

		public boolean testMethodAnnotation(Method m) {
			if (m == null || methodAnnotations.isEmpty()) {
				return false;
			}
			Annotation[] anns = m.getAnnotations();
			if (anns == null || anns.length == 0) {
				return false;
			}
			for (Class ac : methodAnnotations) {
				for (Annotation ann : anns) {
					if (ac.isAssignableFrom(ann.getClass())) {
						return true;
					}
				}
			}
			return false;
		}

		public boolean testMethodParameterAnnotation(Method m) {
			if (m == null || parameterAnnotations.isEmpty()) {
				return false;
			}
			Annotation[][] anns = m.getParameterAnnotations();
			if (anns == null || anns.length == 0) {
				return false;
			}
			for (Class ac : parameterAnnotations) {
				for (Annotation[] panns : anns) {
					for (Annotation ann : panns) {
						if (ac.isAssignableFrom(ann.getClass())) {
							return true;
						}
					}
				}
			}
			return false;
		}

		public boolean testUseAnnotation(Class cl) {
			return false;
		}
	}

	/**
	 * Matches classes whose accessor map from ReflectionTools is non-empty, optionally requiring
	 * that no accessor is read-only and that no method falls outside the accessors.
	 */
	public static class POJOCM implements ClassMatcher {
		boolean full = true;
		boolean extensionsAllowed = false;
		Collection<String> ignore = null;								// property names to ignore
		ReflectionTools rt = new ReflectionTools();
		long rtOptions = 177L;
		
		public POJOCM() {
		}

		public POJOCM(boolean full, boolean extensions) {
			this.full = full;
			this.extensionsAllowed = extensions;
		}

		/**
		 * A zero rtOptions keeps the default options value.
		 */
		public POJOCM(boolean full, boolean extensions, long rtOptions) {
			this.full = full;
			this.extensionsAllowed = extensions;
			if (rtOptions != 0) {
				this.rtOptions = rtOptions;
			}
		}
		

		@Override
		public boolean matches(Class cl) {
			if (cl == null) {
				return false;
			}
			// A class for which no accessors are found never matches, whatever full and
			// extensionsAllowed say.
			Map<String, Accessor> accs = rt.getAccessorsMap(cl, rtOptions, null);
			if (accs.isEmpty()) {
				return false;
			}
			boolean fullOK = true;
			boolean extOK = true;

			if (full) {
				fullOK = checkFull(accs);
			}
			if (!extensionsAllowed) {
				extOK = checkExt(accs, cl.getMethods());
			}
			return fullOK && extOK;
		}

		/**
		 * Names in ignore are skipped; the first accessor reported as read-only makes the check
		 * fail.
		 */
		public boolean checkFull(Map<String, Accessor> accs) {
			if (full) {
				for (Accessor acc: accs.values()) {
					if (ignore != null && ignore.contains(acc.getName())) {
						continue;
					}
					if (acc.isReadOnly()) {
						return false;
					}
				}
			}
			return true;
		}
			
		/**
		 * A method passes if its getter or setter name is ignored or is a key in accs; otherwise
		 * isAllowedMethod decides, and the first method it rejects fails the check.
		 */
		public boolean checkExt(Map<String, Accessor> accs, Method[] ms) {		
			for (Method m: ms) {
				String sm = rt.getterOrSetterName(m);
				if (sm != null && ignore != null && ignore.contains(sm)) {
					continue;
				}
				if (sm != null && accs.containsKey(sm)) {
					continue;
				}
				if (isAllowedMethod(m)) {
					continue;
				}
				return false;
			}			
			return true;
		}

		public boolean isAllowedMethod(Method m) {
			return true;
		}
		
		/**
		 * Uses the same rtOptions as matches, so both see the same accessor set.
		 */
		public List<Accessor> getAccessors(Class cl) {
			return rt.getAccessors(cl, rtOptions);
		}

	}
}
