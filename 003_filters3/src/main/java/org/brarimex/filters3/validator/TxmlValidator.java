package org.brarimex.filters3.validator;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import org.apache.commons.io.IOUtils;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Validates Txml against the Txml DTD.
 * 
 * The DTD is loaded from the classpath and inserted into the document as an
 * internal subset at runtime, then the document is parsed with a validating,
 * namespace-aware Xerces SAX parser.
 */
public class TxmlValidator extends DefaultHandler {

   public static String DTD = "";
   static {
       InputStream stream = TxmlValidator.class.getResourceAsStream("/properties/txml/txml.dtd");
       try {
           DTD = IOUtils.toString(stream);
       } catch(IOException ex) {
           throw new RuntimeException("cannot load txml.dtd", ex);
       }
   }
    
   private String error = null;

   private static final String DEFAULT_XML_PARSER ="org.apache.xerces.parsers.SAXParser" ;

   /**
    * Returns null when the document validates, otherwise the last message stored by the error
    * handlers or the exception text. The error field is reset at the start of each call.
    */
   public String validate(String txml) {
       error = null;
       try {
           StringBuffer sb = new StringBuffer();
           int i_at = txml.indexOf("?>");  // skip the xml declaration
           // Keeps everything up to and including "?>", so the input must start with an XML
           // declaration.
           sb.append(txml.substring(0, i_at + 2));
           // The DOCTYPE is named txml, so the root element has to be txml for validation to pass.
           sb.append("<!DOCTYPE ").append("txml").append(" [\n");
           sb.append(DTD);
           sb.append("\n]>");
           // Appends everything after "?>", so a root tag placed directly after it is kept whole.
           sb.append(txml.substring(i_at + 2));

           InputSource input = new InputSource(new StringReader(sb.toString()));
           // Xerces is loaded by class name, so the call fails at runtime, and is reported through
           // the returned string, if it is not on the classpath.
           XMLReader parser = (XMLReader) Class.forName(DEFAULT_XML_PARSER).newInstance();
           parser.setContentHandler(this);
           parser.setErrorHandler(this);
           parser.setFeature("http://xml.org/sax/features/validation", true);            
           parser.setFeature("http://xml.org/sax/features/namespaces", true);
           parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
           parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
           // Every external entity resolves to empty content, so parsing never reads files or URLs
           // named in the document.
           parser.setEntityResolver(new EntityResolver() {
               public InputSource resolveEntity(String publicId, String systemId) {
                   return new InputSource(new StringReader(""));
               }
           });
           parser.parse(input);
       } catch (SAXParseException e) {
           // nop, message already set
       } catch (SAXException ex) {
           if (ex.getException()!=null) {
               error = ex.getException().toString();
           } else {
               error = ex.toString();
           }
       } catch (Throwable ex) {
           error = ex.toString();
       }
       return error;
   }

   public void warning(SAXParseException ex) throws SAXException {
       error = "[Warning] " + getErrorLocation(ex) + ": " + ex.getMessage();
       // Throwing here turns even a warning into a failure and stops parsing at the first problem.
       throw ex;
   }
   public void error(SAXParseException ex) throws SAXException {
       error = "[Error] " + getErrorLocation(ex) + ": " + ex.getMessage();
       throw ex;
   }
   public void fatalError(SAXParseException ex) throws SAXException {
       error = "[Fatal Error] " + getErrorLocation(ex) + ": " + ex.getMessage();
       throw ex;
   }

   private String getErrorLocation(SAXParseException ex) {
       StringBuffer result = new StringBuffer();
       String systemId = ex.getSystemId();

       if (systemId != null) {
           int index = systemId.lastIndexOf('/');
           if (index != -1) {
               // Keeps only the last path segment, for example "a/b/doc.xml" becomes "doc.xml".
               systemId=systemId.substring(index+1);
           }
           result.append(systemId);
           result.append(':');
       }
       result.append(ex.getLineNumber());
       result.append(':');
       result.append(ex.getColumnNumber());
       return result.toString();
   }
   
}
