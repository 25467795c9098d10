/*
 * Gives static access to one shared LanguageResources table and the current language code. getText
 * and formatText load the table on first use if nothing has loaded it yet, setLanguage replaces
 * it, and a missing key is returned as its own text. openLanguageReader looks for the language
 * file in the working directory, then beside the jar holding the classes, then as a classpath
 * resource under languages/. listAvailableLanguages gathers codes from the jar's entries and the
 * same two directories. The static fields are read and written without locking.
 */
package com.elvirix.obfuscated;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Convenience class to access preset strings from LanguageResources */
public class Messages
{
	private final static Log log = LogFactory.getLog(Messages.class);

   /**
    * Upper-case code that openLanguageReader puts into the file name i18n_<code>.properties.
    */
   private static String language = "EN";
   private static LanguageResources bundle = null;

   /**
    * Constructing an instance reloads the shared static table, replacing whatever table was loaded
    * before.
    */
   public Messages()
   {
			try {
				bundle = new LanguageResources(openLanguageReader("EN"));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
    }

   public static String getText(String key)
   {

      if (bundle == null) {
				try {
					bundle = new LanguageResources(openLanguageReader("EN"));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
        }
        // A missing key comes back unchanged, so an untranslated key still shows as readable text.
        String t = bundle.getProperty(key);
        if (t == null) {
            t = key;
        }
        return t;
    }
    
    public static String formatText(String key, Object arg1) {
        return formatText(key, new Object[] { arg1 });
    }
    
    public static String formatText(String key, Object arg1, Object arg2) {
       return formatText(key, new Object[] { arg1, arg2 });
    }
    
    /** replaces {n} in the text of key by the n-th argument, or "Err" if there is none */
    private static String formatText(String key, Object[] args) {
       if (bundle == null) {
				try {
					bundle = new LanguageResources(openLanguageReader("EN"));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
       }
       String t = bundle.getProperty(key);
       if (t == null) {
          return key;
       }
       // Only "{digits}" is replaced: with text "Hi {0}, {1} left" and one argument "Ann", this
       // gives "Hi Ann, Err left". A '{' not followed by digits and '}' is dropped together with
       // the digits read and the first other character, because the outer i++ steps past it.
       StringBuffer b = new StringBuffer(t.length());
       for (int i = 0; i < t.length(); i++) {
           char c = t.charAt(i);
           if (c == '{') {
               i++;
               int a = 0;
               for (; i < t.length(); i++) {
                  c = t.charAt(i);
                  if (c == '}') {
                     // The a >= 0 test catches an index so long that it overflowed int into a
                     // negative value.
                     if (a >= 0 && a < args.length) {
                         b.append(args[a].toString());
                     } else {
                         b.append("Err");
                     }
                     break;
                  }
                  if (c < '0' || c > '9') {
                      break;
                  }
                  a = (a * 10) + (c - '0');
               }
           } else {
               b.append(c);
           }
       }
       return b.toString();
   }
   

   /**
    * The code is stored upper-cased, e.g. "de" becomes "DE", before the file is opened, because
    * openLanguageReader builds the name from this field. A null language throws
    * NullPointerException.
    */
   public static void setLanguage(String language)
   {
      Messages.language = language.toUpperCase();

			try {
				bundle = new LanguageResources(openLanguageReader(Messages.language));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

   }

   public static String getLanguage()
   {
      return language;
   }
   
   
   /**
    * try to find a language file
    *  first: search local machine first in current working dir
    *  then: search local machine in location of the jar file
    *  then: load from jarfile
    */
   public static InputStreamReader openLanguageReader(String language) throws FileNotFoundException {
  	 InputStreamReader isr;

    	// With language "DE" the name is i18n_DE.properties. Each directory listing is compared
    	// against it exactly, case included.
    	String languageFileName="i18n_"+Messages.language+".properties";
    	try {
         // ask disk in working dir
      		String [] fileHandles = new File("./").list();
      		if (fileHandles!=null){
      			for (int i = 0; i < fileHandles.length; i++) {
      				if (fileHandles[i].equals(languageFileName)){
      					isr=new InputStreamReader(new FileInputStream(new File(languageFileName)), "utf-8");
      					return isr;
      					
      				}
   
      			}
      		}else{
      			log.info("no local language file in working dir");
      		}
      		
      		// ask disk in jar-location
      		String usingJAR=getJarLocation();
      		String workingDirectory;
      		// getJarLocation returns "" when the classes are not in a jar. With no '/' present,
      		// the jar directory becomes the empty path.
      		if (usingJAR.lastIndexOf("/")>-1) {
      			workingDirectory=usingJAR.substring(0,usingJAR.lastIndexOf("/"));
      		}else{
      			log.info("no access to local language file at .jar location ");
      			workingDirectory="";
      		}
      		fileHandles = new File(workingDirectory).list();
      		if (fileHandles!=null){
      			for (int i = 0; i < fileHandles.length; i++) {
      				if (fileHandles[i].equals(languageFileName)){
      					isr=new InputStreamReader(new FileInputStream(new File(workingDirectory+"/"+languageFileName)), "utf-8");
      					return isr;
      				}
      			}
      		}else{
      			log.info("no local language file at .jar location "+workingDirectory);
      		}
      		
      		// load from the jar
      		isr = new InputStreamReader(LanguageResources.class.getClassLoader().getResourceAsStream("languages/" + languageFileName), "utf-8");
      } catch (UnsupportedEncodingException e) {
      	log.info("local language file could not be read due to unsupported encoding");
      	isr=null;
      }
			
      return isr;
   }

   /**
    * For a jar URL whose path is "file:/lib/app.jar!/x", cutting from the fifth character up to
    * '!' gives "/lib/app.jar". Any other protocol gives "", and the path stays percent-encoded.
    */
   private static String getJarLocation(){
		String usingJAR="";
		// derive the path of the jar file from the location of a class inside it
		URL url = LanguageResources.class.getClassLoader().getResource("./");
		if (url==null){
			// Without a resource for "./", the class file of LanguageResources is located instead,
			// which lies inside the jar when the classes are packed.
			url = LanguageResources.class.getClassLoader().getResource(LanguageResources.class.getName().replace(".", "/")+".class");
		}
	    if (url.getProtocol().equals("jar")){
	    	usingJAR=url.getPath().substring(5,url.getPath().indexOf("!"));	    	
	    }
	    return usingJAR;
   }
   
	/** get entities contained in our jar file */
	private static Enumeration listJarEntries(String root){
		Enumeration<JarEntry> entries=null;
		JarFile jf=null;
	
		String usingJAR=getJarLocation();
		if(usingJAR!=null){
			// ZipException must be caught before IOException because it is a subclass. It is
			// dropped silently, and any failure leaves entries null.
			try {
				// The URL path is percent-encoded, so it is decoded, e.g. %20 to a space, before
				// being opened as a file.
				jf = new JarFile(URLDecoder.decode(usingJAR,"UTF-8"));
				entries=jf.entries();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ZipException e) {
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return entries;
	}
	
	/** get a list of available languages from the jar, the working dir and the jar's dir */
	public static List listAvailableLanguages(){
		List languages = new ArrayList();
		
		// Captures the two- or three-letter upper-case code, e.g. EN from
		// languages/i18n_EN.properties.
		Pattern pattern = Pattern.compile("languages/i18n_([A-Z]{2,3}).properties");
		
		Enumeration entries = listJarEntries("./");				
		// find out all languages in the jar
		while (entries.hasMoreElements()) {
			JarEntry element = (JarEntry) entries.nextElement();				
			Matcher m = pattern.matcher(element.getName());
			if (m.matches()) {
					// Each code is added once, and the list keeps the order found: jar entries
					// first, then the working directory, then the jar's directory.
					if(languages.contains(m.group(1))==false){
						languages.add(m.group(1));
						log.debug("language from .jar added: "+m.group(1));
					}
			}
		}

		// consult working dir for language-files
		String[] fileHandles = new File(".").list();
		for (int i = 0; i < fileHandles.length; i++) {
			Matcher m = pattern.matcher(fileHandles[i]);
			if(m.matches()){
				if(languages.contains(m.group(1))==false){
					languages.add(m.group(1));
					log.debug("language from user home added: "+m.group(1));
				}
			}
		}
		// consult jar-dir for language-files
		String usingJAR=getJarLocation();
		String workingDirectory=usingJAR.substring(0,usingJAR.lastIndexOf("/"));
		fileHandles = new File(workingDirectory).list();
		if (fileHandles!=null){
			for (int i = 0; i < fileHandles.length; i++) {
				Matcher m = pattern.matcher(fileHandles[i]);
				if(m.matches()){
					if(languages.contains(m.group(1))==false){
						languages.add(m.group(1));
						log.debug("language from working dir added: "+m.group(1));
					}
				}
			}
		}else{
			log.warn("can't find languages locals");
		}
		
		return languages;
	}
}
