/*
 * Wraps URLConnection so that each overridden method prints the runtime class name and the method
 * name to standard output, then returns whatever the inherited URLConnection implementation gives.
 * No state is added: request properties, flags, timeouts and headers all live in the superclass,
 * so behavior is unchanged apart from the console trace. The class stays abstract because
 * connect() is left to a subclass, and getClass().getName() names that concrete subclass in every
 * line. Overloads share a label, so both getHeaderField methods print the same text.
 */
package com.minolio.xreflector;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.Permission;
import java.util.List;
import java.util.Map;

public abstract class URLConnectionPrinter extends URLConnection {
    
						/**
						 * As with any URLConnection constructor, only the URL is recorded here; no
						 * network connection is opened.
						 */
						public URLConnectionPrinter(URL url) {
		super(url);
	}

	public Map<String,List<String>> getRequestProperties() {
    		System.out.println(getClass().getName() + ".getRequestProperties");
    		return super.getRequestProperties();
    }

	public String getRequestProperty(String key) {
		System.out.println(getClass().getName() + ".getRequestProperty");
		return super.getRequestProperty(key);
    }

	/**
	 * The inherited request-property mutators throw IllegalStateException once the connection is
	 * established. That exception passes through after the trace line has already printed.
	 */
	public void addRequestProperty(String key, String value) {
		System.out.println(getClass().getName() + ".addRequestProperty");
		super.addRequestProperty(key, value);
    }

	public void setRequestProperty(String key, String value) {
		System.out.println(getClass().getName() + ".setRequestProperty");
		super.setRequestProperty(key, value);
    }

	/**
	 * The inherited default is shared by all URLConnection instances, so this call changes caching
	 * for connections created afterwards, not only for this one.
	 */
	public void setDefaultUseCaches(boolean defaultusecaches) {
		System.out.println(getClass().getName() + ".setDefaultUseCaches");
		super.setDefaultUseCaches(defaultusecaches);
    }

	public boolean getDefaultUseCaches() {
		System.out.println(getClass().getName() + ".getDefaultUseCaches");
		return super.getDefaultUseCaches();
    }

	/**
	 * Zero, the inherited default, means no If-Modified-Since condition has been set.
	 */
	public long getIfModifiedSince() {
		System.out.println(getClass().getName() + ".getIfModifiedSince");
		return super.getIfModifiedSince();
    }

	public void setIfModifiedSince(long ifmodifiedsince) {
		System.out.println(getClass().getName() + ".setIfModifiedSince");
		super.setIfModifiedSince(ifmodifiedsince);
    }

	public boolean getUseCaches() {
		System.out.println(getClass().getName() + ".getUseCaches");
		return super.getUseCaches();
    }

	public void setUseCaches(boolean usecaches) {
		System.out.println(getClass().getName() + ".setUseCaches");
		super.setUseCaches(usecaches);
    }

	public boolean getAllowUserInteraction() {
		System.out.println(getClass().getName() + ".getAllowUserInteraction");
		return super.getAllowUserInteraction();
    }

	public void setAllowUserInteraction(boolean allowuserinteraction) {
		System.out.println(getClass().getName() + ".setAllowUserInteraction");
		super.setAllowUserInteraction(allowuserinteraction);
    }

	public boolean getDoOutput() {
		System.out.println(getClass().getName() + ".getDoOutput");
		return super.getDoOutput();
    }

	/**
	 * Like the other flag setters here, the superclass rejects changes made after connecting by
	 * throwing IllegalStateException.
	 */
	public void setDoOutput(boolean dooutput) {
		System.out.println(getClass().getName() + ".setDoOutput");
		super.setDoOutput(dooutput);
    }

	public boolean getDoInput() {
		System.out.println(getClass().getName() + ".getDoInput");
		return super.getDoInput();
    }

	public void setDoInput(boolean doinput) {
		System.out.println(getClass().getName() + ".setDoInput");
		super.setDoInput(doinput);
    }

	public String toString() {
		System.out.println(getClass().getName() + ".toString");
		return super.toString();
    }

	public OutputStream getOutputStream() throws IOException {
		System.out.println(getClass().getName() + ".getOutputStream");
		return super.getOutputStream();
    }

	/**
	 * The inherited stream getters throw UnknownServiceException unless a subclass overrides them,
	 * so in such a subclass this trace line prints just before that failure.
	 */
	public InputStream getInputStream() throws IOException {
		System.out.println(getClass().getName() + ".getInputStream");
		return super.getInputStream();
    }

	/**
	 * The superclass returns an AllPermission by default.
	 */
	public Permission getPermission() throws IOException {
		System.out.println(getClass().getName() + ".getPermission");
		return super.getPermission();
    }

	/**
	 * Both getContent overloads print the same label, so the trace does not show whether a class
	 * list was passed.
	 */
	public Object getContent(Class[] classes) throws IOException {
		System.out.println(getClass().getName() + ".getContent");
		return super.getContent(classes);
    }

	public Object getContent() throws IOException {
		System.out.println(getClass().getName() + ".getContent");
		return super.getContent();
    }

	public String getHeaderField(int n) {
		System.out.println(getClass().getName() + ".getHeaderField");
		return super.getHeaderField(n);
    }

	public String getHeaderFieldKey(int n) {
		System.out.println(getClass().getName() + ".getHeaderFieldKey");
		return super.getHeaderFieldKey(n);
    }

	public long getHeaderFieldDate(String name, long Default) {
		System.out.println(getClass().getName() + ".getHeaderFieldDate");
		return super.getHeaderFieldDate(name, Default);
    }

	public long getHeaderFieldLong(String name, long Default) {
		System.out.println(getClass().getName() + ".getHeaderFieldLong");
		return super.getHeaderFieldLong(name, Default);
    }

	/**
	 * The typed header getters return Default when the header is missing or cannot be parsed. In
	 * the JDK they read through getHeaderField(String), so each call can also add a getHeaderField
	 * line to the trace.
	 */
	public int getHeaderFieldInt(String name, int Default) {
		System.out.println(getClass().getName() + ".getHeaderFieldInt");
		return super.getHeaderFieldInt(name, Default);
    }

	public Map<String,List<String>> getHeaderFields() {
		System.out.println(getClass().getName() + ".getHeaderFields");
		return super.getHeaderFields();
    }

	public String getHeaderField(String name) {
		System.out.println(getClass().getName() + ".getHeaderField");
		return super.getHeaderField(name);
    }

	public long getLastModified() {
		System.out.println(getClass().getName() + ".getLastModified");
		return super.getLastModified();
    }

	/**
	 * Zero is returned when the corresponding header is absent.
	 */
	public long getDate() {
		System.out.println(getClass().getName() + ".getDate");
		return super.getDate();
    }

	public long getExpiration() {
		System.out.println(getClass().getName() + ".getExpiration");
		return super.getExpiration();
    }

	public String getContentEncoding() {
		System.out.println(getClass().getName() + ".getContentEncoding");
		return super.getContentEncoding();
    }

	public String getContentType() {
		System.out.println(getClass().getName() + ".getContentType");
		return super.getContentType();
    }

	public long getContentLengthLong() {
		System.out.println(getClass().getName() + ".getContentLengthLong");
		return super.getContentLengthLong();
    }

	/**
	 * The inherited value is -1 when the length is unknown or larger than Integer.MAX_VALUE.
	 * getContentLengthLong avoids that cap.
	 */
	public int getContentLength() {
		System.out.println(getClass().getName() + ".getContentLength");
		return super.getContentLength();
    }

	public URL getURL() {
		System.out.println(getClass().getName() + ".getURL");
		return super.getURL();
    }

	public int getReadTimeout() {
		System.out.println(getClass().getName() + ".getReadTimeout");
		return super.getReadTimeout();
    }

	/**
	 * The superclass rejects negative timeouts with IllegalArgumentException, and zero means
	 * waiting without limit.
	 */
	public void setReadTimeout(int timeout) {
		System.out.println(getClass().getName() + ".setReadTimeout");		super.setReadTimeout(timeout);
    }

	public int getConnectTimeout() {
		System.out.println(getClass().getName() + ".getConnectTimeout");
		return super.getConnectTimeout();
    }

	/**
	 * The same rules apply as for the read timeout: negative values throw, and zero means no
	 * limit.
	 */
	public void setConnectTimeout(int timeout) {
		System.out.println(getClass().getName() + ".setConnectTimeout");
		super.setConnectTimeout(timeout);
    }

}
