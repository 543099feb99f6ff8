package com.dorrevia.controls;

import com.dorrevia.utils.DbUtil;
import com.dorrevia.utils.StringUtil;

import java.io.InputStream;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;

/**
 * Runs sql on the connection in the request attribute "jndi." + jndi, opening that JNDI DataSource
 * there when there is none (an empty jndi is the setting sys.jndi). {#name#} is replaced as text;
 * {?name?} and {?type.name?} are bound from the request, NULL when missing. type "query" (the
 * default) stores a scrollable ResultSet under the name and the first row's columns as
 * "name.COLUMN"; "update" stores the update count; "execute" either, as the statement gives.
 */
public class Query extends Control {
	private static final String[] TYPES = { "integer", "double", "timestamp", "blob", "charstream" };
	public String sql = "";
	public String jndi = "";
	public String type = "";

	protected void descript() throws Exception {
		String jndiName = StringUtil.isEmpty(this.jndi) ? fetchString("sys.jndi") : this.jndi;
		Object object = this.request.getAttribute("jndi." + jndiName);
		Connection connection;
		if (object instanceof Connection)
			connection = (Connection) object;
		else {
			connection = DbUtil.getConnection(jndiName);
			this.request.setAttribute("jndi." + jndiName, connection);
		}
		String text = StringUtil.replaceParameters(this.request, this.sql);
		ArrayList<String> params = new ArrayList<String>();
		StringBuilder buf = new StringBuilder();
		int start = 0, pos, end;
		while ((pos = text.indexOf("{?", start)) != -1 && (end = text.indexOf("?}", pos + 2)) != -1) {
			buf.append(text, start, pos).append("?");
			params.add(text.substring(pos + 2, end));
			start = end + 2;
		}
		buf.append(text.substring(start));
		boolean isUpdate = StringUtil.isEqual(this.type, "update");
		PreparedStatement statement = isUpdate ? connection.prepareStatement(buf.toString())
				: connection.prepareStatement(buf.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		for (int i = 0; i < params.size(); i++)
			setParameter(statement, i + 1, params.get(i));
		if (isUpdate)
			this.request.setAttribute(this.name, statement.executeUpdate());
		else if (!StringUtil.isEqual(this.type, "execute"))
			storeResultSet(statement.executeQuery());
		else if (statement.execute())
			storeResultSet(statement.getResultSet());
		else
			this.request.setAttribute(this.name, statement.getUpdateCount());
	}

	private void storeResultSet(ResultSet resultSet) throws Exception {
		this.request.setAttribute(this.name, resultSet);
		if (resultSet.next()) {
			ResultSetMetaData meta = resultSet.getMetaData();
			int count = meta.getColumnCount();
			for (int i = 1; i <= count; i++)
				this.request.setAttribute(this.name + "." + meta.getColumnLabel(i), DbUtil.getFieldValue(resultSet, meta, i, false));
			resultSet.beforeFirst();
		}
	}

	private void setParameter(PreparedStatement statement, int index, String param) throws Exception {
		String typeName = "", paramName = param;
		int dot = param.indexOf('.');
		if (dot != -1 && StringUtil.stringInList(TYPES, param.substring(0, dot)) != -1) {
			typeName = param.substring(0, dot);
			paramName = param.substring(dot + 1);
		}
		Object object = this.request.getAttribute(paramName);
		if (object == null)
			object = this.request.getParameter(paramName);
		if (object instanceof InputStream) {
			statement.setBinaryStream(index, (InputStream) object);
			return;
		}
		String value = object == null ? null : object.toString();
		// An empty value of a typed parameter has nothing to convert, so it binds NULL too.
		if (value == null || (value.length() == 0 && typeName.length() > 0)) {
			statement.setNull(index, typeName.equals("blob") ? Types.BLOB : Types.VARCHAR);
			return;
		}
		if (typeName.equals("integer"))
			statement.setInt(index, Integer.parseInt(value));
		else if (typeName.equals("double"))
			statement.setDouble(index, Double.parseDouble(value));
		else if (typeName.equals("timestamp"))
			statement.setTimestamp(index, object instanceof Date ? new Timestamp(((Date) object).getTime()) : toTimestamp(value));
		else if (typeName.equals("blob"))
			statement.setBytes(index, value.getBytes("utf-8"));
		else if (typeName.equals("charstream"))
			statement.setCharacterStream(index, new StringReader(value), value.length());
		else
			statement.setString(index, value);
	}

	/**
	 * "yyyy-MM-dd", "yyyy-MM-dd HH:mm", "yyyy-MM-dd HH:mm:ss" or with a "T" for the space.
	 */
	private static Timestamp toTimestamp(String value) {
		String text = value.trim().replace('T', ' ');
		if (text.length() == 10)
			text += " 00:00:00";
		else if (text.length() == 16)
			text += ":00";
		return Timestamp.valueOf(text);
	}
}
