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
	private boolean
		isSimple,
		hasCheck;

	protected void descript() throws Exception
	{
		// Any of boxLabel, inputValue or checked makes this a single checkbox rather than a group,
		// and its size is cleared.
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
			express = "";
		// Vertical without columns defaults to one column.
		if( StringUtil.getStringBool( vertical ) && StringUtil.isEmpty( columns ) )
			columns = "1";
		setExpressString( "boxLabel", StringUtil.toExpress( boxLabel ) );
		setExpressString( "inputValue", StringUtil.toExpress( inputValue ) );
		setExpress( "checked", checked );
		setExpress( "allowBlank", allowBlank );
		setExpressString( "blankText", blankText );
		// isEmpty is checked first, so substring never runs on an empty string. A value starting
		// with "[" is passed raw as an array.
		if( StringUtil.isEmpty( columns ) || !columns.substring(0,1).equals( "[" ) )
			setExpressAuto( "columns", columns );
		else
			setExpress( "columns", columns );
		setExpress( "vertical", vertical );
		setExpressString( "submitMode", submitMode );
		// hasCheck must be set here, before the items are built, because both item builders read
		// it. A group shares one handler, name__check, across all its items.
		if( isSimple )
		{
			hasCheck = false;
			setEventItem( "check", onCheck, "control,checked" );
		}else if( !StringUtil.isEmpty( onCheck ) )
		{
			hasCheck = true;
			setHeaderScript( "function " + name + "__check(control,checked){" + onCheck + "}" );
		}
		// Inline data takes precedence over the query.
		if( !StringUtil.isEmpty( data ) )
			express = getItemsFromData();
		else if( !StringUtil.isEmpty( query ) )
			express += getItemsFromQuery();
		setClause( "items", express );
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
	 * Data looks like "A,1,true;B,2": rows are split by ";" and fields by ",", giving label,
	 * optional value and optional checked flag. All items share the name name__item.
	 */
	protected String getItemsFromData()
	{
		StringBuilder
			express = new StringBuilder();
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
				express.append( "," );
			col = StringUtil.split( row[i], "," );
			len = col.length;
			express.append( "{" );
			express.append( "name:\"" );
			express.append( nameItem );
			express.append( "\"" );
			express.append( ",boxLabel:\"" );
			express.append( StringUtil.toExpress( col[0].trim() ) );
			express.append( "\"" );
			if( len > 1 )
			{
				express.append( ",inputValue:\"" );
				express.append( StringUtil.toExpress( col[1].trim() ) );
				express.append( "\"" );
			}
			if( len > 2 )
			{
				express.append( ",checked:" );
				express.append( StringUtil.getBoolString( StringUtil.getStringBool( col[2].trim() ) ) );
			}
			if( hasCheck )
			{
				express.append( ",listeners:{\"check\":" );
				express.append( name );
				express.append( "__check}" );
			}
			express.append( "}" );
		}
		return express.toString();
	}

	/**
	 * Column 1 is the label, column 2 the value and column 3 the checked flag; extra columns are
	 * ignored.
	 */
	protected String getItemsFromQuery() throws SQLException
	{
		boolean
			first = true;
		StringBuilder
			express = new StringBuilder();
		ResultSet
			resultSet;
		String
			nameItem;
		int
			fieldCount;

		resultSet = fetchResultSet( query );
		nameItem = name + "__item";
		// When the result set cannot be moved to its first row, a single empty item "{}" is
		// returned.
		if( !DbUtil.setResultSetToFirst( resultSet ) )
			return "{}";
		fieldCount = DbUtil.getFieldCount( resultSet );
		// The first pass reads the row already positioned on, and next() is called only for the
		// rows after it.
		while( first || resultSet.next() )
		{
			if( first )
				first = false;
			else 
				express.append( "," );
			
			express.append( "{" );
			express.append( "name:\"" );
			express.append( nameItem );
			express.append( "\"" );
			express.append( ",boxLabel:\"" );
			express.append( StringUtil.toExpress( resultSet.getString( 1 ) ) );
			express.append( "\"" );
			if( fieldCount > 1 )
			{
				express.append( ",inputValue:\"" );
				express.append( StringUtil.toExpress( resultSet.getString( 2 ) ) );
				express.append( "\"" );
			}
			if( fieldCount > 2 )
			{
				express.append( ",checked:" );
				express.append( StringUtil.getBoolString( StringUtil.getStringBool( resultSet.getString( 3 ) ) ) );
			}
			if( hasCheck )
			{
				express.append( ",listeners:{\"check\":" );
				express.append( name );
				express.append( "__check}" );
			}
			express.append( "}" );
		}
		return express.toString();
	}
}
