package org.obsara.clang;

/**  describes an function of the custom language */
public class FunctionSyntax {
    /**
     * Passed to executeFunction to identify which function was called.
     */
    public int id;
    public String name;
    /** parameter infos */
    public ParameterSyntax[] parameters;
    /**
     * The name is matched literally, followed by "(", at the start of each statement.
     */
    public FunctionSyntax( int id, String name, ParameterSyntax[] parameters){
        this.id=id;
        this.name= name;
        this.parameters=parameters;
    } 
}
