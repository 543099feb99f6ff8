/*
 * Renders a FusionCharts chart inside a borderless panel. The panel is described under the name
 * plus "__panel", with its content pointing at a hidden div. The chart object is kept in a global
 * variable under the original name. The show, transparency, XML data and constructor calls are
 * handed to setLastExtScript.
 */
package com.dorrevia.controls;

import com.dorrevia.utils.StringUtil;

public class ExtChart extends ExtPanel
{
	public String
		chartData = "",
		chartContent = "",
		backColor = "",
		type = "",
		scaleMode = "",
		autoShow = "",
		transparent = "";

	protected void descript() throws Exception
	{
		String saveName = this.name;
		// An empty autoShow counts as shown.
		boolean isShow = StringUtil.isEmpty( autoShow ) || StringUtil.getStringBool( autoShow );
		if( StringUtil.isEmpty( width ) )
			width = "500";
		if( StringUtil.isEmpty( height ) )
			height = "300";
		// backColor becomes a script literal: null when empty, otherwise a quoted string.
		if( StringUtil.isEmpty( backColor ) )
			backColor = "null";
		else
			backColor = "\"" + backColor + "\"";
		setHeader( "<div id=\"" + this.name + "__idc\" class=\"x-hidden\"></div>" );
		className = "extPanel";
		border = "false";
		content = this.name + "__idc";
		// The name is changed before super.descript so the panel gets its own id, and it is not
		// restored afterwards. saveName keeps the chart variable's name.
		this.name = saveName + "__panel";
		super.descript();
		setHeaderScript( "var " + saveName + ";" );
		if( isShow )
			setLastExtScript( saveName + ".show();" );
		if( StringUtil.getStringBool( transparent ) )
			setLastExtScript( saveName + ".setTransparent(true);" );
		// Data comes first from chartData, then from chartContent via fetchString, and falls back
		// to "<chart/>" only when the chart is shown.
		if( StringUtil.isEmpty( chartData ) )
		{
			if( !StringUtil.isEmpty( chartContent ) )
				chartData = fetchString( chartContent );
			else if( isShow )
				chartData = "<chart/>";
		}
		if( !StringUtil.isEmpty( chartData ) )
			setLastExtScript( saveName + ".setDataXML(\"" + StringUtil.toExpress( chartData ) + "\");" );
		// scaleMode becomes an optional trailing constructor argument that carries its own leading
		// comma.
		if( !StringUtil.isEmpty( scaleMode ) )
			scaleMode = ",\"" + scaleMode + "\"";
		// Percentage sizes are quoted and plain numbers stay numeric, so "100%" becomes "\"100%\""
		// while "500" stays 500.
		if( width.indexOf( "%" ) != -1 )
			width = "\"" + width + "\"";
		if( height.indexOf( "%" ) != -1 )
			height = "\"" + height + "\"";
		setLastExtScript(
				saveName + "=new FusionCharts(\"dorrevia/controls/fc/" + this.type + ".swf\",\"" + saveName + "__id\"," +
				width + "," + height + ",\"0\",\"1\"," + backColor + scaleMode + ");"
				);
	}
}
