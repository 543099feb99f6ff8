package com.dorrevia.utils;

import com.dorrevia.controls.Query;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.naming.InitialContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import jxl.Cell;
import jxl.DateCell;
import jxl.NumberCell;
import jxl.Sheet;
import jxl.Workbook;

import org.json.JSONArray;

public class DbUtil {
	/**
	 * A connection of the DataSource bound in JNDI as java:comp/env/ + jndi.
	 */
	public static Connection getConnection(String jndi) throws Exception {
		return ((DataSource) new InitialContext().lookup("java:comp/env/" + jndi)).getConnection();
	}

	/**
	 * Commits first when isCommit is true. Errors are swallowed.
	 */
	public static void closeConnection(Connection connection, boolean isCommit) {
		if (connection == null)
			return;
		try {
			if (isCommit)
				connection.commit();
		} catch (Exception e) {
		}
		try {
			connection.close();
		} catch (Exception e) {
		}
	}

	public static void closeStatement(Statement statement) {
		try {
			statement.close();
		} catch (Exception e) {
		}
	}

	public static void closeResultSet(ResultSet resultSet) {
		try {
			resultSet.close();
		} catch (Exception e) {
		}
	}

	/**
	 * The field as text, dates as DateUtil.dateToString; SQL NULL gives null when keepNull is true,
	 * else "".
	 */
	public static String getFieldValue(ResultSet resultSet, ResultSetMetaData meta, int index, boolean keepNull) throws SQLException {
		String value;
		int type = meta.getColumnType(index);
		if (type == Types.TIMESTAMP || type == Types.DATE) {
			Timestamp time = resultSet.getTimestamp(index);
			value = time == null ? null : DateUtil.dateToString(time);
		} else
			value = resultSet.getString(index);
		return value == null && !keepNull ? "" : value;
	}

	/**
	 * The Ext record fields, {name:"COLUMN"} each, with type:"date", "float" or "string" when
	 * withType is true.
	 */
	public static String getFieldsJson(ResultSetMetaData meta, boolean withType) throws SQLException {
		StringBuilder buf = new StringBuilder();
		int count = meta.getColumnCount();
		for (int i = 1; i <= count; i++) {
			if (i > 1)
				buf.append(",");
			buf.append("{name:\"").append(StringUtil.toExpress(meta.getColumnLabel(i))).append("\"");
			if (withType)
				buf.append(",type:\"").append(getTypeName(meta.getColumnType(i), "date", "float", "string")).append("\"");
			buf.append("}");
		}
		return buf.toString();
	}

	public static int getFieldCount(ResultSet resultSet) throws SQLException {
		return resultSet == null ? 0 : resultSet.getMetaData().getColumnCount();
	}

	/**
	 * Moves to the first row; false when there is none.
	 */
	public static boolean setResultSetToFirst(ResultSet resultSet) throws SQLException {
		return resultSet != null && resultSet.first();
	}

	/**
	 * Script declaring name__text, the first column of every row, and when fieldCount is over 1
	 * name__value, the second column.
	 */
	public static String getHashArray(ResultSet resultSet, String name, int fieldCount) throws SQLException {
		StringBuilder text = new StringBuilder(), value = new StringBuilder();
		while (resultSet.next()) {
			if (text.length() > 0) {
				text.append(",");
				value.append(",");
			}
			text.append("\"").append(StringUtil.toExpress(resultSet.getString(1))).append("\"");
			if (fieldCount > 1)
				value.append("\"").append(StringUtil.toExpress(resultSet.getString(2))).append("\"");
		}
		String script = "var " + name + "__text=[" + text + "];";
		if (fieldCount > 1)
			script += "var " + name + "__value=[" + value + "];";
		return script;
	}

	/**
	 * The rows as a script array of arrays of quoted strings; SQL NULL is written as null when
	 * keepNull is true, else as "". No result set gives "[]".
	 */
	public static String getDataArray(ResultSet resultSet, boolean keepNull) throws SQLException {
		if (resultSet == null)
			return "[]";
		ResultSetMetaData meta = resultSet.getMetaData();
		int count = meta.getColumnCount();
		StringBuilder buf = new StringBuilder("[");
		while (resultSet.next()) {
			if (buf.length() > 1)
				buf.append(",");
			buf.append("[");
			for (int i = 1; i <= count; i++) {
				String value = getFieldValue(resultSet, meta, i, keepNull);
				buf.append(i > 1 ? "," : "").append(value == null ? "null" : "\"" + StringUtil.toExpress(value) + "\"");
			}
			buf.append("]");
		}
		return buf.append("]").toString();
	}

	/**
	 * fieldMap holds "name=expression" items split by ";". An item whose name has a request value
	 * adds "(expression)={?name?}" to the request attribute whereSql (begun with " and " when isAnd
	 * is true, else " where "); the request's sort naming it sets orderSql to order by the
	 * expression, in the request's dir. {#name#} in the expressions is replaced from the request.
	 */
	public static void getDefaultWhere(HttpServletRequest request, HttpServletResponse response, String fieldMap, boolean isAnd) {
		StringBuilder where = new StringBuilder();
		String sort = request.getParameter("sort"), order = "";
		for (String item : StringUtil.split(fieldMap, ";")) {
			String name = StringUtil.getNamePart(item);
			String express = "(" + StringUtil.replaceParameters(request, StringUtil.getValuePart(item)) + ")";
			if (!StringUtil.isEmpty(StringUtil.fetchString(request, name)))
				where.append(where.length() > 0 ? " and " : isAnd ? " and " : " where ").append(express).append("={?").append(name).append("?}");
			if (StringUtil.isEqual(sort, name))
				order = " order by " + express + (StringUtil.isSame(request.getParameter("dir"), "desc") ? " desc" : "");
		}
		request.setAttribute("whereSql", where.toString());
		request.setAttribute("orderSql", order);
	}

	/**
	 * For each column of table with a request value, "column={?type.column?}", joined by " or " when
	 * isOr is true, else " and ". aliases holds "COLUMN=alias" items split by ",", which qualify
	 * their column as alias.COLUMN.
	 */
	public static String getFilterSql(HttpServletRequest request, ResultSet table, String aliases, boolean isOr) throws SQLException {
		ResultSetMetaData meta = table.getMetaData();
		String[] aliasList = StringUtil.split(aliases, ",");
		StringBuilder buf = new StringBuilder();
		int count = meta.getColumnCount();
		for (int i = 1; i <= count; i++) {
			String name = meta.getColumnLabel(i), field = name;
			if (StringUtil.isEmpty(StringUtil.fetchString(request, name)))
				continue;
			for (String alias : aliasList)
				if (StringUtil.isSame(StringUtil.getNamePart(alias), name))
					field = StringUtil.getValuePart(alias) + "." + name;
			if (buf.length() > 0)
				buf.append(isOr ? " or " : " and ");
			buf.append(field).append("={?").append(getTypeName(meta.getColumnType(i), "timestamp.", "double.", "")).append(name).append("?}");
		}
		return buf.toString();
	}

	private static String getTypeName(int type, String dateName, String numberName, String textName) {
		switch (type) {
		case Types.DATE: case Types.TIME: case Types.TIMESTAMP:
			return dateName;
		case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT: case Types.FLOAT:
		case Types.REAL: case Types.DOUBLE: case Types.NUMERIC: case Types.DECIMAL:
			return numberName;
		default:
			return textName;
		}
	}

	/**
	 * keys holds "index=KEY_NAME" items split by ","; the WB_KEY row of each name holds in KEY_VALUE
	 * a JSON array of [code, text] pairs. The map takes "index_code" to text.
	 */
	public static HashMap<String, String> initTextMaps(HttpServletRequest request, String keys) throws Exception {
		HashMap<String, String> map = new HashMap<String, String>();
		Connection connection = getConnection(StringUtil.fetchString(request, "sys.sysJndi"));
		try {
			PreparedStatement statement = connection.prepareStatement("select KEY_VALUE from WB_KEY where KEY_NAME=?");
			for (String item : StringUtil.split(keys, ",")) {
				statement.setString(1, StringUtil.getValuePart(item));
				ResultSet rs = statement.executeQuery();
				if (rs.next()) {
					JSONArray array = new JSONArray(rs.getString(1));
					for (int i = 0; i < array.length(); i++) {
						JSONArray pair = array.getJSONArray(i);
						map.put(StringUtil.getNamePart(item) + "_" + pair.get(0).toString(), pair.get(1).toString());
					}
				}
				rs.close();
			}
		} finally {
			closeConnection(connection, false);
		}
		return map;
	}

	public static void recordLog(String jndi, String user, String ip, String message, int logType) throws Exception {
		Connection connection = getConnection(jndi);
		try {
			PreparedStatement statement = connection.prepareStatement("insert into WB_LOG (LOG_DATE,USER_NAME,IP,MSG,LOG_TYPE) values (?,?,?,?,?)");
			statement.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
			statement.setString(2, user);
			statement.setString(3, ip);
			statement.setString(4, message);
			statement.setInt(5, logType);
			statement.executeUpdate();
		} finally {
			closeConnection(connection, false);
		}
	}

	/**
	 * Writes the column labels, then each row, on a line, fields split by separator. Timestamps are
	 * formatted with longDateFormat and dates with shortDateFormat; a null charset writes UTF-8.
	 */
	public static void resultSetToStream(ResultSet resultSet, OutputStream stream, String charset, String separator, String longDateFormat,
			String shortDateFormat) throws Exception {
		Writer writer = new OutputStreamWriter(stream, charset == null ? "utf-8" : charset);
		ResultSetMetaData meta = resultSet.getMetaData();
		String ln = FileUtil.getLineSeparator();
		int count = meta.getColumnCount();
		for (int i = 1; i <= count; i++)
			writer.write((i > 1 ? separator : "") + meta.getColumnLabel(i));
		while (resultSet.next()) {
			writer.write(ln);
			for (int i = 1; i <= count; i++) {
				int type = meta.getColumnType(i);
				String value;
				if ((type == Types.TIMESTAMP || type == Types.DATE) && resultSet.getTimestamp(i) != null)
					value = new SimpleDateFormat(type == Types.DATE ? shortDateFormat : longDateFormat).format(resultSet.getTimestamp(i));
				else
					value = getFieldValue(resultSet, meta, i, false);
				writer.write((i > 1 ? separator : "") + value);
			}
		}
		writer.flush();
	}

	/**
	 * Runs the file's statements, each ending with ";" at a line end ("--" lines are skipped), as
	 * Query updates with their parameters from the request. A null connection opens sys.sysJndi's.
	 * ignoreError goes on past a failing statement; isTransaction commits all at the end, or none.
	 */
	public static void executeSqlFile(HttpServletRequest request, Connection connection, String fileName, boolean ignoreError, boolean isTransaction,
			String charset) throws Exception {
		Connection conn = connection == null ? getConnection(StringUtil.fetchString(request, "sys.sysJndi")) : connection;
		request.setAttribute("jndi.sqlFile", conn);
		try {
			conn.setAutoCommit(!isTransaction);
			StringBuilder sql = new StringBuilder();
			for (String line : StringUtil.split(FileUtil.readText(fileName, charset), FileUtil.getLineSeparator())) {
				String text = line.trim();
				if (text.startsWith("--"))
					continue;
				sql.append(line).append("\n");
				if (!text.endsWith(";"))
					continue;
				Query query = new Query();
				query.setRequest(request);
				query.setName("sqlFile.result");
				query.sql = sql.substring(0, sql.lastIndexOf(";"));
				query.jndi = "sqlFile";
				query.type = "update";
				sql.setLength(0);
				try {
					query.create();
				} catch (Exception e) {
					if (!ignoreError)
						throw e;
				}
			}
			if (isTransaction)
				conn.commit();
		} catch (Exception e) {
			if (isTransaction)
				conn.rollback();
			throw e;
		} finally {
			request.removeAttribute("jndi.sqlFile");
			conn.setAutoCommit(true);
			if (connection == null)
				closeConnection(conn, false);
		}
	}

	/**
	 * Inserts each row of the sheet into the fields of fieldNames; the file gives the first fields
	 * and values the last ones. beforeSql and afterSql, when not null, run before and after the
	 * rows; maxRows -1 reads every row.
	 */
	public static void importExcelStream(Connection connection, String tableName, InputStream stream, int sheetIndex, String fieldNames, String[] values,
			String beforeSql, String afterSql, int maxRows) throws Exception {
		Workbook book = Workbook.getWorkbook(stream);
		ArrayList<Object[]> rows = new ArrayList<Object[]>();
		try {
			Sheet sheet = book.getSheet(sheetIndex);
			for (int i = 0; i < sheet.getRows(); i++) {
				Cell[] cells = sheet.getRow(i);
				Object[] row = new Object[cells.length];
				for (int j = 0; j < cells.length; j++) {
					// jxl gives a sheet's date as that day and time in GMT; a whole number goes as one, so
					// that a code typed as 1001 is stored as "1001", not "1001.0".
					if (cells[j] instanceof DateCell)
						row[j] = Timestamp.valueOf(LocalDateTime.ofInstant(((DateCell) cells[j]).getDate().toInstant(), ZoneOffset.UTC));
					else if (cells[j] instanceof NumberCell) {
						double value = ((NumberCell) cells[j]).getValue();
						row[j] = value == (long) value ? (Object) (long) value : value;
					} else
						row[j] = cells[j].getContents();
				}
				if (cells.length > 0)
					rows.add(row);
			}
		} finally {
			book.close();
		}
		importRows(connection, tableName, rows, fieldNames, values, beforeSql, afterSql, maxRows);
	}

	/**
	 * Like importExcelStream, for text read with charset, a line a row, fields split by separator.
	 */
	public static void importTxtStream(Connection connection, String tableName, InputStream stream, String charset, String fieldNames, String[] values,
			String beforeSql, String afterSql, int maxRows, String separator) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream, charset));
		ArrayList<Object[]> rows = new ArrayList<Object[]>();
		String line;
		while ((line = reader.readLine()) != null)
			if (line.trim().length() > 0)
				rows.add(StringUtil.split(line, separator));
		importRows(connection, tableName, rows, fieldNames, values, beforeSql, afterSql, maxRows);
	}

	private static void importRows(Connection connection, String tableName, List<Object[]> rows, String fieldNames, String[] values,
			String beforeSql, String afterSql, int maxRows) throws Exception {
		String[] fields = StringUtil.split(fieldNames, ",");
		int fileCount = fields.length - values.length;
		StringBuilder marks = new StringBuilder();
		for (int i = 0; i < fields.length; i++)
			marks.append(i > 0 ? ",?" : "?");
		Statement plain = connection.createStatement();
		PreparedStatement statement = connection.prepareStatement("insert into " + tableName + " (" + fieldNames + ") values (" + marks + ")");
		try {
			if (beforeSql != null)
				plain.execute(beforeSql);
			for (int r = 0; r < rows.size() && (maxRows == -1 || r < maxRows); r++) {
				Object[] row = rows.get(r);
				for (int i = 0; i < fileCount; i++) {
					Object value = i < row.length ? row[i] : null;
					statement.setObject(i + 1, "".equals(value) ? null : value);
				}
				for (int i = 0; i < values.length; i++)
					statement.setString(fileCount + i + 1, values[i]);
				statement.executeUpdate();
			}
			if (afterSql != null)
				plain.execute(afterSql);
		} finally {
			closeStatement(statement);
			closeStatement(plain);
		}
	}
}
