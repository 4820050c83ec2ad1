package com.dalneto.util.db.mscript;

import java.sql.CallableStatement;
import java.sql.Connection;

import org.obsara.evaluator.Expression;
import org.obsara.evaluator.MMSymbolResolver;
import org.obsara.evaluator.MScriptFunction;
import org.obsara.evaluator.MScriptFunctionContext;
import org.obsara.evaluator.MScriptFunctionException;
import org.obsara.servlet.ObsaRaRequest;

/**<code>
 * @mscript.syntax setDbContextAttr(attr_name, attr_value)
 * @mscript.desc This function is only used in Oracle Context.
 * @mscript.example
 *    </code>setDbContextAttr(@{"attr1"},@{"attr_value1"});</br>
 *    setDbContextAttr(@{"RECORD_STATUS"},"$:RECORD_STATUS");</br>
 *    setDbContextAttr(@{"PK_RCP"},@{"1841"});<code/>
 * @mscript.params Takes two or more parameters<br/> <br/>
 * 1st parameter:	context attribute name<br/>
 * 2nd parameter:	context attribute value<br/> <br/>
 * @mscript.result Sets value of the defined Oracle Context attribute<br/>
 * @mscript.see setDbContextAttr, initDbAttr<br/>
 *</code>
 */
public class SetDBContextAttr implements MScriptFunction {
	public Object execute(Expression[] args, MScriptFunctionContext context) throws MScriptFunctionException {
		// At least two arguments are required; any beyond the second are ignored.
		if (args.length < 2) throw new MScriptFunctionException("Less parameters than expected: (3)");
		try {
			ObsaRaRequest request = context.getRequest();
			MMSymbolResolver resolver = context.getSymbolResolver();
			// The connection is the one the running query pushed, so this only works inside a query;
			// a missing one ends up as an MScriptFunctionException.
			Connection conn = (Connection) request.peek("current.jdbc.connection");
			String attrName = args[0].eval(resolver);
			String attrValue = args[1].eval(resolver);
			CallableStatement st = conn.prepareCall("{call PKG_USER_CONTEXT.SET_ATTRIBUTE(?,?)}");
			try {
				st.setString(1, attrName);
				st.setString(2, attrValue);
				// The statement is closed in finally so it is released even when the procedure
				// call fails.
				st.executeUpdate();
			} finally {
				st.close();
			}
			// Returns an empty string so the call adds nothing where its result is inserted.
			return "";
		} catch (Exception e) {
			throw new MScriptFunctionException(e);
		}
	}
}
