package org.obsara.adom;

/**
 * When a node value is a <code>HiddenString</code>, <code>ADOMNode.getValueForXML()</code>
 * returns {HIDDEN_VALUE} for it. Otherwise it is treated like a String
 * value by the ADOM node value conversions.
 */
public class HiddenString {
    private Object o;
    public HiddenString(Object o) {
        this.o = o;
    }
    public Object getStringObject() {
        return o;
    }
    public String toString() {
        // Throws NullPointerException if it was built with null.
        return o.toString();
    }
}
