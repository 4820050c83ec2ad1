package org.obsara.mmcomp.ajax;

import java.util.HashMap;

import org.obsara.evaluator.EvaluationException;
import org.obsara.evaluator.Expression;
import org.obsara.evaluator.MMSymbolResolver;
import org.obsara.evaluator.MScriptFunction;
import org.obsara.evaluator.MScriptFunctionContext;
import org.obsara.evaluator.MScriptFunctionException;
import org.obsara.servlet.ObsaRaRequest;

/**
 * This M-Script function is used to set the result fields for Ajax Processes/Actions.<p>
 * 
 * The result fields are stored in the request attribute <i>ajax.result.fields</i>.
 *
 */
public class SetResultFieldMScriptFunction implements MScriptFunction
{
	/**
	 * Stores one name/value pair in the request's result field map. A later call with the same
	 * name replaces the earlier value.
	 */
	public Object execute(
			Expression [] params,
			MScriptFunctionContext msfc)
		throws MScriptFunctionException 
	{
		//Both the field name and the field value are required
		if (params.length < 2)
			throw new MScriptFunctionException(
					"LESS_PARAMETERS_THAN_EXPECTED",
					new String[] {"setResultField()"},null);

		try
		{
			MMSymbolResolver sr = msfc.getSymbolResolver();
			// The field name is taken from the expression text as written. Only the value is
			// evaluated against the symbol resolver.
			String fieldName    = params[0].toString();
			String fieldValue   = params[1].evaluate(sr).toString();
			
			//Store the value in the request's result field map.
			ObsaRaRequest request = msfc.getRequest();
			HashMap resultFields = (HashMap) request.getAttribute("ajax.result.fields");
			// The map is created on the first call within a request, and later calls add to the
			// same map.
			if (resultFields==null)
			{
				resultFields = new HashMap();
				request.setAttribute("ajax.result.fields",resultFields);
			}
			
			resultFields.put(fieldName,fieldValue);
			
			return "\005\004\004\005";
		}
		catch (EvaluationException ex)
		{	
			throw new MScriptFunctionException(ex);
		}
	}
}
