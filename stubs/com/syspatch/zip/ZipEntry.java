/*
 * Stand-in for com.syspatch.zip, outside code that no package registry serves: a zip entry, as
 * java.util.zip has it.
 */
package com.syspatch.zip;

public class ZipEntry extends java.util.zip.ZipEntry {
	public ZipEntry(String name) {
		super(name);
	}
}
