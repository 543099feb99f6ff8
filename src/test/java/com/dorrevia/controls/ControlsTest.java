/*
 * Renders test modules as admin and checks two things for each page. The HTML between <body> and
 * the first script must match exactly. The last inline script must parse under node --check, and
 * must then match the expected control code. page does the fetch, the HTML check and the syntax
 * check, and returns the script for each test's own assertions. The class setup adds a second
 * user, so data-bound controls list two rows, and signs in once for all tests.
 */
package com.dorrevia.controls;

import static com.dorrevia.WebApp.get;
import static com.dorrevia.WebApp.signIn;
import static com.dorrevia.WebApp.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class ControlsTest {
	/**
	 * The admin session cookie shared by every test, set once in data.
	 */
	static String admin;

	@BeforeClass
	public static void data() throws Exception {
		// Ensures the user table holds the staff row, so data-bound lists show exactly admin and
		// staff in that order.
		sql("replace into WB_USER (USERNAME,PASSWORD,REAL_NAME,CODE,SCOPE,DEPT,ROLENAME,ROOT_PATH) values ('staff','staff','员工甲','0100','sales','销售','员工','staff')");
		admin = signIn("admin", "admin");
	}

	/**
	 * The page's own script, checked by node to parse.
	 */
	static String page(String module, String html) throws Exception {
		String body = get("action=dorrevia/application/test/" + module, admin).body;
		// The expected HTML must sit immediately after <body> and immediately before the first
		// script tag, with nothing between.
		assertTrue(body, body.contains("<body>" + html + "<script"));
		// 31 is the length of the opening tag "<script type=\"text/javascript\">". The script
		// taken is the one from the last such tag to the last </script>.
		String script = body.substring(body.lastIndexOf("<script type=\"text/javascript\">") + 31, body.lastIndexOf("</script>"));
		File file = File.createTempFile("page", ".js");
		Files.write(file.toPath(), script.getBytes("utf-8"));
		File out = new File(file.getPath() + ".out");
		// Needs node on the PATH. Its combined output goes to a side file so a failure can report
		// it.
		Process p = new ProcessBuilder("node", "--check", file.getPath()).redirectErrorStream(true).redirectOutput(out).start();
		// A non-zero exit means the script did not parse; the message then shows the script
		// followed by node's output.
		assertEquals(script + "\n" + new String(Files.readAllBytes(out.toPath()), "utf-8"), 0, p.waitFor());
		return script;
	}

	@Test
	public void htmlControls() throws Exception {
		String script = page("html.xwl", "<form name=\"f1\" id=\"f1\" style=\"width:300px;\" method=\"post\" enctype=\"multipart/form-data\" "
				+ "target=\"_blank\" action=\"main?action=x.xwl\"><label id=\"l1\" for=\"t1\" accesskey=\"n\"><b>姓名</b></label></form>"
				+ "<iframe name=\"fr\" id=\"fr\" style=\"height:40px;\" src=\"about:blank\" scrolling=\"no\" frameborder=\"0\"></iframe>"
				+ "<img name=\"img\" id=\"img\" src=\"a.png\" alt=\"图\" title=\"提示\"><a id=\"lk\" href=\"http://localhost/\" target=\"_top\" title=\"去\">链接</a>"
				+ "<object classid=\"clsid:D27CDB6E-AE6D-11cf-96B8-444553540000\" codebase=\"http://download.macromedia.com/pub/shockwave/cabs/flash/swflash.cab#version=6,0,29,0\" "
				+ "id=\"fl\" name=\"fl\" width=\"100\" height=\"50\"><param name=\"movie\" value=\"m.swf\"><param name=\"QUALITY\" value=\"high\">"
				+ "<param name=\"LOOP\" value=\"false\"><param name=\"BGCOLOR\" value=\"#fff\"><embed pluginspage=\"http://www.macromedia.com/go/getflashplayer\" "
				+ "type=\"application/x-shockwave-flash\" name=\"fl\" width=\"100\" height=\"50\" src=\"m.swf\" quality=\"high\" play=\"true\" loop=\"false\" "
				+ "bgcolor=\"#fff\" wmode=\"opaque\"></embed></object>");
		// The whole script is compared exactly. Each timer is a generated name__func function plus
		// a setTimeout or setInterval call that takes the call as a string.
		assertEquals("function t1__func(){document.title='once';}var t1=setTimeout(\"t1__func()\",500);"
				+ "function t2__func(){tick++;}var t2=setInterval(\"t2__func()\",100000);var tick=0;", script);
	}

	@Test
	public void extControlsNestAndPlace() throws Exception {
		String script = page("ext.xwl", "<div id=\"form1__render\"></div><div id=\"b1__render\"></div><div id=\"lb1__render\"></div>"
				+ "<div id=\"ch1__idc\" class=\"x-hidden\"></div><div id=\"ch1__panel__render\"></div><div id=\"ch2__idc\" class=\"x-hidden\"></div>"
				+ "<div id=\"ch2__panel__render\"></div>");
		// All component variables are declared first, at the top of the script, before any
		// construction.
		assertTrue(script.startsWith("var form1;var set1;var num1;var ed1;var b1;var b2;"));
		// Inside Ext.onReady, b2 is built before form1, since form1's items refer to components
		// created separately.
		assertTrue(script.contains("Ext.onReady(function(){b2=new Ext.Button({id:\"b2\",text:\"隐藏\"});form1=new Ext.FormPanel({"));
		assertTrue(script.contains("items:[{id:\"set1\",title:\"分组\",autoHeight:true,xtype:\"fieldset\",items:[{id:\"num1\",name:\"num1\","
				+ "fieldLabel:\"金额\",value:\"12.5\",allowDecimals:true,maxValue:100,maxText:\"太大\","
				+ "listeners:{change:function(control,newValue,oldValue){changed=newValue;}},xtype:\"numberfield\"},"
				+ "{id:\"ed1\",name:\"ed1\",fieldLabel:\"说明\",value:\"a\\\"b\",xtype:\"htmleditor\"}]},new Ext.Button({id:'act1',text:'动作'})]});"
				+ "form1.render(\"form1__render\");"));
		// A control placed at x and y is wrapped in a borderless transparent panel that renders
		// into its own __render div.
		assertTrue(script.contains("b1=new Ext.Panel({id:\"b1__panel\",border:false,x:10,y:20,height:21,bodyStyle:'background-color:transparent',"
				+ "width:35,items:[{id:\"b1\",text:\"放置\",handler:function(control){clicked=1;},minWidth:20,xtype:\"button\"}],renderTo:\"b1__render\"});"));
		assertTrue(script.contains("lb1=new Ext.form.Label({id:\"lb1\",style:\"text-align:right;\",text:\"标签\",renderTo:\"lb1__render\"});"));
		assertTrue(script.contains("num1=Ext.getCmp(\"num1\");"));
		// A key map with no target binds to document. One with a target first looks up the element
		// into name__obj and uses it as the scope.
		assertTrue(script.contains("k1=new Ext.KeyMap(document,{key:Ext.EventObject.ENTER,scope:document,fn:function(){pressed=1;}});"
				+ "k2__obj=Ext.get(\"form1\");k2=new Ext.KeyMap(k2__obj,{key:\"a\",ctrl:true,scope:k2__obj,fn:function(){pressed=2;}});"));
		// The chart XML uses single quotes escaped as \' so it fits inside a double-quoted string.
		assertTrue(script.contains("ch1=new FusionCharts(\"dorrevia/controls/fc/Column2D.swf\",\"ch1__id\",500,300,\"0\",\"1\",null);"
				+ "ch1.setDataXML(\"<chart caption=\\'销售\\'><set label=\\'一月\\' value=\\'10\\'/><set label=\\'二月\\' value=\\'20\\'/></chart>\");"
				+ "ch1.setTransparent(true);ch1.show();"));
		// The second chart gets no data or transparency calls, and its line closes the onReady
		// function.
		assertTrue(script.endsWith("ch2=new FusionCharts(\"dorrevia/controls/fc/Pie2D.swf\",\"ch2__id\",500,300,\"0\",\"1\",null);});"));
	}

	@Test
	public void controlsFilledFromData() throws Exception {
		String script = page("data.xwl", "<select name=\"sel1\" id=\"sel1\" style=\"height:60px;\" size=\"2\"></select>"
				+ "<select name=\"sel2\" id=\"sel2\" multiple></select><div id=\"cb1__render\"></div><div id=\"cb2__render\"></div><div id=\"cb3__render\"></div>");
		// sel1 gets both text and value arrays, while sel2 passes null for values. The last
		// argument is true for sel1 and false for sel2.
		assertTrue(script.startsWith("var sel1__text=[\"管理员\",\"员工甲\"];var sel1__value=[\"admin\",\"staff\"];AddSimpleOptions(\"sel1\",sel1__text,sel1__value,true);"
				+ "var sel2__text=[\"管理员\",\"员工甲\"];AddSimpleOptions(\"sel2\",sel2__text,null,false);"));
		assertTrue(script.contains("cb1=new Ext.form.Checkbox({simpleCheck:true,id:\"cb1\",name:\"cb1\",boxLabel:\"同意\",inputValue:\"y\",checked:true,"
				+ "listeners:{check:function(control,checked){agreed=checked;}},renderTo:\"cb1__render\"});"));
		// The items of one checkbox group share a single named handler function instead of each
		// getting its own inline listener.
		assertTrue(script.contains("function cb2__check(control,checked){picked=control;}"));
		assertTrue(script.contains("columns:2,items:[{name:\"cb2__item\",boxLabel:\"红\",inputValue:\"r\",checked:true,listeners:{\"check\":cb2__check}},"
				+ "{name:\"cb2__item\",boxLabel:\"绿\",inputValue:\"g\",listeners:{\"check\":cb2__check}}]"));
		assertTrue(script.contains("columns:1,vertical:true,items:[{name:\"cb3__item\",boxLabel:\"管理员\",inputValue:\"admin\",checked:false},"
				+ "{name:\"cb3__item\",boxLabel:\"员工甲\",inputValue:\"staff\",checked:true}]"));
		// cb3 declares no handler, so no shared function is generated for it.
		assertFalse(script.contains("cb3__check"));
	}
}
