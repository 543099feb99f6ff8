/*
 * Builds the Ext script for a button from its public string fields. A non-empty action replaces
 * the whole configuration with a comma-prefixed header script wrapping action in new Ext.Button.
 * Otherwise each field is passed to the inherited express setters. The collected config is then
 * emitted as a control, wrapped in a positioned Ext.Panel, or assigned to a global variable.
 */
package com.dorrevia.controls;

import com.dorrevia.utils.StringUtil;

public class ExtButton extends ExtControl
{
	public String
		handler = "",
		icon = "",
		iconCls = "",
		minWidth = "",
		type = "",
		action = "",
		menu = "";
	public boolean autoShow = true;

	protected void descript() throws Exception
	{
		if( !StringUtil.isEmpty( action ) )
		{
			setComma();
			setExtHeaderScript( comma + "new Ext.Button(" + action + ")" );
		}else
		{
			setExpressString( "id", name );
			setExpressString( "text", getCaption() );
			setFunctionExpress( "handler", handler, "control" );
			setExpressString( "type", type );
			setExpressString( "icon", icon );
			// With an icon but no iconCls, "bmenu" is supplied as iconCls.
			if( StringUtil.isEmpty( iconCls ) && !StringUtil.isEmpty( icon ) )
				setExpressString( "iconCls", "bmenu" );
			setExpressString( "iconCls", iconCls );
			setExpress( "menu", menu );
			// An explicit width overrides minWidth.
			if( !StringUtil.isEmpty( width ) )
				minWidth = width;
			setExpress( "minWidth", minWidth );
			setExpress( "hidden", hidden );
			setExpress( "disabled", disabled );
			setExpressString( "tooltip", hint );
			setTagExpress();
			if( autoShow )
			{
				// The panel wrapper needs left, top and width together, and width must parse as an
				// integer or parseInt throws.
				if( !StringUtil.isEmpty( left ) && !StringUtil.isEmpty( top ) && !StringUtil.isEmpty( width ) )
				{
					int panelWidth = Integer.parseInt( width );
					// Widths below 35 are raised, so width "20" gives a panel 35 wide.
					if( panelWidth < 35 )
						panelWidth = 35;
					setExpressString( "xtype", "button" );
					// The button's collected properties are moved out of express so it can be
					// refilled with the panel config, which holds the button as its only item.
					String buttonExpress = express.toString();
					express.delete( 0, express.length() );
					express.append(
							"id:\"" + name + "__panel\",border:false,x:" + left + ",y:" + top +
							",height:21,bodyStyle:'background-color:transparent',width:" + Integer.toString( panelWidth ) +
							",items:[{" + buttonExpress + "}]"
							);
					createExtControl( "Ext.Panel", "panel" );
				}else
					createExtControl( "Ext.Button", "button" );
			}else
			{
				// With autoShow off the button is only declared and constructed into a global
				// variable, not passed to createExtControl.
				setHeaderScript( "var " + name + ";" );
				setFirstExtScript( name + "=new Ext.Button({" + express + "});" );
			}
		}
	}
}
