package com.dorrevia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CompressUtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void zipsAFolderAndUnzipsItElsewhere() throws Exception {
		File source = tmp.newFolder("资料");
		FileUtil.writeText(new File(source, "工资表.txt").getPath(), "一月\n二月", "utf-8");
		new File(source, "empty").mkdir();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		CompressUtil.zip(new File[] { source }, out, "GBK");
		File dest = tmp.newFolder("dest");
		CompressUtil.unzip(new ByteArrayInputStream(out.toByteArray()), dest, "GBK");
		assertEquals(FileUtil.readText(new File(source, "工资表.txt").getPath(), "utf-8"),
				FileUtil.readText(new File(dest, "资料/工资表.txt").getPath(), "utf-8"));
		assertEquals(true, new File(dest, "资料/empty").isDirectory());
	}

	@Test
	public void refusesAnEntryOutsideTheTarget() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		zip.putNextEntry(new ZipEntry("../evil.txt"));
		zip.write("x".getBytes());
		zip.close();
		File dest = tmp.newFolder("a", "dest");
		try {
			CompressUtil.unzip(new ByteArrayInputStream(out.toByteArray()), dest, "utf-8");
			fail("entry outside the target was written");
		} catch (Exception e) {
			assertEquals("Invalid zip entry: ../evil.txt", e.getMessage());
		}
		assertFalse(Files.exists(new File(tmp.getRoot(), "a/evil.txt").toPath()));
	}
}
