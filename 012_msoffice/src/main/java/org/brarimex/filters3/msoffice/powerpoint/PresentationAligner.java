/*
 * Merges the translations in an XliffDocument back into a PowerPoint presentation that is loaded
 * through Aspose Slides. align() walks the presentation's document properties first and then its
 * content. Each pass uses an iterator that calls back into one of the inner callbacks. Each
 * callback takes the next XliffParagraph from the shared paragraph iterator and feeds its
 * segments, target text preferred, into the presentation. Both callbacks share the outer aligner's
 * presentation and segment counter. writeAlignedDocument then saves the result in the format that
 * was detected when the original was loaded.
 */
package org.brarimex.filters3.msoffice.powerpoint;

import com.aspose.slides.Presentation;
import com.aspose.words.ControlChar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import org.apache.commons.lang.mutable.MutableInt;
import org.brarimex.filters3.msoffice.AbstractXliffAligner;
import org.brarimex.filters3.msoffice.common.AsposeFactory;
import org.brarimex.filters3.msoffice.common.FiltersVersion;
import org.brarimex.filters3.msoffice.common.FontUtils;
import org.brarimex.filters3.msoffice.common.LoggerUtils;
import org.brarimex.filters3.msoffice.common.PresentationEscapementPlaceableType;
import org.brarimex.filters3.msoffice.common.SymbolPlaceableType;
import org.brarimex.filters3.msoffice.htmlpreview.HtmlPreviewAbortException;
import org.brarimex.filters3.msoffice.powerpoint.formatdetection.PresentationFormatException;
import org.brarimex.filters3.msoffice.powerpoint.formatdetection.PresentationFormatHelper;
import org.brarimex.filters3.msoffice.powerpoint.placeables.CharacterSpacingPlaceableType;
import org.brarimex.filters3.msoffice.powerpoint.properties.DocumentPropertiesAligner;
import org.brarimex.filters3.msoffice.powerpoint.properties.DocumentProperty;
import org.brarimex.filters3.msoffice.powerpoint.properties.PresentationPropertiesIterator;
import org.brarimex.foundation3.core.utils.NotificationBlockingQueue;
import org.brarimex.foundation3.placeables.BreakPlaceable;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.xliff.model.AbstractXliffContent;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffSource;
import org.brarimex.foundation3.xliff.model.XliffTarget;
import org.brarimex.foundation3.xliff.notification.XliffNotificationException;
import org.brarimex.foundation3.xliff.notification.XliffNotificationSupport;
import org.brarimex.foundation3.xliff.notification.XliffNotificationUtils;
import org.brarimex.foundation3.xliff.placeables.XliffPlaceableTypeHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Callbacks are created through createPresentation*Iterator during align(), so they read the
 * presentation, locales and configuration that are current at that point.
 */
public class PresentationAligner extends AbstractXliffAligner {

	/**
	 * Abstract PresentationAligner callback
	 * 
	 */
	abstract class AbstractPresentationAlignerCallback implements PresentationAlignerCallback {

		/**{@inheritDoc}*/
		@Override
		public void handleSlide(int slideIndex, int numberOfSlides) throws XliffNotificationException {
			// Starts false so that a failing progress notification is treated the same as a stop
			// request, and interrupt then receives true.
			boolean isContinueRequested = false;
			try {
				XliffNotificationSupport support = getXliffNotificationSupport();
				isContinueRequested = XliffNotificationUtils.notifyPercentage(support, slideIndex, numberOfSlides);
			} catch (Exception e) {
				_logger.error(e.getMessage(), e);
			}
			boolean interrupt = !isContinueRequested;
			XliffNotificationUtils.interrupt(interrupt);
		}

		/**
		 * Empty hook, called before and after each segment with the current counter value; neither
		 * callback in this file overrides it.
		 */
		void addSegmentUrlPortion(PowerPointObject powerPointObject, TranslatableAligner aligner,
				XliffSegment xliffSegment, int segmentNumber) {
		}

		AbstractXliffContent.TextHolderIterator getTextHolderIterator(XliffSegment xliffSegment) {

			// prefer the target text when present, otherwise fall back to the source
			xliffSegment.unsimplify();
			XliffTarget xliffTarget = xliffSegment.getTarget();
			XliffSource xliffSource = xliffSegment.getSource();

			// An empty target is treated like a missing one, so untranslated segments are merged
			// with their source text.
			if ((xliffTarget != null) && !xliffTarget.isEmpty()) {
				return xliffTarget.getTextHolderIterator();
			} else {
				return xliffSource.getTextHolderIterator();
			}
		}

		/**
		 * Empty here, so the shared counter passed to addSegmentUrlPortion is not advanced by
		 * these callbacks.
		 */
		void incrementSegmentCounter(MutableInt segmentCounter, XliffSegment xliffSegment) {
		}
	}

	/**
	 * PresentationContentAlignerCallback implementation used during XLIFF to
	 * Powerpoint file alignment (merge)
	 * 
	 */
	class PresentationContentAlignerCallbackImpl extends PresentationAligner.AbstractPresentationAlignerCallback {

		/**
		 * One TranslatableAligner per callback instance, reused for every content object this
		 * callback aligns.
		 */
		private TranslatableAligner _translatableAligner;

		/**
		 * Instantiates a new instance
		 */
		public PresentationContentAlignerCallbackImpl() {
			super();
			// Built from the outer aligner's source and target locales and PowerPoint
			// configuration, which must already be set when the callback is created.
			this._translatableAligner = new TranslatableAligner(getSourceLocale(), getTargetLocale(),
					getPowerpointConfiguration());
		}

		/**{@inheritDoc}*/
		@Override
		public void align(PowerPointObject powerPointObject) throws XliffNotificationException {

			TranslatableAligner aligner = getTranslatableAligner();

			// The object aligner must be created before any text holder is aligned, and complete()
			// closes it after the last segment.
			aligner.createObjectAligner(powerPointObject);

			// Each content object consumes exactly one paragraph from the shared iterator, so
			// objects and paragraphs are matched purely by order.
			XliffParagraph xliffParagraph = getParagraphIterator().next();

			XliffParagraph.XliffSegmentIterator segmentIterator = xliffParagraph.getSegmentsIterator();

			MutableInt segmentCounter = getSegmentCounter();

			for (final XliffSegment xliffSegment : segmentIterator) {

				AbstractXliffContent.TextHolderIterator textHolderIterator = getTextHolderIterator(xliffSegment);

				addSegmentUrlPortion(powerPointObject, aligner, xliffSegment, segmentCounter.intValue());

				while (textHolderIterator.hasNext()) {

					TextHolder textHolder = textHolderIterator.next();

					if (_logger.isDebugEnabled()) {
						LoggerUtils.logAligningTextHolder(_logger, textHolder);
					}

					// Every text holder of every segment, including placeables, goes into the same
					// object aligner, so segment boundaries are not kept in the output.
					aligner.align(textHolder);
				}

				addSegmentUrlPortion(powerPointObject, aligner, xliffSegment, segmentCounter.intValue());
				incrementSegmentCounter(segmentCounter, xliffSegment);
			}

			aligner.complete();
		}

		private TranslatableAligner getTranslatableAligner() {
			return _translatableAligner;
		}
	}

	/**
	 * PresentationPropertiesAlignerCallback implementation used during XLIFF
	 * Powerpoint file alignment (merge)
	 *
	 * 
	 */
	class PresentationPropertiesAlignerCallbackImpl extends PresentationAligner.AbstractPresentationAlignerCallback {

		/**
		 * Collects the text of one property across all of its segments; it is replaced with a
		 * fresh builder after each property.
		 */
		private StringBuilder _translationStringBuilder;

		private DocumentPropertiesAligner _propertiesAligner;

		/**
		 * Instantiates a new instance.
		 */
		public PresentationPropertiesAlignerCallbackImpl() {
			super();
			initializeTranslationStringBuilder();
			// Bound to the presentation that exists when the callback is created, which in align()
			// is the one loaded by setUp.
			this._propertiesAligner = new DocumentPropertiesAligner(getPresentation());
		}

		/**{@inheritDoc}*/
		@Override
		public void align(PowerPointObject powerPointObject) throws XliffNotificationException {

			DocumentProperty documentProperty = (DocumentProperty) powerPointObject.getObject();

			// A null property consumes no paragraph, so the paragraph sequence must not contain an
			// entry for it.
			if (documentProperty != null) {

				XliffParagraph xliffParagraph = getParagraphIterator().next();
				XliffParagraph.XliffSegmentIterator segmentIterator = xliffParagraph.getSegmentsIterator();

				MutableInt segmentCounter = getSegmentCounter();

				for (final XliffSegment xliffSegment : segmentIterator) {

					AbstractXliffContent.TextHolderIterator iterator = getTextHolderIterator(xliffSegment);

					// No TranslatableAligner exists for properties, so the hook receives null.
					addSegmentUrlPortion(powerPointObject, null, xliffSegment, segmentCounter.intValue());

					collectTranslation(iterator);

					addSegmentUrlPortion(powerPointObject, null, xliffSegment, segmentCounter.intValue());
					incrementSegmentCounter(segmentCounter, xliffSegment);
				}

				// Segments are joined with no separator. For example, "Hello", an "lb" break and
				// "World" become "Hello" + ControlChar.LINE_BREAK + "World" for this property.
				getPropertiesAligner().align(documentProperty, getTranslationStringBuilder().toString());

				// Without this reset, the next property would start with this property's text.
				resetTranslationStringBuilder();
			}
		}

		private void appendToTranslationStringBuilder(String textToAppend) {
			getTranslationStringBuilder().append(textToAppend);
		}

		private void collectTranslation(Iterator<TextHolder> textHolderIterator) {

			while (textHolderIterator.hasNext()) {

				TextHolder textHolder = textHolderIterator.next();

				// Break placeables are turned into control characters, and every other holder adds
				// its plain text.
				if (textHolder instanceof BreakPlaceable) {
					BreakPlaceable breakPlaceable = (BreakPlaceable) textHolder;
					appendToTranslationStringBuilder(getBreakPlaceableText(breakPlaceable));
				} else {
					appendToTranslationStringBuilder(textHolder.getText());
				}
			}
		}

		/**
		 * Maps a break placeable's type name to an Aspose Words ControlChar string. The two hyphen
		 * types are written as literal characters, and an unknown type gives "", so that break is
		 * dropped from the property text.
		 */
		private String getBreakPlaceableText(BreakPlaceable breakPlaceable) {

			String type = breakPlaceable.getType().getType();

			switch (type) {
			case "pb":
				return ControlChar.PAGE_BREAK;
			case "lb":
				return ControlChar.LINE_BREAK;
			case "x-tab":
				return ControlChar.TAB;
			case "x-paragraphBreak":
				return ControlChar.PARAGRAPH_BREAK;
			case "x-linefeed":
				return ControlChar.LINE_FEED;
			case "x-columnBreak":
				return ControlChar.COLUMN_BREAK;
			case "x-section":
				return ControlChar.SECTION_BREAK;
			case "x-optional-hyphen":
				return String.valueOf('\u001f');
			case "x-non-break-hyphen":
				return String.valueOf('\u001e');
			case "x-non-breaking-space":
				return ControlChar.NON_BREAKING_SPACE;
			default:
				return "";
			}
		}

		private DocumentPropertiesAligner getPropertiesAligner() {
			return _propertiesAligner;
		}

		private StringBuilder getTranslationStringBuilder() {
			return _translationStringBuilder;
		}

		private void initializeTranslationStringBuilder() {
			_translationStringBuilder = new StringBuilder();
		}

		private void resetTranslationStringBuilder() {
			initializeTranslationStringBuilder();
		}
	}

	/**
	 * Class logger.
	 */
	private static final Logger _logger = LoggerFactory.getLogger(PresentationAligner.class);

	/**
	 * Created lazily in getAsposeFactory so that the license is applied once per aligner.
	 */
	private AsposeFactory _asposeFactory;

	private Presentation _presentation;

	/**
	 * Load format detected from the original file, and later mapped to the save format by
	 * writeAlignedDocument.
	 */
	private int _loadFormat;

	/**
	 * Shared by both callbacks. The no-argument constructor leaves it null until setUp creates it.
	 */
	private MutableInt _segmentCounter;

	public PresentationAligner() {
	}

	/**
	 * Instantiates a new instance: creates a PresentationAligner for the
	 * requested presentation file and {@link XliffDocument}
	 * 
	 * @param presentationFile
	 *            The original Presentation file to merge translations into
	 * 
	 * @param xliffDocument
	 *            The {@link XliffDocument} with translations to merge
	 */
	public PresentationAligner(File presentationFile, XliffDocument xliffDocument) {
		super(xliffDocument);
		// The format check runs before the load, so an unsupported file fails with
		// PresentationFormatException and Aspose is never asked to open it.
		checkPresentationFormat(presentationFile);
		setLoadFormat(PresentationFormatHelper.getLoadFormat(presentationFile));
		this._presentation = getAsposeFactory().createPresentationInstance(presentationFile.getAbsolutePath());
		this._segmentCounter = new MutableInt(0);
	}

	/**
	 * Instantiates a new instance: creates a PresentationAligner for the
	 * requested {@link Presentation} object and {@link XliffDocument}
	 * 
	 * @param presentation
	 *            {@link Presentation} object - original Presentation
	 * 
	 * @param xliffDocument
	 *            The {@link XliffDocument} with translations to merge
	 */
	@Deprecated
	public PresentationAligner(Presentation presentation, XliffDocument xliffDocument) {
		// This constructor neither checks nor records the format, so _loadFormat keeps its default
		// 0 unless setUp runs later.
		super(xliffDocument);
		this._presentation = presentation;
		this._segmentCounter = new MutableInt(0);
	}

	/**
	 * Performs setup and execute the file alignment (merge)
	 * 
	 * @throws XliffNotificationException
	 */
	@Override
	public void align() throws XliffNotificationException {

		XliffNotificationSupport support = getXliffNotificationSupport();
		try {
			// Start and end notification failures are only logged and never stop the merge.
			XliffNotificationUtils.notifyStart(support);
		} catch (Exception e) {
			_logger.error(e.getMessage(), e);
		}

		NotificationBlockingQueue<XliffParagraph> paragraphQueue = getParagraphQueue();

		try {
			// setUp runs only when a paragraph queue exists. It reloads the presentation from
			// getOriginalDocument and replaces any presentation set by a constructor.
			if (paragraphQueue != null) {
				setUp();
			}

			FiltersVersion.setFiltersVersion(getFiltersVersion());
			// Properties are merged before content, so properties take their paragraphs from the
			// shared iterator first.
			FontUtils.setFontNameCheckedByMapping(false);
			iteratePresentationProperties();
			iteratePresentationContent();
		} catch (final XliffNotificationException e) {
			throw e;
		} catch (final HtmlPreviewAbortException e) {
			throw e;
		} catch (final Exception e) {
			throw new RuntimeException("There was a problem merging presentation.", e);
		} finally {
			if (paragraphQueue != null) {
				// Runs in finally so the queue is told the consumer is done even when the merge
				// fails.
				paragraphQueue.consumerDone();
			}
		}

		try {
			// Reached only after a successful merge, because every failure above is rethrown
			// first.
			XliffNotificationUtils.notifyEnd(support);
		} catch (Exception e) {
			_logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Disposes the inner Presentation file representation
	 */
	public void disposePresentation() {
		// Call this after the last save, since the same presentation backs getAlignedDocument and
		// both write methods.
		getPresentation().dispose();
	}

	public Presentation getAlignedDocument() {
		return getPresentation();
	}

	/**
	 * Saves this {@link Presentation} object to a specified path in the same
	 * format as the original file was in.
	 * 
	 * @param alignedDocument
	 */
	@Override
	public void writeAlignedDocument(File alignedDocument) {
		// try-with-resources closes the stream even when save throws. The save format comes from
		// the stored load format, so the output keeps the input's format.
		try (OutputStream outputStream = new FileOutputStream(alignedDocument.getAbsolutePath())) {
			getPresentation().save(outputStream, PresentationFormatHelper.getSaveFormat(getLoadFormat()));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Save target Presentation as PDF file for preview
	 * 
	 * @param targetFile
	 * 
	 */
	public void writePdfPreview(File targetFile) {
		try {
			// 1 is the PDF save format
			getPresentation().save(targetFile.getAbsolutePath(), 1);
		} catch (Exception e) {
			throw new RuntimeException("Error while saving presentation as PDF, probably Aspose issue.", e);
		}
	}

	/**
	 * Add all Powerpoint specific {@link XliffPlaceableTypeHandler}s to the
	 * provided xliffDocument
	 * 
	 * @param xliffDocument
	 *            document
	 *
	 */
	@Override
	protected void addTypeHandlers(XliffDocument xliffDocument) {

		// Add placeable types which might be inserted during Powerpoint file
		// parsing

		xliffDocument.addPlaceableTypeHandler(
				new XliffPlaceableTypeHandler(PresentationEscapementPlaceableType.createInstance()));

		// Registering these handlers lets the XliffDocument recognise the PowerPoint-specific
		// placeables that were written during extraction.
		xliffDocument.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(SymbolPlaceableType.createInstance()));

		xliffDocument.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(PowerPointLinkPlaceableType.values()));

		xliffDocument.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(PowerPointOuterShadowPlaceableType.values()));
		xliffDocument.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(PowerPointInnerShadowPlaceableType.values()));

		xliffDocument.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(PowerPointReflectionPlaceableType.values()));

		xliffDocument.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(PowerPointUnderlinePlaceableType.values()));

		xliffDocument
				.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(PowerPointLinkValuePlaceableType.createInstance()));

		xliffDocument.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(PowerPointFieldPlaceableType.getInstance()));

		xliffDocument.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(PowerPointOutlinePlaceableType.values()));

		xliffDocument.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(PowerPointGlowPlaceableType.values()));

		xliffDocument.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(PowerPointTextFillPlaceableType.values()));

		xliffDocument.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(CharacterSpacingPlaceableType.getInstance()));

	}

	PresentationContentIterator createPresentationContentIterator() {
		// A new callback, and therefore a new TranslatableAligner, is created on each call.
		PresentationAlignerCallback callback = new PresentationContentAlignerCallbackImpl();
		return new PresentationContentIterator(callback, getSourceLocale(), getPowerpointConfiguration());
	}

	PresentationPropertiesIterator createPresentationPropertiesIterator() {
		// A new callback with an empty translation builder and a new DocumentPropertiesAligner for
		// the current presentation.
		PresentationAlignerCallback callback = new PresentationPropertiesAlignerCallbackImpl();
		return new PresentationPropertiesIterator(callback, getSourceLocale(), getPowerpointConfiguration());
	}

	private void checkPresentationFormat(File originalDocument) {

		// Unsupported files are rejected with a localized message before any loading is attempted.
		if (!PresentationFormatHelper.isSupported(originalDocument)) {
			throw new PresentationFormatException(Messages.getString("PresentationAligner.0")); //$NON-NLS-1$
		}
	}

	private AsposeFactory getAsposeFactory() {
		// Creates the factory on first use and gives it the slides license from the classpath. An
		// IOException is wrapped and rethrown unchecked.
		if (this._asposeFactory == null) {
			this._asposeFactory = new AsposeFactory();
			try {
				_asposeFactory.setSlidesLicenseFile(getClass().getResourceAsStream("/aspose.license"));
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return _asposeFactory;

	}

	private int getLoadFormat() {
		return this._loadFormat;
	}

	private Presentation getPresentation() {
		return this._presentation;
	}

	private MutableInt getSegmentCounter() {
		return this._segmentCounter;
	}

	private void iteratePresentationContent() throws XliffNotificationException {
		PresentationContentIterator perator = createPresentationContentIterator();
		// Runs the content callback over the current presentation; the iterator drives the calls
		// to align and handleSlide.
		perator.iterate(getPresentation());
	}

	private void iteratePresentationProperties() throws XliffNotificationException {
		// Runs the properties callback over the current presentation.
		PresentationPropertiesIterator operator = createPresentationPropertiesIterator();
		operator.iterate(getPresentation());
	}

	private void setLoadFormat(int loadFormat) {
		this._loadFormat = loadFormat;
	}

	private void setPresentation(Presentation presentation) {
		this._presentation = presentation;
	}

	private void setUp() {
		File originalDocument = getOriginalDocument();
		checkPresentationFormat(originalDocument);
		// The load format is taken from the original file again, so saving matches the file
		// actually loaded here.
		setLoadFormat(PresentationFormatHelper.getLoadFormat(originalDocument));
		// create merged presentation document
		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(originalDocument);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		// The presentation is built from a stream that is closed as soon as creation returns.
		Presentation presentation = getAsposeFactory().createPresentationInstance(inputStream);
		try {
			inputStream.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		setPresentation(presentation);
		// A counter created by a constructor is kept; only a null counter is replaced, starting at
		// 0.
		if (getSegmentCounter() == null) {
			this._segmentCounter = new MutableInt(0);
		}
	}
}
