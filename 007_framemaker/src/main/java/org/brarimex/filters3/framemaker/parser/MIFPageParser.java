package org.brarimex.filters3.framemaker.parser;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.brarimex.filters3.framemaker.parser.mifobjects.MIFGraphicObject;
import org.brarimex.filters3.framemaker.parser.mifobjects.MIFPage;
import org.brarimex.filters3.framemaker.parser.mifobjects.MIFTextLine;
import org.brarimex.filters3.framemaker.parser.mifobjects.MIFTextRect;
import org.brarimex.filters3.framemaker.util.MIFConstants;

/**
 * This class models the iteration of pages in a MIF File and starting of the
 * parsing and exporting the translatabale contents of a page
 * 
 * 
 */
public class MIFPageParser implements MIFConstants {

	private MIFTextFlowParser tfParser;
	private MIFTextLineParser tlParser;

	/**
	 * Constructs {@link MIFPageParser}
	 * 
	 * @param tfParser
	 *            Text Flow Parser
	 * @param tlParser
	 *            Text Line Parser
	 */
	public MIFPageParser(MIFTextFlowParser tfParser, MIFTextLineParser tlParser) {
		this.tfParser = tfParser;
		this.tlParser = tlParser;
	}

	/**
	 * Parses the contents of a list of {@link MIFPage}
	 * 
	 * @param pages
	 *            list of {@link MIFPage}
	 * @param frames
	 *            graphic objects of the frames, keyed by frame ID
	 * @throws Exception
	 *             {@link Exception}
	 */
	public void processTextFlows(List<MIFPage> pages,
			Map<String, List<MIFGraphicObject>> frames) throws Exception {

		Set<String> textRectids;
		if (pages != null) {
			// Insertion order is kept so text rect ids stay in page order.
			textRectids = new LinkedHashSet<String>();
			for (MIFPage page1 : pages) {
				List<MIFGraphicObject> textRectIds = page1.getTextRectIds();
				for (MIFGraphicObject textRectID : textRectIds) {
					// Every object from getTextRectIds is cast; any other type would throw
					// ClassCastException.
					MIFTextRect textRect = (MIFTextRect) textRectID;
					textRectids.add(textRect.getTextRectId());
				}
			}

			// All rect ids across all pages are collected first so every text flow sees the full
			// set.
			for (MIFPage page : pages) {
				List<MIFGraphicObject> graphicObjList = page.getSortedObjects();
				if (graphicObjList != null) {
					for (MIFGraphicObject graphicObj : graphicObjList) {
						if (graphicObj instanceof MIFTextLine) {
							// Text lines go to the line parser; every other object, including
							// frames, goes to the flow parser.
							tlParser.parseAndExtractTextLine(graphicObj);
							continue;
						} else {
							tfParser.parseAndExtractTextFlow(graphicObj,
									frames, textRectids);
						}
					}
				}
			}
		}
	}
}
