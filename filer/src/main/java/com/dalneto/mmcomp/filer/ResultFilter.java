package com.dalneto.mmcomp.filer;

import java.io.File;
import java.io.FilenameFilter;

import org.obsara.evaluator.Expression;
import org.obsara.evaluator.MMSymbolResolver;

/**
 * Filename filter that evaluates an expression per file, with a resolver exposing the current
 * file's properties.
 */
public class ResultFilter implements FilenameFilter
{
 
Expression expression = null;
MMSymbolResolver symbolResolver = null;
FileQueryExpressionResolver fileResolver = null;

public ResultFilter(String rootFolder, String expr, MMSymbolResolver res)
{
	symbolResolver = res;
	fileResolver = new FileQueryExpressionResolver();
	fileResolver.setRoot(rootFolder);
	// The resolver is pushed only while parsing here and while evaluating in accept.
	symbolResolver.pushAssistant(fileResolver);
	// The expression is parsed on its first evaluation in accept; an expression that fails there
	// accepts no file.
	try { expression = new Expression(expr, res); }
	catch (Exception e) {}
	finally { symbolResolver.popAssistant(); }
}

@Override
public void finalize()
{
	// Nothing to release; the assistant is popped after each use.
}

public boolean accept(File dir, String name)
{
	File file = new File(dir, name);
	fileResolver.setCurrentFile(file);
	symbolResolver.pushAssistant(fileResolver);
	try
	{
		if (!expression.evalBool())
		{
			return false;
		}
		return true;
	}
	catch (Exception e)
	{
		e.printStackTrace();
		return false;
	}
	finally
	{
		symbolResolver.popAssistant();
	}
}

}
