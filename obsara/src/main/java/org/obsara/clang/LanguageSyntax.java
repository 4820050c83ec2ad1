package org.obsara.clang;

/** describes the language that we are talking to.
 * it is used for building CustomLanguage. */
public class LanguageSyntax {
    
    /**
     * Used in error messages to name the language.
     */
    public String name;
    /**
     * Searched in array order, so the first matching name wins.
     */
    public FunctionSyntax[] functions;
    
    public LanguageSyntax( String name, FunctionSyntax[] functions ){
        this.name = name;
        this.functions = functions;
    } 
}
