/*
 * Rewrites a TXML document so that each sub inside the source of a top-level translatable becomes
 * its own top-level translatable or localizable block, and can reverse that change. The entry
 * methods check that the document is not already converted, is paragraph-segmented and contains
 * subs. subsToParas1 then streams the root's children to a Writer, renumbering blocks with blockId
 * and emptying each sub except for a subId attribute. Each emptied sub is matched by a copy
 * written as a new block right after its parent. parasToSubs finds blocks that carry subId, passes
 * them to TopLevelSubUtils.convertParagraphsToSubs, and rewrites the file without them. blockId
 * and subId are per-instance counters shared by these methods.
 */
package org.brarimex.filters3.txmlutils;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.xml.XmlParser;
import org.brarimex.foundation3.xml.XmlUtils;

/**
 * <p>Moves sub level segments into top-level paragraphs.</p>
 *
 */
public class TopLevelSubConverter
{

    /**
     * <code>"line.separator"</code> system property
     *
     */
    private static transient String EOL = System.getProperty("line.separator");

    /**
     * When this is null, speak drops every message.
     */
    private ProcessStatusListener listener;

    /**
     * Number given to the next top-level block written. Each write pass resets it to 1.
     */
    int blockId;
	
    /**
     * Shared number linking an emptied sub to its copied block. subsToParas1 resets it to 1;
     * parasToSubs doesn't use it.
     */
    int subId;
	
	/**
	 * The argument is discarded; no configuration is read.
	 */
	public void setConfiguration(Configuration config)
	{
	}
	
    public void setListener(ProcessStatusListener listener)
    {
        this.listener = listener;
    }

    /**
     * Sends the message with both numeric arguments set to 0. An IOException from the listener is
     * swallowed, so reporting can't abort a conversion.
     */
    private void speak(String message)
    {
        if (listener != null)
		{
        	try
        	{
        		listener.listen(0, 0, message);
        	}
        	catch (IOException ex)
        	{
        		// do nothing
        	}
		}
    }
	
	
	/**
	 * Returns the input text unchanged when no sub needs moving, otherwise the rewritten document.
	 * Unlike convertFile, a document that is already converted or already segmented raises
	 * RuntimeException.
	 */
	public String convertString(String txml)
	{
		var doc = XmlParser.parseXml(txml);
		
		try
		{
			var writer = new StringWriter();
            if (!subsToParas(doc, writer))        // no conversion was necessary
                return txml;
			else
                return writer.toString();
		}
        catch (IOException ex)
		{
            // never happens
            throw new RuntimeException("unexpected error", ex);
		}
    }

    /**
     * Files are converted one after another. Parse, check and write problems are reported through
     * the listener, so later files still run.
     */
    public void convertFiles(List<String> fileNames, boolean undo)
        {
        int max = fileNames.size();
        for (int i = 0; i < max; i++)
		{
            String fileName = fileNames.get(i);
            convertFile(fileName, undo);
        }
        }

    /**
     * Overwrites fileName in place. Any throwable during parsing, or a root not named txml, is
     * reported and leaves the file untouched.
     */
    public void convertFile(String fileName, boolean undo)
        {
        Document doc = null;
		
        try
		{
            doc = XmlParser.parseXmlFile(fileName);            
        }
        catch (Throwable ex)
        {
            speak("File not found or invalid XML: " + fileName);
            return;
        }

        if (!"txml".equals(doc.getRootElement().getName()))
		{
            speak("Not a TXML file: " + fileName);
            return;
        }

        try
		{
            if (undo)
                parasToSubs(doc, fileName);
            else
                subsToParas(doc, fileName);
		}
		catch (IOException ex)
		{
			speak("Could not write file " + fileName + ": " + ex);
        }
        }

	/**
	 * Returns false when no top-level translatable has a sub under segment/source, and the caller
	 * then keeps the original text.
	 */
	private boolean subsToParas(Document document, Writer writer) throws IOException
        {
		Element root = document.getRootElement();
		
		// A top-level translatable with a subId attribute can only come from an earlier
		// conversion.
		var check = (Element)root.selectSingleNode("./translatable[@subId]");
		if (check != null)
		{
			throw new RuntimeException("TopLevelSubs: TXML string already converted");
        }
		
		if (!"paragraph".equals(root.attributeValue("segtype")))
		{
			throw new RuntimeException("TopLevelSubs: TXML string already segmented!?!");
        }
		
		check = (Element)root.selectSingleNode("./translatable/segment/source//sub");
		if (check == null)
		{
			return false;
        }
		
		subsToParas1(document, writer);
		return true;
    }

    /**
     * Runs the same three checks as the string version but reports and returns instead of
     * throwing. The file is opened only after all checks pass, because FileOutputStream truncates
     * it on open.
     */
    private void subsToParas(Document document, String fileName) throws IOException
    {
		Element root = document.getRootElement();
		
		var check = (Element)root.selectSingleNode("./translatable[@subId]");
		if (check != null)
		{
			speak("TopLevelSubs: already converted: " + fileName);
			return;
        }
		
		if (!"paragraph".equals(root.attributeValue("segtype")))
		{
			speak("TopLevelSubs: can't convert segmented document: " + fileName);
			return;
        }
		
		check = (Element)root.selectSingleNode("./translatable/segment/source//sub");
		if (check == null)
		{
			speak("TopLevelSubs: no conversion necessary: " + fileName);
			return;
        }
	
		speak("Converting subs in: " + fileName);
		
		var writer = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(fileName), "UTF-8"));
		subsToParas1(document, writer);
    }

    /**
     * Writes the XML declaration and the root start tag with its attributes, then each root child.
     * Skeleton elements are copied as they are. Localizable and translatable elements receive the
     * next blockId; translatable elements also have their subs moved out, and the new blocks
     * follow their parent. Non-element nodes are copied verbatim, and child elements with any
     * other name are not written. The writer is closed at the end.
     */
    private void subsToParas1(Document document, Writer writer)
        throws IOException
        {
        var root = document.getRootElement();
        // Example: a translatable holding two subs followed by a localizable gives translatable
        // blockId 1, new blocks 2 and 3 with subId 1 and 2, and localizable blockId 4.
        subId = 1;
			blockId = 1;

            List<Element> newSubs = new java.util.ArrayList<Element>();

        writer.write("<?xml version=\"1.0\"?>");
        writer.write(EOL);
        writer.write(EOL);
        writer.write("<");
        writer.write(root.getName());
        outputAttributes(writer, root.attributes());
        writer.write(">");
		
			List<Node> content = root.content();
		int max = content.size();
		for (int i = 0; i < max; i++)
        {
			Node node = content.get(i);
			
            if (node.getNodeType() == Node.ELEMENT_NODE)
            {
				var element = (Element)node;
				if ("skeleton".equals(element.getName()))
				{
					writer.write(element.asXML());
            }
                else
				if ("localizable".equals(element.getName()))
				{
					// dom4j's addAttribute replaces an existing value, so any earlier blockId is
					// overwritten.
					element.addAttribute("blockId", String.valueOf(blockId++));
					writer.write(element.asXML());
				}
				else
				if ("translatable".equals(element.getName()))
				{
					element.addAttribute("blockId", String.valueOf(blockId++));
					// Collects subs at any depth under source in document order, which sets the
					// order of the subIds and the new blocks.
					List<Element> subs = (List<Element>) (List<?>) element.selectNodes(".//source//sub");
					cloneAndClearSubs(subs, newSubs);
					writer.write(element.asXML());
                }
			
				// output new sub elements in new translatable/localizable elements
				outputAsParagraphs(writer, newSubs);
			}
			else
			{
                writer.write(node.asXML());
            }
		}
		
        writer.write("</");
        writer.write(root.getName());
        writer.write(">");
        writer.write(EOL);
        writer.close();
        }

    /**
     * For each sub, keeps a clone, then empties the original so that only <sub subId="n"/> remains
     * in the paragraph. Both the original and the clone carry the same n. Emptying the original
     * also strips loctype and other attributes, which survive only on the clone.
     */
    private void cloneAndClearSubs(List<Element> subs,
                                   List<Element> newSubs)
	{
        int max = subs.size();
		for (int i = 0; i < max; i++)
		{
			var sub = subs.get(i);
            var newSub = (Element)sub.clone();
			sub.content().clear();
			sub.attributes().clear();
			sub.addAttribute("subId", String.valueOf(subId));
			newSub.addAttribute("subId", String.valueOf(subId));
			newSubs.add(newSub);
			subId++;
        }
    }

    /**
     * Without loctype, a sub becomes a translatable block. Otherwise it becomes translatable only
     * when loctype is "translatable", and any other value makes it localizable. loctype is removed
     * so it isn't written as an ordinary attribute. The list is cleared so the next root child
     * starts empty.
     */
    private void outputAsParagraphs(Writer writer,
                                    List<Element> newSubs) throws IOException
        {
        int max = newSubs.size();
		for (int i=0; i < max; i++)
		{
            var newSub = newSubs.get(i);
            boolean isTranslatable = true;
			var loctype = newSub.attribute("loctype");
			if (loctype != null)
            {
				newSub.remove(loctype);
                isTranslatable = "translatable".equals(loctype.getValue());
			}
			
			if (isTranslatable)
				outputAsTranslatable(writer, newSub);
            else
				outputAsLocalizable(writer, newSub);
		}
		
			// newSubs is cleared after every root element, including skeletons, so blocks are
			// never written twice.
			newSubs.clear();
        }

    /**
     * Writes a translatable block with a fresh blockId, the subId, and the sub's remaining
     * attributes. The block holds one segment with segmentId 1, whose source is the sub's content.
     * Example start tag: <translatable blockId="2" subId="1" ...>.
     */
    private void outputAsTranslatable(Writer writer, Element newSub)
        throws IOException
        {
		String tagName = "translatable";
		String segTagName = "segment";
		String srcTagName = "source";
		String idTag = "blockId";
		Attribute subId = newSub.attribute("subId");
		// subId is removed first so outputAttributes doesn't write it a second time. The detached
		// Attribute is still written explicitly below.
		newSub.remove(subId);
        writer.write(EOL);
        writer.write("  <");
        writer.write(tagName);
        writer.write(" ");
        writer.write(idTag);
        writer.write("=\"");
        writer.write(String.valueOf(blockId++));
        writer.write("\" ");
        writer.write(subId.asXML());
        outputAttributes(writer, newSub.attributes());
        writer.write(">");
        writer.write(EOL);
        writer.write("    <");
        writer.write(segTagName);
        writer.write(" ");
        writer.write("segmentId");
        writer.write("=\"1\">");
        writer.write(EOL);
        writer.write("      <");
        writer.write(srcTagName);
        writer.write(">");
        outputContent(writer, newSub.content());
        writer.write("</");
        writer.write(srcTagName);
        writer.write(">");
        writer.write(EOL);
        writer.write("    </");
        writer.write(segTagName);
        writer.write(">");
        writer.write(EOL);
        writer.write("  </");
        writer.write(tagName);
        writer.write(">");
		}
		
    /**
     * Same layout as outputAsTranslatable, but with no segment element: source sits directly
     * inside localizable.
     */
    private void outputAsLocalizable(Writer writer, Element newSub)
        throws IOException
        {
		String tagName = "localizable";
		String srcTagName = "source";
		String idTag = "blockId";
		Attribute subId = newSub.attribute("subId");
		newSub.remove(subId);
        writer.write(EOL);
        writer.write("  <");
        writer.write(tagName);
        writer.write(" ");
        writer.write(idTag);
        writer.write("=\"");
        writer.write(String.valueOf(blockId++));
        writer.write("\" ");
        writer.write(subId.asXML());
        outputAttributes(writer, newSub.attributes());
        writer.write(">");
        writer.write(EOL);
        writer.write("    <");
        writer.write(srcTagName);
        writer.write(">");
        outputContent(writer, newSub.content());
        writer.write("</");
        writer.write(srcTagName);
        writer.write(">");
        writer.write(EOL);
        writer.write("  </");
        writer.write(tagName);
        writer.write(">");
    }

    /**
     * Writes each attribute as a leading space then name="value", with the value escaped by
     * encodeXmlEntitiesFull.
     */
    private void outputAttributes(Writer writer, List<Attribute> attributes)
		throws IOException
        {
		int max = attributes.size();
		for (int i = 0; i < max; i++)
        {
			Attribute attr = attributes.get(i);
            writer.write(" ");
            writer.write(attr.getName());
            writer.write("=\"");
            writer.write(XmlUtils.encodeXmlEntitiesFull(attr.getValue()));
            writer.write("\"");
        }
    }

    /**
     * Text nodes are escaped with encodeXmlEntities; any other node is serialised by its own
     * asXML.
     */
    private void outputContent(Writer writer, List<Node> content)
		throws IOException
        {
		int max = content.size();
		for (int i = 0; i < max; i++)
        {
			var node = content.get(i);
			if (node.getNodeType() == Node.TEXT_NODE)
				writer.write(XmlUtils.encodeXmlEntities(node.getText()));
            else
				writer.write(node.asXML());
			}
        }

    /**
     * Collects top-level translatable blocks with subId, then localizable ones, so all
     * translatables come first whatever their document order, and passes them to TopLevelSubUtils.
     * With a null fileName, only the in-memory document is changed. Otherwise the file is
     * rewritten with blocks renumbered from 1 and the subId blocks left out.
     */
    private void parasToSubs(Document document, String fileName)
		throws IOException
        {
		java.util.ArrayList<Element> paras = new java.util.ArrayList<Element>();
		List<Element> translatableParas = (List<Element>) (List<?>) document.selectNodes("/*/translatable[@subId]");
		List<Element> localizableParas = (List<Element>) (List<?>) document.selectNodes("/*/localizable[@subId]");
		paras.addAll(translatableParas);
		paras.addAll(localizableParas);
		localizableParas = null;
		translatableParas = null;
		if (paras.size() == 0)
        {
			speak("No back-conversion necessary: " + fileName);
			return;
        }
		
		speak("Back-converting subs in: " + fileName);
		TopLevelSubUtils.convertParagraphsToSubs(document, paras);
		
		if (fileName == null)
			return;
		
		var writer = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(fileName), "UTF-8"));
		// Renumbering closes the gaps left by the blocks that are left out.
		blockId = 1;
		// Set when a block is left out and cleared by the next text node, which is then dropped. A
		// non-text node in between doesn't clear it. Example: <translatable
		// subId="1">…</translatable>, then "\n  ", then the next block; the "\n  " is not written.
		boolean skip = false;
		
		var root = document.getRootElement();
		
		writer.write("<?xml version=\"1.0\"?>");
		writer.write(EOL);
		writer.write(EOL);
		writer.write("<");
		writer.write(root.getName());
		outputAttributes(writer, root.attributes());
		writer.write(">");
		
		List<Node> content = root.content();
		int max = content.size();
		for (int i = 0; i < max; i++)
        {
			Node node = content.get(i);
			
            if (node.getNodeType() == Node.ELEMENT_NODE)
				// NB: we skip translatable elements 
				// whose segment sas been moved_up
            {
				var element = (Element)node;
				if ("skeleton".equals(element.getName()))
				{
					writer.write(element.asXML());
                }
                else
				if ("localizable".equals(element.getName()))
				{
					if (element.attributeValue("subId") != null)
						skip = true;
                    else
					{
						element.addAttribute("blockId", String.valueOf(blockId++));
						writer.write(element.asXML());
					}
                }
                else
				if ("translatable".equals(element.getName()))
				{
					if (element.attributeValue("subId") != null)
						skip = true;
                    else
					{
						element.addAttribute("blockId", String.valueOf(blockId++));
						writer.write(element.asXML());
					}
                }
			}
            else
				if (node.getNodeType() == Node.TEXT_NODE)
					// NB: skip text (usually newline) whose preceding paragraph
					// has been moved up
				{
                if (skip)
					{
						skip = false;
                    }
                    else
					{
                    writer.write(node.asXML());
					}
				}
            else
				{
				// Comments and other non-text, non-element nodes are copied, and they leave any
				// pending skip in place.
				writer.write(node.asXML());
			}
		}
		writer.write("</");
		writer.write(root.getName());
		writer.write(">");
		writer.write(EOL);
		writer.close();
	}
}
