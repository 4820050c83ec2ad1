package org.obsara.clang;

/**
 * Declares one parameter of a function: its type (one of the PT_ constants), its display name, and
 * whether it must be given.
 */
public class ParameterSyntax {
    
    /** string parameter. no quotes, nothing, just plain and simple */
    public static final int PT_STRING = 1;
    
    /** integer parameter. */
    public static final int PT_INT = 2;
    
    /** long parameter */
    public static final int PT_LONG = 3;
    
    /** double parameter. */
    public static final int PT_DOUBLE = 4;
    
    /** boolean parameter. */
    public static final int PT_BOOLEAN=5;
    
    /** adom parameter */
    public static final int PT_ADOM=6;
    
    /** symbol parameter is returned as Symbol, not as String */
    public static final int PT_SYMBOL = 7;
    
    /** password (like string, but masked in debug output). */
    public static final int PT_PASSWORD = 8;

    /** list parameter. could be enclosed in brackets or not. */
    public static final int PT_LIST = 9;

    /** list parameter but elements of list get resolved (resolved list) */
    public static final int PT_RESOLVED_LIST =10;

    /** expression parameter to describe a test, like "[a]=='kuh'" */
    public static final int PT_TEST_EXPRESSION=11;
    
        
    /**
     * One of the PT_ constants. Any other value adds no value in getParameters, so later
     * parameters shift into its position.
     */
    public int type;
    public String name;
    
    /** is input to this parm mandatory ? */
    public boolean mandatory;
    
    public ParameterSyntax(int type, String name, boolean mandatory){
        this.type=type;
        this.name = name;
        this.mandatory=mandatory;
    } 
    
    /** returns a text for the method type */
    public static String getTypeText( int type ) {
        switch ( type ) {
            case PT_STRING : return "String";
            case PT_INT : return "Integer";
            case PT_LONG : return "Long";
            case PT_DOUBLE : return "Double";
            case PT_BOOLEAN : return "Boolean";
            case PT_ADOM : return "ADOM";
            case PT_SYMBOL : return "Symbol";
            case PT_PASSWORD : return "Password";
            case PT_LIST : return "List";
            case PT_RESOLVED_LIST : return "Resolved List";
            case PT_TEST_EXPRESSION : return "Test Expression";
            default : return "String";
        } 
    }
}
