/*
 * Base for post-processors that parse a merged XML file with dom4j, let a subclass change the
 * tree, and write it back in a target encoding. getDocument and writeDocument share the hadXmlDecl
 * flag, so getDocument must run before writeDocument for each file, and one instance handles one
 * file at a time. Messages go to an optional listener.
 */
package org.brarimex.filters3.postprocessor;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.brarimex.foundation3.codeset.CodesetMapper;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.xml.XmlDeclarationChecker;
import org.brarimex.foundation3.xml.XmlParser;

public abstract class AbstractXmlPostProcessor implements MergePostProcessor
{
    private ProcessStatusListener listener;
    private Configuration config;
    /**
     * Records whether the last file read by getDocument had an XML declaration; writeDocument
     * keeps the output in the same form.
     */
    private boolean hadXmlDecl;
    
    public void setListener(ProcessStatusListener listener)
    {
        this.listener = listener;
    }
    public void setConfiguration(Configuration config)
    {
        this.config = config;
    }
    
    protected void speak(String message)
    {
        if (listener != null)
        {
            // An IOException from the listener becomes UserAbortException, so a failing listener
            // stops processing.
            try { listener.listen(0, 0, message); }
            catch (IOException ex) { throw new UserAbortException(); }
        }
    }
    
    protected Document getDocument(String fileName, String encoding)
    {
        try
        {
            this.hadXmlDecl = XmlDeclarationChecker.hasDeclaration(fileName);
            return XmlParser.parseXmlFile(fileName, encoding);
        } catch (Throwable ex) {
            speak("File `" + fileName + "' is not valid XML, excluding from postprocession (" + ex.getMessage() + ")");
            return null;
        }
    }

    protected void writeDocument(Document doc, String fileName, String targetEncodingIana) throws IOException
    {
        // The IANA name is mapped to a Java charset name first, so an unknown name fails before
        // the target file is opened.
        String encoding = CodesetMapper.getJavaEncoding(targetEncodingIana);
        if (encoding == null)
        {
            throw new RuntimeException("invalid IANA encoding " + targetEncodingIana);
        }
        
        Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName), encoding));
        try
        {
            if (hadXmlDecl)
            {
                doc.write(writer);
            }
            else
            {
                // Writing only the root element leaves out the declaration that doc.write would
                // emit, matching an input that had none.
                doc.getRootElement().write(writer);
            }
            writer.close();
        }
        finally
        {
            // Errors on this close are swallowed; a failed final flush is reported by the close above.
            IOUtils.closeQuietly(writer);
        }
    }

    protected Configuration getConfiguration()
    {
        return config;
    }
}
