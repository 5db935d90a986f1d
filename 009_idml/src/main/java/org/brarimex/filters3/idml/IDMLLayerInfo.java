package org.brarimex.filters3.idml;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.io.utils.DirectoryUtils;
import org.brarimex.foundation3.io.zip.UnzipUtil;
import org.brarimex.foundation3.xml.XmlParser;

// ----------------------------------------------------------------------------
/**
 * Command-line utility inspecting layer Locked and Hidden info in IDML files.
 */
public class IDMLLayerInfo {
	private static final String DESIGNMAPXML = "designmap.xml";

	/**
	 * Set by makeTempDirectory and read by readDocument, so one instance must not collect two
	 * files at once.
	 */
	private String tempDirectory;


	/**
	 * Struct for collected layer info.
	 */
	public static class LayerInfo {
		private String name;
		private boolean visible;
		private boolean locked;
		private boolean printable;

		public LayerInfo(String name, boolean visible, boolean locked, boolean printable) {
			this.name = name;
			this.visible = visible;
			this.locked = locked;
			this.printable = printable;
		}

		@Override
		public String toString() {
			StringBuffer result = new StringBuffer();
			result.append(name);
			result.append(": ");

			if (visible) result.append("visible, ");
			else result.append("hidden, ");

			if (locked) result.append("locked, ");
			else result.append("not locked, ");

			if (printable) result.append("printable;");
			else result.append("not printable;");

			return result.toString();
		}

		public String getName() {
			return name;
		}
		public boolean isVisible() {
			return visible;
		}
		public boolean isLocked() {
			return locked;
		}
		public boolean isPrintable() {
			return printable;
		}
	}


	/**
	 * Main entry point.
	 */
	public static void main(String[] argv) {
		System.exit(main2(argv));
	}

	/**
	 * Main entry point, returning the exit code.
	 * @return Exit code: 0 if no error, other if error.
	 */
	public static int main2(String[] argv) {
		try {
			Arguments getopt = new Arguments();
			getopt.setUsage(new String[] {
				"Usage: IDMLLayerInfo file.idml [files...]",
				"",
				"Prints out layer names in IDML files and their hidden/locked status.",
				"",
				"Options:",
				"\t-h: show this help.",
				""});

			// No option takes a parameter and none is recognised, so any option, including -h,
			// prints usage and exits with 1.
			getopt.parseArgumentTokens(argv, new char[] {});
			int c;
			if ((c = getopt.getArguments()) != -1) {
				switch (c) {
					default: {
						getopt.printUsage();
						return 1;
					}
				}
			}

			List<String> fileNames = getopt.getAllFiles();
			fileNames = DirectoryUtils.enumerateFiles(fileNames, new String[] {"idml"});
			if (fileNames.size() == 0) {
				System.err.println("No input files found.\n");
				getopt.printUsage();
				return 1;
			}

			IDMLLayerInfo finder = new IDMLLayerInfo();
			int max = fileNames.size();
			for (int i = 0; i < max; i++) {
				// for each file, print out layer names and their visible/locked status.
				List<LayerInfo> layers = finder.collectLayerInfo(fileNames.get(i));
				System.out.println(fileNames.get(i) + " layer info: ");

				// A designmap with no top-level Layer elements prints "(none)".
				if (CollectionUtils.isEmpty(layers)) {
					System.out.println("(none)");
				}
				else {
					int maxj = layers.size();
					for (int j = 0; j < maxj; j++) {
						LayerInfo info = layers.get(j);
						System.out.println(info.toString());
					}
				}
			}

			return 0;
		}
		catch (final UserAbortException ex) {
			System.err.println("Aborted");
			return 2;
		}
		catch (final Throwable ex) {
			ex.printStackTrace();
			return 1;
		}
	}

	/**
	 * Collects layer info from idml file.
	 * @param filename the IDML input file.
	 * @return the (possibly empty) list of collected layer info.
	 */
	public List<LayerInfo> collectLayerInfo(String filename) {
		ArrayList<LayerInfo> result = new ArrayList<LayerInfo>();
		// makeTempDirectory must run before readDocument, which resolves names against
		// tempDirectory.
		File tempdir = makeTempDirectory();
		UnzipUtil.unzipFile(filename, tempdir.getAbsolutePath());
		try {
			// read designmap.xml, find <Layer> elements
			Document designmapDoc = readDocument(DESIGNMAPXML);
			collectLayerInfo(designmapDoc, result);
		}
		finally {
			// The unzipped files are removed even when parsing fails; an unzip failure happens
			// before this try and leaves the directory behind.
			FileUtils.deleteQuietly(tempdir);
		}
		return result;
	}

	/**
	 * Collects layer info from <Layer> elements in designmap.
	 * @param designMapDoc the designmap.xml document.
	 * @param result the result list.
	 */
	private void collectLayerInfo(Document designMapDoc, List<LayerInfo> result) {
		// Only Layer elements directly under the Document root are read.
		List<Element> layers = (List<Element>) (List<?>) designMapDoc.selectNodes("/Document/Layer");
		int max = layers.size();
		for (int i = 0; i < max; i++) {
			Element layer = layers.get(i);
			String name = layer.attributeValue("Name");
			// A missing attribute, or any value other than exactly "true", reads as false.
			boolean locked = "true".equals(layer.attributeValue("Locked"));
			boolean visible = "true".equals(layer.attributeValue("Visible"));
			boolean printable = "true".equals(layer.attributeValue("Printable"));
			result.add(new LayerInfo(name, visible, locked, printable));
		}
	}

	/**
	 * Reads XML document from temp directory.
	 * @param filename the filename of the XML file to read.
	 * @return the XML Document.
	 */
	private Document readDocument(String filename) {
		Document result = XmlParser.parseXmlFile(tempDirectory + File.separator +
				filename);
		result.normalize();
		return result;
	}

	/**
	 * Create a temporary directory for unzipping stuff in.
	 * @return the temporary directory.
	 */
	private File makeTempDirectory() {
		try {
			// The temporary file's unique name is reused for a directory, so it is deleted and
			// then recreated with mkdir.
			File tempdir = File.createTempFile("idml", ".tmp");
			tempdir.delete();
			// The mkdir result is not checked; a failure shows up later when unzipping or parsing.
			tempdir.mkdir();
			tempDirectory = tempdir.getAbsolutePath();
			return tempdir;
		}
		catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}
}
