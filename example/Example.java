/*
 * Demonstrates three uses of the library on a small bean. First it lists the accessors found on
 * Book with the default options. Then it fills a new Book from a map of property names to values
 * through Converter. Last, it reads one list element back from the bean by a bracketed path. The
 * map gives pages as a Long and authors as a list of Object, so the conversion has to narrow and
 * carry values over to the bean's declared types.
 */
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.minolio.xreflector.Accessor;
import com.minolio.xreflector.Converter;
import com.minolio.xreflector.ReflectionTools;

/**
 * A caller's program: lists the accessors of its own bean, converts a Map into that bean and reads
 * a value by path.
 */
public class Example {

    /**
     * A bean with two plain properties and one list property; the list starts empty rather than
     * null.
     */
    public static class Book {
        private String title;
        private int pages;
        private List<String> authors = new ArrayList<String>();

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public int getPages() {
            return pages;
        }

        public void setPages(int pages) {
            this.pages = pages;
        }

        public List<String> getAuthors() {
            return authors;
        }

        public void setAuthors(List<String> authors) {
            this.authors = authors;
        }
    }

    public static void main(String[] args) throws Exception {
        for (Accessor accessor : new ReflectionTools().getAccessors(Book.class, ReflectionTools.A_DEFAULT)) {
            System.out.println("accessor " + accessor.getName() + ": " + accessor.getType().getSimpleName()
                    + (accessor.isReadOnly() ? " (read-only)" : ""));
        }

        Map<String, Object> source = new LinkedHashMap<String, Object>();
        source.put("title", "The Left Hand of Darkness");
        // The value is a Long although pages is an int, so convertObject has to narrow it before
        // calling setPages.
        source.put("pages", 304L);
        source.put("authors", new ArrayList<Object>(Arrays.asList("Ursula K. Le Guin")));
        Book book = new Converter().convertObject(source, Book.class, null);
        System.out.println("converted: " + book.getTitle() + ", " + book.getPages() + " pages");

        System.out.println("authors[0] = " + ReflectionTools.getValue(book, "authors[0]", ReflectionTools.A_DEFAULT));
    }
}
