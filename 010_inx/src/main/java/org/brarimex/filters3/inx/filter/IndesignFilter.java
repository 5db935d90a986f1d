package org.brarimex.filters3.inx.filter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.extraction.ExtractionSupport;
import org.brarimex.filters3.extraction.ExtractionSupportFactory;
import org.brarimex.filters3.inx.config.INXConfig;
import org.brarimex.filters3.inx.model.TranslatableBlock;
import org.brarimex.filters3.inx.model.TranslatableDocument;
import org.brarimex.filters3.inx.model.TxlfTranslatableBlock;
import org.brarimex.filters3.inx.model.TxlfTranslatableDocument;
import org.brarimex.filters3.inx.util.FileUtil;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.XliffBuilder;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DefaultHandler2;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class IndesignFilter {
    private static final String DATATYPE = "inx";

    /**
     * Internal config wrapper.
     */
    private INXConfig filterConfig = new INXConfig();

    private static final String UT_ENDING = "/ph>";

    private static final String TYPE_LB = "ctype=\"lb\"";

    /**
     * Regex to match opening and closing <ph> tags
     */
    private static final String UT_TAG = "<ph.*?>|</ph>";

    /**
     * Regex to match complete <ph> </ph> - blocks
     */
    private static final String UT_Regex = "<ph.*?/ph>|<ph.*?/>";

    private static final String EMPTY = "";

    private static final String TEMP_INX = "tempInx";

    private static final String NO_LAYER_ID = "noLayerId";

    private static final String COVL = "covlReference";

    /**
     * Target language locale.
     */
    private Locale targetLocale;

    /**
     * Txlf builder for created translatable documents.
     */
    private TranslatableDocument _txlfBuilder;

    /**
     * Active translatable block.
     */
    private TranslatableBlock contentBuilder = null;

    /**
     * The InDesign stream that needs to be parsed
     */
    private InputStream INXFileStream = null;

    /**
     * The layers to skip parsing
     */
    private List<String> layersToSkip = null;

    /**
     * The layers that will be parsed
     */
    private List<String> visibleLayers = new ArrayList<String>();

    /**
     * The flag for translating hidden layers
     */
    private boolean doTranslateHiddenLayers = false;

    private ArrayList<String> txtToProcess = new ArrayList<String>();

    private ArrayList<String> excludeSegments = new ArrayList<String>();

    private String currentParagraphId = null;

    private ExtractionSupport numExtractionSupport = null;

    /**
     * Set the configuration for the filter.
     * 
     * @param config
     */
    public void setConfiguration(Configuration config) {
        filterConfig.setConfiguration(config);
    }

    /**
     * Sets the target locale.
     * 
     * @param targetLocale
     */
    public void setTargetLocale(Locale targetLocale) {
        this.targetLocale = targetLocale;
    }

    public void save(String fileName) {
        getTxlfBuilder().save(new File(fileName));
    }

    public void setINXFileStream(InputStream fileStream) {
        this.INXFileStream = fileStream;
    }

    public final static String getDataType() {
        return DATATYPE;
    }

    public XliffBuilder getTxlfBuilder() {
        if (!(_txlfBuilder instanceof TxlfTranslatableDocument))
            throw new RuntimeException(
                    "getTxlfBuilder: TxlfTranslatableDocument not instantiated");
        return ((TxlfTranslatableDocument) _txlfBuilder).getTxlfBuilder();
    }

    public void write(Locale srcLocale, String originalFilename,
            int paraPerPage) {
        // call new method passing null as the sklOutstream
        write(srcLocale, originalFilename, paraPerPage, null);
    }

    public void write(Locale srcLocale, String originalFilename,
            int paraPerPage, OutputStream sklOutstream) {
        // Process the configuration.
        String lyrs = filterConfig.getLayers();
        if (StringUtils.isNotBlank(lyrs)) {
            // Layer names to skip are pipe-separated in the config, e.g. "Notes|Draft" gives
            // ["Notes", "Draft"]; a blank value leaves layersToSkip null and skips nothing.
            layersToSkip = Arrays.asList(lyrs.split("\\|"));
        }
        doTranslateHiddenLayers = filterConfig.getTranslateHiddenLayers();
        // The builder must exist before phase one, because PhaseOneHandler.endDocument records
        // paragraph order on it.
        this._txlfBuilder = new TxlfTranslatableDocument(srcLocale,
                originalFilename, paraPerPage, filterConfig.getSystemConfig());
        if (this.targetLocale != null)
            this._txlfBuilder.setTargetLanguage(this.targetLocale);

        ExtractionSupportFactory extractionSupportFactory = new ExtractionSupportFactory();
        numExtractionSupport = extractionSupportFactory.getExtractionSupport(
                srcLocale, null, filterConfig.getSystemConfig());

        File tmpInputFile = null;
        File tmpSklOutputFile = null;

        try {

            // Step 1: Prep: create tempfile from INXFileStream

            // File.createTempFile: args=prefix,suffix; creates file to be read
            // and written
            tmpInputFile = File.createTempFile(TEMP_INX, null);
            // File.deleteOnExit: deletes tmp file when JVM terminates (normally
            // or abnormally)
            tmpInputFile.deleteOnExit();
            // Step 1a: Create the outstream
            OutputStream tmpInputStream = new FileOutputStream(tmpInputFile);
            // Step 1b: Move the contents of INXFileStream entity references
            // replaced by entity names
            FileUtil.replaceEntities(INXFileStream, tmpInputStream);
            // Step 1c: Close streams
            tmpInputStream.close();
            INXFileStream.close();

            // Step 2: Create the XMLReaders

            XMLReader xmlReader = XMLReaderFactory.createXMLReader();
            // External entities and DTDs are disabled, so parsing never fetches outside resources.
            xmlReader.setFeature(
                    "http://xml.org/sax/features/external-general-entities",
                    false);
            xmlReader.setFeature(
                    "http://xml.org/sax/features/external-parameter-entities",
                    false);
            xmlReader.setFeature(
                    "http://apache.org/xml/features/nonvalidating/load-external-dtd",
                    false);

            // Attach tmp as stream to read
            INXFileStream = new FileInputStream(tmpInputFile);

            // ---------- PHASE ONE ----------
            // Step 3: Do pass phase 1, to collect the ids of the text frames to process
            xmlReader.setContentHandler(new PhaseOneHandler());
            xmlReader.parse(new InputSource(INXFileStream));
            INXFileStream.close();

            // ---------- PHASE TWO ----------
            // Step 4: Attach tmp as stream to read again
            INXFileStream = new FileInputStream(tmpInputFile);

            // Create an outfile for the skl-format
            tmpSklOutputFile = File.createTempFile(TEMP_INX + ".skl", null);
            tmpSklOutputFile.deleteOnExit();

            // Write skl output if sklOutstream is not null
            PhaseTwoHandler handler2 = (sklOutstream != null) ? new PhaseTwoHandler(
                    tmpSklOutputFile) : new PhaseTwoHandler();

            // Step 5: Attach tmp to xmlReader, register handler2 as content &
            // lexical handler
            xmlReader.setContentHandler(handler2);
            // Registering the handler as lexical handler is required to receive startEntity and
            // CDATA callbacks.
            xmlReader.setProperty("http://xml.org/sax/properties/lexical-handler",
                    handler2);

            // Step 6: Parse INXFileStream (reads from tmp) with skl generation
            // into tmpSklOutput
            xmlReader.parse(new InputSource(INXFileStream));

            // Step 7, read generated skl file and replace entity names with
            // references if requested
            if (sklOutstream != null) {
                InputStream tmpSklStream = new FileInputStream(tmpSklOutputFile);
                FileUtil.restoreEntities(tmpSklStream, sklOutstream);
                tmpSklStream.close();
            }

            INXFileStream.close();

            // Do not write skl output here, but configure it in
            // PhaseTwoHandler()

        }

        catch (SAXException ex) {
            throw new RuntimeException(ex);
        }

        catch (IOException ex) {
            throw new RuntimeException(ex);
        } finally {
            // Step 8: Delete temp stuff
            if (null != tmpInputFile)
                tmpInputFile.delete();
            if (null != tmpSklOutputFile)
                tmpSklOutputFile.delete();
        }

    }

    /**
     * 
     * We need to know layer names before processing tags / txtf-objects In this
     * phase, we populate a list of
     * "visible layers", which are used in phase 2 to determine whether a given txtf should be processed
     * 
     **/
    class PhaseOneHandler extends DefaultHandler {

        /**
         * Inner-class necessary to keep track of ftxf, strp-ID:s AND their parent layers
         */
        class LayerIdPair {
            String layer;
            String id;

            LayerIdPair(String layerValue, String idValue) {
                this.layer = layerValue;
                this.id = idValue;
            }
        }

        private ArrayList<LayerIdPair> layerIdPairList = new ArrayList<LayerIdPair>();

        /**
         * Stores o_-ids from both nested and non-nested grops
         */
        private Stack<String> gropStack = new Stack<String>();

        /**
         * Once the document is done, add the ids of covl references and of txtfs
         * without a layer or on a rendered layer to our txtf-list
         **/
        public void endDocument() {

            Iterator<LayerIdPair> iter = layerIdPairList.iterator();
            while (iter.hasNext()) {
                LayerIdPair pair = iter.next();
                // covl.strp
                if (pair.layer.equals(COVL)) {
                    txtToProcess.add(pair.id);
                }
                else if (pair.layer.equals(NO_LAYER_ID)
                        || visibleLayers.contains(pair.layer)) {
                    txtToProcess.add(pair.id);
                    _txlfBuilder.addParagraphOrder(pair.id);
                }
            }
        }

        /**
         * Dispatches the elements needed for tracking layers and text frames.
         **/
        public void startElement(String namespaceURI, String localeName,
                String qName, Attributes attr) {
            if (qName != null) {
                // Step 1: Anything excluded?
                if (qName.equals("HLTs")) {
                    // add it excluded list...
                    handleHlts(attr);
                } else if (qName.equals("layr")) {
                    handleLayr(attr);
                } else if (qName.equals("grop")) {
                    handleGrop(attr);
                } else if (qName.equals("txtf")) {
                    handleTxtf(attr);
                } else if (qName.equals("covl")) {
                    // A covl strp is always processed, but it is not added to paragraph order.
                    handleCovl(attr);
                }
            }
        }

        /**
         * If element is end tag for grop:
         *  remove grop-id
         **/
        public void endElement(String uri, String localName, String qName) {
            if (qName != null && qName.equals("grop")) {
                terminateGrop();
            }
        }

        /**
         * Add sgIdentifier to excludeSegments array. Method is used in Process Two
         **/
        private void handleHlts(Attributes attr) {
            // Uses the id after removing the o_ prefix as the excluded id; a missing hddn or hsTx
            // attribute throws a NullPointerException.
            if ((attr.getValue("hddn")).equals("b_t")) {
                String id = (attr.getValue("hsTx")).replace("o_", "");
                excludeSegments.add(id);
            }
        }

        /**
         * 
         * Add layerId to visibleLayers array. Method is used in Process Two
         **/
        private void handleLayr(Attributes attr) {
            String pvis = attr.getValue("pvis");

            // Layers without a pvis attribute are never added to visibleLayers, so their frames
            // are skipped unless a grop or txtf assigns them no layer.
            if (pvis == null)
                return;
            // get the layer name in order to filter out unnecessary
            // layers
            String layerName = (attr.getValue("pnam")).replace("c_", "");

            // first check if this is in the filtered layer names
            if (layersToSkip != null && layersToSkip.contains(layerName))
                return;

            // by this point, we know this is either the visible
            // layer,
            // or not visible but should be translated
            // only insert the visible layers to be processed
            if ((pvis.contains("b_f") && doTranslateHiddenLayers)
                    || (pvis.contains("b_t"))) {
                String layerId = (attr.getValue("Self")).replace("rc_", "");
                visibleLayers.add(layerId);
            }
        }

        /**
         * 
         * If there is a pilr-value, add it to the list of grop-IDs. If there is no
         * pilr-value, add "noLayerId" value to list of grop-IDs
         * Method is used for tracking when inNestedGrop
         * 
         */
        private void handleGrop(Attributes attr) {
            String pilr = attr.getValue("pilr");

            // <grop> - does not have pilr attribute
            if (StringUtils.isEmpty(pilr)) {
                // this is necessary for tracking when inNestedGrop, and when
                // entering and exiting it
                gropStack.push(NO_LAYER_ID);
            } else {
                pilr = pilr.replace("o_", "");
                gropStack.push(pilr);
            }
        }

        /**
         * Pop from gropStack when exiting grop.
         * 
         */
        private void terminateGrop() {
            if (gropStack.size() == 0) {
                throw new RuntimeException(
                        "error in tracking element: grop");
            }
            gropStack.pop();
        }

        /**
         * If the txtf has an ftxf or strp id, add the id together with its
         * parent layer to the LayerIdPair-list
         */
        private void handleTxtf(Attributes attr) {
            String ftxfId = attr.getValue("ftxf");
            String strpId = attr.getValue("strp");

            if (ftxfId == null && strpId == null)
                return;
            String pilr = null;
            // If the innermost grop has a layer, use it; otherwise use the
            // txtf's own pilr, or noLayerId
            if ((!gropStack.empty()) && (!gropStack.peek().equals(NO_LAYER_ID))) {
                pilr = gropStack.peek();
            } else {
                pilr = attr.getValue("pilr");
                if (StringUtils.isEmpty(pilr))
                    pilr = NO_LAYER_ID;
                else
                    pilr = pilr.replace("o_", "");
            }
            if (ftxfId != null) {
                layerIdPairList.add(new LayerIdPair(pilr, ftxfId.replace(
                        "ro_", "")));
            }
            if (strpId != null) {
                layerIdPairList.add(new LayerIdPair(pilr, strpId.replace(
                        "ro_", "")));
            }
        }

        /**
         * If strp has a value, add it to the LayerIdPair-list with
         * "covlReference" as parent
         */
        private void handleCovl(Attributes attr) {
            String strp = attr.getValue("strp");
            if (StringUtils.isNotEmpty(strp)) {
                layerIdPairList.add(new LayerIdPair(COVL, strp.replace("ro_", "")));
            }
        }
    }

    /**
     * 
     * Writes the skeleton and extracts the translatable blocks
     */
    class PhaseTwoHandler extends DefaultHandler2 {
        public final static boolean IS_VALID = true;
        public final static boolean NOT_VALID = false;

        private FileOutputStream sklOutStream; // The file to which the skl will
                                               // be written

        private StringBuffer stagingBuffer = new StringBuffer();

        private Stack<Boolean> emptyTag = new Stack<Boolean>();

        private String currentEntity = null;

        private Stack<String> ancestorStack = new Stack<String>();

        private TranslatableBlock cfloBlock = null;

        private boolean insidePlaceable = false;

        // Translatable chunks wrapped to <txsr> segments with the same
        // <txsr.prst> should be wrapped around <[%...%]> tags.
        private String previousPrst = "none";

        // prst values of txsr elements to ignore, collected from the fmsl
        // attributes of cTny elements
        private ArrayList<String> ignoredTxsr = new ArrayList<String>();

        /**
         *  Constructor for files to be written
         */
        PhaseTwoHandler(File outputSklFile) throws FileNotFoundException {
            // Create the stream
            sklOutStream = new FileOutputStream(outputSklFile);
        }

        /**
         *  Constructor for files that should not be written
         */
        PhaseTwoHandler() throws FileNotFoundException {
            // Do not create the stream => handled in sklWrite()
            sklOutStream = null;
        }

        // Method that conditionally writes info to sklOutStream
        private void sklWrite(StringBuffer buffer) {
            if (sklOutStream == null)
                return;

            try {
                sklOutStream.write(buffer.toString().getBytes("UTF-8"));
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }

        /**
         * Each frame in emptyTag records whether the open element is still empty; opening a child
         * marks the parent non-empty and pushes a fresh "empty" frame for the child.
         */
        private void addEmptyTag() {
            // Whenever add empty tag, act as a tag is added and then a tag is popped
            // so modify last tag
            if (!emptyTag.isEmpty()) {
                emptyTag.pop();
                emptyTag.add(false);
            }

            // Whenever add empty tag, then an empty tag is added
            emptyTag.add(true);
        }

        private boolean getEmptyTag() {
            // Pops the frame of the element being closed; an empty stack is treated as empty.
            return emptyTag.isEmpty() ? true : emptyTag.pop();
        }

        private void setNonemptyTag() {
            if (emptyTag.isEmpty())
                return;
            emptyTag.pop();
            emptyTag.add(false);
        }

        private void resetStagingBuffer() {
            stagingBuffer = new StringBuffer();
        }

        public void startDocument() {
            stagingBuffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n");
        }

        public void endDocument() {
            sklWrite(stagingBuffer);
            sklWrite(new StringBuffer("\n"));

            // put the blocks back into paragraph order
            _txlfBuilder.rearrangeBlocks();

            // Close stream
            IOUtils.closeQuietly(sklOutStream);
        }

        /**
         * 
         * SKeLeton SAX writer
         * 
         */
        public void characters(char ch[], int offset, int len) {
            // After startEntity, the first characters callback carries the entity's expansion; the
            // entity reference is written in its place so the skeleton keeps it unexpanded.
            if (currentEntity != null) {
                stagingBuffer.append(currentEntity);
                currentEntity = null;
                setNonemptyTag();
                return;
            }
            String data = new String(ch, offset, len);
            // Whitespace-only text does not make an element non-empty, so formatting whitespace
            // can still collapse to a self-closing tag.
            if (!data.matches("[ \t\n\r]+"))
                setNonemptyTag();
            stagingBuffer.append(data);
        }

        public void endElement(String uri, String localName, String qName) {
            if (qName.equals("SPtv") && filterConfig.isTranslateVariables()) {
                exitSptv();
            } else if (qName.equals("pcnt")) {
                exitPcnt();
            } else if (qName.equals("txsr")) {
                exitTxsr();
            } else if (qName.equals("cflo")) {
                exitCflo();
            } else if (qName.equals("ctbl")) {
                exitCtbl();
            } else if (qName.equals("ccel")) {
                exitCcel();
            } else if (qName.equals("FNcl")) {
                exitFncl();
            } else if (qName.equals("Chng")) {
                exitChng();
            }
            // An element that received no characters, child elements, CDATA or PIs is collapsed
            // into a self-closing tag by rewriting the last ">" in the buffer, e.g. "<a x=\"1\">"
            // becomes "<a x=\"1\"/>". This is correct only because its start tag is the last thing
            // appended.
            if (getEmptyTag()) {
                // When the buffer was already flushed (for example by an exit handler), the start
                // tag is gone, so an explicit end tag is written.
                if (stagingBuffer.length() == 0)
                    stagingBuffer.append("</" + qName + ">");
                else {
                    int i = stagingBuffer.lastIndexOf(">");
                    if (i != -1)
                        stagingBuffer.replace(i, i + 1, "/>");
                }
            }

            // For non-empty tags, add end element to stagingBuffer
            else
                stagingBuffer.append("</" + qName + ">");
        }

        public void startElement(String namespaceURI, String localName,
                String qName, Attributes attr) {
            // Hook up adding empty tag

            addEmptyTag();
            if (qName.equals("docu")) {
                stagingBuffer.append("\n");
            }
            stagingBuffer.append("<" + qName);
            if (attr != null) {
                if (qName.equals("psty")
                        && filterConfig.isTranslateTopic() == true) {
                    attr = handlePsty(attr);
                }
                if (qName.equals("cTOC") && filterConfig.isTranslateTOC()) {
                    attr = handleCtoc(attr);
                }
                if (qName.equals("cOpt") && filterConfig.isTranslateTopic()) {
                    attr = handleCopt(attr);
                }
                if (qName.equals("cTpc") && filterConfig.isTranslateTopic()) {
                    attr = handleCtpc(attr);
                }

                for (int i = 0; i < attr.getLength(); i++) {
                    String aName = (attr.getLocalName(i) != null) ? attr.getLocalName(i)
                            : attr.getQName(i);
                    stagingBuffer.append(" ").append(aName).append("=\"")
                            .append(attr.getValue(i)).append("\"");
                }
            }
            stagingBuffer.append(">");

            // Dispatch to handle* methods

            if (qName.equals("SPtv") && filterConfig.isTranslateVariables()) {
                handleSptv();
            } else if (qName.equals("pcnt")) {
                handlePcnt();
            } else if (qName.equals("cflo")) {
                handleCflo(attr);
            } else if (qName.equals("txsr")) {
                handleTxsr(attr);
            } else if (qName.equals("ctbl")) {
                handleCtbl();
            } else if (qName.equals("ccel")) {
                handleCcel();
            } else if (qName.equals("FNcl")) {
                handleFncl();
            } else if (qName.equals("cTny") && !filterConfig.isTranslateTOC()) {
                handleCtny(attr);
            } else if (qName.equals("Chng")) {
                handleChng();
            }

        }

        // Method for cflo elements: marks the ones to be processed as cflo_v
        private void handleCflo(Attributes attr) {
            int selfIndex = attr.getIndex("Self");

            if (selfIndex != -1) {
                String selfValue = attr.getValue(selfIndex);
                if (excludeSegments.contains(selfValue.replace("rc_", ""))) {
                    ancestorStack.add("cflo");
                    return;
                } else {
                    // Exclusion is checked against the Self value without its rc_ prefix, as the
                    // excluded ids are stored; the process list holds ids with the rc_ prefix
                    // removed too.
                    selfValue = selfValue.replace("rc_", "");
                    if (txtToProcess.contains(selfValue)) {
                        ancestorStack.add("cflo_v");
                        currentParagraphId = selfValue;
                        return;
                    } else {
                        // If Self not in txtToProcess, we have a stcs value,
                        // referring to the paragraph id
                        // as the second value OF the split
                        int stcsIndex = attr.getIndex("stcs");
                        if (stcsIndex != -1) {
                            String stcsValue = attr.getValue(stcsIndex);
                            if (stcsValue.split("_o_").length >= 2) {
                                stcsValue = stcsValue.split("_o_")[1];
                                if (txtToProcess.contains(stcsValue)) {
                                    ancestorStack.add("cflo_v");
                                    currentParagraphId = stcsValue;
                                    return;
                                }
                            }
                        }
                    }
                }
            }
            // Push cflo with no visible content up
            ancestorStack.add("cflo");
            return;
        }

        // Method for ending cflo tag
        private void exitCflo() {
            // Every exit check assumes the SAX nesting matches the pushes; a mismatch signals a
            // tracking error and aborts the parse.
            if (!(ancestorStack.peek().startsWith("cflo"))) {
                throw new RuntimeException(
                        "Error in ancestorStack: top element should have been cflo");
            } else {
                sklWrite(stagingBuffer);
                resetStagingBuffer();
                insidePlaceable = false;
                cfloBlock = null;
                ancestorStack.pop();
            }
        }

        // In skeleton, we always add ctbl-tags regardless if they contain translatables or not. 
        // Therefore we should simply write whatever is in the stagingBuffer and call it a day...
        private void handleCtbl() {
            ancestorStack.add("ctbl");
            sklWrite(stagingBuffer);
            resetStagingBuffer();
            insidePlaceable = false;
            cfloBlock = null;
        }

        // Method for ending ctbl tag
        private void exitCtbl() {
            if (!(ancestorStack.peek().equals("ctbl"))) {
                throw new RuntimeException(
                        "Error in ancestorStack: top element should have been txsr");
            } else {
                ancestorStack.pop();
                sklWrite(stagingBuffer);
                resetStagingBuffer();
                insidePlaceable = false;
                cfloBlock = null;
            }

        }

        // Add ccel tag to stack, marked as visible inside a visible cflo
        private void handleCcel() {
            int size = ancestorStack.size();
            // A ccel counts as visible only when the element two levels down is cflo_v; this
            // assumes the ctbl frame pushed by handleCtbl sits between them.
            if ((size >= 2)
                    && ancestorStack.elementAt(size - 2).equals("cflo_v")) {
                ancestorStack.push("ccel_v");
            } else
                ancestorStack.push("ccel");
        }

        private void exitCcel() {
            if (!(ancestorStack.peek().startsWith("ccel"))) {
                throw new RuntimeException(
                        "Error in ancestorStack: top element should have been ccel");
            }

            sklWrite(stagingBuffer);
            resetStagingBuffer();
            insidePlaceable = false;
            cfloBlock = null;
            ancestorStack.pop();
        }

        // Add FNcl tag to stack, marked as visible directly inside a visible cflo
        private void handleFncl() {
            int size = ancestorStack.size();
            if ((size >= 1)
                    && ancestorStack.elementAt(size - 1).equals("cflo_v")) {
                // The block is flushed and closed on entry and exit of a visible footnote, so
                // footnote text forms separate blocks.
                ancestorStack.push("FNcl_v");
                sklWrite(stagingBuffer);
                resetStagingBuffer();
                insidePlaceable = false;
                cfloBlock = null;
            } else
                ancestorStack.push("FNcl");

        }

        private void exitFncl() {
            if (!(ancestorStack.peek().startsWith("FNcl"))) {
                throw new RuntimeException(
                        "Error in ancestorStack: top element should have been FNcl");
            }

            if (ancestorStack.peek().equals("FNcl_v")) {
                sklWrite(stagingBuffer);
                resetStagingBuffer();
                insidePlaceable = false;
                cfloBlock = null;
            }

            ancestorStack.pop();
        }

        // Add Chng tag to stack
        private void handleChng() {
            ancestorStack.add("Chng");
        }

        private void exitChng() {
            if (!(ancestorStack.peek().equals("Chng"))) {
                throw new RuntimeException(
                        "Error in ancestorStack: top element should have been Chng");
            }

            ancestorStack.pop();
        }

        // Method for handling txsr elements (indicating styled spans)
        private void handleTxsr(Attributes attr) {
            String prstValue = attr.getValue("prst");
            // If this is one of the ignored txsr-elements - ignore
            if (ignoredTxsr.contains(prstValue)) {
                ancestorStack.add("txsr");
                return;
            }

            // When we see a new <txsr prst= in cflo break the current translatable.
            if (prstValue != null && !prstValue.equals(previousPrst)) {
                previousPrst = prstValue;
                cfloBlock = null;
                insidePlaceable = false;
            }
            ancestorStack.add("txsr_v");
        }

        private void exitTxsr() {
            if (!(ancestorStack.peek().startsWith("txsr"))) {
                throw new RuntimeException(
                        "Error in ancestorStack: top element should have been txsr");
            } else {
                ancestorStack.pop();
            }

        }

        // Method for writing down pcnt-contents
        private void handlePcnt() {
            // Content pending before a pcnt is written to the skeleton, and also recorded as a
            // placeable while a block is open.
            if (insidePlaceable) {
                if (cfloBlock == null) {
                    throw new RuntimeException(
                            "Cannot add placeable content to null cfloBlock!");
                } else {
                    // TODO: Handle other subtags to pcnt here don't assume unknown placeable...
                    cfloBlock.updatePlaceable(stagingBuffer.toString(),
                            TranslatableBlock.PlacableType.UNKNOWN);
                    sklWrite(stagingBuffer);
                }
            } else {
                sklWrite(stagingBuffer);
            }
            resetStagingBuffer();
            ancestorStack.add("pcnt");
        }

        // Method for exiting pcnt-tag - This is where it is determined if it should be included or not
        private void exitPcnt() {
            if (!(ancestorStack.peek().equals("pcnt")))
                throw new RuntimeException(
                        "Error in ancestorStack: top element should have been pcnt");

            // If the content is a segment break char, break this block
            if (stagingBuffer.toString().startsWith("c_")
                    && stagingBuffer.toString().substring(2)
                            .matches(filterConfig.getSegmentBreakChars())) {
                cfloBlock = null;
                insidePlaceable = false;
            }

            // Content reaches block extraction only if a block is already open or the
            // number-extraction support calls the raw pcnt text extractable; otherwise the pcnt
            // frame is popped and its text stays in the staging buffer for the enclosing element
            // to write.
            if (cfloBlock != null || numExtractionSupport.isExtractable(stagingBuffer.toString())) {
                int size = ancestorStack.size();
                // Translatable text content can either be directly in cflo
                // or within a unique <txsr>
                if (size >= 3
                        && (ancestorStack.elementAt(size - 2).equals("txsr_v"))
                        && (ancestorStack.elementAt(size - 3).matches(
                                "cflo_v|ccel_v|FNcl_v") && (stagingBuffer
                                .toString().startsWith("c_")) && (stagingBuffer
                                .toString().substring(2).trim().length() != 0) && (!stagingBuffer
                                .toString().substring(2).trim()
                                .matches(filterConfig.getSegmentBreakChars()
                                        + "|"
                                        + filterConfig
                                                .getNonTranslatableChars())))) {

                    // Split the content by placeables or segment breaks
                    // If new segment. Break the cfloBlock
                    LinkedList<String> parts = splitContent(
                            (filterConfig.getSegmentBreakChars() + "|"
                                    + filterConfig.getNonTranslatableChars()),
                            stagingBuffer.toString());

                    // A leading "c_" (optionally followed by spaces) split off from the rest means
                    // the content began with a break or non-translatable match, so that prefix and
                    // the following piece go straight to the skeleton before any text is
                    // extracted.
                    if (parts.size() > 1 && parts.get(0).matches("c_ *")) {
                        if (parts.get(1).matches(
                                filterConfig.getSegmentBreakChars())) {

                            cfloBlock = null;
                            insidePlaceable = false;

                        } else {
                            if (insidePlaceable) {
                                cfloBlock.updatePlaceable(parts.get(0),
                                        TranslatableBlock.PlacableType.UNKNOWN);
                                cfloBlock.updatePlaceable(parts.get(1),
                                        TranslatableBlock.PlacableType.UNKNOWN);
                            }
                        }

                        // Write down pre-pcnt content
                        sklWrite(new StringBuffer(parts.remove()));
                        // Write down pcnt c_ tag
                        sklWrite(new StringBuffer(parts.remove()));
                    }

                    // cfloBlock will be null when the first translatable
                    // chunk follows a skeleton-written element, most
                    // commonly <sub> or <sup>
                    if (parts.size() > 0 && parts.get(0).startsWith("c_")) {
                        // A block is opened lazily: with no open block, text the extraction
                        // support rejects goes to the skeleton verbatim instead of starting a new
                        // translatable.
                        if (cfloBlock == null && !numExtractionSupport.isExtractable(parts.get(0).substring(2))) {
                            sklWrite(new StringBuffer(parts.remove()));
                        } else {
                            if (cfloBlock == null) {
                                cfloBlock = _txlfBuilder
                                        .createBlock(currentParagraphId);
                                insidePlaceable = true;
                            }
                            // Entity names were rewritten as amper...semi in step 1 of write; this
                            // turns them back into entity references inside the extracted text,
                            // e.g. "amperquotsemi" becomes "&quot;".
                            cfloBlock.addText(parts.remove().substring(2).replaceAll("amper(.+?)semi", "&$1;"));
                            // The skeleton keeps the c_ prefix and gets a [%id%] marker that merge
                            // uses to put the translated block back in place.
                            sklWrite(new StringBuffer(
                                    "c_[%" + cfloBlock.getBlockId()
                                            + "%]"));
                        }
                    }

                    // TODO: Is this correct? Could a piece of text
                    // follow immediately after a skeleton placeable?
                    for (String part : parts) {
                        // Any segment-break part closes the current block, so the text after it
                        // starts a new block and a new skeleton marker.
                        if (part.matches(filterConfig.getSegmentBreakChars())) {
                            cfloBlock = null;
                            insidePlaceable = false;
                            sklWrite(new StringBuffer(part));
                        } else if (part.startsWith("<?")
                                || part.matches(" +")
                                || part.matches(filterConfig
                                        .getNonTranslatableChars())) {
                            if (insidePlaceable == true) {
                                cfloBlock.updatePlaceable(part,
                                        TranslatableBlock.PlacableType.UNKNOWN);
                            }
                            sklWrite(new StringBuffer(part));
                        } else if (cfloBlock == null && !numExtractionSupport.isExtractable(part)) {
                            sklWrite(new StringBuffer(part));
                        } else {
                            if (cfloBlock == null) {
                                cfloBlock = _txlfBuilder
                                        .createBlock(currentParagraphId);
                                insidePlaceable = true;
                            }

                            cfloBlock.addText(part.replaceAll("amper(.+?)semi", "&$1;"));
                            sklWrite(new StringBuffer("[%"
                                    + cfloBlock.getBlockId() + "%]"));
                        }
                    }
                    // The staging buffer is cleared only when the content was split and written
                    // here; in other cases its contents stay for the enclosing element's writer.
                    resetStagingBuffer();
                }
                ancestorStack.pop();
            } else {
                ancestorStack.pop();
            }

        }

        private LinkedList<String> splitContent(String pattern, String content) {
            LinkedList<String> result = new LinkedList<String>();
            Matcher m = Pattern.compile(pattern).matcher(content);

            // Returns the text between matches and the matches themselves, in order, skipping
            // empty gaps. For example, with a pattern matching "|", the content "a|b" gives ["a",
            // "|", "b"].
            int last_match = 0;
            while (m.find()) {
                if (!content.substring(last_match, m.start()).equals(""))
                    result.add(content.substring(last_match, m.start()));
                result.add(m.group());
                last_match = m.end();
            }
            if (last_match < content.length()) {
                result.add(content.substring(last_match));
            }
            return result;
        }

        public void startCDATA() {
            stagingBuffer.append("<![CDATA[");
            int size = ancestorStack.size();
            // If pcnt has an sptv parent, CDATA-content will be
            // bundled
            // into placeables (nuke)
            if ((size >= 2) && (ancestorStack.elementAt(size - 1).equals("pcnt"))
                    && (ancestorStack.elementAt(size - 2).equals("SPtv"))) {
                sklWrite(stagingBuffer);
                resetStagingBuffer();
            }
            setNonemptyTag();
        }

        public void endCDATA() {
            int size = ancestorStack.size();
            if ((size >= 2) && (ancestorStack.elementAt(size - 1).equals("pcnt"))
                    && (ancestorStack.elementAt(size - 2).equals("SPtv"))
                    && (stagingBuffer.length() > 0)) {

                TranslatableBlock block = _txlfBuilder.createBlock();
                block.addText(stagingBuffer.toString().replaceAll("amper(.+?)semi", "&$1;"));
                resetStagingBuffer();
                stagingBuffer.append("[%" + block.getBlockId() + "%]");
            }
            stagingBuffer.append("]]>");
        }

        // Method for writing down SPtv-tags
        private void handleSptv() {
            ancestorStack.add("SPtv");
        }

        // Method for ending SPtv tag
        private void exitSptv() {
            if (!(ancestorStack.peek().equals("SPtv"))) {
                throw new RuntimeException(
                        "Error in ancestorStack: top element should have been SPtv");
            } else {
                ancestorStack.pop();
            }

        }

        // Method for handling 'cOpt'-elements
        private Attributes handleCopt(Attributes attr) {
            AttributesImpl result = new AttributesImpl(attr);
            for (int i = 0; i < attr.getLength(); i++) {
                String aName = (attr.getLocalName(i) != null) ? attr.getLocalName(i)
                        : attr.getQName(i);
                if (aName.equals("tlnm") && attr.getValue(i).startsWith("k_")) {
                    TranslatableBlock block = _txlfBuilder.createBlock();
                    block.addText(attr.getValue(i).replace("k_", ""));
                    result.setValue(i,
                            "k_[%" + block.getBlockId() + "%]");
                }
            }
            return result;
        }

        // Method for handling 'cTOC'-elements
        private Attributes handleCtoc(Attributes attr) {
            AttributesImpl result = new AttributesImpl(attr);
            for (int i = 0; i < attr.getLength(); i++) {
                String aName = (attr.getLocalName(i) != null) ? attr.getLocalName(i)
                        : attr.getQName(i);
                if (aName.equals("tlnm")
                        && attr.getValue(i).startsWith("c_")
                        && (attr.getValue(i).length() > 2)) {
                    TranslatableBlock block = _txlfBuilder.createBlock();
                    block.addText(attr.getValue(i).replace("c_", ""));
                    result.setValue(i,
                            "c_[%" + block.getBlockId() + "%]");
                }
            }
            return result;
        }

        // Method for handling 'cTny'-elements
        private void handleCtny(Attributes attr) {
            for (int i = 0; i < attr.getLength(); i++) {
                String aName = (attr.getLocalName(i) != null) ? attr.getLocalName(i)
                        : attr.getQName(i);
                if (aName.equals("fmsl")) {
                    ignoredTxsr.add(attr.getValue(i));
                }
            }
        }

        // Method for handling 'psty'-elements
        private Attributes handlePsty(Attributes attr) {
            AttributesImpl result = new AttributesImpl(attr);
            for (int i = 0; i < attr.getLength(); i++) {
                String aName = (attr.getLocalName(i) != null) ? attr.getLocalName(i)
                        : attr.getQName(i);
                // The bullet value listed here is left untranslated; every other bnne value
                // becomes a block.
                if (aName.equals("bnne") && !attr.getValue(i).equals("c_^#.^t")) {
                    contentBuilder = new TxlfTranslatableBlock();
                    contentBuilder.addText(attr.getValue(i).replace("c_", ""));
                    result.setValue(i,
                            "c_[%" + _txlfBuilder.getNextAvailableBlockId()
                                    + "%]");
                    createTranslatable();
                }
            }
            return result;
        }

        // Method for handling 'ctpc'-elements
        private Attributes handleCtpc(Attributes attr) {
            AttributesImpl result = new AttributesImpl(attr);
            for (int i = 0; i < attr.getLength(); i++) {
                String aName = (attr.getLocalName(i) != null) ? attr.getLocalName(i)
                        : attr.getQName(i);
                if (aName.equals("pnam") && attr.getValue(i).startsWith("c_")) {
                    TranslatableBlock block = _txlfBuilder.createBlock();
                    block.addText(attr.getValue(i).replace("c_", ""));
                    result.setValue(i,
                            "c_[%" + block.getBlockId() + "%]");
                }
            }
            return result;
        }

        public void processingInstruction(String target, String data) {
            stagingBuffer.append("<?" + target + " " + data + "?>");
            setNonemptyTag();
        }

        public void startEntity(String name) {
            currentEntity = "&" + name + ";";
        }
    }

    /**
     * 
     * Replaces the XML entities with the characters they stand for
     * 
     **/
    private String serialize(String fileData) {
        // get rid of any entities
        fileData = fileData.replace("&apos;", "'");
        fileData = fileData.replace("&lt;", "<");
        fileData = fileData.replace("&gt;", ">");
        fileData = fileData.replace("&quot;", "\"");
        fileData = fileData.replace("&amp;", "&");

        return fileData;
    }

    /**
     * Method that removes trailing ph-tags, and adds them as placeables.
     * If a ph.tag has ctype="lb", backslash gets added
     * 
     * @param content (String) - Content to clean up
     * @return TranslatableBlock
     */
    private TranslatableBlock removeTrailingTags(String content) {
        Pattern p = Pattern.compile(UT_Regex, Pattern.MULTILINE
                | Pattern.DOTALL);
        Matcher markMat = p.matcher(content);

        contentBuilder = new TxlfTranslatableBlock();

        int start = 0;
        while (markMat.find()) {
            // Only a match ending exactly at the content end counts as trailing: the text before
            // it is kept and the tag is dropped rather than turned into a placeable.
            if (content.substring(markMat.end()).equals("")) {
                // cut the trailing tags
                content = content.substring(start, markMat.start());
                // in case all there was was a tag, don't add text
                if (!content.equals(EMPTY))
                    contentBuilder.addText(content);
            } else {
                // if the content preceding the found tag is blank
                // don't add text
                if (!content.substring(start, markMat.start()).equals(EMPTY))
                    contentBuilder.addText(content.substring(start,
                            markMat.start()));

                String markUp = markMat.group();
                markUp = markUp.replaceAll(UT_TAG, EMPTY);

                try {
                    // Line breaks get a leading backslash, other tags
                    // become unknown placeables
                    if (markMat.group().contains(TYPE_LB)) {
                        // Line-break placeables get a leading backslash so they stay distinct from
                        // unknown placeables.
                        contentBuilder.addPlaceable("\\" + markUp,
                                TranslatableBlock.PlacableType.LINEBREAK);
                    } else {
                        contentBuilder.addPlaceable(markUp,
                                TranslatableBlock.PlacableType.UNKNOWN);
                    }
                } catch (Exception ex) {
                    // Fall back to an unknown placeable
                    contentBuilder.addUnknownPlaceable();
                }

            }
            start = markMat.end();
        }
        return contentBuilder;
    }

    /**
     * 
     * Prepares a new translatable
     * 
     **/
    private void createTranslatable() {

        // Clean up any trailing Tags first...
        String content = contentBuilder.getContent();
        if (content.endsWith(UT_ENDING)) {
            contentBuilder = removeTrailingTags(content);
        }

        contentBuilder.setParagraphId(currentParagraphId);
        _txlfBuilder.addBlock(contentBuilder);
        // A fresh block, tied to the same paragraph, is left ready for the next translatable.
        contentBuilder = new TxlfTranslatableBlock(currentParagraphId);
    }

}
