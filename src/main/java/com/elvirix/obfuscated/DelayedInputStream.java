package com.elvirix.obfuscated;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Sleeps delayMillis before the first byte and before every further len bytes. Bulk reads
 * inherited from InputStream go through read(), so they are throttled too.
 */
public class DelayedInputStream extends InputStream
{
	 private static final Log log = LogFactory.getLog(DelayedInputStream.class);
	 
	 private InputStream in;
	 private long delayMillis;
	 private int len;
	 private int remainingInChunk = 0;
	 
	 public DelayedInputStream(InputStream in, int len, long delayMillis)
	 {
	     this.in = in;
	     this.delayMillis = delayMillis;
	     this.len = len;
	 }

	 @Override 
	 public int read() throws IOException 
	 {
	     if (remainingInChunk == 0)
	     {
	         // With len of 0 or less the counter never returns to zero, so only the first byte is
	         // delayed.
	         remainingInChunk = len;
	         try 
	         {
	             Thread.sleep(delayMillis);
	         } catch (InterruptedException e) {
	         	log.error(e);
	         }
	     }
	     remainingInChunk--;
	     return in.read();
	 }

	 @Override 
	 public void close() throws IOException 
	 {
	     super.close();
	     in.close();
	 }
}
