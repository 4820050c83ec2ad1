package org.obsara.util;

/**
* MutableInt provides an Object wrapper for integer values that can be
* modified.
*/
public class MutableInt
{

    /**
     * Public so holders can update it in place, for example a counter passed into a method.
     */
    public int value;

    /**
     * Create a new MutableInt with an initial value of <code>value</code>
     */
    public MutableInt(int value)
    {
        this.value = value;
    }

    /**
     * Returns the decimal string form of the value.
     *
     * @return  a string representation of the object.
     */
    public String toString()
    {
        return value + "";
    }

}
