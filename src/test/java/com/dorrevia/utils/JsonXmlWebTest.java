/*
 * Exercises JsonUtil's tree and conversion helpers, an XMLParser save followed by a fresh load,
 * and WebUtil's browser detection and download file names. TREE has two root nodes; 研发 has a
 * child, 测试, which has no deptMng. agent wraps a UserRequest so that only the User-Agent header
 * has a value, which is how getBrowser receives a chosen header or none.
 */
package com.dorrevia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.dorrevia.common.UserRequest;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.servlet.http.HttpServletRequestWrapper;

import org.dom4j.Element;
import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JsonXmlWebTest {
	static final String TREE = "[{text:'总部',deptMng:'王(01)',children:[{text:'财务',deptMng:'李(02)'},"
			+ "{text:'研发',deptMng:'赵(03)',children:[{text:'测试'}]}]},{text:'分部',deptMng:'钱(04)'}]";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void propertyTreeJoinsThePathAndNamesTheNodeWithoutIt() throws Exception {
		// The deptMng values along the path 总部 → 研发 are joined with "/".
		assertEquals("王(01)/赵(03)", JsonUtil.getPropertyTree(new JSONArray(TREE), "text", "研发", "deptMng", null));
		// A text that matches no node gives null.
		assertNull(JsonUtil.getPropertyTree(new JSONArray(TREE), "text", "无此部门", "deptMng", null));
		try {
			// The node reached, 测试, has no deptMng, so the format's %s is filled with that node's
			// text and the result becomes the exception message.
			JsonUtil.getPropertyTree(new JSONArray(TREE), "text", "测试", "deptMng", "\"%s\" 未指定负责人");
			fail("a node without the property passed");
		} catch (Exception e) {
			assertEquals("\"测试\" 未指定负责人", e.getMessage());
		}
	}

	@Test
	public void treeSubTextAndCheckBoxes() throws Exception {
		// A node's text comes first, followed by all of its descendants in depth-first order,
		// joined by commas; a leaf gives only its own text.
		assertEquals("总部,财务,研发,测试", JsonUtil.getTreeSubText(TREE, "总部"));
		assertEquals("财务", JsonUtil.getTreeSubText(TREE, "财务"));
		JSONArray tree = JsonUtil.addCheckBoxToTree(new JSONArray(TREE));
		// 测试, two levels down, gets checked=false, so the boxes reach every depth.
		assertFalse(tree.getJSONObject(0).getJSONArray("children").getJSONObject(1).getJSONArray("children")
				.getJSONObject(0).getBoolean("checked"));
	}

	@Test
	public void jsonToRequestSkipsDottedKeys() throws Exception {
		UserRequest request = new UserRequest();
		JsonUtil.jsonToRequest("{CODE:'001','sys.user':'x'}", request);
		// Converting an empty object afterwards leaves the earlier attributes in place.
		JsonUtil.jsonToRequest("{}", request);
		assertEquals("001", request.getAttribute("CODE"));
		// The dotted key sys.user is skipped, so JSON input cannot set it.
		assertNull(request.getAttribute("sys.user"));
	}

	@Test
	public void inputStreamJsonWithAndWithoutTitle() throws Exception {
		// Tab-separated lines; the quote in 1"0 shows that values are escaped in the output.
		byte[] text = "NAME\tPAY\n张三\t1\"0\n李四\t20".getBytes("utf-8");
		// With a title line, the first line supplies the keys; the null separator still splits on
		// tabs here.
		assertEquals("[{NAME:\"张三\",PAY:\"1\\\"0\"},{NAME:\"李四\",PAY:\"20\"}]",
				JsonUtil.getInputStreamJson(new ByteArrayInputStream(text), "utf-8", null, true));
		// Without a title line, the keys are f1, f2 and so on, and the header becomes an ordinary
		// row.
		assertEquals("[{f1:\"NAME\",f2:\"PAY\"},{f1:\"张三\",f2:\"1\\\"0\"},{f1:\"李四\",f2:\"20\"}]",
				JsonUtil.getInputStreamJson(new ByteArrayInputStream(text), "utf-8", "\t", false));
	}

	@Test
	public void xmlSavesAndLoadsAgain() throws Exception {
		File file = new File(tmp.getRoot(), "index.map");
		XMLParser parser = new XMLParser(file);
		parser.document.addElement("map").addElement("file").addAttribute("name", "工资.xwl");
		parser.save();
		// A second parser reads the saved file from disk, so this checks the saved file rather
		// than the document in memory.
		Element e = (Element) new XMLParser(file).getNode("/map/file");
		assertEquals("工资.xwl", e.attributeValue("name"));
		// An empty path gives null.
		assertNull(parser.getNode(""));
	}

	@Test
	public void browserFromUserAgent() {
		// Chrome's agent gives 2, Safari without Chrome gives 4, and a missing header gives 5.
		assertEquals(2, WebUtil.getBrowser(agent("Mozilla/5.0 AppleWebKit Chrome/120.0 Safari/537.36")));
		assertEquals(4, WebUtil.getBrowser(agent("Mozilla/5.0 AppleWebKit Version/17 Safari/605")));
		assertEquals(5, WebUtil.getBrowser(agent(null)));
	}

	@Test
	public void downloadFileNameIsTheEncodedBytes() throws Exception {
		String name = WebUtil.getFileName("工资.xls", "utf-8");
		// 工资 is 6 UTF-8 bytes and .xls is 4, so the name is 10 characters, one per byte.
		assertEquals(10, name.length());
		// Reading those characters back as ISO-8859-1 bytes and decoding them as UTF-8 restores
		// the original name.
		assertEquals("工资.xls", new String(name.getBytes("ISO-8859-1"), "utf-8"));
	}

	private static HttpServletRequestWrapper agent(final String userAgent) {
		return new HttpServletRequestWrapper(new UserRequest()) {
			@Override
			public String getHeader(String name) {
				return "User-Agent".equals(name) ? userAgent : null;
			}
		};
	}
}
