package org.brarimex.filters3.extractor.xml2;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableBoolean;
import org.apache.commons.lang.mutable.MutableInt;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.filters3.common.BaseExtractor;
import org.brarimex.filters3.common.ExtractorException;
import org.brarimex.filters3.common.TagGenerationContext;
import org.brarimex.filters3.json.filter2.JSONFilter;
import org.brarimex.filters3.mydom.Attribute;
import org.brarimex.filters3.mydom.AttributeValue;
import org.brarimex.filters3.mydom.CDATA;
import org.brarimex.filters3.mydom.Comment;
import org.brarimex.filters3.mydom.Document;
import org.brarimex.filters3.mydom.Element;
import org.brarimex.filters3.mydom.Entity;
import org.brarimex.filters3.mydom.Node;
import org.brarimex.filters3.mydom.ProcessingInstruction;
import org.brarimex.filters3.mydom.Text;
import org.brarimex.filters3.mydom.parser.Parser;
import org.brarimex.filters3.mydom.xpath.MyDomXPath;
import org.brarimex.filters3.pseudodom.DocumentElement;
import org.brarimex.filters3.pseudodom.PIAttribute;
import org.brarimex.filters3.pseudodom.PseudoDom;
import org.brarimex.filters3.pseudodom.Segmentable;
import org.brarimex.filters3.pseudodom.SkeletonElement;
import org.brarimex.filters3.pseudodom.SubGenerator;
import org.brarimex.filters3.pseudodom.SubGenerator.EndSubTag;
import org.brarimex.filters3.pseudodom.SubGenerator.StartSubTag;
import org.brarimex.filters3.pseudodom.TagGenerator;
import org.brarimex.filters3.pseudodom.TagGenerator.EndTag;
import org.brarimex.filters3.pseudodom.TagGenerator.StartTag;
import org.brarimex.filters3.pseudodom.TranslatableElement;
import org.brarimex.foundation3.core.utils.ObjectHolder;
import org.brarimex.foundation3.xliff.XliffBuilder;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xml.XmlUtils;
import org.jaxen.JaxenException;
import org.jaxen.XPath;

public class Extractor extends BaseExtractor {
  private static final Log LOGGER = LogFactory.getLog(Extractor.class);

  private static final String NEWLINEREGEX = "\\s*(\\r\\n?|\\n)+\\s*";
  private static final String NEWLINENOSPACEREGEX = "(\\r\\n?|\\n)+";
  private static final String ENTITIES_REGEX = "(&amp;[^ ;]*;)|(&amp;#x[0-9A-F]+;)";
  private static final String SPACE = " ";
  private static final String XML_DATATYPE = "XML";

  private static final Pattern s_patternNewline =
    Pattern.compile(NEWLINEREGEX);

  private static final Pattern s_patternNewlineNoSpace =
    Pattern.compile(NEWLINENOSPACEREGEX);

  private static final Pattern s_patternJavaUnicode =
    Pattern.compile("\\\\u[0-9a-f]{4}", Pattern.CASE_INSENSITIVE);

  private static final Pattern ENTITIES_PATTERN = Pattern.compile(
     "((amp;)?nbsp;)|((amp;)?[a-z]+;)|(#x[0-9A-F]+;)|(#[0-9]+;)", Pattern.CASE_INSENSITIVE);   
  private static final Pattern TAG_PATTERN = Pattern.compile("<[^>]*>", Pattern.DOTALL);
  private static final Pattern TAG_TYPE_PATTERN = Pattern.compile("ctype=\"([^\"]*)\"", Pattern.DOTALL);
  private static final Pattern DISPLAY_TEXT_PATTERN =
    Pattern.compile("display-text=\"([^\"]*)\"", Pattern.DOTALL);
  private static final Pattern EQUIV_TEXT_PATTERN =
    Pattern.compile("equiv-text=\"([^\"]*)\"", Pattern.DOTALL);

  private static final String AMPERSAND = "&amp;";

  private boolean           debug          = false;

  private PseudoDom         m_dom;

  private TagGenerationContext tagGenerator;

  private XmlRules          m_rules        = new XmlRules();

  private RuleSet           m_ruleSet;

  private Element m_context;
  private boolean doubleQuoteEncodedInHtmlEmbedded;
  private boolean singleQuoteEncodedInHtmlEmbedded;

  private Pattern globalPatternExt;

  private Pattern globalPatternInt;

  private String inlineEquivText;

  private String inlineDisplayText;

  private boolean isInlineWithSubParagraph;
  /**
   * Extraction process.
   */
  @Override
  public void extract() throws ExtractorException {
    setMainFormat("xml");

    m_dom = getPseudoDom();
    tagGenerator = getTagGenerationContext();

    m_ruleSet = null;

    // open
    Reader inputReader = readInput();
    try {
      // parse
      Document document = new Parser().parse(inputReader);
      m_ruleSet = m_rules.buildRuleSet(document);

      // pre-process
      replaceEntities(document, m_ruleSet);
      replaceJavaUnicodeEscapes(document, m_ruleSet);

      // extract
      extractDocument(document);
      
      // post-process
      postProcessDom();
    }
    catch (ExtractorException ex) {
      throw ex;
    }
    catch (Throwable ex) {
      throw new ExtractorException(ex);
    }
    finally {
      IOUtils.closeQuietly(inputReader);
    }
  }

  /**
   * Post-processes DOM, re-assigning translatables to either
   * skeletons or sub-generating elements.
   * 
   * Filter2-generated DOM looks like this:
   * 
   *    elem1
   *    trans0
   *    skel1
   *    trans1
   *    skel2
   *    elem2
   *    skel3
   * 
   * In it, each translatable that contains a sub-element
   * is full of sub-markup. We try to reassign every 
   * translatable that's entirely subs to skeletons, like this:
   * 
   *    elem1
   *    skel0
   *    skel1
   *    trans1
   *    skel2
   *    elem2
   *    skel3
   */
  private void postProcessDom() {
    m_dom.setTargetEol(null);
    List<DocumentElement> dom = m_dom.getDom();

    // first, reorder text pieces within tags
    int max = dom.size();
    for (int i = 0; i < max; i++) {
      DocumentElement el = dom.get(i);
      // text inside subs is combined for every element that is not skeleton
      if (el.elementType() != 1) {
        Segmentable seg = (Segmentable)el;
        List<Object> content = seg.getContent();
        content = combineTextsInSubTag(content);
        seg.setContent((ArrayList<Object>) content);
        dom.set(i, seg);
        int maxj = content.size();
        for (int j = 0; j < maxj; j++) {
          Object textOrTag = content.get(j);
          if (textOrTag instanceof StartTag) {
            List<Object> tagContent = getTagSublist(content, j);
            postProcessSubs(tagContent);
            j += tagContent.size();
            maxj = content.size();
          }
        }
      } 
    }
    
    int max1 = dom.size();
    for (int i = 0; i < max1; i++) {
      DocumentElement el = dom.get(i);
      // 1 = skeleton element
      if (el.elementType() == 1) {
        if (i > 0 && dom.get(i-1).elementType() == 1) {
          SkeletonElement skel = (SkeletonElement)dom.get(i-1);
          skel.setSkeleton(skel.getSkeleton() + ((SkeletonElement)el).getSkeleton());
          dom.remove(i); 
          i--;
          max1--;
        }
      }
      else {
        Segmentable seg = (Segmentable)el;
        List<Object> content = seg.getContent();
        String text = getDomText(content);
        if (!getExtractionSupport().isExtractable(text)) {  // assumes there was a sub (if not, it'll be in Filter2 behavior)
          List<DocumentElement> convertedContent = convertSegmentable(content);
          dom.remove(i);
          max1--;
          if (i > 0 && dom.get(i-1).elementType() == 1 &&
            convertedContent.get(0).elementType() == 1)
          {
            SkeletonElement skel = (SkeletonElement)dom.get(i-1);
            SkeletonElement nextSkel = (SkeletonElement)convertedContent.remove(0);
            skel.setSkeleton(skel.getSkeleton() + nextSkel.getSkeleton());
            if (convertedContent.size() > 0) {
              dom.addAll(i, convertedContent);
              i += convertedContent.size();
              max1 += convertedContent.size();
            }
          } else {       
            dom.addAll(i, convertedContent);
            i += convertedContent.size();
            max1 += convertedContent.size();
          }
        }        
      }
    } 
  }

  /**
   * Fixes a weirdness in the Filter2-generated content where a translatable can be
   * made up of a mix of text, skeleton text, and <sub>
   * <P>
   * for example: a bCRLFCRLFbBEEPbb is really a translatable with a <sub>.
   * Filter2 sort of flattens this out into something easier to work with
   * in some cases.  We need to preserve the sub, so we need to have some
   * way to properly handle the case of an empty sub segment.  To do that,
   * we need to mush all the text that is in a sub together.
   * 
   * @param segmentContent list of text and tags representing the contents of a segment.
   *    The text and tags are in StartTag, EndTag, StartSubTag, EndSubTag, or
   *    String (text) objects. 
   *    
   * @return a list of text and tags, with consecutive string instances within a sub
   *   collapsed into one object.
   */
  private List<Object> combineTextsInSubTag(List<Object> segmentContent) {
    List<Object> result = new ArrayList<Object>();
    int size = segmentContent.size();
    Stack<Object> tagStack = new Stack<Object>();
    
    StringBuffer sb = new StringBuffer();
    
    for (int start = 0; start < size; start++) {
      Object textOrTag = segmentContent.get(start);
      boolean inSub = tagStack.size()>0 && tagStack.size() %2 == 0;
      if(textOrTag instanceof StartSubTag) {
        tagStack.push(textOrTag);
        result.add(textOrTag);
      } else if (textOrTag instanceof EndSubTag) {
        if(StringUtils.isNotBlank(sb.toString())) {
          result.add(sb.toString());
          sb.setLength(0);
        }
        result.add(textOrTag);
        tagStack.pop();
      } else if (textOrTag instanceof org.brarimex.filters3.pseudodom.TagGenerator.StartTag) {
        if(inSub && StringUtils.isNotBlank(sb.toString())) {
          result.add(sb.toString());
          sb.setLength(0);
        }
        result.add(textOrTag);
        tagStack.push(textOrTag);
      } else  if (textOrTag instanceof org.brarimex.filters3.pseudodom.TagGenerator.EndTag) {
        result.add(textOrTag);
        tagStack.pop();
      } else if(textOrTag instanceof String && inSub) {
        sb.append(((String)textOrTag));
      } else {
        result.add(textOrTag);
      } 
    }
    
    return result;
  }

  
  /**
   * Post-processes sub tags within a tag.  Every sub whose text is not
   * extractable is replaced by its content, encoded for use inside the tag.
   *
   * @param tagContent the content of a single tag, from its StartTag to its EndTag
   */
  public void postProcessSubs(List<Object> tagContent) {
    int max = tagContent.size();
    for (int i = 0; i < max; i++) {
      Object textOrTag = tagContent.get(i);
      if(textOrTag instanceof StartSubTag) {
        List<Object> subContent = getSubSublist(tagContent, i);
        assert subContent.size() >= 2;
        assert subContent.get(0) instanceof StartSubTag;
        assert subContent.get(subContent.size()-1) instanceof EndSubTag;
        String text = getDomText(subContent.subList(1, subContent.size()-1));

        if (getExtractionSupport().isExtractable(text)) {
          i += subContent.size();
        }
        else {
          int subSize = subContent.size();
          List<Object> convertedContent = convertSub(subContent);
          tagContent.subList(i, i+subSize).clear();
          tagContent.addAll(i, convertedContent); 
          i -= subSize;  // restore to beginning of sub
          i += convertedContent.size();  // bump up by the new size of the converted content
          max = tagContent.size();
        }
      }
    }    
  }

  /**
   * Converts a segmentable object to a list of elements.
   * The top-level list declares the list as either a collection of
   * skeleton elements or translatable elements (to understand better,
   * see the documentation for {@see #postProcessDom()}).  
   *  
   * @param segmentable The segmentable element to be converted
   * @return an arraylist of skeleton and translatable elements
   */
  private List<DocumentElement> convertSegmentable(List<Object> segmentable) {
    ArrayList<DocumentElement> result = new ArrayList<DocumentElement>();
    SkeletonElement skel = new SkeletonElement();
    boolean inTag = false;
    boolean inSub = false;
    StartSubTag lastSub = null;
    int max = segmentable.size();
    for (int i = 0; i < max; i++) {
      Object obj = segmentable.get(i);
      if (obj instanceof String) {
        String text = obj.toString();
        if (inSub) {
          if (getExtractionSupport().isExtractable(text)) {
            result.add(skel);
            skel = new SkeletonElement();
            TranslatableElement trans = new TranslatableElement();
            trans.setDatatype(lastSub.getDatatype());
            trans.setExtype(lastSub.getExtype());
            trans.setType(lastSub.getType());
            trans.append(obj);
            result.add(trans);
          } else {
            text = XmlUtils.encodeXmlEntities(text);
            skel.appendSkeleton(text);
          }
        }
        else if (inTag) {
          skel.appendSkeleton(text);
        } else {
          text = XmlUtils.encodeXmlEntities(text);
          skel.appendSkeleton(text);
        }
      }
      else if (obj instanceof StartTag) {
        inTag = true;
      }
      else if (obj instanceof EndTag) {
        inTag = false;
      }
      else if (obj instanceof StartSubTag) {
        inSub = true;
        lastSub = (StartSubTag)obj;
      }
      else if (obj instanceof EndSubTag) {
        inSub = false;
        lastSub = null;
      }
    }
    result.add(skel);
    return result;
  }
  
  /**
   * Converts a piece of sub-generating content to plain text, dropping
   * the sub and tag markers. Text outside of tags is XML-encoded.
   * <p>
   * In a sub-generating region, the only things that can appear are
   * tags for internal content (e.g., <sub><bpt>, <ept>, <ph>, <it> etc.)
   * or text.
   * 
   * @param sub a list of content that belongs to a sub-generating region.
   *            The first element in the list is a StartSubTag.  The last
   *            element in the list is an EndSubTag.
   * @return a list of content
   */
  private List<Object> convertSub(List<Object> sub) {
    ArrayList<Object> result = new ArrayList<Object>();
    boolean inTag = false;
    assert sub.size() >= 2;
    assert sub.get(0) instanceof StartSubTag;
    assert sub.get(sub.size()-1) instanceof EndSubTag;
    int max = sub.size()-1;
    for (int i = 1; i < max; i++) {
      Object obj = sub.get(i);
      if (obj instanceof String) {
        String text = obj.toString();
        if (inTag) {
          result.add(text);
        } 
        else {
          result.add(XmlUtils.encodeXmlEntities(text));
        }
      } else if (obj instanceof StartTag) {
        inTag = true;
      } else if (obj instanceof EndTag) {
        inTag = false;
      } else if (obj instanceof StartSubTag || obj instanceof EndSubTag) {
        // we're not yet prepared to handle subs within subs
        throw new RuntimeException("Subs in subs not supported");
      }
    }
    return result;
  }

  /**
   * Returns the text that would be in a translation interface based on 
   * a list of items that are collectively either (1) a collection of text
   * nodes, (2) a collection of text nodes and nodes that were converted into
   * <sub> regions in pre-translation of the asset, or (3) a mix of regular
   * text, tags, and sub regions resulting from pre-processing.
   * 
   * <p> Also, the content could be empty
   * 
   * @param segmentable list of nodes
   * @return a text string that represents the "extractable" text content of
   *    a list of nodes.  The return value can be an empty string.
   */
  private String getDomText(List<Object> segmentable) {
    StringBuffer result = new StringBuffer();

    int nesting = 0;
    boolean output = true;
    int max = segmentable.size();
    for (int i = 0; i < max; i++) {
      Object textOrTag = segmentable.get(i);
      if (nesting == 0 && textOrTag instanceof String) {
        if (output) {
          result.append(textOrTag.toString());
        }
      }
      else if (nesting == 0 && textOrTag instanceof StartTag) {
        output = false;
      }
      else if (nesting == 0 && textOrTag instanceof EndTag) {
        output = true;
      }
      else if (textOrTag instanceof StartSubTag) {
        nesting++;
      }
      else if (textOrTag instanceof EndSubTag) {
        nesting--;
      }
    }
    
    return result.toString();
  }

  /**
   * Returns a sub-list of content that represents a single tag.
   * 
   * @param content the list of tags and text
   * @param start the index of a StartTag object 
   * @return the sub-list from the StartTag to its EndTag
   */
  private List<Object> getTagSublist(List<Object> content, int start) {
    int end = start+1;
    int nesting = 0;
    while (true) {
      Object textOrTag = content.get(end);
      if (textOrTag instanceof StartSubTag) {
        nesting++;
      } else if (textOrTag instanceof EndSubTag) {
        nesting--;
      } else if (nesting == 0 && textOrTag instanceof EndTag) {
        return content.subList(start, end+1);
      }
      end++;
    }
    // can't get here
  }

  /**
   * Finds the sub-sequence of items that represents a sub.  The 
   * start parameter must point to an element of type StartSubTag.
   * The substring will have the StartSubTag at the beginning, and
   * the EndSubTag at the end.
   * 
   * @param content the list of tags and text
   * @param start the index of a StartSubTag object 
   * @return the sub-list from the StartSubTag to its EndSubTag
   */
  private List<Object> getSubSublist(List<Object> content, int start) {
    int end = start+1;
    while (true) {
      Object textOrTag = content.get(end);
      if (textOrTag instanceof EndSubTag) {
        return content.subList(start, end+1);
      }
      end++;
    }
    // can't get here
  }

  /**
   * Replaces entities that are configured to be replaced.
   * 
   * @param document the XML document being pre-processed
   * @param ruleSet the rules to use for the document
   */
  private void replaceEntities(Document document, RuleSet ruleSet) {

    Map<String,String> replacements = ruleSet.getEntityReplacements();
    if (MapUtils.isEmpty(replacements)) {
      return;
    }
    
    Element root = document.getRootElement();
    replaceEntities(root, replacements);    
  }
  
  /**
   * Replaces entities that are configured to be replaced, in the context
   * of an XML element.  This can lead to eiterh a text node being rewritten
   * or prepended or appended, or removed (if preceded by a text node and followed
   * by a text node).
   * 
   * @param element the XML element being pre-processed
   * @param replacements a map of entity_name -> replacement_value pairs
   */
  private void replaceEntities(Element element, Map<String,String> replacements) {
    List<Node> content = element.content();
    int max = content.size();
    for (int i = 0; i < max; i++) {
      Node node = content.get(i);
      if (node.getNodeType() == 4) {
        replaceEntities((Element)node, replacements);
      }
      else if (node.getNodeType() == 9) {
        Entity entity = (Entity)node;
        String replacement = replacements.get(entity.getName());
        if (replacement != null) {
          if (i > 0 && content.get(i-1).getNodeType() == 7) {
            Text prev = (Text)content.get(i-1);
            prev.setText(prev.getText() + replacement);
            content.remove(i);
            i--;
            max--;
            if (i < max-1 && content.get(i+1).getNodeType() == 7) {
              Text next = (Text)content.get(i+1);
              prev.setText(prev.getText() + next.getText());
              content.remove(i+1);
              i--;
              max--;
            }
          }
          else if (i < max-1 && content.get(i+1).getNodeType() == 7) {
            Text next = (Text)content.get(i+1);
            next.setText(replacement + next.getText());
            content.remove(i);
            i--;
            max--;
          }
          else {
            Text newText = new Text(replacement);
            newText.setParent(element);
            content.set(i, newText);
          }
        }
      }
    }    
  }
  
  /**
   * Replaces Java unicode escape codes that are configured to be replaced.
   * 
   * @param document the XML document being pre-processed
   * @param ruleSet the rules to use for the document
   */
  private void replaceJavaUnicodeEscapes(Document document, RuleSet ruleSet) {
    boolean replace = ruleSet.isReplaceJavaUnicodeEscapes();
    if (!replace) {
      return;
    }
    
    Element root = document.getRootElement();
    replaceJavaUnicodeEscapes(root);
  }
  
  /**
   * Replaces Java unicode escape codes that are configured to be 
   * replaced, in the context of an XML element.
   * Escapes of characters that are not allowed in XML are kept.
   * 
   * @param element the XML element being pre-processed
   */
  private void replaceJavaUnicodeEscapes(Element element) {
    List<Node> content = element.content();
    int max = content.size();
    for (int i = 0; i < max; i++) {
      Node node = content.get(i);
      if (node.getNodeType() == 4) {
        replaceJavaUnicodeEscapes((Element)node);
      }
      else if (node.getNodeType() == 7) {
        Text text = (Text)node;
        StringBuffer sb = new StringBuffer();
        Matcher matcher = s_patternJavaUnicode.matcher(text.getText());
        while (matcher.find()) {
          int ch = Integer.parseInt(matcher.group().substring(2), 16);
          if (ch == 9 || ch == 10 || ch == 13 || 
            (32 <= ch && ch <= 55295) || (57344 <= ch && ch <= 65533))
          {
            matcher.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char)ch)));
          }
          else {
            matcher.appendReplacement(sb, Matcher.quoteReplacement(matcher.group()));
          }
        }
        matcher.appendTail(sb);
        text.setText(sb.toString());
      }
    }
    
  }

  /**
   * Extracts the entire document row-by-row.
   */
  private void extractDocument(Document document) throws ExtractorException {
    extractPropId();
    extractPreviewStrategy();
    extractCustomFileAttributes();
    List<Node> content = document.content();
    for (Node node : content) {
      if (node.getNodeType() == 4) {
        if (m_ruleSet.extracts(node)) {
          extractElement((Element) node);
        }
        else {
          dontExtractElement((Element) node);
        }
      }
      else if (node.getNodeType() == 7) {
        m_dom.addSkeleton(node.asXML());
      }
      else {
        m_dom.addSkeleton(node.asXML());
      }
    }
  }

  /**
   * Sets the prop id from the rule set.
   */
  private void extractPropId() {
    m_dom.getHeaderAttribute().setPropid(m_ruleSet.getPropId());
  }

  /**
   * Extracts the preview strategy if it has been configured.
   */
  private void extractPreviewStrategy() {
    m_dom.getHeaderAttribute().setPreviewStrategy(m_ruleSet.getPreviewStrategy());
  }

  /**
   * Extracts custom file attributes if they have been configured.
   */
  private void extractCustomFileAttributes() {
    m_dom.getHeaderAttribute().setCustomAttributes(m_ruleSet.getCustomFileAttributes());
  }

  /**
   * Handles the case where use does not want to extract an element.
   * The element is moved to skeleton, and its content must be examined for
   * elements to be extracted.
   */
  private void dontExtractElement(Element element) throws ExtractorException
  {
    if (!element.hasContent()) {
      elementToSkeleton(element); // start tag
      elementEndToSkeleton(element); // end tag
    }
    else {
      elementToSkeleton(element); // start tag
      dontExtractElementContent(element);
      elementEndToSkeleton(element); // end tag
    }
  }

  
  private void dontExtractElementContent(Element element) throws ExtractorException {
    List<Node> content = element.content();
    
    // Extract any elements within the content
    extractElements(content);
  }

  /**
   * Extracts a list of element nodes.
   * Any element that is to be extracted is handled by {@link #extractElement(Element)}.
   * Any element that is not to be extracted is moved to skeleton using {@link #dontExtractElement(Element)}.
   * Any other node is moved to skeleton.
   */
  private void extractElements(List<Node> content) throws ExtractorException 
  {
    for (Node node : content) {
      if (node.getNodeType() == 4) {
        if (m_ruleSet.extracts(node)) {
          extractElement((Element)node);
        }
        else {
          dontExtractElement((Element)node);
        }
      }
      else {
        m_dom.addSkeleton(node.asXML());
      }
    }
  }

  /**
   * Handles the case where we are extracting an element. The element is moved
   * to either skeleton or translatable content, depending on its content.
   */
  private void extractElement(Element element) throws ExtractorException {
    if (!element.hasContent()) {
      elementToSkeleton(element); // start tag
      elementEndToSkeleton(element); // end tag
    }
    else {
      Element oldContext = m_context;
      m_context = element;
      elementToSkeleton(element); // start tag
      extractElementContent(element); // content
      elementEndToSkeleton(element); // end tag
      m_context = oldContext;
    }
  }

  /**
   * Handles the case where an element's content is being extracted. The case
   * when translatable goes out as internal content is handled by
   * {@link #extractElement(Element)}.
   */
  private void extractElementContent(Element element)
    throws ExtractorException
  {
    String datatype = m_ruleSet.getExtractAs(element);

    setLocalInternalExternalRules(element);

    if (StringUtils.isBlank(datatype) || "xml-included".equals(datatype) || "xml-tag".equals(datatype)) {
      extractAsXmlContent(element);
    }
    else if (datatype.equals("xml-cdata")) {
      extractAsXmlCdata(element, datatype);
    }
    else if (datatype.equals("xml-embedded")) {
      extractAsXmlEmbedded(element, datatype);
    }
    else if (datatype.equals("html-cdata")) {
      extractAsHtmlCdata(element, datatype);
    }
    else if (datatype.equals("html-included")) {
      extractAsHtmlIncluded(element, datatype, getMaxlen(element));
    }
    else if (datatype.equals("html-embedded")) {
      extractAsHtmlEmbedded(element, datatype);
    }
    else if (datatype.equals("html-embedded-cdata")) {
      extractAsHtmlEmbeddedCdata(element, datatype);
    }
    else if (datatype.equals("json")) {
      extractAsJSONInCData(element, datatype);
    }else if (datatype.equals("json2")) {
      extractAsJSON2(element, datatype);
    }
    else if (datatype.equals("plain-text")) {
      extractAsPlainText(element, datatype);
    }

    resetGlobalInternalExternalRules();
    
    unsetInlineWithSubParapraph();
  }

  /**
   * Handles the case where an element is being extracted as content (i.e., it
   * will show up in a "coupled-tag" context that retains the internal content).
   * <p>
   * This version of the extraction is much simpler, because the "rules" for
   * treating things as unextractable have already been evaluated. We handle
   * specific cases of text/CDATA, and then recurse on sub nodes.
   */
  private void extractAsXmlContent(Element element) throws ExtractorException {
    String datatype = "xml";
    String type = m_ruleSet.getType(element);
    type = StringUtils.defaultIfBlank(type, "text");

    String newlineStrategy = m_ruleSet.getNewlineStrategy(element);
    String spaceStrategy = m_ruleSet.getSpaceStrategy(element);
    String entityStrategy = m_ruleSet.getEntityStrategy(element);
    int maxlen = getMaxlen(element); 
    
    List<Node> content = element.content();
    
    if (debug) {
      if (content.size() == 1 && content.get(0).getNodeType() == 8) {
        System.err.println("@@@@@@@@@@@@@@@@@@@@@@@@@ CDATA: " + element.asXML());
      }
    }
    content = handleEntityWithInlineStrategy(content, entityStrategy);
    
    // Extract any elements within the content
    int max = content.size();
    for (int i = 0; i < max; i++) {
      Node node = content.get(i);
      switch(node.getNodeType()) {
      case 4:
        extractAsXmlContent((Element)node, datatype);
        break;
      case 7:
        textToTranslatable((Text)node, datatype, type, newlineStrategy, spaceStrategy, entityStrategy, maxlen);
        break;
      case 8:
        cdataToTranslatable((CDATA)node, datatype, type);
        break;
      case 9:
        entityToTranslatable((Entity)node, datatype, type);
        break;
      case 10:
        piToTranslatable((ProcessingInstruction)node, datatype, type);
        break;
      case 11:
        commentToTranslatable((Comment)node, datatype, type);
        break;
      default:
        throw new ExtractorException("Unhandled node type " + node.getNodeType() + ": " + node.asXML());
      }
    } 
  }
  
  /**
   * If custom entity replacement is set to "inline", then it is assumed that
   * entities are found together with their "meaningful" content.
   * For instance, "&lt; b &gt; foo &lt; / b &gt;" would be entities + text.
   * An entity that is directly followed by a text node starting an entity-like
   * sequence is prepended to that text node.
   * 
   * @param content the list of nodes to check for entities directly followed by text nodes
   * @param entityStrategy the current entity strategy.
   *    If this is not "inline", then the content is not modified.
   *    
   * @return a list of nodes where such entities are merged into the
   *    text node that follows them.  
   */
  private List<Node> handleEntityWithInlineStrategy(List<Node> content, String entityStrategy) {
    // if we're not inline, then we'll just fall through and not do anything
    if(!StringUtils.equals("inline", entityStrategy)) {
      return content;
    }
    List<Node> newContent = new ArrayList<>();
    Node prevNode = null; 
    Node node;
    int max = content.size();
    for (int i = 0; i < max; i++) {
      node = content.get(i);
      switch(node.getNodeType()) {
      case 7 :
        Text textNode = (Text)node;
        String text = textNode.getText();
        // remove the last element and prepend it to the text node if it's an entity
        if(prevNode != null && prevNode.getNodeType() == 9) {
          Matcher matcher = ENTITIES_PATTERN.matcher(text); 
          if(matcher.find()) {
            // for an entity, it needs to be removed from list and 
            // its content is prepended to the text node.
            Node lastNode = newContent.remove(newContent.size() - 1);
            Entity entityNode = (Entity)lastNode;
            Text newTextNode = new Text(entityNode.asXML() + text);
            newContent.add(newTextNode);
          } else {
            newContent.add(textNode);
          }
        } else {
          newContent.add(textNode);
        }
        break;
      default:
        newContent.add(node);
      }
      prevNode = node;
    }
    return newContent;
  }

  /**
   * Handles the case where an element is being extracted as content (i.e., it
   * will show up in a "coupled-tag" context that retains the internal content).
   * <p>
   * This version of the extraction is much simpler, because the "rules" for
   * treating things as unextractable have already been evaluated. We handle
   * specific cases of text/CDATA, and then recurse on sub nodes.
   */
  private void extractAsXmlContent(Element element, String datatype)
    throws ExtractorException
  {
    boolean extracts = m_ruleSet.extracts(element);
    boolean isInline = m_ruleSet.isInline(element);
    String extractAs = m_ruleSet.getExtractAs(element);
    boolean extractAsTag = "xml-tag".equals(extractAs);
    boolean extractAsSubPara = "sub-paragraph".equals(extractAs);
    String equivText   = m_ruleSet.getEquivText(element);
    String displayText = m_ruleSet.getDisplayText(element);
    String tagType = m_ruleSet.getType(element);
    tagType = StringUtils.defaultIfBlank(tagType, "xml-" + element.getName());
    String newlineStrategy = m_ruleSet.getNewlineStrategy(element);
    String spaceStrategy = m_ruleSet.getSpaceStrategy(element);
    int maxlen = getMaxlen(element);
    Map<String, String> customParaAttrs = getCustomParaAttrs(newlineStrategy, spaceStrategy);

    if (!extracts) {
      dontExtractElement(element);
    }
    else if (!isInline) {
      extractElement(element);
    }
    else if (!element.hasContent() || extractAsTag) {
      TagGenerator tg = tagGenerator.getPlaceholderTag(tagType);
      tg.setEquivText(getEquivText(element, equivText));
      tg.setDisplayText(getDisplayText(element, displayText));
      m_dom.addTranslatable(tg.getStart());
      encodeForTagContent(element);
      m_dom.addTranslatable(tg.getEnd());
      m_dom.setTranslatableAttrs(datatype, null, tagType);
      m_dom.setTranslatableAttrs(maxlen);
      m_dom.addTranslatableAttrs(customParaAttrs);
    }
    else if(element.hasContent() && extractAsSubPara){
      setInlineWithSubParagraph();
      TagGenerator tg = tagGenerator.getStartTag(tagType, true, false);
      
      m_dom.addTranslatable(tg.getStart());
      elementStartToTranslatable(element);
      String type = "text"; 
      Map<String, String> attsMap = m_rules.customInlineAttributes.get( element.getName().getName());
      Map<String, String> customAttributes = new HashMap<>();
      if(attsMap != null){
        Set<String> keys = attsMap.keySet();
        Iterator<String> it = keys.iterator();
        while(it.hasNext()){
          String key = it.next();
          String expresession = attsMap.get(key);
          try {
            XPath path = new MyDomXPath(expresession);
            List<?> results = path.selectNodes(element);
            if (!results.isEmpty() && results.get(0) instanceof Attribute) {
              Attribute a = (Attribute) results.get(0);
              String value = a.getValue().getText();
              customAttributes.put(key, value);
            }
          } catch (JaxenException e) {
            //do nothing as it might not return a attribute for all cases;
          }
        }
      }
      SubGenerator sub = tagGenerator.getSubTag(datatype, null, type, true, customAttributes);
      m_dom.addTranslatable(sub.getStart());
      extractAsXmlContent(element);
      m_dom.addTranslatable(sub.getEnd());
    
      elementEndToTranslatable(element);
      m_dom.addTranslatable(tg.getEnd());
      
    }
    else {
      boolean isolatedTag = willBreakTag(element, element.content());
      TagGenerator tg = tagGenerator.getStartTag(tagType, isolatedTag, false);
      m_dom.addTranslatable(tg.getStart());
      elementStartToTranslatable(element); // start tags
      m_dom.addTranslatable(tg.getEnd());
      m_dom.setTranslatableAttrs(datatype, null, tagType);
      m_dom.setTranslatableAttrs(maxlen);
      m_dom.addTranslatableAttrs(customParaAttrs);
      
      extractAsXmlContent(element); // content

      tg = tagGenerator.getEndTag(tagType, isolatedTag);
      if (isInlineWithSubParagraph && !isolatedTag){
        alignRIdOfEndTag(tg,element);
      }
      m_dom.addTranslatable(tg.getStart());
      elementEndToTranslatable(element); // end tags
      m_dom.addTranslatable(tg.getEnd());
      m_dom.setTranslatableAttrs(datatype, null, tagType);
      m_dom.setTranslatableAttrs(maxlen);
      m_dom.addTranslatableAttrs(customParaAttrs);
    }    
  }
  
  /**
   * Gives an end tag the internal matching count of the start tag of the
   * same element in the last translatable element.
   * 
   * @param endTag the end tag generator
   * @param endTagElement the element being closed
   */
  private void alignRIdOfEndTag(TagGenerator endTag, Element endTagElement ){
    TranslatableElement elem = (TranslatableElement) m_dom.getLastElementByType(2);
    if(elem==null){
      return;
    }
    
    String tagName = endTagElement.getName().getName();
    if(StringUtils.isEmpty(tagName)){
      return;
    }
    
    tagName = "<"+tagName;
    
    List<Object> content = elem.getContent();
    
    boolean found = false;
    int max = content.size();
    for(int i = max - 1 ; i >= 0; i--){
      Object obj = content.get(i);
      if(obj instanceof String){
        String openTagText = (String)obj;
        if(StringUtils.equals(openTagText,tagName)){
          found = true;
        }
      }
      if(found){
        if(obj instanceof StartTag){
          StartTag startTag = (StartTag)obj;
          endTag.setInternalMatching(startTag.internalMatchingCount);
          break;
        }
      }
    }
    
  }

  /**
   * Moves the start tag of an element to the skeleton, extracting the
   * attribute values that are to be extracted.
   */
  private void elementToSkeleton(Element element) throws ExtractorException {
    List<Node> start = element.getStartTagContent();
    int max = start.size();
    for (int i = 0; i < max; i++) {
      Node node = start.get(i);
      if (node.getNodeType() == 7) {
        m_dom.addSkeleton(node.asXML());
      }
      else if (node.getNodeType() == 5) {
        elementAttributeToSkeleton((Attribute) node);
      }
      else {
        throw new ExtractorException("Unexpected node " + node.getNodeType() + " in element "
          + element.getName());
      }
    }
  }

  /**
   * Handles the non-extraction of an attribute. The attribute is moved to the
   * skeleton, with the quote type preserved.
   */
  private void elementAttributeToSkeleton(Attribute attr)
    throws ExtractorException
  {
    char quote = attr.getQuote();
    List<Node> content = attr.content();
    int max = content.size();
    for (int i = 0; i < max; i++) {
      Node node = content.get(i);
      if (node.getNodeType() == 7) {
        m_dom.addSkeleton(node.asXML());
      }
      else if (node.getNodeType() == 6) {
        AttributeValue attrValue = (AttributeValue) node;
        String attrText = attrValue.getText();
        if (!m_ruleSet.extracts(attr) || !getExtractionSupport().isExtractable(attrText)) {
          m_dom.addSkeleton(attrValue.asXML());
        }
        else {
          String extractAs = m_ruleSet.getExtractAs(attr);
          String type = m_ruleSet.getType(attr);
          type = StringUtils.defaultIfBlank(type, "attr");
          String newlineStrategy = m_ruleSet.getNewlineStrategy(attr);
          String spaceStrategy = m_ruleSet.getSpaceStrategy(attr);

          setLocalInternalExternalRules(attr);
          if ("html".equals(extractAs)) {
            // REVIEW: would be nice to keep the non-attribute value text instead of having
            // it re-embedded as <ph>
            outputHtmlForAttribute(attrText, type, quote);
          }
          else {
            outputXmlForAttribute(attrValue, type, quote, newlineStrategy, spaceStrategy);
          }
          resetGlobalInternalExternalRules();
        }
      }
      else {
        throw new ExtractorException("Unexpected node " + node.getNodeType()
          + " in attribute " + attr.getName());
      }
    }
  }

  /**
   * Handles the extraction of an attribute value when the intended datatype is
   * XML.
   */
  private void outputXmlForAttribute(AttributeValue attrValue, String type, 
    char quote, String newlineStrategy, String spaceStrategy) throws ExtractorException
  {
    String context = quote == '"' ? "XML-ATTR1" : "XML-ATTR2";
    List<Node> content = attrValue.content();
    int max = content.size();
    for (int i = 0; i < max; i++) {
      Node node = content.get(i);
      if (node.getNodeType() == 7) {
        textToTranslatable((Text)node, "xml", type, newlineStrategy, spaceStrategy, "", 0);
      }
      else if (node.getNodeType() == 9) {
        Entity entity = (Entity)node;
        String value = entity.getValue();
        if (quote == '"' && "'".equals(value) || quote == '\'' && "\"".equals(value)) {
          context = "XML-ATTR";
        }
        entityToTranslatable(entity, "xml", type);
      }
      else {
        throw new ExtractorException("Unexpected node " + node.getNodeType()
          + " in attribute value");
      }
    }
    m_dom.setTranslatableAttrs("xml", context, type);
  }

  /**
   * Handles the end tag of an element that is not being extracted.
   */
  private void elementEndToSkeleton(Element element) {
    List<Node> end = element.getEndTagContent();
    if (!end.isEmpty()) {
      m_dom.addSkeleton(end.get(0).asXML());
    }
  }

  /**
   * Moves the start tag of an element to translatable content, with
   * extractable attribute values as subs.
   */
  private void elementToTranslatable(Element element) throws ExtractorException {
    List<Node> start = element.getStartTagContent();
    int max = start.size();
    for (int i = 0; i < max; i++) {
      Node node = start.get(i);
      if (node.getNodeType() == 7) {
        m_dom.addTranslatable(node.asXML());
      }
      else if (node.getNodeType() == 5) {
        elementAttributeToTranslatable((Attribute) node);
      }
    }
  }

  /**
   * Handles extraction of an attribute. The attribute name and = sign are put
   * into the tag and then the attribute value is handled as a SUB if it is
   * to be extracted. 
   */
  private void elementAttributeToTranslatable(Attribute attr)
    throws ExtractorException
  {
    char quote = attr.getQuote();
    Rule rule = m_ruleSet.getRule(attr);
    Map<String, String> customAttributesMap = new HashMap<>();
    
    //get value of custom attributes
    if(rule != null){
      List<CustomAttributeRule> customAttributeRules = rule.getCustomAttributeRules();
      if(customAttributeRules != null && !customAttributeRules.isEmpty()){
        Iterator<CustomAttributeRule> it = customAttributeRules.iterator();
        while(it.hasNext()){
          CustomAttributeRule car = it.next();
          try {
            XPath path = new MyDomXPath(car.getPath());
            List<?> results = path.selectNodes(attr.getParent());
            if (!results.isEmpty() && results.get(0) instanceof Attribute) {
              Attribute a = (Attribute) results.get(0);
              String value = a.getValue().getText();
              customAttributesMap.put(car.getName(), value);
            }
          } catch (JaxenException e) {
            //do nothing as it might not return a attribute for all cases;
          }
        }
      }
    }
    
    List<Node> content = attr.content();
    int max = content.size();
    for (int i = 0; i < max; i++) {
      Node node = content.get(i);
      if (node.getNodeType() == 7) {
        m_dom.addTranslatable(((Text)node).getText());
      }
      else if (node.getNodeType() == 6) {
        AttributeValue attrValue = (AttributeValue)node;
        String attrText = attrValue.getText();
        if (!m_ruleSet.extracts(attr) || !(getExtractionSupport().isExtractable(attrText))) {
          elementAttributeValueToTranslatable(attrValue, "text", quote);
        }
        else {
          String datatype = m_ruleSet.getExtractAs(attr);
          datatype = StringUtils.defaultIfBlank(datatype, "xml");
          String type = m_ruleSet.getType(attr);
          type = StringUtils.defaultIfBlank(type, "text");

          SubGenerator sub = tagGenerator.getSubTag(datatype, null, type, true, customAttributesMap);
          SubGenerator.StartSubTag subStart = sub.getStart();
          m_dom.addTranslatable(subStart);
          String context = elementAttributeValueToTranslatable(attrValue, type, quote);
          m_dom.addTranslatable(sub.getEnd());
          subStart.setExtype(context);
        }
      }
    }      
  }
  
  /**
   * Handles extraction of an attribute value that is not a sub-generating type.
   */
  private String elementAttributeValueToTranslatable(AttributeValue attrValue, String type, char quote) {
    String context = quote == '"' ? "XML-ATTR1" : "XML-ATTR2";
    List<Node> content = attrValue.content();
    int max = content.size();
    for (int i = 0; i < max; i++) {
      Node node = content.get(i);
      if (node.getNodeType() == 7) {
        m_dom.addTranslatable(((Text)node).getText());
      }
      else if (node.getNodeType() == 9) {
        Entity entity = (Entity)node;
        String value = entity.getValue();
        if (quote == '"' && "'".equals(value) || quote == '\'' && "\"".equals(value)) {
          context = "XML-ATTR";
        }
        entityToTranslatable((Entity)node, "xml", type);
      }
    }
    return context;
  }

  /**
   * Handles the case when an element is extracted and its start tags is to be
   * moved to a function instruction.
   */
  private void elementStartToTranslatable(Element element)
    throws ExtractorException
  {
    elementToTranslatable(element);
  }

  /**
   * Handles the case when an element is extracted and its end tag is to be
   * moved to a function instruction.
   */
  private void elementEndToTranslatable(Element element) {
    List<Node> end = element.getEndTagContent();
    if (!end.isEmpty()) {
      m_dom.addTranslatable(end.get(0).asXML());
    }
  }

  /**
   * Handles a text node. The text is split at matches of the external
   * pattern, which go to skeleton, and the parts are output as translatable
   * text with inline tags.
   */
  private void textToTranslatable(Text node, String datatype, String type, 
    String newlineStrategy, String spaceStrategy, String entityStrategy, int maxlen)
    throws ExtractorException
  {
    String text = node.getText();
    Map<String, String> customParaAttrs = getCustomParaAttrs(newlineStrategy, spaceStrategy);

    // Compute matching patterns to use
    Pattern patternExt = m_ruleSet.getExternalPattern();
    Pattern patternInt = m_ruleSet.getInlinePattern();

    if ("break".equals(newlineStrategy)) {
      if (patternExt == null) {
        patternExt = s_patternNewline;
      }
      else {
        patternExt =
          Pattern.compile(patternExt.pattern() + "|" + NEWLINEREGEX);
      }
    }
    else if ("break-dont-segment".equals(newlineStrategy)) {
      if (patternExt == null) {
        patternExt = s_patternNewlineNoSpace;
      }
      else {
        patternExt =
          Pattern.compile(patternExt.pattern() + "|" + NEWLINENOSPACEREGEX);
      }
    }
    else if ("tag".equals(newlineStrategy)) {
      if (patternInt == null) {
        patternInt = s_patternNewline;
      }
      else {
        patternInt =
          Pattern.compile(patternInt.pattern() + "|" + NEWLINEREGEX);
      }
    }
    if ("inline".equals(entityStrategy)) {
      if (patternInt == null) {
        patternInt = Pattern.compile(ENTITIES_REGEX);
      }
      else {
        patternInt = Pattern.compile(patternInt.pattern() + "|" + ENTITIES_REGEX);
      }
    }
    if (patternExt == null && patternInt == null) {
      m_dom.addTranslatable(node.getText());
      m_dom.setTranslatableAttrs(datatype, null, type);
      m_dom.setTranslatableAttrs(maxlen);
      m_dom.addTranslatableAttrs(customParaAttrs);
      return;
    }

    // Search pattern for paragraph breaks, and output everything in parts
    if (patternExt == null) {
      textPartToTranslatable(text, datatype, type, patternInt, newlineStrategy, spaceStrategy, maxlen, null);
      return;
    }

    Matcher matcher = patternExt.matcher(text);
    int start = 0;
    while (matcher.find(start)) {
      if (matcher.start() - start > 0) {
        String textPart = text.substring(start, matcher.start());
        textPartToTranslatable(textPart, datatype, type, patternInt, newlineStrategy, spaceStrategy, maxlen, null);
      }

      String skeleton = matcher.group();
      m_dom.addSkeleton(skeleton);
      start = matcher.end();
    }

    if (text.length() - start > 0) {
      String textPart = text.substring(start);
      textPartToTranslatable(textPart, datatype, type, patternInt, newlineStrategy, spaceStrategy, maxlen, null);
    }
  }

  /**
   * Handles a part of a text paragraph that is inside a way that has been defined 
   * to consider newlines to be part of the paragraph. Inline tags can be generated
   * here as well based on the rule pattern.
   */
  private void textPartToTranslatable(String text, String datatype, String type, 
    Pattern patternInt, String newlineStrategy, String spaceStrategy, int maxlen, MutableInt mi)
    throws ExtractorException
  {
    Map<String, String> customParaAttrs = getCustomParaAttrs(newlineStrategy, spaceStrategy);

    if (patternInt == null) {
      m_dom.addTranslatable(text);
      m_dom.setTranslatableAttrs(datatype, null, type);
      m_dom.setTranslatableAttrs(maxlen);
      m_dom.addTranslatableAttrs(customParaAttrs);
      return;
    }
    Matcher matcher = patternInt.matcher(text);
    int start = 0;
    while (matcher.find(start)) {
      if (matcher.start() - start > 0) {
        m_dom.addTranslatable(text.substring(start, matcher.start()));
        m_dom.setTranslatableAttrs(datatype, null, type);
        m_dom.setTranslatableAttrs(maxlen);
        m_dom.addTranslatableAttrs(customParaAttrs);
      }

      TagGenerator tg = tagGenerator.getPlaceholderTag("tag");
      String match =  matcher.group();
      if(StringUtils.isNotEmpty(inlineDisplayText)){
        tg.setDisplayText(inlineDisplayText);
      } else if(inlineDisplayText == null) {
        tg.setDisplayText(StringUtils.isBlank(match) ? (match.indexOf('\r') >= 0 || match.indexOf('\n') >= 0 ? "EOL" : "WHITESPACE") : match.trim());
      }
      
      if(StringUtils.isNotEmpty(inlineEquivText)){
        tg.setEquivText(inlineEquivText);
      } else if(inlineEquivText == null) {
        tg.setEquivText(StringUtils.isBlank(match) ? " " : (match.indexOf("nbsp") > 0 ? " " : "Word"));
      }
      
      m_dom.addTranslatable(tg.getStart());
      
      if(matcher.group().equals(AMPERSAND)){
        m_dom.addTranslatable("&amp;amp;");
      }
      else{
        m_dom.addTranslatable(matcher.group());
      }
      
      m_dom.addTranslatable(tg.getEnd());
      if (mi != null) {
        tg.getStart().externalMatchingCount = mi.toInteger();
        mi.increment();
      }
      m_dom.setTranslatableAttrs(datatype, null, type);
      m_dom.setTranslatableAttrs(maxlen);
      m_dom.addTranslatableAttrs(customParaAttrs);
      start = matcher.end();
    }

    if (text.length() - start > 0) {
      m_dom.addTranslatable(text.substring(start));
      m_dom.setTranslatableAttrs(datatype, null, type);
      m_dom.setTranslatableAttrs(maxlen);
      m_dom.addTranslatableAttrs(customParaAttrs);
    }
  }

  /**
   * Handles extraction of CDATA.
   */
  private void cdataToTranslatable(CDATA cdata, String datatype, String type)
  {
    TagGenerator tg = tagGenerator.getStartTag("cdata", false, false);
    m_dom.addTranslatable(tg.getStart());
    m_dom.addTranslatable("<![CDATA[");
    m_dom.addTranslatable(tg.getEnd());
    m_dom.addTranslatable(cdata.getText());
    tg = tagGenerator.getEndTag("cdata", false);
    m_dom.addTranslatable(tg.getStart());
    m_dom.addTranslatable("]]>");
    m_dom.addTranslatable(tg.getEnd());
  }

  /**
   * Handles extraction of a processing instruction.
   */
  private void piToTranslatable(ProcessingInstruction pi, String datatype, String type)
  {
    String target = pi.getTarget();
    
    // Check the attributes to make sure they're user-visible and OK.
    for (String name : pi.getPIAttributes().keySet()) {
      if(StringUtils.isNotEmpty(name) && m_ruleSet.isProcessingIntructionExternal(target, name)) {
        m_dom.addSkeleton(pi.asXML());
        return;
      }
    }

    Map<String,PIAttribute> translatablePIAttributes = new HashMap<String,PIAttribute>();
    
    if (m_ruleSet.isTranslatableAttributeProcessingInstructionContainsTarget(target)) {
      for (String name : pi.getPIAttributes().keySet()) {
        PIAttribute piAttribute = pi.getPIAttributes().get(name);
        if (piAttribute == null) {
          // ignore this attribute
        } 
        else {
          if (m_ruleSet.isProcessingInstructionAttributeTranslatable(target, name)) {
            // put this attribute in the translatable list
            translatablePIAttributes.put(name, piAttribute);
          }
        }
      }
    }
    
    TagGenerator tg = tagGenerator.getPlaceholderTag("pi");
    m_dom.addTranslatable(tg.getStart());
    
    // put the skeleton in with sub-markup
    if (!translatablePIAttributes.isEmpty()) {
      
      StringBuffer sb = new StringBuffer();
      sb.append("<?").append(target).append(" ");
      
      for (String name : pi.getPIAttributes().keySet()) {
        PIAttribute piAttribute = pi.getPIAttributes().get(name);
        if (piAttribute == null) {
          sb.append(name).append(" ");
        }
        else {
          if (!m_ruleSet.isProcessingInstructionAttributeTranslatable(target, name)) {
            sb.append(piAttribute.getOriginal()).append(" ");
          }
          else {
            // don't like this hack, but if there are translatable PI attributes
            // then we need to treat the value as a sub
            sb.append(piAttribute.getName()).append(piAttribute.getPrefix());
            m_dom.addTranslatable(sb.toString());
            sb.setLength(0);
            SubGenerator sub = tagGenerator.getSubTag(datatype, null, "text", true, null);
            m_dom.addTranslatable(sub.getStart());
            m_dom.addTranslatable(piAttribute.getValue());
            m_dom.addTranslatable(sub.getEnd());
            sb.append(piAttribute.getSuffix()).append(" ");
          }
        }
      }
      sb.append("?>");
      m_dom.addTranslatable(sb.toString());
    }
    else {
      m_dom.addTranslatable(pi.asXML());
    }
    
    m_dom.addTranslatable(tg.getEnd());
    m_dom.setTranslatableAttrs(datatype, null, type);
  }
  
  /**
   * Handles extraction of a comment.
   */
  private void commentToTranslatable(Comment comment, String datatype, String type)
  {
    TagGenerator tg = tagGenerator.getPlaceholderTag("comment");
    m_dom.addTranslatable(tg.getStart());
    m_dom.addTranslatable(comment.asXML());
    m_dom.addTranslatable(tg.getEnd());
    m_dom.setTranslatableAttrs(datatype, null, type);
  }
    
  /**
   * Handles extraction of an entity. Special characters return a character
   * instead of the &xxx; string.
   */
  private void entityToTranslatable(Entity entity, String datatype, String type)
  {
    if (isInsideXliffTag()) {
      m_dom.addTranslatable(entity.asXML());
    }
    else if (m_ruleSet.isDecodeEntities() && entity.getValue() != null) { 
      m_dom.addTranslatable(entity.getValue());
    }
    else {
      TagGenerator tg = tagGenerator.getPlaceholderTag("entity");
      
      StringBuffer sb = new StringBuffer();
      sb.append("Entity &" + entity.getName() + ";");
      if (entity.getValue() != null) {
        String text = mapCharToDisplayText(entity.getValue());
        sb.append(" (").append(text).append(")");
      }
      tg.setDisplayText(sb.toString());

      if (entity.getValue() != null) {
        String text = mapCharToEquivText(entity.getValue());
        tg.setEquivText(text);
      }
      m_dom.addTranslatable(tg.getStart());
      m_dom.addTranslatable(entity.asXML());
      m_dom.addTranslatable(tg.getEnd());
    }
    m_dom.setTranslatableAttrs(datatype, null, type);
  }
  
  /**
   * Extracts the text of an element as embedded XML.
   */
  private void extractAsXmlEmbedded(Element element, String datatype) throws ExtractorException {
    outputOtherFormat(element.getText(), datatype, "XML-EMBED", getMaxlen(element));
  }

  /**
   * Extracts the content inside a CDATA section of an XML document. The CDATA
   * markers are output as skeleton and the CDATA content is extracted in the
   * format of the rule.
   */
  private void extractAsXmlCdata(Element element, String datatype) throws ExtractorException {
    List<Node> content = element.content();
    for (Node node : content) {
      switch (node.getNodeType()) {
      case 7:
        m_dom.addSkeleton(((Text) node).getText());
        break;
      case 8:
        m_dom.addSkeleton("<![CDATA[");
        outputOtherFormat(((CDATA) node).getText(), datatype, "XML-CDATA");
        m_dom.addSkeleton("]]>");
        break;
      case 9:
        m_dom.addSkeleton(((Entity)node).asXML());
        break;
      default:
        throw new ExtractorException("Unexpected node " + node.getNodeType() + " in CDATA element " + element.getName());
      }
    }
  }

  /**
   * Extracts the content inside a CDATA section of an HTML document. The CDATA
   * markers are output as skeleton and the CDATA content is extracted in the
   * format of the rule.
   */
  private void extractAsHtmlCdata(Element element, String datatype) throws ExtractorException {
    List<Node> content = element.content();
    for (Node node : content) {
      switch (node.getNodeType()) {
      case 7:
        m_dom.addSkeleton(((Text) node).getText());
        break;
      case 8:
        m_dom.addSkeleton("<![CDATA[");
        outputOtherFormat(((CDATA) node).getText(), datatype, "XML-CDATA");
        m_dom.addSkeleton("]]>");
        break;
      case 10:
        m_dom.addSkeleton(((ProcessingInstruction)node).asXML());
        break;
      case 11:
        m_dom.addSkeleton(((Comment)node).asXML());
        break;
      default:
        throw new ExtractorException("Unexpected node " + node.getNodeType() + " in CDATA element " + element.getName());
      }
    }
  }

  /**
   * Extracts the inner XML of an element as HTML.
   */
  private void extractAsHtmlIncluded(Element element, String datatype, int maxlen) throws ExtractorException {
    if (debug) {
      System.err.println("@@@@@@@@@@@@@@@");
      System.err.println(element.asXML());
      System.err.println("@@@@@@@@@@@@@@@");
    }
    outputOtherFormat(getInnerXml(element), datatype, "XML", maxlen);
  }

  /**
   * Extracts the HTML-embedded text of an element as embedded HTML, whose
   * skeleton is encoded on output. Any nodes left unhandled are then
   * extracted as elements.
   */
  private void extractAsHtmlEmbedded(Element element, String datatype) throws ExtractorException {
    String text = element.getHtmlEmbeddedText();
    setQuoteEncodedInHtmlEmbedded(element);
    outputOtherFormat(text, datatype, "XML-EMBED", getMaxlen(element));
    resetQuoteEncodedInHtmlEmbedded();
    List<Node> remainingContent = element.getUnhandledNodes();
    if (remainingContent.isEmpty()) {
      return;
    }
    extractElements(remainingContent);
  }

  private void setQuoteEncodedInHtmlEmbedded(Element element) {
    this.doubleQuoteEncodedInHtmlEmbedded = element.isDoubleQuoteEncodedInHtmlEmbedded();
    this.singleQuoteEncodedInHtmlEmbedded = element.isSingleQuoteEncodedInHtmlEmbedded(); 
  }

  private void resetQuoteEncodedInHtmlEmbedded() {
    this.doubleQuoteEncodedInHtmlEmbedded = false;
    this.singleQuoteEncodedInHtmlEmbedded = false; 
  }

  /**
   * The element text is entity-decoded and extracted as embedded HTML
   * inside a CDATA section written as skeleton.
   */
  private void extractAsHtmlEmbeddedCdata(Element element, String datatype) throws ExtractorException
  {
    m_dom.addSkeleton("<![CDATA[");
    outputOtherFormat(XmlUtils.decodeXmlEntities(element.getText()), datatype, "XML-EMBED");
    m_dom.addSkeleton("]]>");
  }

  /**
   * Extracts content inside of a CDATA section as JSON if it is JSON.
   */
  private void extractAsJSONInCData(Element element, String datatype) throws ExtractorException{
    List<Node> content = element.content();
    boolean isCdataContent = isOnlyCdataContent(content);
    if (isCdataContent) {
      for (Node node : content) {
        switch (node.getNodeType()) {
        case 7:
          m_dom.addSkeleton(((Text) node).getText());
          break;
        case 8:
          m_dom.addSkeleton("<![CDATA[");
          outputOtherFormat(((CDATA) node).getText(), datatype, "XML-CDATA");
          m_dom.addSkeleton("]]>");
          break;
        case 10:
          m_dom.addSkeleton(((ProcessingInstruction)node).asXML());
          break;
        case 11:
          m_dom.addSkeleton(((Comment)node).asXML());
          break;
        default:
          throw new ExtractorException("Unexpected node " + node.getNodeType() + " in CDATA element " + element.getName());
        }
      }
    }
    else {
      outputOtherFormat(element.getText(), datatype, "XML");
    }
  }
  
  
  public PseudoDom switchJsonExtractor(String text) throws ExtractorException {
    PseudoDom p = new PseudoDom();
    File tempFile = null;
    XliffBuilder jsonXliffBuilder;
    XliffDocument jsonDoc = null;
    try{
      JSONFilter filter = initializeJsonFilter();
      jsonXliffBuilder = filter.convertContentWithNewBuilder(text);
      tempFile = File.createTempFile("temp_json", ".txlf");
      jsonXliffBuilder.save(tempFile);
      jsonDoc = jsonXliffBuilder.getXliffDocument();
      String skeleton = IOUtils.toString(jsonDoc.getSkeleton().getValue(),StandardCharsets.UTF_8);
      Pattern paragraphPattern = Pattern.compile("\\{paragraph.*?\\}");
      Matcher paragraphMatcher = paragraphPattern.matcher(skeleton);
      int i = 0;
      while(paragraphMatcher.find()){
        if(i != paragraphMatcher.start()){  
          p.addSkeleton(skeleton.substring(i,paragraphMatcher.start()-1));
        }        
        String paragraphId = paragraphMatcher.group().replaceAll("[{}]", "");
        XliffParagraph para = jsonDoc.getParagraphById(paragraphId);
        XliffSegment seg = para.getSegmentsIterator().next();
        String segText = seg.getSource().getXliffContent();
        processSegmentText(p, segText);
        i = paragraphMatcher.end() + 1;
        p.addTranslatableAttrs(para.getUserAttributes());
      }
      if (i < skeleton.length()){
        p.addSkeleton(skeleton.substring(i));
      }
    } catch(IOException io){
      LOGGER.error("Error processing JSON to XLIFF conversion", io);
      throw new ExtractorException(io);
    } catch(RuntimeException e) {      
      LOGGER.error("Error occurred using JSON parser, falling back to regex json parser for conversion.");
      p = switchExtractor("json",text,this.getConfiguration());
    } finally {
      if (jsonDoc != null) {
        jsonDoc.dispose();
      }
      if (tempFile != null && tempFile.exists()){
        tempFile.delete();
      }      
    }
    return p;
  }

  /**
   * Adds the text of an XLIFF segment to the DOM, turning its XLIFF tags
   * into placeholder tags.
   * 
   * @param p the DOM to add to
   * @param segText the XLIFF content of the segment
   */
  private void processSegmentText(PseudoDom p, String segText) {
    int j;
    if(!segText.contains("<") && !segText.contains(">")){
      p.addTranslatable(segText);
    } else {
      j = 0;
      Matcher tagMatcher = TAG_PATTERN.matcher(segText);
      while(tagMatcher.find()) {
        String xliffTag = tagMatcher.group();
        TagGenerator tg = tagGenerator.getPlaceholderTag("unknown");
        if(j != tagMatcher.start()) {
          p.addTranslatable(segText.substring(j,tagMatcher.start()));
        }
        // start of a tag found. Get all attributes for tag and create appropriate tag element
        extractTagAttributes(tg, xliffTag);
        p.addTranslatable(tg.getStart());
        j = tagMatcher.end();
        if(tagMatcher.find()){
          // end of a tag was found, then whatever was in between was the tag's content, so add that
          p.addTranslatable(segText.substring(j,tagMatcher.start()));
          p.addTranslatable(tg.getEnd());
          j = tagMatcher.end();
        } else {          
          p.addTranslatable(segText.substring(j));
          j = segText.length();
        }
      }
      if (j < segText.length()) {
        p.addTranslatable(segText.substring(j));
      }
    }
  }

  /**
   * Extracts all relevant information from the xliff tag and its related attributes
   * to create a TagGeneratoe object with all the details. 
   * @param tg
   * @param xliffTag
   */
  private void extractTagAttributes(TagGenerator tg, String xliffTag) {
    Matcher cTypeMatcher = TAG_TYPE_PATTERN.matcher(xliffTag);
    if (cTypeMatcher.find()) {
      String cType = cTypeMatcher.group();
      tg.setInlineType(cType.substring(cType.indexOf("-")+1 , cType.length()-1));
    }
    Matcher displayTextMatcher = DISPLAY_TEXT_PATTERN.matcher(xliffTag);
    if (displayTextMatcher.find()) {
      String displayText = displayTextMatcher.group();
      tg.setDisplayText(displayText.substring(displayText.indexOf("\"")+1 , displayText.length()-1));
    }
    Matcher equivTextMatcher = EQUIV_TEXT_PATTERN.matcher(xliffTag);
    if (equivTextMatcher.find()) {
      String equivText = equivTextMatcher.group();
      tg.setEquivText(equivText.substring(equivText.indexOf("\"")+1 , equivText.length()-1));
    }
  }
  
  /**
   * Extracts the text of an element as JSON with the json2 extractor.
   * If that fails, the json extractor is used instead.
   */
  private void extractAsJSON2(Element element, String datatype) throws ExtractorException{
    try {
      outputOtherFormat(element.getText(), datatype, "XML");
    } catch(ExtractorException e){
      LOGGER.info("Extraction error. Using fallback json extractor: "+ e.getMessage());
      extractAsJSONInCData(element, "json");
    }
  }
  
  /**
   * Extracts the text and CDATA content of an element as plain text.
   * CDATA markers go to skeleton; other nodes are dropped.
   */
  private void extractAsPlainText(Element element, String dataType)
    throws ExtractorException
  {
    String type = m_ruleSet.getType(element);
    type = StringUtils.defaultIfBlank(type, "text");

    String newlineStrategy = m_ruleSet.getNewlineStrategy(element);
    String spaceStrategy = m_ruleSet.getSpaceStrategy(element);
    String entityStrategy = m_ruleSet.getEntityStrategy(element);
    int maxlen = getMaxlen(element); 

    List<Node> content = element.content();
    content = handleEntityWithInlineStrategy(content, entityStrategy);
    
    for (Node node : content) {
      switch(node.getNodeType()) {
      case 7:
        textToTranslatable((Text)node, dataType, type, newlineStrategy, spaceStrategy, entityStrategy, maxlen);
        break;
      case 8:
        m_dom.addSkeleton("<![CDATA[");
        CDATA cdata = (CDATA)node;
        Text text = new Text(cdata.getText());
        textToTranslatable(text, dataType, type, newlineStrategy, spaceStrategy, entityStrategy, maxlen);
        m_dom.addSkeleton("]]>");
        break;
      default:
      }
    }
  }

  /**
   * Computes whether the only things in a list of nodes are a set
   * of zero or more nodes in any order, with only one of them being CDATA.
   * 
   * @param content the list of nodes to test
   * @return TRUE if there is one node only that is CDATA, and everything else
   *    is whitespace text, or entity, or comment, or PI.  FALSE in all other cases.
   */
  private boolean isOnlyCdataContent(List<Node> content) {
    int cdata = -1;
    int max = content.size();
    for (int i = 0; i < max; i++) {
      Node node = content.get(i);
      if (node.getNodeType() == 8) {
        if (cdata != -1) {
          return false;
        }
        else {
          cdata = i;
        }
      }
      else if (node.getNodeType() == 7) {
        if (StringUtils.isNotBlank(((Text)node).getText())) {
          return false;
        }
      }
      else if (node.getNodeType() == 9) {
        if (StringUtils.isNotBlank(((Entity)node).getValue())) {
          return false;
        }
      }
      else if (node.getNodeType() == 11) {
        // comments are allowed
      }
      else if (node.getNodeType() == 10) {
        // processing instructions are allowed
      }
      else {
        return false;
      }
    }
    if (cdata != -1) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * Encodes an element for use as a standalone tag, with extractable
   * attribute values going out as subs.
   */
  private void encodeForTagContent(Element element) 
    throws ExtractorException 
  {
    StringBuffer result = new StringBuffer();
    List<Node> start = element.getStartTagContent();
    int max = start.size();
    for (int i = 0; i < max; i++) {
      Node node = start.get(i);
      if (node.getNodeType() == 7) {
        result.append(node.asXML());
      }
      else if (node.getNodeType() == 5) {
        Attribute attr = (Attribute)node;
        List<Node> attrContent = attr.content();
        int maxj = attrContent.size();
        for (int j = 0; j < maxj; j++) {
          Node attrNode = attrContent.get(j);
          if (attrNode.getNodeType() == 7) {
            result.append(attrNode.asXML());
          }
          else if (attrNode.getNodeType() == 6) {
            AttributeValue attrValue = (AttributeValue) attrNode;
            String attrText = attrValue.getText();
            if (!m_ruleSet.extracts(attr) || !getExtractionSupport().isExtractable(attrText)) {
              result.append(attrValue.asXML());
            }
            else {
              String newlineStrategy = m_ruleSet.getNewlineStrategy(attr);
              String spaceStrategy = m_ruleSet.getSpaceStrategy(attr);
              m_dom.addTranslatable(result.toString());
              result.setLength(0);
              encodeForSubContent(attr, attrValue, newlineStrategy, spaceStrategy);
            }
          }
        }
      }
    }
    
    if (element.hasContent()) {
      List<Node> content = element.content();
      int max1 = content.size();
      for (int i = 0; i < max1; i++) {
        Node node = content.get(i);
        if (node.getNodeType() == 4) {
          m_dom.addTranslatable(result.toString());
          result.setLength(0);
          encodeForTagContent((Element)node);
        }
        else {
          result.append(node.asXML());
        }
      }
    }

    List<Node> end = element.getEndTagContent();
    if (!end.isEmpty()) {
      result.append(end.get(0).asXML());
    }
    m_dom.addTranslatable(result.toString());
  }

  /**
   * Encodes an attribute so that it goes into a translatable as a sub.
   */
  private void encodeForSubContent(Attribute attr, AttributeValue attrValue,
    String newlineStrategy, String spaceStrategy) throws ExtractorException
  {
    List<Node> content = attrValue.content();
    ObjectHolder<SubGenerator> subHolder = new ObjectHolder<SubGenerator>();
    MutableInt mi = new MutableInt(1);
    char quote = attr.getQuote();
    String context = quote == '"' ? "XML-ATTR1" : "XML-ATTR2";
    int max = content.size();
    for (int i = 0; i < max; i++) {
      Node node = content.get(i);
      switch(node.getNodeType()) {
      case 7:
        textToSub((Text)node, "xml", attr.getName().getName(), subHolder, context, newlineStrategy, spaceStrategy, mi);
        mi.increment();
        break;
      case 9:
        Entity entity = (Entity)node;
        String value = entity.getValue();
        if (quote == '"' && "'".equals(value) || quote == '\'' && "\"".equals(value)) {
          context = "XML-ATTR";
        }
        entityToSub((Entity)node);
        break;
      default:
        throw new ExtractorException("Unhandled node type " + node.getNodeType() + ": " + node.asXML());
      }
    }
    SubGenerator sub = subHolder.getObject();
    if (sub != null) {
      m_dom.addTranslatable(sub.getEnd());
    }
  }

  private void textToSub(Text node, String datatype, String type, ObjectHolder<SubGenerator> subHolder, 
    String context, String newlineStrategy, String spaceStrategy, MutableInt mi) throws ExtractorException
  {
    String text = node.getText();
    Map<String, String> customParaAttrs = getCustomParaAttrs(newlineStrategy, spaceStrategy);

    // Compute matching patterns to use
    Pattern patternExt = m_ruleSet.getExternalPattern();
    Pattern patternInt = m_ruleSet.getInlinePattern();

    if ("break".equals(newlineStrategy)) {
      if (patternExt == null) {
        patternExt = s_patternNewline;
      }
      else {
        patternExt =
          Pattern.compile(patternExt.pattern() + "|" + NEWLINEREGEX);
      }
    }
    else if ("break-dont-segment".equals(newlineStrategy)) {
      if (patternExt == null) {
        patternExt = s_patternNewlineNoSpace;
      }
      else {
        patternExt =
          Pattern.compile(patternExt.pattern() + "|" + NEWLINENOSPACEREGEX);
      }
    }
    else if ("tag".equals(newlineStrategy)) {
      if (patternInt == null) {
        patternInt = s_patternNewline;
      }
      else {
        patternInt =
          Pattern.compile(patternInt.pattern() + "|" + NEWLINEREGEX);
      }
    }
    if (patternExt == null && patternInt == null) {
      if (isInsideXliffSub()) {      
        m_dom.addTranslatable(node.getText());
      }
      else {
        SubGenerator sub = subHolder.getObject();
        if (sub == null) {
          sub = tagGenerator.getSubTag(datatype, context, type, true, customParaAttrs);
          subHolder.setObject(sub);
          m_dom.addTranslatable(sub.getStart());
        }
        m_dom.addTranslatable(node.getText());
      }
      return;
    }

    // Search pattern for paragraph breaks, and output everything in parts
    if (patternExt == null) {
      textPartToSub(text, datatype, type, subHolder, context, patternInt, 
        newlineStrategy, spaceStrategy, mi);
      return;
    }

    Matcher matcher = patternExt.matcher(text);
    int start = 0;
    while (matcher.find(start)) {
      if (matcher.start() - start > 0) {
        String textPart = text.substring(start, matcher.start());
        textPartToSub(textPart, datatype, type, subHolder, context, patternInt,
          newlineStrategy, spaceStrategy, mi);
      }

      SubGenerator sub = subHolder.getObject();
      if (sub != null) {
        m_dom.addTranslatable(sub.getEnd());
        subHolder.setObject(null);
        mi = new MutableInt(1);
      }
      String skeleton = matcher.group();
      m_dom.addTranslatable(skeleton);
      start = matcher.end();
    }

    SubGenerator sub = subHolder.getObject();
    if (text.length() - start > 0) {
      String textPart = text.substring(start);
      textPartToSub(textPart, datatype, type, subHolder, context, patternInt,
        newlineStrategy, spaceStrategy, mi);
    }
    else if (mi.intValue() == 1 && sub == null) {
      sub = tagGenerator.getSubTag(datatype, context, type, true, customParaAttrs);
      m_dom.addTranslatable(sub.getStart());
      subHolder.setObject(sub);
    }
  }

  /**
   * Handles a part of a text paragraph that is inside a way that has been defined to consider
   * newlines to be part of the paragraph.
   */
  private void textPartToSub(String text, String datatype, String type,
    ObjectHolder<SubGenerator> subHolder, String context, Pattern patternInt,
    String newlineStrategy, String spaceStrategy, MutableInt mi) throws ExtractorException
  {
    Map<String, String> customParaAttrs = getCustomParaAttrs(newlineStrategy, spaceStrategy);
    
    SubGenerator sub = subHolder.getObject();
    if (sub == null) {
      sub = tagGenerator.getSubTag(datatype, context, type, true, customParaAttrs);
      subHolder.setObject(sub);
    }
    if (mi.intValue() == 1) {
      m_dom.addTranslatable(sub.getStart());
    }

    if (patternInt == null) {
      m_dom.addTranslatable(text);
      return;
    }
    Matcher matcher = patternInt.matcher(text);
    int start = 0;
    while (matcher.find(start)) {
      if (matcher.start() - start > 0) {
        m_dom.addTranslatable(text.substring(start, matcher.start()));
      }

      TagGenerator tg = tagGenerator.getPlaceholderTag("tag");
      String match =  matcher.group();
      if(!StringUtils.isEmpty(inlineDisplayText)){
        tg.setDisplayText(inlineDisplayText);
      } else if(inlineDisplayText == null) {
        tg.setDisplayText(StringUtils.isBlank(match) ? (match.indexOf('\r') >= 0 || match.indexOf('\n') >= 0 ? "EOL" : "WHITESPACE") : match.trim());
      }
      
      if(!StringUtils.isEmpty(inlineEquivText)){
        tg.setEquivText(inlineEquivText);
      } else if(inlineEquivText == null) {
        tg.setEquivText(StringUtils.isBlank(match) ? " " : (match.indexOf("nbsp") > 0 ? " " : "Word"));
      }
      
      m_dom.addTranslatable(tg.getStart());
      m_dom.addTranslatable(matcher.group());
      m_dom.addTranslatable(tg.getEnd());
      start = matcher.end();
    }

    if (text.length() - start > 0) {
      m_dom.addTranslatable(text.substring(start));
    }
  }

  /**
   * Handles extraction of an entity that is embedded as a sub.
   */
  private void entityToSub(Entity entity) {
    if (!isInsideXliffSub()) {
      m_dom.addTranslatable(entity.asXML());
    }
    else if (m_ruleSet.isDecodeEntities() && entity.getValue() != null) { 
      m_dom.addTranslatable(entity.getValue());
    }
    else {
      TagGenerator tg = tagGenerator.getPlaceholderTag("entity");
      
      StringBuffer sb = new StringBuffer();
      sb.append("Entity &" + entity.getName() + ";");
      if (entity.getValue() != null) {
        String text = mapCharToDisplayText(entity.getValue());
        sb.append(" (").append(text).append(")");
      }
      tg.setDisplayText(sb.toString());

      if (entity.getValue() != null) {
        String text = mapCharToEquivText(entity.getValue());
        tg.setEquivText(text);
      }
      m_dom.addTranslatable(tg.getStart());
      m_dom.addTranslatable(entity.asXML());
      m_dom.addTranslatable(tg.getEnd());
    }
  }


  /**
   * Implements the "will this internal content break a tag?"
   * algorithm used to compute a ph-vs-bpt/ept element.
   */
  private boolean willBreakTag(Element element, List<Node> content) {
    Pattern patternExt = getExtendedExternalPattern(element);
    if (patternExt != null) {
      Matcher matcher = patternExt.matcher(element.getText());
      if (matcher.find()) {
        return true;
      }
    }
    
    MutableBoolean stop = new MutableBoolean(false);
    willBreakTag(content, stop);
    return stop.booleanValue();
  }

  /**
   * Part of the built-in "will this internal content break a tag?"
   * algorithm used to compute an inline element.
   */
  private void willBreakTag(List<Node> content, MutableBoolean stop) {

    int max = content.size();
    for (int i = 0; i < max; i++) {
      if (stop.booleanValue()) {
        return;
      }

      Node node = content.get(i);
      if (node.getNodeType() == 4) {
        Element element = (Element)node;
        boolean extracts = m_ruleSet.extracts(node);
        boolean isInline = m_ruleSet.isInline(node);
        if (!extracts || !isInline) {
          stop.setValue(true);
          return;
        }
        else {
          Pattern patternExt = getExtendedExternalPattern(node);
          if (patternExt != null) {
            Matcher matcher = patternExt.matcher(element.getText());
            if (matcher.find()) {
              stop.setValue(true);
              return;
            }        
          }
          List<Node> nodeContent = ((Element)node).content();
          willBreakTag(nodeContent, stop);
        }
      }
      else if (node.getNodeType() == 7) {
        Text text = (Text)node;
        Pattern patternExt = m_ruleSet.getExternalPattern();
        if (patternExt != null) {
          Matcher matcher = patternExt.matcher(text.getText());
          if (matcher.find()) {
            stop.setValue(true);
          }
        }
      }
    }
  }

  /**
   * Outputs a string to the DOM as a skeleton element.
   */
  private void outputSkeleton(String skeleton) {

    m_dom.addSkeleton(skeleton);
  }

  /**
   * Outputs a string to the DOM as a translatable
   * element using the specified extractor type. If an error occurs, the string
   * is issued as a translatable (the "internal" to "external" information is
   * lost).
   */
  private void outputOtherFormat(String text, String datatype, String exType) throws ExtractorException {
    outputOtherFormat(text, datatype, exType, null);
  }

  private void outputOtherFormat(String text, String datatype, String exType, Integer maxlen) {
    boolean isEmbedded = false;
    String whiteBefore = null;
    String whiteAfter = null;

    if (org.brarimex.foundation3.core.utils.Text.isBlank(text)) {
      outputSkeleton(text);
      return;
    }

    try {
      if (debug)
        {
          System.err
            .println("-------------------------------------------------------------------");
          System.err.println("Extracting as " + datatype + " in context " + exType + ":\n"
            + StringUtils.abbreviate(text, 400));
        }

      // Map the rule datatype to the datatype of the extractor to use;
      // embedded content has its skeleton encoded on output.
      if ("html-included".equals(datatype) || "html-cdata".equals(datatype)) {
        datatype = "html";
      }
      else if ("html-embedded".equals(datatype) || "html-embedded-cdata".equals(datatype)) {
        datatype = "html";
        isEmbedded = true;
      }
      else if ("xml-included".equals(datatype) || "xml-cdata".equals(datatype)) {
        datatype = "xml";
      }
      else if ("xml-embedded".equals(datatype)) {
        datatype = "xml";
        isEmbedded = true;
      }
      else if ("json".equals(datatype)){
        datatype = "json";
      }
      else if ("json2".equals(datatype)){
        datatype = "json2";
      }
      else if ("plain-text".equals(datatype)){
        datatype = "plaintext";
      }
      // for XML, white space at beginning and end is kept aside
      // and output as skeleton

      if ( "xml".equals(datatype)) {
        Matcher matcher = Pattern.compile("^\\s+").matcher(text);
        if (matcher.find()) {
          whiteBefore = matcher.group();
          text = text.substring(matcher.end());
        }
        matcher = Pattern.compile("\\s+$").matcher(text);
        if (matcher.find()) {
          whiteAfter = matcher.group();
          text = text.substring(0, matcher.start());
        }
      }

      PseudoDom output = null;
      if(datatype.equals("json2")) {
        output = switchJsonExtractor(text);
      }else {
        output = switchExtractor(datatype, text, this.getConfiguration());
      }
      if (whiteBefore != null) {
        outputSkeleton(whiteBefore);
      }

      if (output.isJSONEscapedSolidus()) {
        output.removeAdditionalSolidusInElements();
      }

      // JSON extracted from element text has its skeleton and tag content XML-encoded
      if (datatype.equals("json") && exType.equals("XML")) {
        encodedHtmlTagsInJSONSkeleton(output);
      }
      
      Iterator<DocumentElement> it = output.iterator();
      while (it.hasNext()) {
        DocumentElement el = it.next();
        switch (el.elementType()) {
        case 1: // skeleton
          if (isEmbedded) {
            String skeleton;
            if (doubleQuoteEncodedInHtmlEmbedded) {
              skeleton = XmlUtils.encodeXmlEntitiesDoubleQuote(((SkeletonElement) el).getSkeleton());              
            } else if (singleQuoteEncodedInHtmlEmbedded) {
              skeleton = XmlUtils.encodeXmlEntitiesSingleQuote(((SkeletonElement) el).getSkeleton());
            } else {
              skeleton = XmlUtils.encodeXmlEntities(((SkeletonElement) el).getSkeleton());
            }
            outputSkeleton(skeleton);
          } else {
            m_dom.addDocumentElement(el);
          }
          break;
        case 2: // translatable
          // bpt, ept, it, and ph are translatable. SURPRISE!
          if (isEmbedded) {
            // embedded content gets the text inside its tags XML-encoded
            fixTagsForEmbeddedContext((Segmentable)el);
            outputEmbedded((Segmentable)el);
            m_dom.setTranslatableAttrs(datatype, exType, null);
          }
          else {
            outputIncluded((Segmentable)el);
            m_dom.setTranslatableAttrs(datatype, exType, null);
          }
          if (maxlen != null) {
            m_dom.setTranslatableAttrs(maxlen.intValue());
          }
          break;
        case 3: // localizable
          if (isEmbedded) {
            outputEmbedded((Segmentable)el);
          }
          else {
            // Localizable elements should just go out as they are.
            m_dom.addDocumentElement(el);
          }
          break;
        default:
        }
      }

      if (whiteAfter != null) {
        outputSkeleton(whiteAfter);
      }

    }
    catch (ExtractorException ex) {
      LOGGER.error(ex);
      // If something goes wrong with the extraction, we write it
      // out as a translatable string, not as <ph> elements.
      m_dom.addTranslatable(text, maxlen);
    }
  }

  /**
   * Encodes the skeleton and the text inside tags of the extracted JSON.
   */
   private void encodedHtmlTagsInJSONSkeleton(PseudoDom output){

    Iterator<DocumentElement> it = output.iterator();
    while (it.hasNext()) {
      DocumentElement el = it.next();
      switch (el.elementType()) {
      case 1: // skeleton
        SkeletonElement skeletonElem = (SkeletonElement) el;
        String skeleton = skeletonElem.getSkeleton();
        skeletonElem.setSkeleton(XmlUtils.encodeXmlEntities(skeleton));
        break;
      case 2: // translatable
      case 3: // localizable
        Segmentable segment = ((Segmentable) el);
        List<Object> content = segment.getContent();
        boolean inTag = false;
        int max = content.size();
        for (int i = 0; i < max; i++) {
          Object obj = content.get(i);
          if (obj instanceof StartTag) {
            inTag = true;
          }
          else if (obj instanceof EndTag) {
            inTag = false;
          }
          else if (obj instanceof String) {
            if (inTag) {
              String encodedText = XmlUtils.encodeXmlEntities((String)obj);
              content.set(i, encodedText);
            }
          }
        }
        break;
      default:
      }
    }
  }

  /**
   * Individual portions of text are output in this section - the docs say
   * that this can only be a text segment with possible internal content (e.g.,
   * an A element embedded in an H1 element). It shouldn't contain a sub.
   */
  private void outputEmbedded(Segmentable segment) throws ExtractorException
  {
    boolean inTag = false;
    Pattern patternInt = m_ruleSet.getInlinePattern();
    
    // Now we must look to see what number of external block matches this one
    
    MutableInt mi = null;
    for (int i = segment.getContent().size()-1; i >= 0; i--) {
      Object stringOrTag = segment.getContent().get(i);
      if (stringOrTag instanceof org.brarimex.filters3.pseudodom.TagGenerator.StartTag) {
        mi = new MutableInt(((TagGenerator.StartTag)stringOrTag).externalMatchingCount);
        mi.increment();
        break;
      }
    }
    if (mi == null) {
      mi = new MutableInt(1);
    }
    
    for (Object stringOrTag : segment.getContent()) {
      if (stringOrTag instanceof String) {
        String text = (String)stringOrTag;
        if (inTag) {
          m_dom.addTranslatable(text);
        }
        else {
          textPartToTranslatable(text, segment.getDatatype(), segment.getType(), 
            patternInt, null, null, segment.getMaxlen(), mi);
        }
      }
      else {
        inTag = !inTag;
        m_dom.addTranslatable(stringOrTag);
      }
    }

    m_dom.addTranslatableAttrs(segment.getCustomAttributes());
  }

  /**
   * Individual portions of text are output in this section - the docs say
   * that this can only be a text segment with possible internal content (e.g.,
   * an A element embedded in an H1 element).
   */
  private void outputIncluded(Segmentable segment) throws ExtractorException
  {
    boolean inTag = false;
    Pattern patternInt = m_ruleSet.getInlinePattern();

    for (Object stringOrTag : segment.getContent()) {
      if (stringOrTag instanceof String) {
        String text = (String)stringOrTag;
        if (inTag) {
          m_dom.addTranslatable(text);
        }
        else {
          textPartToTranslatable(text, segment.getDatatype(), segment.getType(),
            patternInt, null, null, segment.getMaxlen(), null);
        }
      }
      else {
        inTag = !inTag;
        m_dom.addTranslatable(stringOrTag);
      }
    }

    m_dom.addTranslatableAttrs(segment.getCustomAttributes());
  }

  /**
   * Handles the extraction of an attribute value when the intended datatype is
   * HTML.
   */
  private void outputHtmlForAttribute(String text, String type, char quote)
    throws ExtractorException
  {
    if (org.brarimex.foundation3.core.utils.Text.isBlank(text)) {
      outputSkeleton(text);
      return;
    }

    try {
      if (debug) {
        System.err.println("-------------------------------------------------------------------");
        System.err.println("Extracting attr as HTML:\n" + StringUtils.abbreviate(text, 400));
      }

      PseudoDom output = switchExtractor("html", text, this.getConfiguration());
      Iterator<DocumentElement> it = output.iterator();
      while (it.hasNext()) {
        DocumentElement el = it.next();
        switch (el.elementType()) {
        case 1: // skeleton
          fixSkeletonForAttributeContext((SkeletonElement)el);
          m_dom.addDocumentElement(el);
          break;
        case 2: // translatable
          // bpt, ept, it, and ph are translatable. SURPRISE!
          fixTagsForAttributeContext((Segmentable)el); 
          m_dom.addDocumentElement(el);
          m_dom.setTranslatableAttrs("html", "XML-ATTR", type);
          break;
        case 3: // localizable
          fixTagsForAttributeContext((Segmentable) el); 
          m_dom.addDocumentElement(el);
          m_dom.setLocalizableAttrs("html", type);
          break;
        default:
        }
      }
    }
    catch (ExtractorException ex) {
      LOGGER.error(ex);
      // If something goes wrong with the extraction, we write it
      // out as a translatable string, not as <ph> elements.
      m_dom.addTranslatable(text); 
      m_dom.setTranslatableAttrs("xml", "XML-ATTR", type);
    }
  }

  private void fixSkeletonForAttributeContext(SkeletonElement skel) {
    // Escape all characters that have the potential of interfering with
    // the parsing of an attribute value, except that &apos; is turned back into '
    skel.setSkeleton(XmlUtils.encodeXmlEntitiesFull(skel.getSkeleton())
                     .replaceAll("&apos;", "'"));
  }

  /**
   * Fixes the contents of a bpt,ept,it, or ph element.
   * The source for <em>a</em> will be <em>&amp;lt;a href=</em>, because
   * that is the way it appeared in the HTML source. Over in translatable land,
   * the translatable text needs escaping.
   * <p>
   * Presently, the content inside a tag is escaped, except for the ' character,
   * and the text outside of tags is decoded.
   */
  private void fixTagsForAttributeContext(Segmentable segment) {
    boolean fix = false;
    List<Object> content = segment.getContent();
    int max = content.size();
    for (int i = 0; i < max; i++) {
      Object stringOrTag = content.get(i);
      if (stringOrTag instanceof StartTag) {
        fix = true;
      }
      else if (stringOrTag instanceof EndTag) {
        fix = false;
      }
      else if (stringOrTag instanceof String) {
        String value = (String) stringOrTag;
        if (fix) {
          value = XmlUtils.encodeXmlEntitiesFull(value).replaceAll("&apos;", "'");
        }
        else {
          value = XmlUtils.decodeXmlEntities(value);
        }
        content.set(i, value);
      }
    }
  }

  /**
   * Fixes the text inside the tags of an embedded segment so that
   * < and & are encoded. Text outside of tags is left as is.
   */
  private void fixTagsForEmbeddedContext(Segmentable segment)
  {
    boolean fix = false;
    List<Object> content = segment.getContent();
    int max = content.size();
    for (int i = 0; i < max; i++) {
      Object stringOrTag = content.get(i);
      if (stringOrTag instanceof StartTag) {
        fix = true;
      }
      else if (stringOrTag instanceof EndTag) {
        fix = false;
      }
      else if (stringOrTag instanceof String) {
        String value = (String) stringOrTag;
        if (fix) {
          // inside a tag, the contents are encoded
          value = XmlUtils.encodeXmlEntities(value);
        }
        content.set(i, value);
      }
    }
  }
  
  /**
   * Obtains a pattern for splitting text that is supposed to be output as a
   * block. It starts with the pattern defined in the rule, unioned with any
   * global settings.
   */
  private Pattern getExtendedExternalPattern(Node node) {
    Pattern patternExt = m_ruleSet.getExternalPattern();
    
    Rule rule = m_ruleSet.getRule(node);
    if (rule != null) {
      if ("break".equals(rule.getNewlineStrategy())) {
        if (patternExt == null) {
          patternExt = s_patternNewline;
        }
        else {
          patternExt =
            Pattern.compile(patternExt.pattern() + "|" + NEWLINEREGEX, Pattern.DOTALL);
        }
      }
      else if ("break-dont-segment".equals(rule.getNewlineStrategy())) {
        if (patternExt == null) {
          patternExt = s_patternNewlineNoSpace;
        }
        else {
          patternExt =
            Pattern.compile(patternExt.pattern() + "|" + NEWLINENOSPACEREGEX, Pattern.DOTALL);
        }
      }
    }
    
    return patternExt;
  }

  /**
   * Fetches the user-specified maxlen defining desired translation length in characters.
   * Returns 0 if no such defined.
   */
  private int getMaxlen(Element element) {
    String xpath = m_ruleSet.getMaxlen(element);
    if (StringUtils.isEmpty(xpath)) {
      return 0;
    }
    else {
      try {
        return Integer.parseInt(xpath);
      }
      catch (Throwable e) {
        // try as an xpath
        String value = "";
        Node node = element.selectSingleNode(xpath);
        if (node == null) {
          return 0;
        }
        switch (node.getNodeType()) {
        case 4:
          value = ((Element) node).getText();
          break;
        case 5:
          value = ((Attribute) node).getValue().getText();
          break;
        case 7:
          value = ((Text) node).getText();
          break;
        case 8:
          value = ((CDATA) node).getText();
          break;
        case 9:
          value = StringUtils.defaultString(((Entity)node).getValue());
          break;
        }
        try {
          return Integer.parseInt(value);
        }
        catch (Throwable ignore) {
          return 0;
        }
      }
    }
  }

  /**
   * Fetches all the custom para attribute values and returns them as a map.
   * 
   * Side effects, determined by other settings:
   * - attr dont-segment, when newline strategy="break-dont-segment" 
   * - attr dont-normalize, when space strategy="preserve"
   */
  private Map<String, String> getCustomParaAttrs(String newlineStrategy, String spaceStrategy)
    throws ExtractorException
  {
    Map<String, String> result = new LinkedHashMap<String, String>();

    if ("break-dont-segment".equals(newlineStrategy)) {
      result.put("dont-segment", "true");
    }
    if ("preserve".equals(spaceStrategy)) {
      result.put("dont-normalize", "true");
    }
    if (m_context != null) {
      result.put("context", m_context.getPath());
      getCustomParaAttrs2(m_context, result);
    }
    
    return result;
  }

  /**
   * Adds the custom para attribute values configured for an element,
   * as used by {@link #getCustomParaAttrs(String, String)}.
   */
  private void getCustomParaAttrs2(Element element, 
    Map<String, String> result) throws ExtractorException
  {
    List<CustomAttributeRule> customParaAttrRules = m_ruleSet.getCustomAttributeRules(element);
    if (CollectionUtils.isEmpty(customParaAttrRules)) {
      return;
    }
    int max = customParaAttrRules.size();
    for (int i = 0; i < max; i++) {
      CustomAttributeRule rule = customParaAttrRules.get(i);
      String name = rule.getName();
      String xpath = rule.getPath();
      String value = "";

      Node node = element.selectSingleNode(xpath);
      if (node != null) {
        switch (node.getNodeType()) {
        case 4:
          value = ((Element)node).getText();
          break;
        case 5:
          value = ((Attribute)node).getValue().getText();
          break;
        case 7:
          value = ((Text)node).getText();
          break;
        case 8:
          value = ((CDATA)node).getText();
          break;
        case 9:
          value = StringUtils.defaultString(((Entity)node).getValue());
          break;
        }      
        List<CustomAttributeRule.RewriteRegexp> rewriteRegexps = rule.getRewriteRegexps();
        if (rewriteRegexps != null) {
          int maxj = rewriteRegexps.size();
          for (int j = 0; j < maxj; j++) {
            CustomAttributeRule.RewriteRegexp rewriteRegexp = rewriteRegexps.get(j);
            Pattern rewriter = rewriteRegexp.getRewritePattern();
            String replacement = rewriteRegexp.getRewriteReplacement();
            Matcher rewriteMatcher = rewriter == null ? null : rewriter.matcher(value);
            if (rewriteMatcher != null && rewriteMatcher.matches()) {
              try {
                StringBuffer rewritten = new StringBuffer();
                rewriteMatcher.appendReplacement(rewritten, replacement);
                value = rewritten.toString();
                break;
              }
              catch (Throwable ex) {
                throw new ExtractorException("Error in custom attribute replacement `" + replacement +
                  "' for regexp `" + rewriter + "' on value `" + value + "'.", ex);
              }
            }
          }
        }
        result.put(name, value);
      }
    }
  }
  
  /**
   * Computes the value for an "equiv_text" in an attribute; the
   * instruction is returned as is.
   */
  private String getEquivText(Element tag, String instruction) {
    return instruction;
  }
  
  /**
   * Computes the value for a "display_text" in an attribute. 
   * <p>
   * If blank, return null. 
   * If %s, return element text. 
   * If @name, return the value of attribute name.
   * If name is not an attribute of the element, return null.
   */
  private String getDisplayText(Element tag, String instruction) {
    if (StringUtils.isBlank(instruction)) {
      return null;
    }
    else if ("%s".equals(instruction)) {
      return tag.getText();
    }
    else if (instruction.startsWith("@")) {
      Attribute attr = tag.attribute(instruction.substring(1));
      if (attr != null) {
        return attr.getValue().getText();
      }
    }
    return null;
  }

  /**
   * Gets the inner XML content of an element.
   * Unlike {@link Element#asXML()}, this returns everything between &lt;xxx&gt;
   * and &lt;/xxx&gt;
   */
  private String getInnerXml(Element element) {

    StringBuffer result = new StringBuffer();

    List<Node> content = element.content();
    int max = content.size();
    for (int i = 0; i < max; i++) {
      Node node = content.get(i);
      result.append(node.asXML());
    }

    return result.toString();
  }

  /**
   * Maps a single character to a symbolic display value.
   */
  private String mapCharToDisplayText(String value) {
    char ch = value.charAt(0);
    if (ch == '\u0009') {
      return "TAB";
    }
    else if (ch == '\n') {
      return "LF";
    }
    else if (ch == '\r') {
      return "CR";
    }
    else if (ch == '\u00a0') {
      return "NBSP";
    }
    else if(ch == '\u2028') {
      return "LSEP";
    }
    else if ('\u0000' <= ch && ch <= '\u001F') {
      return "CNTL";
    }
    else if ('\uD800' <= ch && ch <= '\uDFFF') {
      return "PUA";
    }
    else if (ch == '\uFEFF') {
      return "BOM";
    }
    else {
      return value;
    }
  }

  /**
   * Maps a single character to its equivalent text representation.
   * <p>
   * If there is none (e.g., BOM), then a space is returned.
   */
  private String mapCharToEquivText(String value) {
    char ch = value.charAt(0);
    if (ch == '\u0009') {
      return "\u0009";
    }
    else if (ch == '\n') {
      return "\n";
    }
    else if (ch == '\r') {
      return "\r";
    }
    else if(ch == '\u2028') {
      return " ";
    }
    else if ('\u0000' <= ch && ch <= '\u001F') {
      return " ";
    }
    else if ('\uD800' <= ch && ch <= '\uDFFF') {
      return " ";
    }
    else if (ch == '\uFEFF') {
      return " ";
    }
    else {
      return value;
    }
  }
  
  /**
   * Checks if the current element in the dom is a single translatable tag
   * inside which all opened subflows are closed.
   */
  
  private boolean isInsideXliffTag(){
    DocumentElement elem = m_dom.getLastElement();
    // 2 = translatable element
    if(elem==null || elem.elementType()!=2){
      return false;
    }
    TranslatableElement trans = (TranslatableElement)elem;
    List<Object> content = trans.getContent();
    for(int i = content.size()-1;i>=0;i--){
      Object item = content.get(i);
      if (item instanceof SubGenerator.StartSubTag) {
        return false;
      }
      else if (item instanceof SubGenerator.EndSubTag) {
        return true;
      }
      else if (item instanceof TagGenerator.StartTag) {
        return true;
      }
      else if (item instanceof TagGenerator.EndTag) {
        return false;
      }
    }
    return false;
  }
  
  /**
   * Checks if the last encountered flow marker in the last translatable
   * element is an open sub marker.
   */
  
  private boolean isInsideXliffSub(){
    DocumentElement elem = m_dom.getLastElement();
    // 2 = translatable element
    if(elem==null || elem.elementType()!=2){
      return false;
    }
    TranslatableElement trans = (TranslatableElement)elem;
    List<Object> content = trans.getContent();
    for(int i = content.size()-1;i>=0;i--){
      Object item = content.get(i);
      if (item instanceof SubGenerator.StartSubTag) {
        return true;
      }
      else if (item instanceof SubGenerator.EndSubTag) {
        return false;
      }
      else if (item instanceof TagGenerator.StartTag) {
        return false;
      }
    }
    return false;
  }

  /**
   * Sets the pattern to use for determining internal or external content.
   * <p>
   * If the element or attribute has a pattern, it must be combined with
   * any global pattern.
   * If the element or attribute does not have a pattern, the global
   * pattern is simply used.
   */
  private void setLocalInternalExternalRules(Node node)
  {
    Rule rule = m_ruleSet.getRule(node);
    Pattern patternExt = rule.getExternalPattern();
    Pattern patternInt = rule.getInlinePattern();

    globalPatternExt = m_ruleSet.getExternalPattern();
    globalPatternInt = m_ruleSet.getInlinePattern();
    
    if (patternExt != null) {
      m_ruleSet.setExternalPattern( 
        unionTwoPatterns(patternExt, globalPatternExt));
    }
    if(patternInt != null) {
      m_ruleSet.setInlinePattern(
        unionTwoPatterns(patternInt, globalPatternInt));
    }
    if(patternInt != null){
      inlineEquivText = rule.getEquivTextInlineRegexp();
      inlineDisplayText = rule.getDisplayTextInlineRegexp();
    } else if(globalPatternInt!=null && patternInt==null){ 
        inlineEquivText = m_ruleSet.getEquivText();
        inlineDisplayText = m_ruleSet.getDisplayText();
    }
    
    
  }
  
  /**
   * Resets the pattern used for determining internal or external content
   * to the global pattern.
   * <p>
   * Call this after the element in which an inline content has been found
   * is completed (that is, right after outputting translatable cntents).
   * It restores the patterns saved by {@link #setLocalInternalExternalRules(Node)}.
   */
  private void resetGlobalInternalExternalRules() 
  {
    m_ruleSet.setExternalPattern(globalPatternExt);
    m_ruleSet.setInlinePattern(globalPatternInt);
    inlineEquivText = null;
    inlineDisplayText = null;
  }

  /**
   * Makes a new pattern that consists of the union of two patterns.
   */
  private Pattern unionTwoPatterns(Pattern localPattern, Pattern globalPattern)
  {
    if (globalPattern == null ) {
      return localPattern;
    }

    String localPatternText = localPattern.pattern();
    String globalPatternText = globalPattern.pattern();
    return
      Pattern.compile(unionPatternText(localPatternText,globalPatternText), Pattern.DOTALL);
  }

  /**
   * Takes the text of two patterns and unions them.
   * To form a valid pattern, we need to put each one in parens
   * and join with (or).
   */
  private String unionPatternText(String localPatternText, 
    String globalPatternText)
  {
    StringBuffer sb = new StringBuffer();
    sb.append("((").append(localPatternText).append(")");
    sb.append("|(").append(globalPatternText).append("))");
    return sb.toString();
  }

  private void setInlineWithSubParagraph() {
    this.isInlineWithSubParagraph =true;
  }
  
  private void unsetInlineWithSubParapraph() {
    this.isInlineWithSubParagraph = false;
  }
  
    /**
   * Allows subclasses to create a subclass of TagGenerationContext.
   */
  @Override
  protected TagGenerationContext createTagGenerationContext(TagGenerationContext context) {
    return new XmlTagGenerationContext(context);
  }

  @Override
  protected void loadConfiguration(Configuration config) {
    debug = config.getBoolean("filter.extractor.debug", debug);
    if (debug) System.err.println("loading extractor config " + ConfigurationUtils.toString(config));
  }

  @Override
  protected void loadRules(Properties rules) {
    if (debug) System.err.println("loading XML rules " + rules);
    try {
      m_rules.loadRules(rules);
    }
    catch (ExtractorException ex) {
      throw new RuntimeException("incorrect XML rule setup", ex);
    }
  }


}
