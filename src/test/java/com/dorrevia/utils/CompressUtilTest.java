/*
 * Checks that CompressUtil zips a folder tree and unzips it elsewhere, creates folders the archive
 * leaves out, and rejects entries that point outside the target, and that FileUtil.checkRight
 * keeps a request inside the user's root path. TemporaryFolder gives each test fresh folders.
 * zipOf builds a minimal archive with java.util.zip, so unzip is tested on input that CompressUtil
 * did not write.
 */
package com.dorrevia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.dorrevia.common.UserRequest;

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
		// Entry names are written in GBK and read back with the same charset, so the Chinese names
		// come out unchanged.
		CompressUtil.zip(new File[] { source }, out, "GBK");
		File dest = tmp.newFolder("dest");
		CompressUtil.unzip(new ByteArrayInputStream(out.toByteArray()), dest, "GBK");
		assertEquals(FileUtil.readText(new File(source, "工资表.txt").getPath(), "utf-8"),
				FileUtil.readText(new File(dest, "资料/工资表.txt").getPath(), "utf-8"));
		// The empty folder survives, so the zip must contain folder entries as well as file
		// entries.
		assertEquals(true, new File(dest, "资料/empty").isDirectory());
	}

	/**
	 * A zip of one file entry holding "x", with no folder entries.
	 */
	static ByteArrayInputStream zipOf(String entry) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		zip.putNextEntry(new ZipEntry(entry));
		zip.write("x".getBytes());
		zip.close();
		return new ByteArrayInputStream(out.toByteArray());
	}

	@Test
	public void unzipMakesTheFoldersThatTheArchiveLeavesOut() throws Exception {
		File dest = tmp.newFolder("dest");
		CompressUtil.unzip(zipOf("a/b/c.txt"), dest, "utf-8");
		assertEquals("x", FileUtil.readText(new File(dest, "a/b/c.txt").getPath(), "utf-8").trim());
	}

	@Test
	public void refusesAnEntryOutsideTheTarget() throws Exception {
		// dest lies inside a, so ../evil.txt would land at a/evil.txt, which the last assertion
		// checks is absent.
		File dest = tmp.newFolder("a", "dest");
		try {
			CompressUtil.unzip(zipOf("../evil.txt"), dest, "utf-8");
			fail("entry outside the target was written");
		} catch (Exception e) {
			assertEquals("Invalid zip entry: ../evil.txt", e.getMessage());
		}
		assertFalse(Files.exists(new File(tmp.getRoot(), "a/evil.txt").toPath()));
	}

	@Test
	public void rightsKeepToTheUsersOwnFolder() throws Exception {
		// root is web/WEB-INF/myfile/staff, and it is set as the request's root path.
		File web = tmp.newFolder("web"), root = tmp.newFolder("web", "WEB-INF", "myfile", "staff");
		UserRequest request = new UserRequest();
		request.setAttribute("sys.path", web.getPath() + "/");
		request.setAttribute("sys.scope", "sales");
		request.setAttribute("sys.roles", "员工");
		request.setAttribute("sys.rootpath", root.getPath());
		// a/../b.txt resolves to a file inside root, so no exception is expected.
		FileUtil.checkRight(request, new File(root, "a/../b.txt"));
		// staff/../other resolves to a sibling of root, and STAFF differs from root only in case;
		// both are expected to be refused.
		for (String path : new String[] { "staff/../other", "STAFF" }) {
			try {
				FileUtil.checkRight(request, new File(root.getParentFile(), path));
				fail(path + " passed");
			} catch (Exception e) {
				assertEquals("拒绝访问。", e.getMessage());
			}
		}
	}
}
