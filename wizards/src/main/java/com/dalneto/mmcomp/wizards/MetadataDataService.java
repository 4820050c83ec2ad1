/*
 * Answers metadata requests for a wizard data source by filling an ADOM with one "item" node per
 * table, table type, schema or column. doService checks the licence, opens the configured JDBC
 * connection and dispatches on the leading keyword of the query parameter: TABLES, TYPES, SCHEMAS
 * and COLUMNS read DatabaseMetaData, while any other text is run as SQL and its result-set
 * metadata is described column by column. Both column paths share editorType, textType, pixelWidth
 * and numericFlag to pick editors, display types, widths and numeric flags. The pixelsForList and
 * oracle fields are set early in each doService call and read later by pixelWidth and addSchemas.
 */
package com.dalneto.mmcomp.wizards;

import com.dalneto.mmas.LicenceManager;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.obsara.adom.ADOM;
import org.obsara.adom.ADOMNode;
import org.obsara.config.Config;
import org.obsara.config.ConfigManager;
import org.obsara.config.ConfigParameter;
import org.obsara.datasrc.DataService;
import org.obsara.datasrc.DataServiceContext;
import org.obsara.datasrc.DataSourceConfig;
import org.obsara.evaluator.MScriptException;
import org.obsara.evaluator.MScriptResolver;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.servlet.ServiceException;
import org.obsara.util.JdbcConnection;
import org.obsara.util.JdbcUtils;
import org.obsara.util.StringParser;
import org.obsara.util.StringParserEx;
import org.obsara.util.XString;

public class MetadataDataService implements DataService {
	/**
	 * Makes pixelWidth use compactPixelWidth instead of its wider table; set from the
	 * pixelsForList parameter, default true, on each doService call.
	 */
	boolean pixelsForList;
	/**
	 * True when the driver reports the product name ORACLE, ignoring case; it changes the default
	 * schema and adds the PUBLIC entry in addSchemas.
	 */
	boolean oracle;
	private HashMap cache = null;

	/**
	 * Once the licence check passes, the ADOM is cleared, so output replaces whatever it held. The
	 * keyword branches return early, and only the fallthrough path executes the query text itself.
	 */
	public void doService(final ADOM adom, final DataServiceContext context) throws ServiceException {
		try {

			final ObsaRaRequest request = context.getRequest();
			
			// Either the Wizards or the Wizards.DB licence is enough; the request is refused only
			// when both checks fail.
			if (!LicenceManager.getInstance().isLicenceValid("Wizards", request) 
					&& !LicenceManager.getInstance().isLicenceValid("Wizards.DB", request)){
				throw new WizardsException("NO_LICENCE_AVAILABLE", new String[] {"Wizards.DB"}, null);
			}
			adom.clear();

			final DataSourceConfig dsc = context.getDataSourceConfig();

			pixelsForList = dsc.getParameter("pixelsForList").resolve(request).booleanValue(true);

			// conn
			final String connectionId = dsc.getParameter("conn").resolve(request).stringValue();

			// the jdbcConnection unit; its user is the Oracle default schema
			final Config connConfig = ConfigManager.getConfig("jdbcConnection", connectionId);
			// The config is needed later for its user parameter, so a missing entry is reported
			// before any connection is opened.
			if (connConfig == null) {
				throw new ServiceException("CONNECTION_CONFIG_MISSING", new String[] {connectionId}, null);
			}

			final Connection conn = JdbcConnection.getConnection(request, connectionId);
			final ConfigParameter queryParam = dsc.getParameter("query");

			// Dispatch below uses this resolved, trimmed value; keywords are matched
			// case-sensitively at its start.
			final String sql = queryParam.resolve(request).stringValue().trim();

			final DatabaseMetaData md = conn.getMetaData();
			oracle = md.getDatabaseProductName().equalsIgnoreCase("ORACLE");
			// Asks the Oracle connection to include synonyms before any metadata query runs.
			if (oracle) {
				enableOracleSynonyms(conn);
			}
			
			// TABLES TYPE=... EXCLUDE=...
			// COLUMNS TABLES=products SCHEMA=public
			// TYPES
			// SCHEMAS
			final Properties props = parseProperties(sql);
			
			if (sql.startsWith("TABLES")) {
				String schema = XString.safe(props.getProperty("SCHEMA"));
				// On Oracle a blank SCHEMA means the connection user's schema, upper-cased;
				// elsewhere a blank schema reaches addTables, which then lists every schema.
				if (schema == null || (schema.trim().length() == 0 && oracle)) {
					schema = connConfig.getParameter("user").resolve(request).stringValue().toUpperCase();
				}
				addTables(schema, props.getProperty("TYPE"), adom, md, props.getProperty("EXCLUDE"));
				return;
			}
			if (sql.startsWith("TYPES")) {
				addTableTypes(adom, md);
				// addTableTypes always adds the TABLE item first, so the first child exists and
				// receives the upper-cased product name.
				adom.getFirstChild().setNodeValue("DBTYPE", md.getDatabaseProductName().toUpperCase());
				return;
			}
			if (sql.startsWith("SCHEMAS")) {
				addSchemas(adom, md);
				return;
			}
			// Unlike the other keywords, COLUMNS must be followed by a space, so a bare COLUMNS
			// falls through to the SQL path.
			if (sql.startsWith("COLUMNS ")) {
				final String tables = props.getProperty("TABLES");
				final String schema = XString.safe(props.getProperty("SCHEMA"));
				if (schema.trim().length() == 0 && oracle) {// if no schema selected for oracle, current user is the schema
					addColumns(adom, md, connConfig.getParameter("user").resolve(request).stringValue().toUpperCase(), tables);
				} else {
					addColumns(adom, md, schema, tables);
				}
				return;
			}

			Statement stmt = conn.createStatement();
			// Only the result-set metadata is used, so at most one row is fetched; the limit also
			// applies to the pre-statements that resolveStatement runs on this same Statement.
			stmt.setMaxRows(1);

			// The unresolved parameter text is handed over, and resolveStatement's MScriptResolver
			// does the symbol resolution while splitting it into statements.
			final String resolvedSql = resolveStatement(queryParam.stringValue(), stmt, context);
			
			final ResultSet rs = stmt.executeQuery(resolvedSql);
			final Locale en = new Locale("en");
			// Aliases come from the executed SQL, but sort directions are read from the separate
			// request parameter SQL, defaulting to empty.
			final HashMap tableAliases = parseTableAliases(resolvedSql);
			final HashMap orderbyMap = parseOrderBy(request.getParameter("SQL", ""));
			HashMap idCnt = new HashMap();
			final ResultSetMetaData rsmd = rs.getMetaData();
			for (int i = 1; i <= rsmd.getColumnCount(); i++) {
				final ADOMNode item = new ADOMNode("item");
				adom.addNode(item);

				final int length = rsmd.getColumnDisplaySize(i);
				final int sqlType = rsmd.getColumnType(i);
				String alias = rsmd.getColumnLabel(i);
				String colName = rsmd.getColumnName(i);
				// A blank label falls back to the column name, so NAME is never taken from an
				// empty label.
				if (alias == null || alias.trim().length() == 0) {
					alias = colName;
				}
				final String editorType = editorType(alias, sqlType, length);
				final String editorReadOnlyType = textType(alias, sqlType, length);
				final int pixels = pixelWidth(alias, sqlType, length);
				final String isNumeric = numericFlag(sqlType);
				final String columnType = rsmd.getColumnTypeName(i).toUpperCase(en);
				// A blank table name falls back to the catalog name, and a null one to empty, in
				// which case no alias lookup happens.
				String tableName = rsmd.getTableName(i);
				if (tableName.trim().length() == 0) {
					tableName = rsmd.getCatalogName(i);
				}
				if (tableName == null) {
					tableName = "";
				}
				String tableAlias = ""; 
				// If the reported name is a known alias, e.g. p for "products p", it is looked up
				// as P, ALIAS keeps p and TABLE becomes products; otherwise ALIAS stays empty.
				if (tableName.length() > 0) {
					String realTable = (String) tableAliases.get(tableName.toUpperCase());
					if (realTable != null) {
						tableAlias = tableName;
						tableName = realTable;
					}
				}
				item.setNodeValue("NAME", alias);
				item.setNodeValue("TYPE", columnType);
				item.setNodeValue("TABLE", tableName);
				item.setNodeValue("ALIAS", tableAlias);
				item.setNodeValue("SIZE", length + "");
				item.setNodeValue("PFTYPE", editorType);
				item.setNodeValue("EDTYPE", editorType);
				item.setNodeValue("ROTYPE", editorReadOnlyType);
				item.setNodeValue("ISNUM", isNumeric);
				// APOS is empty for numeric columns and a single quote for all others.
				item.setNodeValue("APOS", isNumeric.equals("true") ? "" : "'");
				item.setNodeValue("SCALE", rsmd.getScale(i) + "");
				item.setNodeValue("PIXELS", pixels + "");
				// SEQ numbers the columns 10, 20, 30 and so on in result order.
				item.setNodeValue("SEQ", (i * 10) + "");
				// Only a column whose label exactly matches a name in the @OrderBy list gets
				// SORTF, such as "+a*" or "!Error".
				String srtDirection = (String) orderbyMap.get(alias);
				if (srtDirection != null) {
					item.setNodeValue("SORTF", srtDirection);
				}
				// ID is the String hash of TABLE@COLUMN@type, upper-cased. idCnt counts repeats:
				// the first PRODUCTS@NAME@12 is stored with 1; a second column with the same
				// table, name and type finds 1, becomes PRODUCTS@NAME@122 and is stored with 2, so
				// its hash differs.
				String key = tableName.toUpperCase() + "@" + colName.toUpperCase() + "@" + sqlType;
				String actualNum = "1";
				String prevNumStr = (String) idCnt.get(key);
				if (idCnt.get(key) != null) {
					actualNum = (Integer.parseInt(prevNumStr) + 1) + "";
					key = key + actualNum;
				}
				idCnt.put(key, actualNum);
				item.setNodeValue("ID", key.hashCode() + "");
			}
			
		} catch (final ServiceException de) {
			throw  de;
		} catch (final Exception e) {
			throw new ServiceException(e);
		}
	}

	/**
	 * Calls setIncludeSynonyms(true) by reflection, so this compiles without the driver's classes.
	 * A connection class with no public method of that name throws, and the error is only printed.
	 */
	private void enableOracleSynonyms(Connection conn) {
		try {
			Class connClass = conn.getClass();
			Class paramClasses[] = new Class[1]; 
			paramClasses[0] = Boolean.TYPE;
			Method m = connClass.getMethod("setIncludeSynonyms", paramClasses);
			m.setAccessible(true);
			Object[] meParams = new Object[1];
			meParams[0] = new Boolean(true);
			m.invoke(conn, meParams);
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	private boolean hasValue(HashMap indexed, String value) {
		for (Map.Entry e : (Set<Map.Entry>) indexed.entrySet()) {
			if (((String) e.getValue()).equals(value)) {
				return true;
			}
		}
		return false;
	}
	
	//select a from b @OrderBy('')
	private static HashMap parseOrderBy(final String s) {
		final HashMap orderbys = new HashMap();
		
		final String str = s.replace('\n', ' ');
		
		final String base = "@OrderBy('";
		final int start = str.indexOf(base);
		if (start == -1) {
			return orderbys;
		}
		String list = str.substring(start + base.length());
		// The list is the text after the marker up to the next single quote.
		list = XString.before(list, '\'');
		
		final StringParser enditems = new StringParser(list, ',');
		enditems.trimmed();
		String item;
		String order;
		String name;
		while (enditems.hasMore()) {
			item = enditems.nextItem();
			// The name is everything before the first space and the flags everything after it, so
			// a second space inside the flags also counts as an error.
			name = XString.before(item, ' ', item);
			order = XString.after(item, ' ', "");
			boolean dir = false;
			boolean err = false;
			boolean hasStar = false;
			char ch;
			for (int i = 0; i < order.length(); i++) {
				ch = order.charAt(i);
				if (ch == 'a') {
					if (dir) {
						err = true;
					}
					dir = true;
				} else if (ch == 'd') {
					if (dir) {
						err = true;
					}
					dir = true;
				} else if (ch == '*') {
					if (hasStar) {
						err = true;
					}
					hasStar = true;
				} else {
					err = true;
				}
			}
			if (err) {
				orderbys.put(name, "!Error");
			} else {
				orderbys.put(name, "+" + order);
			}
		}
		return orderbys;
	}
	
	/**
	 * Maps each alias in the FROM clause, upper-cased, to its table name. The text is split
	 * case-insensitively at FROM, WHERE, ORDER and GROUP; the first piece is skipped and the
	 * second is read as the table list, then split at JOIN and commas. Each entry is cut at ON,
	 * LEFT, RIGHT or INNER; its first word is the table and its last word the alias. Example:
	 * "FROM products p join pcaccc pc ORDER BY x" gives P=products and PC=pcaccc.
	 */
	private static HashMap parseTableAliases(final String s) {
		final HashMap tbls = new HashMap();
		
		final String str = s.replace('\n', ' ');
		
		final StringParserEx eparser = new StringParserEx(str, new String[]{"FROM", "WHERE", "ORDER", "GROUP"}, new char[]{' ', '('}, new char[]{' ', ')'});
		eparser.trimmed();
		eparser.ignoreCase();
		eparser.nextItem();
		final String tablesList = eparser.nextItem();
		final StringParserEx tparser = new StringParserEx(tablesList, new String[]{"JOIN", ","}, null, null);
		tparser.trimmed();
		tparser.ignoreCase();
		String entry;
		String alias;
		String realTable;
		while (tparser.hasMore()) {
			entry = tparser.nextItem();
			StringParserEx tokenizer = new StringParserEx(entry, new String[]{"ON", "LEFT", "RIGHT", "INNER"}, new char[]{' ', '('}, new char[]{' ', ')'});
			tokenizer.trimmed();
			tokenizer.ignoreCase();
			entry = tokenizer.nextItem();
			//table alias
			realTable = XString.before(entry, ' ', entry);
			// An entry with no space has an empty alias, so it is stored under the empty key.
			alias = XString.afterLast(entry, ' ', "");
			tbls.put(alias.toUpperCase(), realTable);
		}
		return tbls;
	}

	/**
	 * Length is checked before the name, so a column over 500 characters gets EditArea even when
	 * named ID. Names equal to ID or ending in _ID, case-sensitive, get HiddenBox; then integer
	 * and decimal types get NumberBox, DATE and TIME get DateBox, and every other type, TIMESTAMP
	 * included, keeps EditBox.
	 */
	private String editorType(final String fieldName, final int fieldType, final int length) {
		if (length > 500) {
			return "EditArea";
		}

		if (fieldName.equals("ID") || fieldName.endsWith("_ID")) {
			return "HiddenBox";
		}

		String editorType = "EditBox";

		switch (fieldType) {

		case Types.BIGINT:
		case Types.INTEGER:
		case Types.SMALLINT:
		case Types.TINYINT:
			editorType = "NumberBox";
			break;

		case Types.NUMERIC:
		case Types.DECIMAL:
		case Types.DOUBLE:
		case Types.FLOAT:
		case Types.REAL:
			editorType = "NumberBox";
			break;

		case Types.DATE:
		case Types.TIME:
			editorType = "DateBox";
			break;

		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		case Types.BINARY:
		case Types.VARBINARY:
		default:
			break;
		}
		return editorType;
	}

	/**
	 * Mirrors editorType for read-only display with a threshold of 150: longer columns show as
	 * Text, then ID names as HiddenBox, numeric types as NumberText, DATE and TIME as DateText,
	 * and the rest as Text.
	 */
	private String textType(final String fieldName, final int fieldType, final int length) {
		if (length > 150) {
			return "Text";
		}

		if (fieldName.equals("ID") || fieldName.endsWith("_ID")) {
			return "HiddenBox";
		}

		String dispType = "Text";

		switch (fieldType) {

		case Types.BIGINT:
		case Types.INTEGER:
		case Types.SMALLINT:
		case Types.TINYINT:
			dispType = "NumberText";
			break;

		case Types.NUMERIC:
		case Types.DECIMAL:
		case Types.DOUBLE:
		case Types.FLOAT:
		case Types.REAL:
			dispType = "NumberText";
			break;

		case Types.DATE:
		case Types.TIME:
			dispType = "DateText";
			break;

		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		case Types.BINARY:
		case Types.VARBINARY:
		default:
			break;
		}
		return dispType;
	}
	
	/**
	 * Numeric and date types get fixed widths. DECIMAL scales as (length + length/3) * 8 clamped
	 * to 30..150, so length 10 gives 104 and length 20 gives 208, capped to 150.
	 */
	private int pixelWidth(final String fieldName, final int fieldType, final int length) {
		if (pixelsForList) {
			return compactPixelWidth(fieldName, fieldType, length);
		} 

		switch (fieldType) {

		case Types.TINYINT:
			return 40;
		case Types.BIGINT:
			return 130;
		case Types.NUMERIC:
		case Types.FLOAT:
		case Types.REAL:
		case Types.DOUBLE:
			return 150;

		case Types.DECIMAL:
			return (length + (length / 3)) * 8 > 150 ? 150 : (length + (length / 3)) * 8 < 30 ? 30 : (length + (length / 3)) * 8;

		case Types.INTEGER:
			return 100;
		case Types.SMALLINT:
			return 60;

		case Types.DATE:
		case Types.TIME:
			return 100;

		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		case Types.BINARY:
		case Types.VARBINARY:
		default:
			// width grows with length, with a smaller factor for longer columns
			int pixels = length * 10;
			if (length > 100) {
				pixels = length * 5;
			} else if (length > 70) {
				pixels = length * 6;
			} else if (length > 50) {
				pixels = length * 7;
			} else if (length > 30) {
				pixels = length * 8;
			} else if (length > 20) {
				pixels = length * 9;
			} 
			pixels = pixels > 400 ? 400 : pixels < 20 ? 20 : pixels;
			return pixels;
		}
	}
	/**
	 * A narrower table used when pixelsForList is set. DECIMAL uses the same formula clamped to
	 * 30..120, so length 20 gives 120. Text factors run 10, 7, 6, 5, 4, 3 across the same bands,
	 * clamped to 20..350: 25 gives 175, 40 gives 240, 80 gives 320, 200 gives 350.
	 */
	private int compactPixelWidth(final String fieldName, final int fieldType, final int length) {
		switch (fieldType) {
		case Types.TINYINT:
			return 25;
		case Types.BIGINT:
			return 100;
		case Types.NUMERIC:
		case Types.FLOAT:
		case Types.REAL:
		case Types.DOUBLE:
			return 100;

		case Types.DECIMAL:
			return (length + (length / 3)) * 8 > 120 ? 120 : (length + (length / 3)) * 8 < 30 ? 30 : (length + (length / 3)) * 8;

		case Types.INTEGER:
			return 70;
		case Types.SMALLINT:
			return 50;

		case Types.DATE:
		case Types.TIME:
			return 80;

		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		case Types.BINARY:
		case Types.VARBINARY:
		default:
			int pixels = length * 10;
			if (length > 100) {
				pixels = length * 3;
			} else if (length > 70) {
				pixels = length * 4;
			} else if (length > 50) {
				pixels = length * 5;
			} else if (length > 30) {
				pixels = length * 6;
			} else if (length > 20) {
				pixels = length * 7;
			} 

			pixels = pixels > 350 ? 350 : pixels < 20 ? 20 : pixels;
			return pixels;
		}
		
	}
	
	/**
	 * Returns the text "true" or "false", which callers store as ISNUM and compare with
	 * equals("true"). BINARY sits in the true group with the integer and floating types, and
	 * NUMERIC and DECIMAL are true as well.
	 */
	private String numericFlag(final int fieldType) {
		String numeric = "false";
		switch (fieldType) {
		case Types.BIGINT:
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.BINARY:
		case Types.FLOAT:
		case Types.DOUBLE:
		case Types.REAL:
			numeric = "true";
			break;
		case Types.NUMERIC:
		case Types.DECIMAL:
			numeric = "true";
			break;
		default:
			break;
		}
		return numeric;
	}

	/**
	 * Lists tables through getTables for any catalog and table name; a blank schema or type
	 * becomes null, meaning no filter. Names containing $ or / are dropped, and so are names in
	 * the comma-separated excludes, each entry trimmed and compared exactly.
	 */
	private void addTables(final String schema, final String type, final ADOM adom, final DatabaseMetaData md, final String excludes) throws SQLException {
		final ResultSet rs = md.getTables(null, (schema == null || schema.trim().length() == 0) ? null : schema,
				null, (type != null && type.trim().length() != 0) ? new String[] {type} : null);

		final HashMap excluded = new HashMap();
		if (excludes != null) {
			final StringParser st = new StringParser(excludes, ',');
			while (st.hasMore()) {
				excluded.put(st.nextItem().trim(), "*");
			}
		}
		while (rs.next()) {
			final ADOMNode item = new ADOMNode("item");
			final String name = rs.getString("TABLE_NAME");
			if (name.indexOf('$') != -1 || name.indexOf('/') != -1) {
				continue;
			}
			if (excluded.get(name) != null) {
				continue;
			}
			adom.addNode(item);
			item.setNodeValue("NAME", name);
			item.setNodeValue("TYPE", rs.getString("TABLE_TYPE"));
			item.setNodeValue("CAT", rs.getString("TABLE_CAT"));
			item.setNodeValue("SCHEMA", rs.getString("TABLE_SCHEM"));
		}
	}

	/**
	 * Always emits TABLE first, then each other type the driver reports, skipping any casing of
	 * TABLE and exact repeats, so TYPES output starts with TABLE even if the driver does not list
	 * it.
	 */
	private void addTableTypes(final ADOM adom, final DatabaseMetaData md) throws SQLException {
		final ADOMNode item = new ADOMNode("item");
		adom.addNode(item);
		item.setNodeValue("TYPE", "TABLE");
		String type;
		HashMap indexed = new HashMap();
		final ResultSet rs = md.getTableTypes();
		while (rs.next()) {
			type = rs.getString("TABLE_TYPE");
			if (type.equalsIgnoreCase("TABLE")) {
				continue;
			}
			if (indexed.get(type) != null) {
				continue;
			}
			final ADOMNode tmpitem = new ADOMNode("item");
			adom.addNode(tmpitem);
			tmpitem.setNodeValue("TYPE", type);
			indexed.put(type, "*");
		}
	}

	/**
	 * Lists schemas and marks CURRENT true where a schema equals the login user, ignoring case. On
	 * Oracle a PUBLIC entry goes in just before the first schema that sorts after PUBLIC by
	 * String.compareTo, so its position follows the driver's ordering, and if no schema sorts
	 * after it, PUBLIC is not added.
	 */
	private void addSchemas(final ADOM adom, final DatabaseMetaData md) throws SQLException {
		final String userName = md.getUserName();
		// Items added before a failure stay in the ADOM; getUserName sits outside this try, so its
		// SQLException still reaches the caller.
		try {
			final ResultSet rs = md.getSchemas();
			boolean publicAdded = false;
			while (rs.next()) {
				final String schema = rs.getString("TABLE_SCHEM");
				if (oracle && !publicAdded && schema.compareTo("PUBLIC") > 0) {
					publicAdded = true;
					final ADOMNode item = new ADOMNode("item");
					adom.addNode(item);
					item.setNodeValue("SCHEMA", "PUBLIC");
					item.setNodeValue("CURRENT", "false");					
				}
				final ADOMNode item = new ADOMNode("item");
				adom.addNode(item);
				item.setNodeValue("SCHEMA", schema);
				if (schema.equalsIgnoreCase(userName)) {
					item.setNodeValue("CURRENT", "true");
				} else {
					item.setNodeValue("CURRENT", "false");
				}
			}
		} catch (final Exception e) {
			// errors while listing schemas are ignored
		}
	}

	/**
	 * Splits the text on spaces and keeps only KEY=VALUE tokens, cut at the first =, so keywords
	 * like TABLES are ignored and a later duplicate key overwrites an earlier one. A value wrapped
	 * in single quotes is unwrapped, but because the split on spaces comes first, a value cannot
	 * span a space.
	 */
	private Properties parseProperties(final String sql) {
		final Properties props = new Properties();
		final StringParser param = new StringParser(sql, ' ');
		param.trimmed();

		String token;
		String key;
		String value;
		while (param.hasMore()) {
			token = param.nextItem();
			final int idx = token.indexOf('=');
			if (idx > -1) {
				key = token.substring(0, idx);
				value = token.substring(idx + 1);
				if (value.startsWith("'") && value.endsWith("'")) {
					value = XString.trimEnclosers(value);
				}
				props.setProperty(key, value);
			}
		}
		return props;
	}
	
	/**
	 * Copies one MDColumn per row of a getColumns result; the type name is upper-cased with an
	 * English locale, so the result does not depend on the default locale.
	 */
	private static ArrayList readColumns(ResultSet info) throws SQLException {
		final Locale en = new Locale("en");
		final ArrayList fields= new ArrayList();
		while (info.next()) {
			MDColumn mdc = new MDColumn();
			mdc.name = info.getString("COLUMN_NAME");
			mdc.catalog = info.getString("TABLE_CAT");
			mdc.schema = info.getString("TABLE_SCHEM");
			mdc.type = info.getString("TYPE_NAME").toUpperCase(en);
			mdc.scale = info.getString("DECIMAL_DIGITS");
			mdc.length = info.getInt("COLUMN_SIZE");
			mdc.sqlType = info.getInt("DATA_TYPE");
			fields.add(mdc);
		}

		return fields;
	}
	
	/**
	 * Builds the same MDColumn list from query metadata; catalog and schema are empty, and a blank
	 * label falls back to the column name.
	 */
	private static ArrayList readColumnsMetadata(ResultSetMetaData mdata) throws SQLException {
		final Locale en = new Locale("en");
		final ArrayList fields= new ArrayList();
		for (int i = 1; i <= mdata.getColumnCount(); i++) {
			MDColumn mdc = new MDColumn();
			mdc.name = mdata.getColumnLabel(i);
			if (mdc.name == null || mdc.name.trim().length() == 0) {
				mdc.name = mdata.getColumnName(i);
			}
			mdc.catalog = "";
			mdc.schema = "";
			mdc.type = mdata.getColumnTypeName(i).toUpperCase(en);
			mdc.length = mdata.getColumnDisplaySize(i);
			mdc.sqlType = mdata.getColumnType(i);
			mdc.scale = mdata.getScale(i) + "";
			fields.add(mdc);
		}

		return fields;
	}

	// COLUMNS TABLES=table1,table2 alias2 SCHEMA=schema
	private void addColumns(final ADOM adom, final DatabaseMetaData md, final String schema, final String tables) throws SQLException {
		ArrayList list = null;
		final Locale en = new Locale("en");
		int seq = 0;
		final StringParser tbls = new StringParser(tables, ',');
		tbls.trimmed();
		String tableNameAndAlias;
		String alias;
		String tableName;
		while (tbls.hasMore()) {
			tableNameAndAlias = tbls.nextItem();
			// alias is null when the entry has no space, and the table name is then the whole
			// entry.
			alias = XString.after(tableNameAndAlias, ' ', null);
			tableName = XString.before(tableNameAndAlias, ' ', tableNameAndAlias);
			list = null;
			try {
				ResultSet info = md.getColumns(null, schema, tableName, null);
				if (info != null) {
					list = readColumns(info);
				} else {
					// Errors in this fallback are swallowed, while the fallback in the catch below
					// is unguarded and its errors propagate.
					try {
						Statement st = md.getConnection().createStatement();
						ResultSetMetaData mdata = st.executeQuery("select * from " + quoteIdentifier(md, tableName)).getMetaData();
						list = readColumnsMetadata(mdata);
					} catch (final Exception e) {
					}
				}
			} catch (Exception e4) {
				Statement st = md.getConnection().createStatement();
				ResultSetMetaData mdata = st.executeQuery("select * from " + quoteIdentifier(md, tableName)).getMetaData();
				list = readColumnsMetadata(mdata);
			}
			String editorType;
			String editorReadOnlyType;
			int pixels;
			int length;
			int sqlType;
			String isnum;
			for (int i = 0; i < list.size(); i++) {
				final ADOMNode item = new ADOMNode("item");
				adom.addNode(item);
				MDColumn mdc = (MDColumn) list.get(i);
				final String colName = mdc.name;
				item.setNodeValue("CAT", mdc.catalog);
				item.setNodeValue("SCHEMA", mdc.schema);
				item.setNodeValue("TABLE", tableName);
				item.setNodeValue("ALIAS", alias);
				item.setNodeValue("NAME", colName);

				length = mdc.length;
				sqlType = mdc.sqlType;
				editorType = editorType(colName, sqlType, length);
				editorReadOnlyType = textType(colName, sqlType, length);
				pixels = pixelWidth(colName, sqlType, length);
				isnum = numericFlag(sqlType);
				item.setNodeValue("TYPE", mdc.type);
				item.setNodeValue("SIZE", length + "");
				item.setNodeValue("PFTYPE", editorType);
				item.setNodeValue("EDTYPE", editorType);
				item.setNodeValue("ROTYPE", editorReadOnlyType);
				item.setNodeValue("ISNUM", isnum);
				item.setNodeValue("APOS", isnum.equals("true") ? "" : "'");
				item.setNodeValue("SCALE", mdc.scale);
				item.setNodeValue("PIXELS", pixels + "");
				item.setNodeValue("SEQ", (++seq) * 10 + "");
				final String key = tableName.toUpperCase() + "@" + colName.toUpperCase() + "@" + sqlType;
				item.setNodeValue("ID", key.hashCode() + "");
			}
		}
	}

	/**
	 * Wraps the name in the driver's quote string, using a double quote when the driver reports
	 * null or blank, and doubles any embedded quote: my"tab becomes "my""tab".
	 */
	private static String quoteIdentifier(final DatabaseMetaData md, final String name) throws SQLException {
		String q = md.getIdentifierQuoteString();
		if (q == null || q.trim().length() == 0) {
			q = "\"";
		}
		return q + name.replace(q, q + q) + q;
	}

	/**
	 * Splits the script on semicolons through MScriptResolver, using the request's symbol
	 * resolver. Blank statements are skipped. Each statement starting with the exact casing selecT
	 * runs first, returning at most one row under doService's limit, and its result goes to
	 * JdbcUtils.setFields with the request. The first other statement is returned, or null if none
	 * is left. The injection check is on only while the pre-statements are read, and both exits
	 * switch it off.
	 */
	private String resolveStatement(final String sql, Statement stmt, final DataServiceContext context) throws MScriptException, SQLException, Exception {

		final MScriptResolver resolver = new MScriptResolver(sql, context.getRequest().getSymbolResolver(), ';');
		resolver.setSqlInjectionCheck(true);
		String subStatement = resolver.nextStatement();
		while (subStatement != null) {
			if (subStatement.trim().length() == 0) {
				subStatement = resolver.nextStatement();
				continue;
			}
			if (subStatement.startsWith("selecT")) {// execute before operations
				final ResultSet rs = stmt.executeQuery(JdbcUtils.arrangeSpecialSQL(subStatement));
				JdbcUtils.setFields(rs, null, context.getRequest(), context.logger);
				rs.close();
				subStatement = resolver.nextStatement();
				continue;
			} else {
				resolver.setSqlInjectionCheck(false);
				return subStatement;
			}
		}
		resolver.setSqlInjectionCheck(false);
		return null;
	}

	
	private static void probeAccessDb() {
		try {
			Connection conn = DriverManager.getConnection("jdbc:odbc:DRIVER=Microsoft Access Driver (*.mdb);"
					+ "DBQ=C:\\temp\\mdb\\glmist.mdb", "", "");
			Statement st = conn.createStatement();
			ResultSet rs = st.executeQuery("SELECT * FROM ou");
			while (rs.next()) {
			}

		} catch (SQLException se) {
			se.printStackTrace();
		}
	}	
	
	/**
	 * Prints the alias map parsed from a sample query with a quoted FROM literal, newlines and a
	 * JOIN.
	 */
	public static void main(String[] args) {
		System.out.println(parseTableAliases("SELECT 'FROM' A,B,C \nFROM\n products p join pcaccc pc \nORDER BY AA") + "");
	}
	
}
