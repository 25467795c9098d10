/*
 * In-memory XML element tree in which each element holds a tag name, optional text, attributes and
 * child elements. writeXml serialises the element through an XmlWriter and recurses into the
 * children in the order they were added. An element with neither children nor non-empty text is
 * written as a self-closing tag. Otherwise the start tag is closed, then the text, the children
 * and the end tag follow.
 */
package com.elvirix.obfuscated;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A simple XML Element (aka XMLNode) object model.
 *
 */
public class XmlElement implements XmlNode {
    private String tagName;
    private String text;
    
    private Hashtable attributes;
    /**
     * attributeNames keeps insertion order for writing, which the Hashtable does not. Setting the
     * same name twice adds it twice, so it is written twice, both times with the latest value.
     */
    private Vector children, attributeNames;
    
    public XmlElement( String name ) {
        tagName = name;
        attributes = new Hashtable();
        children = new Vector();
        attributeNames = new Vector();
    }
    
    public String getTagName() { return tagName; }
    
    public String getText() { return text; }
    public void setText( String text ) { this.text = text; }
    
    /**
     * Returns null for a name that was never set.
     */
    public String getAttribute( String attributeName ) { return (String)attributes.get(attributeName); }
    public void setAttribute( String attributeName, String attributeValue )
    {
        // A null name or value makes the Hashtable throw before the name is recorded in
        // attributeNames.
        attributes.put(attributeName, attributeValue);
        attributeNames.add( attributeName );
    }
    
    public void addChild(XmlElement child) { children.add(child); }
    public Vector getChildren() { return children; }
    
    public void writeXml( XmlWriter writer ) 
    throws IOException
    {
        // Start tag.
        writer.writeStartElement(tagName);
        
        for( Enumeration e = attributeNames.elements(); e.hasMoreElements(); )
        {
            String name = (String)e.nextElement();
            writer.writeAttribute( name, (String)attributes.get(name)  );
        }
        
        // Text that is null and text that is "" are treated alike, so an element with empty text
        // and no children becomes "<tag />".
        if( children.size() == 0 && ( text == null || text.equals("")) )
        {
            // Nothing left to write
            writer.writeEndElement();
        }  else {
        	writer.closeStartTag();
            
            if( text != null && ! text.equals("") )
            {
                writer.writeText(text);
            }
            
            for( int i = 0; i < children.size(); i++ )
            {
                ((XmlElement)children.elementAt(i)).writeXml( writer );
            }
            
            writer.writeEndElement();
        }	
    }
    
    public int getChildCount() { return children.size(); }
    
}
