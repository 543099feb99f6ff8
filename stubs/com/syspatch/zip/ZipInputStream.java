/*
 * Stand-in for com.syspatch.zip, outside code that no package registry serves: hands the work to
 * java.util.zip and reads entry names in fileCharset (UTF-8 when it is empty). The charset is taken
 * at the first entry, so it may be set after the stream is made.
 */
package com.syspatch.zip;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public class ZipInputStream extends FilterInputStream {
	public String fileCharset;
	private java.util.zip.ZipInputStream zip;

	public ZipInputStream(InputStream in) {
		super(in);
	}

	/**
	 * The next entry, or null at the end; read() then reads that entry's data only.
	 */
	public ZipEntry getNextEntry() throws IOException {
		if (zip == null)
			zip = new java.util.zip.ZipInputStream(in, Charset.forName(fileCharset == null || fileCharset.isEmpty() ? "UTF-8" : fileCharset));
		java.util.zip.ZipEntry entry = zip.getNextEntry();
		return entry == null ? null : new ZipEntry(entry.getName());
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return zip.read(b, off, len);
	}

	@Override
	public int read() throws IOException {
		return zip.read();
	}

	@Override
	public void close() throws IOException {
		if (zip != null)
			zip.close();
		else
			in.close();
	}
}
