/*
 * Describes either a single checkbox or a checkbox group. descript picks the mode: any of
 * boxLabel, inputValue or checked makes it single, clears width and height, and flags simpleCheck
 * before deferring to the parent. addChildProperty, getObjectClass and getObjectXType all read
 * isSimple, so they depend on descript running first. For a group, the items come from the data
 * string or from query rows. Each item is named after the control with "__item" appended.
 */
package com.dorrevia.controls;

import com.dorrevia.utils.DbUtil;
import com.dorrevia.utils.StringUtil;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ExtCheckBox extends ExtField
{
	public String
		data = "",
		boxLabel = "",
		inputValue = "",
		checked = "",
		query = "",
		allowBlank = "",
		blankText = "",
		columns = "",
		vertical = "",
		submitMode = "",
		onCheck = "";
	/**
	 * Both flags are set during description. hasCheck must be set in addChildProperty before
	 * either item builder runs, because both read it.
	 */
	private boolean
		isSimple,
		hasCheck;

	protected void descript() throws Exception
	{
		isSimple = !StringUtil.isEmpty( boxLabel ) || !StringUtil.isEmpty( inputValue ) || !StringUtil.isEmpty( checked );
		if( isSimple )
		{
			width = "";
			height = "";
			setExpress( "simpleCheck", "true" );
		}
		super.descript();
	}

	protected void addChildProperty() throws Exception
	{
		String
			items = "";
		// A vertical layout with no columns defaults to one column.
		if( StringUtil.getStringBool( vertical ) && StringUtil.isEmpty( columns ) )
			columns = "1";
		setExpressString( "boxLabel", StringUtil.toExpress( boxLabel ) );
		setExpressString( "inputValue", StringUtil.toExpress( inputValue ) );
		setExpress( "checked", checked );
		setExpress( "allowBlank", allowBlank );
		setExpressString( "blankText", blankText );
		// A columns value starting with "[" goes through setExpress unchanged, while any other
		// value goes through setExpressAuto.
		if( StringUtil.isEmpty( columns ) || !columns.substring(0,1).equals( "[" ) )
			setExpressAuto( "columns", columns );
		else
			setExpress( "columns", columns );
		setExpress( "vertical", vertical );
		setExpressString( "submitMode", submitMode );
		// A single checkbox gets onCheck as its own check event. A group instead defines one named
		// function, and every item references it as its check listener.
		if( isSimple )
		{
			hasCheck = false;
			setEventItem( "check", onCheck, "control,checked" );
		}else if( !StringUtil.isEmpty( onCheck ) )
		{
			hasCheck = true;
			setHeaderScript( "function " + name + "__check(control,checked){" + onCheck + "}" );
		}
		// data takes precedence over query, and with neither the items clause is empty.
		if( !StringUtil.isEmpty( data ) )
			items = getItemsFromData();
		else if( !StringUtil.isEmpty( query ) )
			items += getItemsFromQuery();
		setClause( "items", items );
	}

	protected String getObjectClass()
	{
		if( isSimple )
			return "Ext.form.Checkbox";
		else
			return "Ext.form.CheckboxGroup";
	}

	protected String getObjectXType()
	{
		if( isSimple )
			return "checkbox";
		else
			return "checkboxgroup";
	}

	/**
	 * Splits data into rows on ";" and each row into columns on ",": label, optional value,
	 * optional checked flag. For example, "Red,r,1;Blue,b" yields two items: Red/r with checked
	 * derived from "1", and Blue/b with no checked entry.
	 */
	protected String getItemsFromData()
	{
		StringBuilder
			items = new StringBuilder();
		String[]
			row,
			col;
		int
			i,
			len,
			j;
		String
			nameItem;

		row = StringUtil.split( data, ";" );
		j = row.length;
		nameItem = name + "__item";
		for( i=0;i < j;i++ )
		{
			if( i > 0 )
				items.append( "," );
			col = StringUtil.split( row[i], "," );
			len = col.length;
			items.append( "{" );
			items.append( "name:\"" );
			items.append( nameItem );
			items.append( "\"" );
			items.append( ",boxLabel:\"" );
			items.append( StringUtil.toExpress( col[0].trim() ) );
			items.append( "\"" );
			if( len > 1 )
			{
				items.append( ",inputValue:\"" );
				items.append( StringUtil.toExpress( col[1].trim() ) );
				items.append( "\"" );
			}
			if( len > 2 )
			{
				items.append( ",checked:" );
				items.append( StringUtil.getBoolString( StringUtil.getStringBool( col[2].trim() ) ) );
			}
			if( hasCheck )
			{
				items.append( ",listeners:{\"check\":" );
				items.append( name );
				items.append( "__check}" );
			}
			items.append( "}" );
		}
		return items.toString();
	}

	/**
	 * Builds the same item layout from the first three result columns: label, optional value and
	 * optional checked flag.
	 */
	protected String getItemsFromQuery() throws SQLException
	{
		boolean
			first = true;
		StringBuilder
			items = new StringBuilder();
		ResultSet
			resultSet;
		String
			nameItem;
		int
			fieldCount;

		resultSet = fetchResultSet( query );
		nameItem = name + "__item";
		// If no first row can be reached, a single empty object "{}" is returned.
		if( !DbUtil.setResultSetToFirst( resultSet ) )
			return "{}";
		fieldCount = DbUtil.getFieldCount( resultSet );
		// The first flag lets the loop handle the row already positioned by setResultSetToFirst
		// before next advances to later rows.
		while( first || resultSet.next() )
		{
			if( first )
				first = false;
			else 
				items.append( "," );
			
			items.append( "{" );
			items.append( "name:\"" );
			items.append( nameItem );
			items.append( "\"" );
			items.append( ",boxLabel:\"" );
			items.append( StringUtil.toExpress( resultSet.getString( 1 ) ) );
			items.append( "\"" );
			if( fieldCount > 1 )
			{
				items.append( ",inputValue:\"" );
				items.append( StringUtil.toExpress( resultSet.getString( 2 ) ) );
				items.append( "\"" );
			}
			if( fieldCount > 2 )
			{
				items.append( ",checked:" );
				items.append( StringUtil.getBoolString( StringUtil.getStringBool( resultSet.getString( 3 ) ) ) );
			}
			if( hasCheck )
			{
				items.append( ",listeners:{\"check\":" );
				items.append( name );
				items.append( "__check}" );
			}
			items.append( "}" );
		}
		return items.toString();
	}
}
