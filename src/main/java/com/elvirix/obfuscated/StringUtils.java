package com.elvirix.obfuscated;

import java.util.Vector;

import me.regexp.RE;

public class StringUtils
{

    private static RE truePattern = new RE("y|yes|1|true|on");
    private static RE falsePattern = new RE("n|no|0|false|off");
    
    /**
     * Replaces all occurrences of the first specified string in the 
     * input string with the second one.
     *
     * @param input string in which substitutions are to be made
     * @param oldText text to substitute
     * @param newText text to substitute by
     */
    public static String replace(String input, String oldText, String newText)
    {
        StringBuffer sb = new StringBuffer();
        
        // Each pass copies the text up to the match plus newText and continues after the match, so
        // inserted text is never rescanned.
        for( int index; (index = input.indexOf(oldText)) != -1; )
        {
            sb.append( input.substring(0, index) + newText );
            input = input.substring(index + oldText.length());
        }
        sb.append(input);
        return sb.toString();
    }

    /**
     * Splits a string in multiple parts delimited by the specified delimeters.
     *
     * @param input string to be split
     * @param delimeter
     */
    public static String[] split(String input, String delimeter)
    {
        Vector parts = new Vector();
        // Consecutive delimiters give empty parts, but a trailing empty part is dropped: "a,,b,"
        // gives {"a", "", "b"}. Empty input gives an empty array.
        while (input.indexOf(delimeter) != -1)
        {
            int pos = input.indexOf(delimeter);
            parts.addElement(input.substring(0, pos));
            input = input.substring(pos+1, input.length());
        }
        if ( !input.equals("") )
            parts.addElement( input );

        // convert to a string array
        String[] output = new String[parts.size()];
        for (int i=0;i<parts.size();i++)
        {
            output[i] = (String)parts.elementAt(i);
        }
        return output;
    }
    
    /**
     * Checks whether a string representation of a value denotes the state
     * 'true'. This is the case when the provided String matches
     * case insensitive the regular expression "y|yes|1|true|on".
     * 
     * @param value string
     * @return <code>true</code> iff value denotes a true state
     */
    public static boolean isTrue(String value)
    {
    	// Null counts as false. The value is lowercased first, so "YES" and "On" match as well.
    	if (value == null) return false;
    	return truePattern.match(value.toLowerCase());
    }
    
    
    /**
     * Returns the name of a class without its package.
     * @param clazz class whose name is needed
     * @return the name of the class without the package
     */
    public static String getSimpleClassName(final Class clazz) 
    {
        String name = clazz.getName();
        int pos = name.lastIndexOf('.');
        // A name without a dot is returned unchanged. Nested classes keep their outer name, so
        // "java.util.Map$Entry" becomes "Map$Entry".
        if (pos> 0 && name.length() > pos) 
        {
            name = name.substring(pos+1);
        }
        return name;
    }	
}
