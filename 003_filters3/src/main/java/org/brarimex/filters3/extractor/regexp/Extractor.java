/*
 * Extracts translatable text from plain text input using configured regular expression rules, and
 * writes the result as skeleton and translatable elements into a PseudoDom. extract reads the
 * whole input, then runRegexps applies the rule groups in a fixed order: property id and custom
 * header attributes, paragraph spans (with breaks, non-translatable blocks and containers), inline
 * formatting tags, subs inside tags, optional tag collapsing, and finally conversion to the
 * PseudoDom. The intermediate results are held in a nested list, where Chunk holds plain text and
 * ChunkList holds a translatable, an inline tag or a sub, depending on how deeply it is nested.
 * When a paragraph rule names a datatype, its span is handed to another extractor through
 * switchToExtractor, and the result is folded back into the same nested form. The tag and sub
 * counters are reset for each translatable, and the two quote-escaping flags are reset at the end
 * of each switchToExtractor call.
 */
package org.brarimex.filters3.extractor.regexp;

import com.org.json.JSONArray;
import com.org.json.JSONException;
import com.org.json.JSONObject;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.filters3.common.BaseExtractor;
import org.brarimex.filters3.common.ExtractorException;
import org.brarimex.filters3.common.TagGenerationContext;
import org.brarimex.filters3.pseudodom.DocumentElement;
import org.brarimex.filters3.pseudodom.PseudoDom;
import org.brarimex.filters3.pseudodom.Segmentable;
import org.brarimex.filters3.pseudodom.SkeletonElement;
import org.brarimex.filters3.pseudodom.SubGenerator;
import org.brarimex.filters3.pseudodom.TagGenerator;
import org.brarimex.foundation3.codec.HtmlCodec;
import org.brarimex.foundation3.xml.XmlUtils;

/**
 * Translatable and skeleton extractor using Java regexp.
 */
public class Extractor extends BaseExtractor {

	private static final Log LOGGER = LogFactory.getLog(Extractor.class);

	/**
	 * Joins the message of a failed strict parse into the warning issued before the forgiving
	 * retry.
	 */
	private static transient String EOL = System.getProperty("line.separator");

	/**
	 * Matches line-break tags in raw or entity-escaped form, such as "<br/>", "<BR >" or "&lt;br
	 * /&gt;"; setEquivText gives such tags a space as equivalent text and the type lb.
	 */
	private static final Pattern re_brTag = Pattern.compile("(<|&lt;)br\\s*/?(>|&gt;)", Pattern.CASE_INSENSITIVE);
	/**
	 * Matches a non-breaking space written as a named, decimal or hex entity, also when its
	 * ampersand is itself escaped, as in "&amp;nbsp;".
	 */
	private static final Pattern re_nbsp = Pattern.compile("&(amp;)?(nbsp|#160|#xA0);", Pattern.CASE_INSENSITIVE);
	/**
	 * Matches a whitespace run that contains at least one line break, optionally preceded by one
	 * space or tab, such as " \n\t\n"; setEquivText maps the whole run to a single "\n".
	 */
	private static final Pattern re_newlines = Pattern.compile("( |\t)?(\n|\r\n?)(\n|\r\n?| |\t)*", Pattern.CASE_INSENSITIVE);

	/**
	 * Splits AEM content on line markers: the first alternative takes text up to and including
	 * "<line>", the second takes "</line>" plus the text up to the next '<'. The text between
	 * consecutive matches is what validLineJSONObject and handleLineJSONObject treat as content.
	 */
	private static final Pattern linePattern = Pattern.compile("([^<]*<line>)|(</line>[^<]*)", Pattern.CASE_INSENSITIVE);

	/**
	 * Plain text piece whose role depends on where it sits: skeleton at the top level, text inside
	 * a translatable, or tag text inside a tag.
	 */
	private static class Chunk {
		public String s;

		public Chunk(String s) {
			this.s = s;
		}

		public String toString() {
			return this.s;
		}
	}

	/**
	 * Nested container whose role follows from its depth: at the top level a translatable, inside
	 * a translatable an inline tag, inside a tag a sub, and inside a sub again a tag. The fields
	 * carry the attributes that the convert methods pass to PseudoDom, TagGenerator or
	 * SubGenerator for that role.
	 */
	private static class ChunkList extends ArrayList<Object> {
		private static final long serialVersionUID = 1L;
		/**
		 * Maximum length of a translatable, taken from the paragraph rule or from its maxlen
		 * regexps; zero when never set.
		 */
		public int maxlen;
		public String datatype;
		public String extype;
		/**
		 * Inline type handed to TagGenerator for tags, or the type of a translatable or sub;
		 * setEquivText overwrites it with lb, nbsp or entity for the tags it recognizes.
		 */
		public String type = "unknown";
		public Map<String, String> customParaAttrs;
		/**
		 * Tag type handed to TagGenerator; collapseTags merges only tags whose type
		 * isPlaceHolderTagType accepts, and this default is one of them.
		 */
		public int tmxTagType = 4;
		public int externalMatchingCount; // initial value: 0 (unknown
		// matching)
		public int internalMatchingCount; // initial value: 0(unknownmatching)
		public int position = -1; // initial value used by TagGenerator
		public String equivText;
		public String displayText;
		/**
		 * Copied from the embedded extractor's PseudoDom and passed to setEncodeEntitiesInTarget
		 * for the translatable.
		 */
		public boolean encodeEntitiesInTarget;

		public ChunkList() {
			// empty
		}

		public ChunkList(String s) {
			this.add(new Chunk(s));
		}

		public ChunkList(String s, String datatype, String extype, String type, int maxlen,
				Map<String, String> customParaAttrs) {
			this.add(new Chunk(s));
			this.datatype = datatype;
			this.extype = extype;
			this.type = type;
			this.maxlen = maxlen;
			this.customParaAttrs = customParaAttrs;
		}

		/**
		 * Merges extra custom attributes into this list's map. When the list has no map yet, it
		 * adopts the given map object itself rather than a copy, so later merges write into that
		 * same map. A null argument is ignored.
		 */
		public void addCustomParaAttrs(Map<String, String> customAttrs) {
			if (customAttrs == null) {
				return;
			}
			if (this.customParaAttrs == null) {
				this.customParaAttrs = customAttrs;
			} else {
				this.customParaAttrs.putAll(customAttrs);
			}
		}
	}

	/**
	 * Span of translatable text found by a paragraph rule. start is the end of the prefix match
	 * and end is the start of the suffix match; both are used as substring bounds, with end
	 * exclusive. Sorted TreeSets of these spans drive the splitting of paragraphs.
	 */
	static class BreakPosition implements Comparable<Object> {
		int start, end;
		Rule rule;
		Map<String, String> customParaAttrs;
		int maxlen = 0;

		BreakPosition(int start, int end, Rule rule, Map<String, String> customParaAttrs, int maxlen) {
			this.start = start;
			this.end = end;
			this.rule = rule;
			this.customParaAttrs = customParaAttrs;
			this.maxlen = maxlen;
		}

		/**
		 * Identity is the span alone, as in compareTo; rule, attributes and maxlen are ignored, so
		 * a TreeSet keeps only the first position added for a given start and end.
		 */
		public boolean equals(Object obj) {
			if (obj == null) {
				return false;
			}
			if (!(obj instanceof BreakPosition)) {
				return false;
			}
			BreakPosition that = (BreakPosition) obj;
			return this.start == that.start && this.end == that.end;
		}

		/**
		 * Uses only start and end, like equals; for example, [5:12] hashes to 500000012.
		 */
		public int hashCode() {
			return this.start * 100000000 + this.end;
		}

		/**
		 * Orders by start, then by end, so iterating a TreeSet walks the spans from left to right;
		 * [3:9] sorts before [3:10], and both sort before [4:5].
		 */
		public int compareTo(Object obj) {
			BreakPosition that = (BreakPosition) obj;
			if (this.start == that.start) {
				return this.end - that.end;
			} else {
				return this.start - that.start;
			}
		}

		public String toString() {
			return new StringBuffer().append('[').append(this.start).append(':').append(this.end).append(']')
					.toString();
		}
	}

	/**
	 * Rule set filled by loadRules and read by every run*Regexps step and by the fix* helpers.
	 */
	private ExtractionRules rules;
	/**
	 * Per-translatable counter for the external matching numbers of tags. convertTranslatable
	 * resets it, and every tag increments it, including tags nested inside subs.
	 */
	private int xCounter;
	/**
	 * Per-translatable counter that numbers subs; it is reset together with xCounter.
	 */
	private int subCounter;
	/**
	 * Decodes entity tags in setEquivText.
	 */
	private HtmlCodec htmlCodec = new HtmlCodec();

	/**
	 * Set by removeEscapedQuoteCharacter when an open tag held a quote escaped with one backslash.
	 * switchToExtractor and addEscapedQuoteCharacter read it to restore the escapes, and it is
	 * cleared at the end of switchToExtractor.
	 */
	private boolean isQuoteEscaped = false;
	/**
	 * Works like isQuoteEscaped, for quotes escaped with three backslashes; when both flags are
	 * set, addEscapedQuoteCharacter restores the single-backslash form.
	 */
	private boolean isQuoteEscapedWithTripleEscapedCharacters = false;
	/**
	 * Matches an HTML opening tag that does not start a comment and does not end in "/>", "-->" or
	 * "=>"; for example, it matches <a href=\"x\"> but not <br/>.
	 */
	private Pattern patternHtmlOpenTag = Pattern.compile("<(?!\\!--)([^>]+)(?<!(/|--|=))>", Pattern.CASE_INSENSITIVE);

    /**
     * Creates a new instance of this class.
     */
    public Extractor() {
        // Counters start at zero here, and convertTranslatable resets them again for each
        // translatable.
        this.rules = new ExtractionRules();
        this.xCounter = 0;
        this.subCounter = 0;
    }

    /**
     * Extract translatables from input.
     * @throws ExtractorException
     *             whenever something goes wrong.
     */
    public void extract() throws ExtractorException {
		// Records the main format; convertSub falls back to it for subs that have no datatype.
		setMainFormat("regexp");
		// read full input as string
		Reader inputReader = readInput();
		String content = "";
		try {
			content = IOUtils.toString(inputReader);
		} catch (IOException ex) {
			throw new ExtractorException("Cannot read input", ex);
		} finally {
			IOUtils.closeQuietly(inputReader);
		}
		// Normalizes Windows line endings to "\n", so the paragraph rules, the newline pattern and
		// findLine see a single line-break form; a lone "\r" is left as it is.
		content = content.replace("\r\n", "\n");
		// run translatable extraction
		runRegexps(this.rules, content, getPseudoDom());
    }

	/**
	 * Runs all extraction regexps and saves the result into a PseudoDom
	 * structure.
	 * 
	 * @param rules
	 *            rules to be applied
	 * @param text
	 *            text on which to operate
	 * @param result
	 *            the result, a pseudo DOM
	 * @throws ExtractorException
	 *             if a rule consumes no input or extraction fails
	 */
	private void runRegexps(ExtractionRules rules, String text, PseudoDom result) throws ExtractorException {
		// first basic rules with immediate effect (no overlaps to watch out
		// for, single prefix/suffix match)
		runPropidRegexps(rules, text);
		// Header-level values (propid, custom header attributes and the use-TM flag) are written
		// straight to the PseudoDom header, before any chunks exist.
		runCustomHeaderAttributesRegexps(rules, text);
		setUseTmFlag(rules);
		// second translatables
		ArrayList<Object> chunks = new ArrayList<Object>();
		// Fills chunks with alternating skeleton Chunks and translatable ChunkLists; the later
		// steps only refine those ChunkLists in place.
		runParagraphRegexps(rules, text, chunks);
		// third inline tags
		runFormattingRegexps(rules, chunks);
		// fourth subs
		runSubRegexps(rules, chunks);
		// fifth, collapse adjacent inline tags if so configured
		if (rules.isCollapseTags()) {
			collapseTags(chunks);
		}
		// last, produce translatables + skeleton
		convertChunks(chunks, result);
	}

	/**
	 * Within each translatable, looks for a tag, an empty text chunk and another tag in a row, and
	 * folds the third into the first when both tag types are placeholder-like. After each merge
	 * the scan restarts, because removing two elements shifts the indices and may create a new
	 * mergeable triple. For example, [text, tagA, "", tagB, "", tagC] becomes [text, tagABC] after
	 * two merges. The merged tag keeps tagA's attributes, and the contents of the other tags are
	 * appended to it.
	 */
	private void collapseTags(ArrayList<Object> chunks) {
		int maxi = chunks.size();
		for (int i=0; i<maxi; i++) {
			Object chunk = chunks.get(i);
			if (chunk instanceof ChunkList) {
				ChunkList translatables = (ChunkList) chunk;
				boolean modified = true;
				while (modified) {
					modified = false;
					int maxj = translatables.size() - 2;
					for (int j=0; j<maxj; j++) {
						Object chunk1 = translatables.get(j);
						Object chunk2 = translatables.get(j+1);
						Object chunk3 = translatables.get(j+2);
						if (chunk1 instanceof ChunkList
						    && chunk2 instanceof Chunk
						         && chunk2.toString().length() == 0
						    && chunk3 instanceof ChunkList) {
							// Two tags separated only by an empty chunk:
							// merge them if both are placeholder-like.
							int tagtype1 = ((ChunkList)chunk1).tmxTagType;
							int tagtype3 = ((ChunkList)chunk3).tmxTagType;
							if (isPlaceHolderTagType(tagtype1)
							    && isPlaceHolderTagType(tagtype3)) {
								((ChunkList)chunk1).addAll((ChunkList)chunk3);
								translatables.remove(j+2);
								translatables.remove(j+1);
								modified = true;
								break;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Tag types that collapseTags accepts for merging; a tag of any other type, including one set
	 * by a sub-extractor, stays separate.
	 */
	private boolean isPlaceHolderTagType(int tagType) {
		return tagType == 4
		    || tagType == 5
		    || tagType == 8
		    || tagType == 3;
	}

	/**
	 * Top-level Chunks become skeleton and ChunkLists go through convertTranslatable, in document
	 * order, so the PseudoDom keeps the original sequence of the text.
	 */
	private void convertChunks(ArrayList<Object> chunks, PseudoDom result) {
		int max = chunks.size();
		for (int i=0; i<max; i++) {
			Object chunk = chunks.get(i);
			if (chunk instanceof Chunk) {
				result.addSkeleton(((Chunk)chunk).s);
			} else if (chunk instanceof ChunkList) {
				this.convertTranslatable((ChunkList)chunk, result);
			}
		}
	}

	/**
	 * Emits one translatable: text chunks become translatable text and each tag goes through
	 * convertTag, after which the translatable's attributes are set from the list. The counters
	 * restart here, so tag and sub numbering begins at 1 in every translatable. A translatable
	 * that fails isExtractableTranslatableOrSub is written out as skeleton instead.
	 */
	private void convertTranslatable(ChunkList chunks, PseudoDom result) {
		this.xCounter = this.subCounter = 0;
		if (!this.isExtractableTranslatableOrSub(chunks)) {
			this.convertTranslatableToSkeleton(chunks, result);
			return;
		}
		int max = chunks.size();
		for (int i=0; i<max; i++) {
			Object chunk = chunks.get(i);
			if (chunk instanceof Chunk) {
				result.addTranslatable(((Chunk)chunk).s);
			} else if (chunk instanceof ChunkList) {
				this.convertTag((ChunkList)chunk, result);
			}
		}
		// The attributes are set after the content has been added, so they apply to the
		// translatable just built.
		result.setTranslatableAttrs(chunks.datatype, chunks.extype, chunks.type);
		result.setTranslatableAttrs(chunks.maxlen);
		result.setTranslatableAttrs(chunks.customParaAttrs);
		result.setEncodeEntitiesInTarget(chunks.encodeEntitiesInTarget);
	}

	/**
	 * Wraps a tag's content between TagGenerator start and end markers. The external matching
	 * number comes from xCounter, not from the list's externalMatchingCount. Text chunks go inside
	 * as translatable text, and nested lists are treated as subs.
	 */
	private void convertTag(ChunkList chunks, PseudoDom result) {
		TagGenerator tg = new TagGenerator();
		tg.setTagType(chunks.tmxTagType);
		tg.setInlineType(chunks.type);
		tg.setExternalMatching(++this.xCounter);
		tg.setInternalMatching(chunks.internalMatchingCount);
		tg.setPosition(chunks.position);
		tg.setEquivText(chunks.equivText);
		tg.setDisplayText(chunks.displayText);
		result.addTranslatable(tg.getStart());
		int max = chunks.size();
		for (int i=0; i<max; i++) {
			Object chunk = chunks.get(i);
			if (chunk instanceof Chunk) {
				result.addTranslatable(((Chunk)chunk).s);
			} else if (chunk instanceof ChunkList) {
				this.convertSub((ChunkList)chunk, result);
			}
		}
		result.addTranslatable(tg.getEnd());
	}

	/**
	 * Emits a sub between SubGenerator markers, numbered with the next subCounter value; its text
	 * and nested tags go inside. A sub whose own text is blank or not extractable is flattened
	 * into plain tag text through convertSubToTag.
	 */
	private void convertSub(ChunkList chunks, PseudoDom result) {
		if (!this.isExtractableTranslatableOrSub(chunks)) {
			this.convertSubToTag(chunks, result);
			return;
		}
		// Subs created by runSubRegexp have no datatype, so they take the main format set in
		// extract.
		String datatype = StringUtils.defaultIfBlank(chunks.datatype, getMainFormat());
		SubGenerator sub = new SubGenerator(datatype, chunks.extype, chunks.type, ++this.subCounter, true, chunks.customParaAttrs);
		result.addTranslatable(sub.getStart());
		int max = chunks.size();
		for (int i=0; i<max; i++) {
			Object chunk = chunks.get(i);
			if (chunk instanceof Chunk) {
				result.addTranslatable(((Chunk)chunk).s);
			} else if (chunk instanceof ChunkList) {
				this.convertTag((ChunkList)chunk, result);
			}
		}
		result.addTranslatable(sub.getEnd());
	}

	/**
	 * Walks three levels (translatable, tag, sub) and writes the text and tag pieces out in their
	 * original order, so a translatable that is not extractable passes through with its tags in
	 * place.
	 */
	private void convertTranslatableToSkeleton(ChunkList chunks, PseudoDom result) {
		int max = chunks.size();
		for (int i=0; i<max; i++) {
			Object chunk = chunks.get(i);
			if (chunk instanceof Chunk) {
				result.addSkeleton(((Chunk)chunk).s);
			} else if (chunk instanceof ChunkList) {
				ChunkList tag = (ChunkList) chunk;
				int maxj = tag.size();
				for (int j=0; j<maxj; j++) {
					Object tagchunk = tag.get(j);
					if (tagchunk instanceof Chunk) {
						result.addSkeleton(((Chunk)tagchunk).s);
					} else if (tagchunk instanceof ChunkList) {
						ChunkList sub = (ChunkList) tagchunk;
						int maxk = sub.size();
						for (int k=0; k<maxk; k++){
							Object subchunk = sub.get(k);
							if (subchunk instanceof Chunk) {
								result.addTranslatable(((Chunk)subchunk).s);
							} else {
								ChunkList subSkeletons = (ChunkList) subchunk;
								int maxl = subSkeletons.size();
								for (int l=0; l<maxl; l++){
									Object subSkeleton = subSkeletons.get(l);
									result.addSkeleton(((Chunk)subSkeleton).s);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Flattens a sub into plain translatable text inside the enclosing tag, including the text of
	 * any tags nested in it, so neither a sub marker nor an inner tag marker is produced.
	 */
	private void convertSubToTag(ChunkList chunks, PseudoDom result) {
		int max = chunks.size();
		for (int i=0; i<max; i++) {
			Object chunk = chunks.get(i);
			if (chunk instanceof Chunk) {
				result.addTranslatable(((Chunk)chunk).s);
			} else if (chunk instanceof ChunkList) {
				ChunkList tag = (ChunkList)chunk;
				int maxj = tag.size();
				for (int j=0; j<maxj; j++) {
					Object tagchunk = tag.get(j);
					if (tagchunk instanceof Chunk) {
						result.addTranslatable(((Chunk)tagchunk).s);
					} else if (tagchunk instanceof ChunkList) {
						ChunkList sub = (ChunkList) tagchunk;
						int maxk = sub.size();
						for (int k=0; k<maxk; k++){
							Object subchunk = sub.get(k);
							result.addTranslatable(((Chunk)subchunk).s);
						}
					}
				}
			}
		}
	}

	/**
	 * Judges only the list's own text chunks and leaves tag text out, so a translatable made of
	 * tags and whitespace, such as ["", <b>, " "], counts as blank and is not extracted. Text that
	 * is not blank is then checked by the extraction support.
	 */
	private boolean isExtractableTranslatableOrSub(ChunkList chunks) {
		StringBuffer sb = new StringBuffer();
		int max = chunks.size();
		for (int i=0; i<max; i++) {
			Object chunk = chunks.get(i);
			if (chunk instanceof Chunk) {
				sb.append(((Chunk)chunk).s);
			}
		}
		String text = sb.toString();
		if (StringUtils.isBlank(text)) {
			return false;
		}

		return getExtractionSupport().isExtractable(text);
	}

	/**
	 * Tries each propid rule in order. For each prefix match it looks for the suffix after it, and
	 * the first non-blank text between them becomes the propid and ends the search. A prefix
	 * without a suffix, or with only blank text before the suffix, is skipped and the next prefix
	 * match is tried. When nothing qualifies, the propid is set to null.
	 */
	private void runPropidRegexps(ExtractionRules erules, String text) {
		String propid = null;
		ArrayList<Rule> rules = erules.getPropidRules();
		int max = rules.size();
		for (int i=0; i<max; i++) {
			Rule rule = rules.get(i);
			Matcher prefix = rule.getPrefixMatcher(text);
			for (int pos=0; prefix.find(pos); ) {
				pos = prefix.end();
				Matcher suffix = rule.getSuffixMatcher(text);
				// The suffix is searched from the end of the prefix, so the value never includes
				// prefix text.
				if (suffix.find(prefix.end())) {
					propid = text.substring(prefix.end(), suffix.start());
					if (StringUtils.isNotBlank(propid)) {
						getPseudoDom().getHeaderAttribute().setPropid(propid);
						return;
					}
					// else continue
				}
			}
		}
		getPseudoDom().getHeaderAttribute().setPropid(propid);
	}

	/**
	 * Each rule contributes at most one value, taken from its first prefix match and the next
	 * suffix. Blank values are dropped, and a later rule with the same name replaces an earlier
	 * one. The map is set on the header even when it is empty.
	 */
	private void runCustomHeaderAttributesRegexps(ExtractionRules erules, String text) {
		HashMap<String, String> values = new HashMap<String, String>();
		ArrayList<CustomAttributeRule> rules
		    = erules.getCustomHeaderAttributeRules();
		int max = rules.size();
		for (int i=0; i<max; i++) {
			CustomAttributeRule rule = rules.get(i);
			Matcher prefix = rule.getPrefixMatcher(text);
			if (prefix.find()) {
				Matcher suffix = rule.getSuffixMatcher(text);
				if (suffix.find(prefix.end())) {
					String value = text.substring(prefix.end(), suffix.start());
					if (StringUtils.isNotBlank(value)) {
						values.put(rule.getName(), value);
					}
				}
			}
		}
		getPseudoDom().getHeaderAttribute().setCustomAttributes(values);
	}

	/**
	 * Copies the use-TM flag from the rules into the header.
	 */
	private void setUseTmFlag(ExtractionRules erules) {
		getPseudoDom().getHeaderAttribute().setUseTm(erules.getUseTm());
	}

	/**
	 * Builds the sorted set of paragraph spans, then turns it into chunks. The order matters:
	 * paragraph rules claim spans first and overlaps are rejected, break rules split those spans,
	 * non-translatable blocks remove spans lying wholly inside them, and container rules add
	 * attributes to the spans they enclose. The final loop places skeleton before the first span,
	 * between spans and after the last span. With the text "abc[x]def" and one span [4:5], the
	 * chunks are "abc[", translatable "x" and "]def". With no spans, the whole text becomes one
	 * skeleton chunk.
	 */
	private void runParagraphRegexps(ExtractionRules erules, String text,
	        ArrayList<Object> chunks) throws ExtractorException {
		TreeSet<BreakPosition> positions = new TreeSet<BreakPosition>();
		ArrayList<Rule> rules = erules.getParagraphRules();
		int max = rules.size();
		for (int i=0; i<max; i++) {
			Rule rule = rules.get(i);
			this.runParagraphRegexp(rule, text, positions, true);
		}
		rules = erules.getParagraphBreakRules();
		max = rules.size();
		for (int i=0; i<max; i++) {
			Rule rule = rules.get(i);
			this.runParagraphBreakRegexp(rule, text, positions);
		}
		ArrayList<Rule> blockRules = erules.getNonTranslatableBlockRules();
		if (blockRules.size() > 0) {
			TreeSet<BreakPosition> nonTranslatableBlocks = new TreeSet<BreakPosition>();
			max = blockRules.size();
			for (int i=0; i<max; i++) {
				Rule rule = blockRules.get(i);
				this.runParagraphRegexp(rule, text, nonTranslatableBlocks, false);
			}
			removeOverlaps(positions, nonTranslatableBlocks);
		}
		ArrayList<Rule> containerRules = erules.getContainerBlockRules();
		if (containerRules.size() > 0) {
			TreeSet<BreakPosition> containers = new TreeSet<BreakPosition>();
			max = containerRules.size();
			for (int i=0; i<max; i++) {
				Rule rule = containerRules.get(i);
				this.runParagraphRegexp(rule, text, containers, false);
				this.processOverlaps(positions, containers, rule, text);
			}
		}
		BreakPosition previous = null;
		Iterator<BreakPosition> it = positions.iterator();
		while (it.hasNext()) {
			BreakPosition pos = it.next();
			// positions.first() is compared by span, so the leading skeleton is added only once,
			// before the first translatable.
			if (pos.equals(positions.first())) {
				String skeleton = text.substring(0, pos.start);
				chunks.add(new Chunk(skeleton));
			}
			if (previous != null) {
				// The text between the previous span's end and this span's start, including the
				// suffix and next prefix matches, stays skeleton.
				chunks.add(new Chunk(text.substring(previous.end, pos.start)));
			}
			String datatype = pos.rule.getDatatype();
			String type = pos.rule.getType();
			int maxlen = pos.maxlen;
			Map<String, String> customParaAttrs = pos.customParaAttrs;
			// Without a datatype the span is treated as plain text and adjusted by the plain-text
			// fix rules.
			if (StringUtils.isBlank(datatype)) {
				String subtext = fixPlainText(text.substring(pos.start, pos.end));
				chunks.add(new ChunkList(subtext, null, null, type, maxlen, customParaAttrs));
			}
			else {
				String subtext = text.substring(pos.start, pos.end);
				try {
					// With a datatype the span is parsed by another extractor, and its skeleton
					// and translatables are spliced into chunks in place of a single translatable.
					PseudoDom pdom = this.switchToExtractor(subtext, datatype);
					this.addExtractionResult(chunks, pdom, subtext, maxlen, customParaAttrs);
				} catch (ExtractorException ex) {
					// On failure the unparsed span becomes a single translatable without
					// attributes, and the warning reports the 1-based line where the span starts.
					chunks.add(new ChunkList(subtext));
					int line = this.findLine(text, pos.start);
					LOGGER.warn("Embedded HTML or JSP starting in line " + line + " could not be parsed", ex);
					speak("Embedded HTML or JSP starting in line " + line + " could not be parsed\n" + ex.toString());
				}
			}
			if (pos.equals(positions.last())) {
				String skeleton = text.substring(pos.end);
				chunks.add(new Chunk(skeleton));
			}
			previous = pos;
		}
		if (previous == null) {
			chunks.add(new Chunk(text));
		}
	}

	/**
	 * Collects spans for one rule. Each prefix match is paired with the first suffix match after
	 * it, and the text between them is added unless it overlaps an existing span. The next search
	 * starts at the start of the suffix, so a suffix can also serve as the following prefix. A
	 * prefix without a suffix is skipped by moving past it. Custom attributes and maxlen are read
	 * from the matched prefix text only.
	 */
	private void runParagraphRegexp(Rule rule, String text, TreeSet<BreakPosition> positions, boolean doWarn)
	        throws ExtractorException {
		Matcher prefix = rule.getPrefixMatcher(text);
		for (int pos=0; prefix.find(pos); ) {
			Matcher suffix = rule.getSuffixMatcher(text);
			if (suffix.find(prefix.end())) {
				// If the suffix begins where this search began, pos would not advance and the loop
				// would repeat forever, so the rule is rejected.
				if (suffix.start() == pos) {
					// matched suffix but eaten no input -- would loop forever
					String message = "rule consumed no input: " + rule;
					speak(message);
					LOGGER.error(message);
					throw new ExtractorException(message);
				}
				String prefixMatch = text.substring(prefix.start(), prefix.end());
				Map<String, String> customParaAttrs = this.runCustomTranslatableAttributesRegexps(rule, prefixMatch);
				int maxlen = this.runMaxlenRegexps(rule, prefixMatch);
				addNonOverlappingPosition(positions, new BreakPosition(prefix.end(), suffix.start(), rule, customParaAttrs, maxlen), doWarn);
				pos = suffix.start();
			}
			else {
				// matched prefix but no suffix: skip it
				pos = prefix.end();
			}
		}
	}

	/**
	 * Splits every existing span at each match of the break rule inside it and drops the break
	 * text; the pieces keep the original rule, attributes and maxlen. For example, span [10:30]
	 * with a break matching paragraph offsets 5 to 7 becomes [10:15] and [17:30]. Spans without a
	 * match are left as they are, and the pieces are added without the overlap check.
	 */
	private void runParagraphBreakRegexp(Rule rule, String text, TreeSet<BreakPosition> positions) {
		// detect breaks in paragraphs
		// make a copy of positions set so we can traverse it freely while
		// modifying the original:
		TreeSet<BreakPosition> copies = new TreeSet<BreakPosition>(positions);
		Iterator<BreakPosition> it = copies.iterator();
		while (it.hasNext()) {
			BreakPosition position = it.next();
			String paragraph = text.substring(position.start, position.end);
			Matcher prefix = rule.getPrefixMatcher(paragraph);
			int pos = 0;
			boolean found = false;
			while (prefix.find(pos)) {
				found = true;
				// note that we do not warn for breakpoints which fall
				// into other translatables
				int newStart = position.start + pos;
				int newEnd = position.start + prefix.start();
				positions.add(new BreakPosition(newStart, newEnd, position.rule, position.customParaAttrs, position.maxlen));
				pos = prefix.end();
			}
			if (found) {
				positions.add(new BreakPosition(position.start + pos, position.end, position.rule, position.customParaAttrs, position.maxlen));
				positions.remove(position);
			}
		}
	}

	/**
	 * Rejects the new span if it overlaps any existing one, so the span found first is kept. The
	 * test is inclusive, so spans that only touch, such as [0:5] and [5:9], count as overlapping.
	 * Every existing span is checked, which takes time linear in the size of the set.
	 */
	private void addNonOverlappingPosition(TreeSet<BreakPosition> positions, BreakPosition position, boolean doWarn) {
		Iterator<BreakPosition> it = positions.iterator();
		while (it.hasNext()) {
			BreakPosition pos = it.next();
			if (pos.start <= position.end && pos.end >= position.start) {
				if (doWarn) {
					String message =
					    "Warning: ignoring overlapping match at " + position.start + "/" + position.end
					        + ", already have " + pos.start + "/" + pos.end
					        + "\n Matched rule=" + pos.rule
					        + "\n Ignored rule=" + position.rule;
					speak(message);
					LOGGER.warn(message);
				}
				return;
			}
		}
		positions.add(position);
	}

	/**
	 * Removes spans lying wholly inside any non-translatable block; spans that overlap a block
	 * only partly are kept. The inner scan stops at the first span that starts after the block's
	 * end, which relies on the set being ordered by start.
	 */
	private void removeOverlaps(TreeSet<BreakPosition> positions,
	        TreeSet<BreakPosition> nonTranslatableBlocks) {
		Iterator<BreakPosition> it1 = nonTranslatableBlocks.iterator();
		while (it1.hasNext()) {
			BreakPosition block = it1.next();
			Iterator<BreakPosition> it2 = positions.iterator();
			while (it2.hasNext()) {
				BreakPosition pos = it2.next();
				if (block.start <= pos.start && pos.end <= block.end) {
					it2.remove();
				}
				else if (block.end < pos.start) {
					break;
				}
			}
		}
	}

	/**
	 * For each container span, runs the rule's custom attribute rules on the whole container text
	 * and merges the result into every paragraph span lying wholly inside it. Containers that
	 * yield no attributes are skipped. The containers set still holds the spans from earlier
	 * container rules, so each call also revisits those spans with the current rule's attribute
	 * rules.
	 */
	private void processOverlaps(TreeSet<BreakPosition> positions,
	        TreeSet<BreakPosition> containers, Rule rule, String text)
	        throws ExtractorException {
		Iterator<BreakPosition> it1 = containers.iterator();
		while (it1.hasNext()) {
			BreakPosition block = it1.next();
			String container = text.substring(block.start, block.end);
			Map<String, String> customAttrs = this.runCustomTranslatableAttributesRegexps(rule, container);
			if (MapUtils.isEmpty(customAttrs)) {
				continue;
			}
			Iterator<BreakPosition> it2 = positions.iterator();
			while (it2.hasNext()) {
				BreakPosition pos = it2.next();
				if (block.start <= pos.start && pos.end <= block.end) {
					addCustomAttributes(pos, customAttrs);
				}
				else if (block.end <= pos.start) {
					break;
				}
			}
		}
	}

	/**
	 * Creates the map on first use; a later value for the same name overwrites the earlier one.
	 */
	private void addCustomAttributes(BreakPosition pos, Map<String, String> customAttrs) {
		if (pos.customParaAttrs == null) {
			pos.customParaAttrs = new HashMap<String, String>();
		}
		pos.customParaAttrs.putAll(customAttrs);
	}

	/**
	 * Returns null when the rule has no attribute rules, and otherwise a map that may be empty.
	 * Each attribute rule takes the text between its first prefix match and the next suffix;
	 * unlike header values, blank values are kept. The value then goes through the rewrite list,
	 * where only the first pattern that matches the whole value applies. For example, the value
	 * "12px" with pattern "(\d+)px" and replacement "$1" becomes "12".
	 */
	private Map<String, String> runCustomTranslatableAttributesRegexps(Rule rule, String text) throws ExtractorException {
		List<CustomAttributeRule> rules = rule.getCustomAttributeRules();
		if (rules == null) {
			return null;
		}
		HashMap<String, String> result = new HashMap<String, String>();
		int max = rules.size();
		for (int i=0; i<max; i++) {
			CustomAttributeRule attrRule = rules.get(i);
			Matcher prefix = attrRule.getPrefixMatcher(text);
			if (prefix.find()) {
				Matcher suffix = attrRule.getSuffixMatcher(text);
				if (suffix.find(prefix.end())) {
					String value = text.substring(prefix.end(), suffix.start());

					List<CustomAttributeRule.RewriteRegexp> rewriteRegexps
					    = attrRule.getRewriteRegexps();
					for(Iterator<CustomAttributeRule.RewriteRegexp> it = rewriteRegexps.iterator(); it.hasNext();) {
						CustomAttributeRule.RewriteRegexp rewriteRegexp = it.next();
						Pattern rewriter = rewriteRegexp.getRewritePattern();
						String replacement = rewriteRegexp.getRewriteReplacement();
						Matcher rewriteMatcher = rewriter == null ? null : rewriter.matcher(value);
						if (rewriteMatcher != null && rewriteMatcher.matches()) {
							try {
								StringBuffer rewritten = new StringBuffer();
								// matches() has already consumed the whole value, so
								// appendReplacement yields just the replacement, with its group
								// references filled in; no appendTail is needed.
								rewriteMatcher.appendReplacement(rewritten, replacement);
								value = rewritten.toString();
							} catch (Throwable ex) {
								throw new ExtractorException("Error in custom attribute replacement `"
								        + replacement + "' for regexp `"
								        + rewriter + "' on value `"
								        + value + "'.", ex);
							}
							break;
						}
					}
					result.put(attrRule.getName(), value);
				}
			}
		}
		return result;
	}

	/**
	 * Starts from the rule's fixed maxlen and replaces it with the integer found between the
	 * maxlen prefix and suffix in the matched paragraph prefix; both patterns must be set. For
	 * example, the prefix maxlen=" and the suffix " applied to <p maxlen="40"> give 40.
	 * Non-numeric text keeps the rule's value.
	 */
	private int runMaxlenRegexps(Rule rule, String text) {
		int result = rule.getMaxlen();
		Pattern maxlenPrefix = rule.getMaxlenPrefix();
		Pattern maxlenSuffix = rule.getMaxlenSuffix();
		if (maxlenPrefix != null && maxlenSuffix != null) {
			Matcher prefix = maxlenPrefix.matcher(text);
			if (prefix.find()) {
				Matcher suffix = maxlenSuffix.matcher(text);
				if (suffix.find(prefix.end())) {
					try {
						result = Integer.parseInt(text.substring(prefix.end(), suffix.start()));
					} catch (NumberFormatException ex) {
						// keep the rule's maxlen
					}
				}
			}
		}
		return result;
	}

	/**
	 * Applies the formatting rules one after another, so each later rule sees the tags split out
	 * by earlier rules and searches only the remaining text chunks.
	 */
	private void runFormattingRegexps(ExtractionRules erules, ArrayList<Object> chunks) {
		ArrayList<Rule> rules = erules.getFormattingRules();
		int max = rules.size();
		for (int i=0; i<max; i++) {
			Rule rule = rules.get(i);
			this.runFormattingRegexp(rule, chunks);
		}
	}

	/**
	 * Turns every prefix match in a translatable's text chunks into an inline tag by splitting the
	 * chunk into text, tag and text. Moving j forward by two lands on the remaining text, so later
	 * matches in the same chunk are found on the next pass; for example, "a<b>c<i>d" becomes "a",
	 * <b>, "c", <i>, "d". Inside tags, the first text chunk of each sub is split the same way in a
	 * single pass. In XML attribute values the tag text is entity-encoded, while equivText is
	 * derived from the raw match.
	 */
	private void runFormattingRegexp(Rule rule, ArrayList<Object> chunks) {
		for (int i=0; i<chunks.size(); i++) {
			Object chunk = chunks.get(i);
			if (chunk instanceof ChunkList) {
				ChunkList translatable = (ChunkList) chunk;
				boolean isAttr = "XML-ATTR".equals(translatable.extype);
				for (int j=0; j<translatable.size(); ){
					Object chunk2 = translatable.get(j);
					if (chunk2 instanceof Chunk) {
						String s = ((Chunk)chunk2).s;
						Matcher prefix = rule.getPrefixMatcher(s);
						if (prefix.find()) {
							String start = s.substring(0, prefix.start());
							String tag = prefix.group();
							String end = s.substring(prefix.end());
							ChunkList taglist = new ChunkList(isAttr ? XmlUtils.encodeXmlEntitiesFull(tag) : tag);
							this.setEquivText(taglist, tag);
							this.setDisplayText(taglist, tag);
							translatable.remove(j);
							translatable.add(j, new Chunk(start));
							translatable.add(j+1, taglist);
							translatable.add(j+2, new Chunk(end));
							j += 2;
							continue;
						}
					} else if (chunk2 instanceof ChunkList) {
						ChunkList subTranslatable = (ChunkList) chunk2;
						for (int k=0; k<subTranslatable.size(); ){
							Object subItem = subTranslatable.get(k);
							if (subItem instanceof ChunkList) {
								ChunkList subChunkList = (ChunkList) subItem;
								
								// TagGenerator.SUB
								if (subChunkList.isEmpty()) {
									k++;
									continue;
								}
								
								// Only a sub whose first item is text is processed. The sub is
								// replaced by a new list that copies its attributes, and its first
								// chunk is split into text and tags.
								Object firstItem = subChunkList.get(0);
								
								if (firstItem instanceof Chunk) {
									Chunk subChunk = (Chunk) firstItem;
									String ss = subChunk.s;
									Matcher prefix = rule.getPrefixMatcher(ss);
									int pos = 0;
									if (prefix.find(pos)) {
										subTranslatable.remove(k);
										ChunkList tempList = new ChunkList();
										tempList.datatype = subChunkList.datatype;
										tempList.type = subChunkList.type;
										tempList.extype = subChunkList.extype;
										tempList.customParaAttrs = subChunkList.customParaAttrs;
										tempList.encodeEntitiesInTarget = subChunkList.encodeEntitiesInTarget;
										
										do {
											String start = ss.substring(pos, prefix.start());
											String tag = prefix.group();
											ChunkList taglist = new ChunkList(isAttr ? XmlUtils.encodeXmlEntitiesFull(tag) : tag);
											this.setEquivText(taglist, tag);
											this.setDisplayText(taglist, tag);
											tempList.add(new Chunk(start));
											tempList.add(taglist);
											pos = prefix.end();
										} 
										while (prefix.find(pos));
										
										// Keeps the text after the last match; an empty tail is
										// not added, unlike the top-level split, which always adds
										// the end chunk.
										if (pos < ss.length()) {
											tempList.add(new Chunk(ss.substring(pos)));
										}
										
										// The new list takes the old sub's position, and k++ then
										// moves past it.
										subTranslatable.add(k, tempList);
									}
								}
							}
							k++;
						}
					}
					
					j++;
				}
			}
		}
	}

	/**
	 * Applies the sub rules one after another, each one over all tags of all translatables.
	 */
	private void runSubRegexps(ExtractionRules erules, ArrayList<Object> chunks) {
		ArrayList<Rule> rules = erules.getSubRules();
		int max = rules.size();
		for (int i=0; i<max; i++) {
			Rule rule = rules.get(i);
			this.runSubRegexp(rule, chunks);
		}
	}

	/**
	 * Inside each tag's text chunks, finds a prefix and the first suffix after it, and moves the
	 * text between them into a new sub list. The prefix stays in the preceding chunk and the
	 * suffix in the following one. For example, tag text <img alt="Hi"> with prefix alt=" and
	 * suffix " becomes <img alt=", sub Hi, and ">. Advancing k by two continues on the trailing
	 * chunk, so further subs in the same tag are found. The new sub carries no datatype.
	 */
	private void runSubRegexp(Rule rule, ArrayList<Object> chunks) {
		for (int i=0; i<chunks.size(); i++) {
			Object chunk1 = chunks.get(i);
			if (chunk1 instanceof ChunkList) {
				ChunkList translatable = (ChunkList) chunk1;
				for (int j=0; j<translatable.size(); j++){
					Object chunk2 = translatable.get(j);
					if (chunk2 instanceof ChunkList) {
						ChunkList tag = (ChunkList) chunk2;
						for (int k=0; k<tag.size(); ){
							Object chunk3 = tag.get(k);
							if (chunk3 instanceof Chunk) {
								String s = ((Chunk)chunk3).s;
								Matcher prefix = rule.getPrefixMatcher(s);
								if (prefix.find()) {
									String rest = s.substring(prefix.end());
									Matcher suffix = rule.getSuffixMatcher(rest);
									if (suffix.find()) {
										String start = s.substring(0, prefix.end());
										String sub = rest.substring(0, suffix.start());
										String end = rest.substring(suffix.start());
										tag.remove(k);
										tag.add(k, new Chunk(start));
										tag.add(k+1, new ChunkList(sub));
										tag.add(k+2, new Chunk(end));
										k += 2;
										continue;
									}
								}
							}
							k++;
						}
					}
				}
			}
		}
	}

	private int findLine(String text, int endIndex) {
		int line = 1;
		for (int idx = 0; idx < endIndex; idx++) {
			idx = text.indexOf('\n', idx);
			if (idx == -1 || idx >= endIndex) {
				break;
			}
			line++;
		}
		return line;
	}

	/**
	 * Applies the fix rules in order with String.replaceAll, so search strings are regular
	 * expressions, replacements may use group references, and each rule sees the output of the
	 * previous one.
	 */
	private String fixExtractableText(String text, ArrayList<FixRule> rules) {
		int max = rules.size();
		for (int i=0; i<max; i++) {
			FixRule rule = rules.get(i);
			String search = rule.getSearch();
			String replace = rule.getReplace();
			text = text.replaceAll(search, replace);
		}
		return text;
	}

	/**
	 * Fix rules for html-embedded spans, applied before entities are decoded.
	 */
	private String fixEmbeddedText(String text) {
		return this.fixExtractableText(text, this.rules.getParagraphFixEmbeddedRules());
	}

	/**
	 * Fix rules for every datatype other than html-embedded, applied before the quote-escape
	 * handling.
	 */
	private String fixIncludedText(String text) {
		return this.fixExtractableText(text, this.rules.getParagraphFixIncludedRules());
	}

	/**
	 * Fix rules for spans that have no datatype.
	 */
	private String fixPlainText(String text) {
		return this.fixExtractableText(text, this.rules.getParagraphFixPlainTextRules());
	}

	/**
	 * Re-encodes XML entities in skeleton text and in the plain strings of translatables,
	 * mirroring the decoding done in switchToExtractor, so the output fits back into the
	 * entity-encoded host text. Tag marker objects in the content are left alone.
	 */
	private void encodeEmbeddedExtractionResult(PseudoDom pdom) {
		Iterator<DocumentElement> it = pdom.iterator();
		while (it.hasNext()) {
			DocumentElement element = it.next();
			if (element instanceof SkeletonElement) {
				SkeletonElement skeleton = (SkeletonElement) element;
				skeleton.setSkeleton(XmlUtils.encodeXmlEntities(skeleton.getSkeleton()));
			} else if (element instanceof Segmentable) {
				Segmentable trans = (Segmentable) element;
				ArrayList<Object> content = trans.getContent();
				int max = content.size();
				for (int i = 0; i < max; i++) {
					Object obj = content.get(i);
					if (obj instanceof String) {
						String text = (String) obj;
						content.set(i, XmlUtils.encodeXmlEntities(text));
					}
				}
			}
		}
	}

	private void encodeIncludedExtractionResult(PseudoDom pdom) {}

	/**
	 * Converts the embedded extractor's elements back into the nested chunk form. Skeleton becomes
	 * a Chunk, and each translatable becomes a ChunkList whose tags and subs are rebuilt from the
	 * start and end marker objects in its content. current tracks where text is added, and
	 * currentTag tracks the tag a sub belongs to. Every translatable gets the paragraph's maxlen
	 * and custom attributes, plus its own attributes.
	 */
	private void addExtractionResult(ArrayList<Object> chunks, PseudoDom pdom,
	        String originalText, int maxlen, Map<String, String> customParaAttrs) {
		Iterator<DocumentElement> it = pdom.iterator();
		while (it.hasNext()) {
			DocumentElement element = it.next();
			if (element instanceof SkeletonElement) {
				SkeletonElement skeleton = (SkeletonElement) element;
				chunks.add(new Chunk(skeleton.getSkeleton()));
			}
			else if (element instanceof Segmentable) {
				Segmentable trans = (Segmentable) element;
				ChunkList translatable = new ChunkList();
				// Datatype, extype, type, maxlen, customParaAttrs.
				translatable.datatype = trans.getDatatype();
				translatable.extype = trans.getExtype();
				translatable.type = trans.getType();
				translatable.maxlen = maxlen;
				translatable.customParaAttrs = customParaAttrs;
				translatable.encodeEntitiesInTarget = pdom.isEncodeEntitiesInTarget();
				// The paragraph map is merged in place with this translatable's attributes, so a
				// snapshot taken before the merge is used for later translatables and subs; one
				// segment's own attributes therefore do not carry over to the next.
				if (customParaAttrs != null) {
					Map<String, String> prevCustomParaAttrs = new HashMap<String, String>(customParaAttrs);
					translatable.addCustomParaAttrs(trans.getCustomAttributes());
					customParaAttrs = new HashMap<String, String>(prevCustomParaAttrs);
				} else {
					translatable.addCustomParaAttrs(trans.getCustomAttributes());
				}
				ChunkList current = translatable;
				ChunkList currentTag = null;
				// The markers must be well nested: a sub start is added to currentTag, so it is
				// expected only after a tag start.
				for (Object stringOrTag : trans.getContent()) {
					if (stringOrTag instanceof String) {
						String text = (String) stringOrTag;
						current.add(new Chunk(text));
					} else if (stringOrTag instanceof TagGenerator.StartTag) {
						TagGenerator.StartTag startTag = (TagGenerator.StartTag) stringOrTag;
						currentTag = new ChunkList(); // TYPE_INLINE or TYPE_INCLUDE
						// TMX spec:
						currentTag.type = startTag.type;
						currentTag.tmxTagType = startTag.tmxTagType;
						currentTag.externalMatchingCount = startTag.externalMatchingCount;
						currentTag.internalMatchingCount = startTag.internalMatchingCount;
						currentTag.position = startTag.position;
						currentTag.equivText = startTag.equivText;
						currentTag.displayText = startTag.displayText;
						current.add(currentTag);
						current = currentTag;
					} else if (stringOrTag instanceof TagGenerator.EndTag) {
						current = translatable;
					} else if (stringOrTag instanceof SubGenerator.StartSubTag) {
						SubGenerator.StartSubTag subTag = (SubGenerator.StartSubTag) stringOrTag;
						current = new ChunkList(); // TYPE_SUB
						current.datatype = subTag.getDatatype();
						current.extype = subTag.getExtype();
						current.type = subTag.getType();
						if (customParaAttrs != null) {
							current.customParaAttrs
							    = new HashMap<String, String>(customParaAttrs);
						}
						currentTag.add(current);
					} else if (stringOrTag instanceof SubGenerator.EndSubTag) {
						current = currentTag;
					}
				}
				chunks.add(translatable);
			}
		}
	}

	/**
	 * Maps the rule's datatype to a sub-extractor format and prepares the text. html-embedded text
	 * is fixed and entity-decoded, then re-encoded afterwards. Other types use the included fix
	 * rules; when JavaScript extraction is off and escaped quotes were found in open tags, they
	 * are parsed with those escapes removed and get them back afterwards. aem goes through
	 * processAEMContent. Any extraction failure is retried with the forgiving HTML extractor,
	 * whose own failure propagates. Unknown datatypes throw.
	 */
	private PseudoDom switchToExtractor(String text, String datatype) throws ExtractorException {
		String format;
		boolean embedded = false;
		boolean aem = false;
		if ("html-embedded".equals(datatype)) {
			format = "html";
			embedded = true;
		}
		else if ("html-included".equals(datatype)) {
			format = "html";
			embedded = false;
		}
		else if ("jsp".equals(datatype)) {
			format = "jsp";
			embedded = false;
		}
		else if ("asp".equals(datatype)) {
			format = "asp";
			embedded = false;
		}
		else if ("json".equals(datatype)) {
			format = "json";
		} else if ("aem".equals(datatype)) {
			format = "xml";
			aem = true;
		}
		else {
			throw new ExtractorException(
			    "unexpected unknown dataformat `"
			        + datatype
			        + "', use html-embedded, html-included, jsp, asp, json");
		}
		if (embedded) {
			text = this.fixEmbeddedText(text);
			text = XmlUtils.decodeXmlEntities(text);
		} else {
			text = this.fixIncludedText(text);
			// Always run on non-embedded text because it also sets the quote flags, even when its
			// result is not used.
			String removeEscapedQuoteCharacterText = removeEscapedQuoteCharacter(text);
			if (!aem) {
				if (!rules.isExtractJavascript() && (isQuoteEscaped || isQuoteEscapedWithTripleEscapedCharacters)) {
					text = removeEscapedQuoteCharacterText;
				}
			}
		}
		PseudoDom result = null;
		try {
			if (aem) {
				result = processAEMContent(format, text);
			} else {
				result = super.switchExtractor(format, text, this.getConfiguration());
			}
		} catch (ExtractorException ex) {
			// fall back to forgiving HTML parsing
			this.warn("Strict HTML extraction failed, retrying forgiving HTML"
			        + EOL + ex.getMessage());
			// The retry uses the same prepared text and the fhtml format, whatever the original
			// format was.
			result = super.switchExtractor("fhtml", text, this.getConfiguration());
			this.warn("Forgiving parsing succeeded.");
		}
		if (embedded) {
			this.encodeEmbeddedExtractionResult(result);
		} else {
			if (!aem && !rules.isExtractJavascript() && (isQuoteEscaped || isQuoteEscapedWithTripleEscapedCharacters)) {
				addEscapedQuoteCharacter(result);
			}
			this.encodeIncludedExtractionResult(result);
		}
		if (result.isJSONEscapedSolidus()) {
			result.removeAdditionalSolidusInElements();
		}
		// The flags hold for one call only; clearing them keeps one span's escaping from affecting
		// the next.
		isQuoteEscaped = false;
		isQuoteEscapedWithTripleEscapedCharacters = false;
		return result;
	}

	/**
	 * Runs the HTML extractor on the given text with the same strict-then-forgiving retry as
	 * switchToExtractor, but without fix rules or entity handling.
	 */
	public PseudoDom processHtmlContent(String text) throws ExtractorException {
		String format = "html";
		PseudoDom result = null;
		try {
			result = super.switchExtractor(format, text, this.getConfiguration());
		} catch (ExtractorException ex) {
			// fall back to forgiving HTML parsing
			this.warn("Strict HTML extraction failed, retrying forgiving HTML"
					+ EOL + ex.getMessage());
			result = super.switchExtractor("fhtml", text, this.getConfiguration());
			this.warn("Forgiving parsing succeeded.");
		}
		return result;
	}

	/**
	 * Picks the extractor for aem content. When the text has line markers around valid JSON, each
	 * marked piece is run through the JSON extractor and its elements are copied: skeleton as
	 * text, the others as they are. Pieces with empty content are kept as they are. Otherwise the
	 * whole text goes to the JSON extractor if it parses as a JSON object or array, and to HTML if
	 * not. The format argument is always replaced.
	 */
	private PseudoDom processAEMContent(String format, String text) throws ExtractorException {
		PseudoDom result = null;
		if (validLineJSONObject(text)) {
			format = "json";
			PseudoDom lineOutput = new PseudoDom();
			handleLineJSONObject(text, lineOutput);
			List<DocumentElement> dom = lineOutput.getDom();
			result = new PseudoDom();
			for (DocumentElement ele : dom) {
				// Elements of type 2 are treated as translatables and elements of type 1 as
				// skeleton, matching the casts below.
				if (ele.elementType() == 2) {
					Segmentable segmentableEle = (Segmentable) ele;
					ArrayList<Object> list = segmentableEle.getContent();
					if (list.size() > 0) {
						String jsonText = String.valueOf(list.get(0));
						PseudoDom subPseudoDom = super.switchExtractor(format, jsonText, this.getConfiguration());
						List<DocumentElement> subDom = subPseudoDom.getDom();
						for (DocumentElement subEle : subDom) {
							if (subEle.elementType() == 1) {
								SkeletonElement skeletonEle = (SkeletonElement) subEle;
								result.addSkeleton(skeletonEle.getSkeleton());
							} else {
								result.addDocumentElement(subEle);
							}
						}
					} else {
						result.addDocumentElement(ele);
					}
				} else if (ele.elementType() == 1) {
					SkeletonElement skeletonEle = (SkeletonElement) ele;
					result.addSkeleton(skeletonEle.getSkeleton());
				} else {
					result.addDocumentElement(ele);
				}
			}
		} else {
			if (validJSONObject(text) || validJSONArray(text)) {
				format = "json";
			} else {
				format = "html";
			}
			result = super.switchExtractor(format, text, this.getConfiguration());
		}
		return result;
	}

	/**
	 * Rebuilds the text with backslash escapes removed before quotes inside HTML open tags; text
	 * outside those tags is copied unchanged. A quote after three backslashes loses all three, a
	 * quote after exactly one backslash loses that one, and each case sets its flag. Quotes among
	 * the first four characters of a tag are not examined. For example, <a href=\"x\"> becomes <a
	 * href="x"> and sets isQuoteEscaped.
	 */
	private String removeEscapedQuoteCharacter(String text) {
		int pos;
		StringBuffer stringBuffer = new StringBuffer();

		Matcher matcher = patternHtmlOpenTag.matcher(text);
		for (pos = 0; matcher.find(pos); pos = matcher.end()) {
			if (matcher.start() > pos) {
				stringBuffer.append(text.substring(pos, matcher.start()));
			}
			String groupText = matcher.group();
			StringBuffer subGroupText = new StringBuffer();
			char[] cArray = groupText.toCharArray();
			for (int i = 0; i < cArray.length; i++) {
				if (i > 3 && cArray[i] == '"') {
					if (cArray[i - 1] == '\\' && cArray[i - 2] == '\\' && cArray[i - 3] == '\\') {
						subGroupText.setLength(subGroupText.length() - 3);
						isQuoteEscapedWithTripleEscapedCharacters = true;
					} else if (cArray[i - 1] == '\\' && cArray[i - 2] != '\\') {
						subGroupText.setLength(subGroupText.length() - 1);
						isQuoteEscaped = true;
					}
					subGroupText.append(cArray[i]);
				} else {
					subGroupText.append(cArray[i]);
				}
			}
			stringBuffer.append(subGroupText);
		}
		if (pos < text.length()) {
			stringBuffer.append(text.substring(pos));
		}

		return stringBuffer.toString();
	}

	/**
	 * Reverses removeEscapedQuoteCharacter on the extraction result. In non-JSON translatables,
	 * every quote in text between a tag's start and end markers gets its backslash back. In
	 * skeleton elements, unless the result's format is JSON, every quote inside an HTML open tag
	 * does. One backslash is restored if isQuoteEscaped is set, otherwise three if the triple flag
	 * is set.
	 */
	private void addEscapedQuoteCharacter(PseudoDom pdom) {
		Iterator<DocumentElement> it = pdom.iterator();
		while (it.hasNext()) {
			DocumentElement element = it.next();
			// Translatables with a null datatype are left unchanged.
			if (element instanceof Segmentable
					&& (((Segmentable) element).getDatatype() != null
							&& !((Segmentable) element).getDatatype().equals("json"))) {
				Segmentable trans = (Segmentable) element;
				ArrayList<Object> newTransContent = new ArrayList<Object>();
				boolean isInsideOpenTag = false;
				for (Object stringOrTag : trans.getContent()) {
					if (stringOrTag instanceof TagGenerator.StartTag) {
						isInsideOpenTag = true;
					} else if (stringOrTag instanceof TagGenerator.EndTag) {
						isInsideOpenTag = false;
					} else if (stringOrTag instanceof String && isInsideOpenTag) {
						StringBuffer stringBuffer = new StringBuffer();
						for (char c : ((String) stringOrTag).toCharArray()){
							if (c == '"') {
								if (isQuoteEscaped) {
									stringBuffer.append('\\');
								} else if (isQuoteEscapedWithTripleEscapedCharacters) {
									stringBuffer.append("\\\\\\");
								}
							}
							stringBuffer.append(c);
						}
						stringOrTag = stringBuffer.toString();
					}
					newTransContent.add(stringOrTag);
				}
				trans.setContent(newTransContent);
			} else if (element instanceof SkeletonElement
					&& (pdom.getCurrentDataFormat() == null || !pdom.getCurrentDataFormat().equals("json"))) {
				SkeletonElement skeletonElement = (SkeletonElement) element;
				String text = skeletonElement.getSkeleton();
				int pos;
				StringBuffer stringBuffer = new StringBuffer();

				Matcher matcher = patternHtmlOpenTag.matcher(text);
				for (pos = 0; matcher.find(pos); pos = matcher.end()) {
					if (matcher.start() > pos) {
						stringBuffer.append(text.substring(pos, matcher.start()));
					}
					String groupText = matcher.group();
					StringBuffer subGroupText = new StringBuffer();
					char[] cArray = groupText.toCharArray();
					for (char c : cArray) {
						if (c == '"') {
							if (isQuoteEscaped) {
								subGroupText.append('\\');
							} else if (isQuoteEscapedWithTripleEscapedCharacters) {
								subGroupText.append("\\\\\\");
							}
						}
						subGroupText.append(c);
					}
					stringBuffer.append(subGroupText);
				}
				if (pos < text.length()) {
					stringBuffer.append(text.substring(pos));
				}

				skeletonElement.setSkeleton(stringBuffer.toString());
				element = skeletonElement;
			}
		}
	}

	/**
	 * Parses the whole text and reports only whether parsing threw a JSONException.
	 */
	private boolean validJSONObject(String content) {
		try {
			JSONObject.makeJSONObject(content);
		} catch (JSONException ex) {
			return false;
		}
		return true;
	}

	private boolean validJSONArray(String content) {
		try {
			JSONArray.makeJSONArray(content);
		} catch (JSONException ex) {
			return false;
		}
		return true;
	}

	/**
	 * Returns true as soon as any text before a line-marker match parses as a JSON object or
	 * array; text after the last match is not checked.
	 */
	private boolean validLineJSONObject(String content) {
		int pos;
		Matcher matcher = linePattern.matcher(content);
		boolean hasOnlyOneJSONObjectInLine = false;
		for (pos = 0; matcher.find(pos); pos = matcher.end()) {
			String jsonText = content.substring(pos, matcher.start());
			if (StringUtils.isNotEmpty(jsonText) && (validJSONObject(jsonText) || validJSONArray(jsonText))) {
				hasOnlyOneJSONObjectInLine = true;
				break;
			}
		}
		return hasOnlyOneJSONObjectInLine;
	}

	/**
	 * Splits the content at line-marker matches: the text before each match becomes a
	 * translatable, the marker match itself becomes skeleton, and any remaining text becomes a
	 * final translatable. Empty pieces are skipped, so adjacent markers produce only skeleton.
	 */
	private void handleLineJSONObject(String content, PseudoDom output) {
		int pos;
		Matcher matcher = linePattern.matcher(content);
		for (pos = 0; matcher.find(pos); pos = matcher.end()) {
			String str = content.substring(pos, matcher.start());
			if (StringUtils.isNotEmpty(str)) {
				output.addTranslatable(str);
			}
			output.addSkeleton(matcher.group());
		}
		if (pos < content.length()) {
			String str = content.substring(pos);
			if (StringUtils.isNotEmpty(str)) {
				output.addTranslatable(str);
			}
		}
	}

	/**
	 * Derives equivText and the inline type from the raw tag text, checking line breaks first,
	 * then non-breaking spaces, then whitespace runs, then entities; the first match wins. Other
	 * tags get no equivText and keep their current type.
	 */
	private void setEquivText(ChunkList taglist, String tag) {
		if (StringUtils.isEmpty(tag))
		{
			return;
		}

		if (re_brTag.matcher(tag).matches())
		{
			taglist.equivText = " ";
			taglist.type = "lb";
			return;
		}

		if (re_nbsp.matcher(tag).matches())
		{
			taglist.equivText = "\u00A0";
			taglist.type = "nbsp";
			return;
		}

		if (re_newlines.matcher(tag).matches())
		{
			taglist.equivText = "\n";
			taglist.type = "lb";
			return;
		}

		// Only HTML entities are handled below.
		if (tag.charAt(0) != '&')
		{
			return;
		}
		// Now perhaps it's an entity:
		char ch = 0xFFFF;
		// Double-encoded entities such as "&amp;eacute;" are decoded after the outer ampersand is
		// unwrapped. 0xFFFF marks "not decoded", which leaves the type unset.
		if (tag.matches("&amp;.+;"))
		{
			ch = htmlCodec.decodeEntity(tag.replace("&amp;", "&"));
		}
		else if (tag.matches("&.+;"))
		{
			ch = htmlCodec.decodeEntity(tag);
		}
		if (ch != 0xFFFF)
		{
			// The HTML entity has been decoded.
			taglist.type = "entity";
			// Decoded characters outside the XML character ranges, such as U+0001, get a space as
			// equivalent text instead.
			if (ch == '\t' || ch == '\n' || ch == '\r'
				|| (ch >= 0x20 && ch <= 0xD7FF)
				|| (ch >= 0xE000 && ch <= 0xFFFD))
			{
				taglist.equivText = String.valueOf(ch);
			}
			else
			{
				taglist.equivText = " ";
			}
			return;
		}
	}

	private void setDisplayText(ChunkList taglist, String tag) {
	}

	/**
	 * Supplies the regexp-specific tag generation context, built around the given one.
	 */
	protected TagGenerationContext createTagGenerationContext(TagGenerationContext context)
	{
		return new RegexpTagGenerationContext(context);
	}

	protected void loadConfiguration(Configuration config) {}

    /**
     * Parse extractor properties.
     * @param configRules
     *            extractor properties.
     */
    protected void loadRules(Properties configRules) {
		// Delegates parsing to the ExtractionRules instance created in the constructor, which
		// every extraction step reads.
		this.rules.loadRules(configRules);
	}

}
