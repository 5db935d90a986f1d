/*
 * Turns a field's start, separator and end nodes into FIELD_START, FIELD_SEPARATOR and FIELD_END
 * word objects, each carrying an XliffFieldInfo with its part, movability and the collector's
 * object count at that moment. A FieldInfo per field travels through the stack shared with the
 * caller: the start handler pushes it, the separator handler peeks at it and the end handler pops
 * it, so a separator must follow its start. When both hyperlink settings are on, the quoted value
 * of the field code is also collected. It goes either straight into the collector's list or into
 * its own list in a separate out-of-bounds set, depending on the XLIFF flag, the version check and
 * where in the document the field sits.
 */
package org.brarimex.filters3.msoffice.word.fields;

import com.aspose.words.FieldEnd;
import com.aspose.words.FieldSeparator;
import com.aspose.words.FieldStart;
import com.aspose.words.Node;

import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.filters3.msoffice.common.FiltersVersion;
import org.brarimex.filters3.msoffice.word.DefaultOutBoundsWordObjects;
import org.brarimex.filters3.msoffice.word.Messages;
import org.brarimex.filters3.msoffice.word.PositionInfo;
import org.brarimex.filters3.msoffice.word.WordObject;
import org.brarimex.filters3.msoffice.word.WordObjects;
import org.brarimex.filters3.msoffice.word.WordObjectsCollector;
import org.brarimex.filters3.msoffice.word.XliffFieldInfo;

public class HyperlinkFieldHandler {

	private static final Log _logger = LogFactory.getLog(HyperlinkFieldHandler.class);

	/**
	 * Out-of-bounds set for hyperlink values; each collected value gets a fresh list of its own in
	 * here.
	 */
	private DefaultOutBoundsWordObjects _hyperlinkValueList;

	private FieldsHelper _fieldsHelper;

	/**
	 * Supplied by the caller and shared with it, so entries pushed here are visible to whoever
	 * else holds the stack.
	 */
	private Stack<FieldInfo> _fieldStack;

	/**
	 * False until setWritingXliff is called; it only affects where collectHyperlinkValue places a
	 * value.
	 */
	private boolean _writingXliff;

	private boolean _extractIndexMarkers;

	private boolean _translateIncludeTextFields;

	private boolean _extractHyperlinkValue;

	private WordObjectsCollector _wordObjectsCollector;

	private HyperlinkValueHandler _hyperlinkValueHandler;

	private boolean _extractHyperlink;

	/**
	 * Each of the four keys is read with getBoolean without a default, so a missing key makes the
	 * configuration throw instead of falling back to false.
	 */
	public HyperlinkFieldHandler(FieldsHelper fieldsHelper, Stack<FieldInfo> fieldStack,
			Configuration officeConfiguration, WordObjectsCollector wordObjectsCollector) {
		_fieldsHelper = fieldsHelper;
		_hyperlinkValueList = new DefaultOutBoundsWordObjects();
		_fieldStack = fieldStack;
		_extractIndexMarkers = officeConfiguration.getBoolean("word.extractIndexMarkers");
		_translateIncludeTextFields = officeConfiguration.getBoolean("word.translateIncludeTextFields");
		_extractHyperlink = officeConfiguration.getBoolean("word.translateHyperlinkText");
		_extractHyperlinkValue = officeConfiguration.getBoolean("word.translateHyperlinkValue");

		_wordObjectsCollector = wordObjectsCollector;
		_hyperlinkValueHandler = new HyperlinkValueHandler(officeConfiguration);
	}

	/**
	 * Returns true only when the quoted value is non-empty and the collector's extraction support
	 * accepts it; otherwise nothing is added. Inside footnotes, endnotes or structured document
	 * tags, or when not writing XLIFF under the version check, the value goes inline into the
	 * collector's list. Everywhere else it goes into a new out-of-bounds list.
	 */
	private boolean collectHyperlinkValue(String fieldValue) {
		HyperlinkValueHandler hyperlinkValueHandler = getHyperlinkValueHandler();
		String hyperlinkValueText = hyperlinkValueHandler.extractHyperlinkValue(fieldValue);
		WordObjectsCollector objectCollector = getWordObjectsCollector();
		if (StringUtils.isNotEmpty(hyperlinkValueText)
				&& objectCollector.getExtractionSupport().isExtractable(hyperlinkValueText)) {
			WordObject hyperlinkValueObject = WordObject
					.createWordObjectInstance(WordObject.WordObjectType.HYPERLINK_VALUE);
			hyperlinkValueObject.setHyperlinkValue(hyperlinkValueText);

			if ((!isWritingXliff() && FiltersVersion.isVersionUnderElevenFileAligning())
					|| objectCollector.isInFootnote()
					|| objectCollector.isStructuredDocumentTag()
					|| objectCollector.isInEndnote()) {

				// The position is the list size before the add, which is the index the object
				// takes once added: with 5 objects collected it gets 5.
				hyperlinkValueObject
						.setPositionInfo(new PositionInfo(objectCollector.getWordObjects().size()));
				objectCollector.addToWordObjects(hyperlinkValueObject);
			} else {

				DefaultOutBoundsWordObjects hyperlinkValueObjects = getHyperlinkValueObjects();
				// The list is created before the position is read, so the size minus one counts
				// the lists present at that moment: with three lists the position is 2.
				hyperlinkValueObjects.createOutBoundsList();

				hyperlinkValueObject.setPositionInfo(
						new PositionInfo(hyperlinkValueObjects.getWordObjectsLists().size() - 1));

				WordObjects hyperlinkValueObjectsList = hyperlinkValueObjects.getOutBoundsList();
				hyperlinkValueObjectsList.add(hyperlinkValueObject);
				hyperlinkValueObjectsList.setTranslatable(true);
			}

			return true;
		}
		return false;
	}

	private FieldsHelper getFieldsHelper() {
		return _fieldsHelper;
	}

	private Stack<FieldInfo> getFieldStack() {
		return _fieldStack;
	}

	private HyperlinkValueHandler getHyperlinkValueHandler() {
		return _hyperlinkValueHandler;
	}

	private WordObjectsCollector getWordObjectsCollector() {
		return _wordObjectsCollector;
	}

	private boolean isExtractHyperlink() {
		return _extractHyperlink;
	}

	private boolean isExtractHyperlinkValue() {
		return _extractHyperlinkValue;
	}

	private boolean isExtractIndexMarkers() {
		return _extractIndexMarkers;
	}

	/**
	 * Field type 68 is valid only when include-text translation is switched on; every other type
	 * is valid unless the helper reports it as invalid.
	 */
	private boolean isFieldValid(int fieldType) {
		if (fieldType == 68) {
			if (translateIncludeTextFields()) {
				return true;
			}
			return false;
		}
		return !getFieldsHelper().isInvalidField(fieldType);
	}

	private boolean isWritingXliff() {
		return _writingXliff;
	}

	/**
	 * Only type 88 can have content collection switched off, and only when hyperlink text
	 * translation is disabled; all other types collect their content.
	 */
	private void setCollectingRuns(FieldSeparator fieldSeparator, FieldInfo fieldInfo) {
		if (fieldSeparator.getFieldType() == 88 && !isExtractHyperlink()) {
			fieldInfo.setCollectContent(false);
		} else {
			fieldInfo.setCollectContent(true);
		}

	}

	private boolean translateIncludeTextFields() {
		return _translateIncludeTextFields;
	}

	/**
	 * Package-visible so the out-of-bounds hyperlink values gathered during collection can be read
	 * outside this class.
	 */
	DefaultOutBoundsWordObjects getHyperlinkValueObjects() {
		return _hyperlinkValueList;
	}

	/**
	 * Returns null inside a table of contents, or when the helper puts no nodes in the end
	 * collection. The FieldInfo pushed by the start handler is popped here, which closes the
	 * innermost open field.
	 */
	WordObject handleHyperlinkFieldEnd(FieldEnd fieldEnd) {
		int fieldType = fieldEnd.getFieldType();
		WordObjectsCollector wordObjectsCollector = getWordObjectsCollector();
		FieldsHelper fieldsHelper = getFieldsHelper();
		if (wordObjectsCollector.isInToc()) {
			return null;
		}
		// The flag is cleared before the helper runs, so it is off even when this method later
		// returns null for an empty collection.
		wordObjectsCollector.setInHyperlinkField(false);
		fieldsHelper.initializeParagraphsNodes(fieldEnd);

		Stack<FieldInfo> fieldStack = getFieldStack();
		boolean isIndexMarker = isExtractIndexMarkers() && fieldType == 4;
		boolean isValid = false;
		FieldInfo fieldInfo;

		// An end with no open entry on the stack gets a fresh, non-movable FieldInfo, and its
		// validity is judged from the type alone.
		if (fieldStack.isEmpty()) {
			fieldInfo = new FieldInfo();
			fieldInfo.setMovable(false);
			isValid = isFieldValid(fieldType);

		} else {
			fieldInfo = fieldStack.pop();
			isValid = fieldInfo.isValid();
		}

		fieldInfo.setFiledType(fieldType);
		// Content collection is switched back on, so text after the field is collected again.
		fieldInfo.setCollectContent(true);

		// When hyperlink text is not translated, the helper is told to treat the end as
		// non-translatable.
		boolean nonTranslatableFieldEnd = !isExtractHyperlink();
		Node lastFieldStartNode = fieldInfo.getLastFieldStartNode();
		List<Node> fieldEndCollection = new LinkedList<Node>();
		fieldsHelper.fillFieldEndCollection(fieldEnd, isValid, lastFieldStartNode,
				fieldEndCollection, fieldInfo, isIndexMarker, nonTranslatableFieldEnd);
		if (fieldEndCollection.isEmpty()) {
			return null;
		}

		if (_logger.isDebugEnabled()) {
			_logger.debug(String.format(Messages.getString("WordTranslatableObjectsCollector.0"), //$NON-NLS-1$
					fieldType));
		}

		XliffFieldInfo xliffFieldInfo = new XliffFieldInfo(fieldType);
		xliffFieldInfo.setFieldPart(XliffFieldInfo.FieldPart.END);
		xliffFieldInfo.setFieldPosition(wordObjectsCollector.getWordObjects().size());
		xliffFieldInfo.setMovable(fieldInfo.isMovable());
		// The end value comes from the helper based on the field type, not from the node's own
		// text.
		xliffFieldInfo.setFieldValue(fieldsHelper.getFieldEndValue(fieldEnd.getFieldType()));

		WordObject translatableObject = WordObject
				.createWordObjectInstance(WordObject.WordObjectType.FIELD_END);
		translatableObject.setFieldEnd(fieldEndCollection);
		translatableObject.setXliffFieldInfo(xliffFieldInfo);
		return translatableObject;
	}

	/**
	 * Throws when no start is open on the stack. The entry is only peeked, not popped, so the end
	 * handler still finds it. Invalid fields return null without the helper being called, and
	 * unlike start and end there is no table-of-contents check.
	 */
	WordObject handleHyperlinkFieldSeparator(FieldSeparator fieldSeparator) throws Exception {
		WordObjectsCollector wordObjectsCollector = getWordObjectsCollector();
		int fieldType = fieldSeparator.getFieldType();
		FieldsHelper fieldsHelper = getFieldsHelper();
		Stack<FieldInfo> fieldStack = getFieldStack();

		if (fieldStack.isEmpty()) {
			throw new RuntimeException(Messages.getString("WordTranslatableObjectsCollector.1")); //$NON-NLS-1$
		}

		FieldInfo fieldInfo = fieldStack.peek();

		// The type is taken from the separator before validity is checked, so the entry reflects
		// the separator's type.
		fieldInfo.setFiledType(fieldType);
		if (fieldInfo.isValid()) {
			fieldsHelper.initializeParagraphsNodes(fieldSeparator);
			// Decides whether the runs between separator and end are collected as translatable
			// content.
			setCollectingRuns(fieldSeparator, fieldInfo);
			Node lastFieldStartNode = fieldInfo.getLastFieldStartNode();
			List<Node> fieldSeparatorCollection = new LinkedList<Node>();
			fieldsHelper.fillFieldSeparatorCollection(fieldSeparator, lastFieldStartNode,
					fieldSeparatorCollection, fieldInfo);
			
			if (fieldSeparatorCollection.isEmpty()) {
				return null;
			}

			if (_logger.isDebugEnabled()) {
				_logger.debug(String.format(Messages.getString("WordTranslatableObjectsCollector.2"), //$NON-NLS-1$
						fieldType));
			}
			
			XliffFieldInfo xliffFieldInfo = new XliffFieldInfo(fieldType);
			xliffFieldInfo.setFieldPart(XliffFieldInfo.FieldPart.SEPARATOR);
			xliffFieldInfo.setFieldPosition(wordObjectsCollector.getWordObjects().size());
			xliffFieldInfo.setMovable(fieldInfo.isMovable());
			
			WordObject translatableObject = WordObject
					.createWordObjectInstance(WordObject.WordObjectType.FIELD_SEPARATOR);
			translatableObject.setFieldSeparator(fieldSeparatorCollection);
			translatableObject.setXliffFieldInfo(xliffFieldInfo);
			return translatableObject;
		}
		return null;
	}

	/**
	 * Returns null inside a table of contents without pushing anything, so the stack gets no entry
	 * for that field. Otherwise it marks the collector as inside a hyperlink field and pushes a
	 * new FieldInfo for the separator and end handlers to use.
	 */
	WordObject handleHyperlinkFieldStart(FieldStart fieldStart) throws Exception {
		int fieldType = fieldStart.getFieldType();
		FieldsHelper fieldsHelper = getFieldsHelper();
		WordObjectsCollector wordObjectsCollector = getWordObjectsCollector();
		if (wordObjectsCollector.isInToc()) {
			return null;
		}
		wordObjectsCollector.setInHyperlinkField(true);
		fieldsHelper.initializeParagraphsNodes(fieldStart);
		boolean isValid = isFieldValid(fieldType);

		boolean isIndexMarker = isExtractIndexMarkers() && fieldType == 4;
		FieldInfo fieldInfo = new FieldInfo();

		fieldInfo.setFiledType(fieldType);
		fieldInfo.setValid(isValid);
		// Content between start and separator is not collected, except for index markers: type 4
		// while index-marker extraction is enabled.
		fieldInfo.setCollectContent(false);
		WordObject translatableObject = WordObject
				.createWordObjectInstance(WordObject.WordObjectType.FIELD_START);

		if (isIndexMarker) {
			fieldInfo.setCollectContent(true);
			translatableObject.setIndexMarker(true);
		}

		boolean movable = fieldsHelper.isFieldMovable(fieldStart, fieldType);

		List<Node> fieldStartCollection = new LinkedList<Node>();
		Node lastNode = fieldsHelper.fillFieldStartCollection(fieldStart, fieldType,
				fieldStartCollection, isValid, fieldInfo, movable, isIndexMarker);

		// The last start node the helper consumed is saved so the separator and end collections
		// can continue from it.
		fieldInfo.setLastFieldStartNode(lastNode);

		fieldInfo.setMovable(movable);
		// The entry is pushed only after the start collection is filled; the separator handler
		// peeks at it and the end handler pops it.
		getFieldStack().push(fieldInfo);

		String fieldValue = fieldsHelper.getFieldStartValue(fieldStart);
		if (isExtractHyperlink() && isExtractHyperlinkValue()) {
			// Records whether a hyperlink value object was actually added.
			translatableObject.setContainHyperlinkValue(collectHyperlinkValue(fieldValue));
		}

		XliffFieldInfo xliffFieldInfo = new XliffFieldInfo(fieldType);
		xliffFieldInfo.setFieldPart(XliffFieldInfo.FieldPart.START);
		xliffFieldInfo.setMovable(fieldInfo.isMovable());
		// The count is read after collectHyperlinkValue, so an inline value is already included:
		// with 5 objects and an inline value the start records 6.
		xliffFieldInfo.setFieldPosition(wordObjectsCollector.getWordObjects().size());
		xliffFieldInfo.setFieldValue(fieldValue);
		translatableObject.setFieldStart(fieldStartCollection);
		translatableObject.setXliffFieldInfo(xliffFieldInfo);
		return translatableObject;
	}

	/**
	 * Must be set before a start is handled for it to affect where that start's hyperlink value is
	 * placed.
	 */
	void setWritingXliff(boolean writingXliff) {
		_writingXliff = writingXliff;
	}
}
