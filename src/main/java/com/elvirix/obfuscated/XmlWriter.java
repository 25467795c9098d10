package com.elvirix.obfuscated;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Stack;

/**
 * A simple XML writer class.
 * It writes directly to a sink (a {@link WriterSink} or an output stream).
 */
public class XmlWriter {
	/**
	 * Both stacks hold one entry per open element and change together; their depth sets the
	 * indent.
	 */
	private Stack elementNames = new Stack();
	private Stack emptyFlags = new Stack();
	
	private Writer writer;
	
	/**
	 * Constructor for writing directly to a sink.
	 * @param wsink
	 */
	public XmlWriter( WriterSink wsink) 
	{
		writer = wsink;		
	}	
	
	/**
	 * Constructor for writing directly to an output stream.
	 * @param out
	 */
	public XmlWriter(OutputStream out)
	{
		// OutputStreamWriter uses the platform default charset.
		writer = new OutputStreamWriter(out);
	}
	
	/**
	 * Leaves the start tag open so attributes can follow; closeStartTag or writeEndElement must
	 * close it.
	 */
	public void writeStartElement( String name ) throws IOException {
		writeIndent();
		writer.write( "<");
		writer.write( name );
		writer.write( " " );
		elementNames.push( name );
		emptyFlags.push(new Boolean(true));	// default to empty, will be set to false by closeStartTag()
	}
	
	/**
	 * Only valid while a start tag is open, between writeStartElement and closeStartTag.
	 */
	public void writeAttribute( String name, String value ) throws IOException {
		writer.write( name );
		writer.write( "=\"" );
		writer.write( escapeXml( value ));
		writer.write( "\" " );
	}
	
	public void writeObject(XmlAttributesWriter attributeWriter, Object obj) throws IOException {
		attributeWriter.write(obj, this);
	}
	
	/**
	 * Call at most once per element; afterwards writeEndElement writes a full end tag instead of
	 * "/>".
	 */
	public void closeStartTag() throws IOException {
		writer.write(">\n");
		writer.flush();
		emptyFlags.pop();
		emptyFlags.push(new Boolean(false));    // the element has content, so it is not empty
	}
	
	public void writeEndElement() throws IOException  {
		// Calls must balance; popping with no open element throws EmptyStackException.
		String name = (String) elementNames.pop();
		if( ((Boolean)emptyFlags.pop()).booleanValue() ) {
			// empty tag, close with "/>"
			writer.write("/>\n");
			writer.flush();
		} else {
			// Indented after the pop, so the end tag lines up with its start tag.
			writeIndent();
			writer.write( "</" + name + ">\n" );
			writer.flush();
		}
	}	
	
	private void writeIndent() throws IOException {
		for( int i = 0; i < elementNames.size(); i++ )
			writer.write( "\t" );
	}
	
	public void writeText( String value ) throws IOException {
		writer.write( escapeXml( value ));
	}
	
	/**
	 * Close should be called so that all remaining Xml is written to the sink
	 * and the sink will be closed.
	 * @throws java.io.IOException
	 */
	public void close() 
	throws java.io.IOException 	
	{
		// Closing the writer also closes the underlying stream.
		writer.flush();
		writer.close();
	}	

	/**
	 * Replaces every occurrence of pattern with replacement, without regular expressions.
	 */
	public static String replaceAll( String original, String pattern, String replacement ) {
		// The pattern must not be empty, since indexOf finds an empty string at 0 and the loop
		// never ends. Example: "a&b" with "&" to "&amp;" gives "a&amp;b".
		StringBuffer buffer = new StringBuffer();
		String restOfOriginal = original;

		int location = 0;

		while ( (location = restOfOriginal.indexOf(pattern) ) != -1 ) {
			buffer.append(restOfOriginal.substring(0,location) + replacement);
			restOfOriginal = restOfOriginal.substring(location+pattern.length());
		}
		return buffer.append(restOfOriginal).toString();
	}

	public static String escapeXml( String in ) {
		// Must run first, or the & of entities added below would be escaped again: "<" would
		// become "&amp;lt;".
		String escaped = replaceAll( in, "&", "&amp;" );
		escaped = replaceAll( escaped, "\"", "&quot;" );
		escaped = replaceAll( escaped, "<", "&lt;" );
		escaped = replaceAll( escaped, ">", "&gt;" );
		return escaped;
	}	

}
