/*
 * Stand-in for com.syspatch.zip, outside code that no package registry serves: hands the work to
 * java.util.zip and writes entry names in fileCharset (UTF-8 when it is empty). The charset is taken
 * at the first entry, so it may be set after the stream is made.
 */
package com.syspatch.zip;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class ZipOutputStream extends FilterOutputStream {
	public String fileCharset;
	private java.util.zip.ZipOutputStream zip;

	public ZipOutputStream(OutputStream out) {
		super(out);
	}

	public void putNextEntry(ZipEntry entry) throws IOException {
		if (zip == null)
			zip = new java.util.zip.ZipOutputStream(out, Charset.forName(fileCharset == null || fileCharset.isEmpty() ? "UTF-8" : fileCharset));
		zip.putNextEntry(entry);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		zip.write(b, off, len);
	}

	@Override
	public void write(int b) throws IOException {
		zip.write(b);
	}

	@Override
	public void close() throws IOException {
		if (zip == null)
			zip = new java.util.zip.ZipOutputStream(out);
		zip.close();
	}
}
