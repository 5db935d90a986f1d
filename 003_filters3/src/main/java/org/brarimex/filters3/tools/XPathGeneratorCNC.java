/*
 * Library form of the XPath report, with no console output. Given a list of files, it returns one
 * FileResultXpaths per input file, in input order. Each entry holds either the root element name
 * and the sorted, distinct element paths, or an error message. containsXmlFiles creates every
 * entry first and marks files with unsupported extensions. addRootElementsAndHierarchies then
 * parses only the entries whose error still reads "No error".
 */
package org.brarimex.filters3.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import org.brarimex.filters3.mydom.Document;
import org.brarimex.filters3.mydom.Element;
import org.brarimex.filters3.mydom.QName;
import org.brarimex.filters3.mydom.parser.Parser;
import org.brarimex.foundation3.encoding.CharsetPrinter;

public class XPathGeneratorCNC
{
	private static final Logger LOGGER = Logger.getLogger(XPathGeneratorCNC.class.getName());
	/**
	 * The extension match is case-sensitive on exactly these two spellings: "a.xml" and "a.XML"
	 * pass, but "a.Xml" does not.
	 */
	private static final Set<String> SUPPORTED_EXTENSIONS = new HashSet<String>(Arrays.asList("xml", "XML"));

	public List<FileResultXpaths> extractXpaths(List<File> files)
	{
		List<FileResultXpaths>	resultXpathsList = new ArrayList<FileResultXpaths>();

		// Even when this returns false, the list already holds an "unsupported" entry for each
		// input file, and that list is what gets returned.
		if (containsXmlFiles(files, resultXpathsList))
		{
			addRootElementsAndHierarchies(resultXpathsList);
		}
		else
		{
			LOGGER.warning("No XML files found.");
		}
		return resultXpathsList;
	}

	/**
	 * Appends one entry per input file as a side effect, even for unsupported files, and returns
	 * true only if at least one file has a supported extension.
	 */
	private boolean containsXmlFiles(List<File> files, List<FileResultXpaths> resultXpathsList)
	{
		List<File> xmlFiles = new ArrayList<File>();
		for (File file : files)
		{
			if (SUPPORTED_EXTENSIONS.contains(getFileExtension(file)))
			{
				resultXpathsList.add(new FileResultXpaths(file));
				xmlFiles.add(file);
			}
			else
			{
				resultXpathsList.add(new FileResultXpaths(file, "File is not supported"));
			}
		}
		return !xmlFiles.isEmpty();
	}

	/**
	 * Returns the text after the last dot in the file name. For example, "data.tar.xml" gives
	 * "xml", "README" gives "", and "file." gives "".
	 */
	public static String getFileExtension(File file)
	{
		String fileName = file.getName();
		int lastIndexOfDot = fileName.lastIndexOf('.');
		if (lastIndexOfDot == -1)
		{
			return "";
		}
		return fileName.substring(lastIndexOfDot + 1);
	}

	private void addRootElementsAndHierarchies(List<FileResultXpaths> resultXpathsList)
	{
		for (FileResultXpaths resultXpaths : resultXpathsList)
		{
			// Entries marked "File is not supported" fail this check and keep that message.
			if (resultXpaths.getError().equals("No error"))
			{
				try
				{
					collectRootElementsAndHierarchies(resultXpaths.getFile(), resultXpaths);
				}
				catch (IOException ex)
				{
					// Only IOException is turned into an entry error. Other exceptions from the
					// parser propagate out of extractXpaths.
					resultXpaths.setError("Failed to read file with exception " + ex.getMessage());
				}
			}
		}
	}

	/**
	 * A null encoding guess sets an error and skips parsing. The try-with-resources block closes
	 * the reader whether parsing succeeds or throws.
	 */
	private void collectRootElementsAndHierarchies(File file, FileResultXpaths resultXpaths) throws IOException
	{

		HashSet<String> paths = new HashSet<String>();

		String encoding = (new CharsetPrinter()).guessEncoding(file);

		if (encoding == null)
		{
			resultXpaths.setError("Failed to recognize file encoding.");
			return;
		}

		try (InputStreamReader inputReader = new InputStreamReader(new FileInputStream(file), encoding))
		{
			Parser parser = new Parser();
			Document dom = parser.parse(inputReader);
			Element root = dom.getRootElement();
			QName rootName = root.getName();

			resultXpaths.setRoot(rootName.getName());

			collectHierarchy(root, paths);

			ArrayList<String> hierarchy = new ArrayList<String>(paths);

			Collections.sort(hierarchy);

			resultXpaths.setxPaths(hierarchy);

			// A root with no child elements yields an empty list, which is recorded as an error
			// even though the root name has already been set.
			if (hierarchy.isEmpty())
			{
				resultXpaths.setError("Failed to extract xpaths. Ensure that the input file is a valid xml.");
			}

		}
	}

	/**
	 * Adds the path of every descendant below the given element, depth-first, but not the
	 * element's own path.
	 */
	private void collectHierarchy(Element root, Set<String> paths)
	{
		List<Element> content = root.elements();
		for (Element child : content)
		{
			paths.add(child.getPath());
			collectHierarchy(child, paths);
		}
	}

}
