/*
 * Serializes objects to text and reads them back, with the text format itself supplied by
 * subclasses through format and parse. Every writeObject overload ends in the Writer version,
 * encoding through defaultEncoding(). Reads parse the input into an intermediate object and pass
 * it to convertObject, which maps it onto the target Type. A null context is replaced by
 * createContext() at each entry point.
 */
package com.minolio.xreflector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;

public abstract class StringConverter extends Converter {
	public abstract void format(Writer wr, Object obj, boolean indent, ConverterContext ctx) throws IOException;

	public abstract Object parse(final Reader r, ConverterContext ctx) throws IOException;

	public abstract Object parse(final InputStream is, ConverterContext ctx) throws IOException;

	public abstract String getFormatName();

	public String defaultEncoding() {
		return "UTF-8";
	}
	public void writeObject(final File file, final Object obj, boolean indent, ConverterContext ctx) throws IOException {
		// Try-with-resources closes the file even when formatting throws, and an existing file is
		// truncated rather than appended to.
		try (FileOutputStream fos = new FileOutputStream(file)) {
			writeObject(fos, obj, indent, ctx);
		}
	}

	public void writeObject(final OutputStream os, final Object obj, boolean indent, ConverterContext ctx) throws IOException {
		writeObject(new OutputStreamWriter(os, defaultEncoding()), obj, indent, ctx);
	}

	/**
	 * A null context is replaced by createContext() before formatting. The writer is flushed but
	 * not closed, so the caller keeps ownership of it. Exceptions from format and from the flush
	 * propagate.
	 */
	public void writeObject(final Writer wr, final Object obj, boolean indent, ConverterContext ctx) throws IOException {
		if (ctx == null) {
			ctx = createContext();
		}

		format(wr, obj, indent, ctx);
		// The stream overloads rely on this flush: the OutputStreamWriter they build buffers
		// encoded output, and without it the String overload could read back an incomplete byte
		// array.
		wr.flush();
	}

	public String writeObject(final Object obj, boolean indent, ConverterContext ctx) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		writeObject(baos, obj, indent, ctx);
		return baos.toString(defaultEncoding());
	}

	public <T> T readObject(final InputStream is, Type targetType, ConverterContext ctx) throws IOException {
		if (is == null || targetType == null) {
			return null;
		}
		if (ctx == null) {
			ctx = createContext();
		}

		return convertObject(parse(is, ctx), targetType, ctx);
	}

	public <T> T readObject(final Reader r, Type targetType, ConverterContext ctx) throws IOException {
		if (r == null || targetType == null) {
			return null;
		}
		if (ctx == null) {
			ctx = createContext();
		}

		return convertObject(parse(r, ctx), targetType, ctx);
	}

	public <T> T readObject(String text, Type targetType, ConverterContext ctx) throws IOException {
		// The text is always encoded as UTF-8, whatever defaultEncoding() returns. A null text
		// throws NullPointerException here and never reaches the null check in the stream
		// overload.
		ByteArrayInputStream bais = new ByteArrayInputStream(text.getBytes("UTF-8"));
		return readObject(bais, targetType, ctx);
	}

	@Override
	public <T> T convertObject(Object obj, Type targetType, ConverterContext ctx) throws IOException {
		// A null parse result or type yields null without calling the superclass. The context
		// check below matters only for direct callers, since readObject has already supplied a
		// context.
		if (obj == null || targetType == null) {
			return null;
		}

		if (ctx == null) {
			ctx = createContext();
		}

		return super.convertObject(obj, targetType, ctx);
	}
}
