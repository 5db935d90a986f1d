package org.brarimex.filters3.idml;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.brarimex.foundation3.io.zip.UnzipUtil;
import org.brarimex.foundation3.xml.XmlParser;

/**
 * Utility class for detecting whether GS4TR IDML filters support the
 * given file.
 */
public class ContentDetectionHelper {
	// Constants
	private static final Log _logger = LogFactory.getLog(ContentDetectionHelper.class);
	private static final String MASTER_SPREADS = "MasterSpreads";
	private static final String META_INF = "META-INF";
	private static final String RESOURCES = "Resources";
	private static final String SPREADS = "Spreads";
	private static final String STORIES = "Stories";
	private static final String XML = "XML";
	private static final String DESIGN_MAP = "designmap.xml";
	private static final String MIMETYPE = "mimetype";

	// No instantiation
	private ContentDetectionHelper() {
		// Do nothing
	}

	public static boolean icmlFilterSupports(File file) {
		String extension = FilenameUtils.getExtension(file.getAbsolutePath());

		// Only the extension and the root element are checked: a Document root carrying a
		// DOMVersion attribute is accepted.
		if ("icml".equalsIgnoreCase(extension)) {
			try {
				Document dom = XmlParser.parseXmlFile(file.getAbsolutePath());

				Element root = dom.getRootElement();
				if (!"Document".equals(root.getName()))
					return false;
				if (root.attribute("DOMVersion") == null)
					return false;

				return true;
			}
			catch (Throwable ignore) {
				// Do nothing
			}
		}
		return false;
	}

	/**
	 * Accepts a zip only if every entry name contains one of the known IDML names; the first
	 * unknown entry rejects the file.
	 */
	public static boolean idmlFilterSupports(File file) {

		if (!UnzipUtil.isZipFile(file.getAbsolutePath())) // Out of options if not .Zip file
			return false;

		boolean result = false;
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(file);

			for (Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements();) {
				ZipEntry entry = entries.nextElement();

				String entryName = entry.getName();

				// The test is a substring match, so an entry such as "MyStories.txt" also counts
				// as known.
				if (entryName.contains(MASTER_SPREADS) || entryName.contains(META_INF)
						|| entryName.contains(RESOURCES) || entryName.contains(SPREADS)
						|| entryName.contains(STORIES) || entryName.contains(XML) || entryName.contains(DESIGN_MAP)
						|| entryName.contains(MIMETYPE)) {
					// An empty zip leaves the result false.
					result = true;
				}
				else {
					result = false;
					break;
				}
				// Every entry must belong to one of the known IDML folders or files.
			}
			zipFile.close();
		}
		catch (Exception ex) {
			// A failure while reading entries returns whatever result held before the failure,
			// which can be true.
			if (zipFile != null) { // ensure it is closed even if there is an exception thrown
									// at the ZipEntry creation phase
				try {
					zipFile.close();
				} catch (IOException e) {
					_logger.error(e);
				}
			}
			if (_logger.isDebugEnabled()) {
				_logger.debug(Messages.getString("ContentDetectionHelper.0"), ex); //$NON-NLS-1$
			}
		}

		return result;
	}
}
