/*
 * Reads an arbitrary object as a boolean through its toString text.
 */
package com.ixlalor.escpos;

public abstract class BooleanParser
{
    public static boolean isTrue(Object obj)
    {
        try {
            if(obj!=null) {
                String value = obj.toString();

                if(value.length()>0) {
                    // Only "true" in any letter case or exactly "1" counts; " 1", "yes", null or
                    // empty all give false.
                    if( "true".equalsIgnoreCase(value) ||
                            "1".compareTo( value)==0) {
                        return true;
                    }
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        return false;
    }
}
