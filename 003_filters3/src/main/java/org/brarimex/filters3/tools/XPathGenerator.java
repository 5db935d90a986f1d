/*
 * Reports, for a set of XML files, each file's root element name and the sorted, distinct element
 * paths below that root. main2 reads the options, collects the .xml files and hands them to
 * showRootElementsAndHierarchies. That method fills two TreeMaps keyed by file name through
 * collectRootElementsAndHierarchies and the recursive collectHierarchy, then prints both maps to
 * standard output. A file whose encoding can't be guessed, or whose read fails with an
 * IOException, is reported on standard error and left out of both maps.
 */
package org.brarimex.filters3.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.brarimex.filters3.mydom.Document;
import org.brarimex.filters3.mydom.Element;
import org.brarimex.filters3.mydom.QName;
import org.brarimex.filters3.mydom.parser.Parser;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.progress.CommandLineListener;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.encoding.CharsetPrinter;
import org.brarimex.foundation3.io.utils.DirectoryUtils;

public class XPathGenerator
{
	private Configuration	configuration;

	private ProcessStatusListener		listener;

	public static void main(String argv[])
	{
		System.exit(main2(argv));
	}

	/**
	 * Exit status is 0 on success, -1 for usage errors or no XML files, 2 when a
	 * UserAbortException reaches here, and 1 for any other throwable.
	 */
	public static int main2(String argv[])
	{
		// This empty BaseConfiguration is used unless -c supplies a file.
		Configuration config = new BaseConfiguration();

		try
		{
			Arguments getopt = new Arguments();
			getopt.setUsage(new String[] {
					"Usage: XPathGenerator file.xml [files...] ...",
					"",
					"Generate all root element and Xpath of all child notes in a set of XML files.", 
					"",
					"Options:",
					"\t-c config: configuration file",
					"\t-h: show this help.",
			"\n" });
			getopt.parseArgumentTokens(argv, new char[] { 'c' });
			int c;
			while ((c = getopt.getArguments()) != -1)
			{
				switch (c)
				{
					case (int) 'c':
						// -c takes a parameter. A path that doesn't exist is a usage error;
						// otherwise the file is loaded as a properties configuration and replaces
						// the default.
						String temp = getopt.getStringParameter();
						if(new File(temp).exists() == false)
						{
							System.err.println("Config file `" + temp
								+ "' does not exist.\n");
							getopt.printUsage();
							return -1;
						}
						else
						{
							config = new PropertiesConfiguration(temp);
						}  						
						continue;

					case (int) 'h':
						// do nothing, getting usage
					default:
						if ((char) c != 'h')
						{
							System.err.println("Unrecognized option -"
								+ (char) c + ".\n");
						}
						getopt.printUsage();
						return -1;
				}
			}

			List<String> fileNames = getopt.getAllFiles();
			fileNames = DirectoryUtils.enumerateFiles(fileNames, new String[] { "xml"});
			if (fileNames.size() == 0)
			{
				System.err.println("No XML files found.\n");
				getopt.printUsage();
				return -1;
			}

			// Sorting fixes the order in which files are parsed. The printed order comes from the
			// TreeMaps' key order.
			Collections.sort(fileNames);

			System.err.println("Analyzing " + fileNames.size() + " file"
								+ (fileNames.size() == 1 ? "" : "s") + ".");

			XPathGenerator worker = new XPathGenerator();
			worker.setConfiguration(config);
			worker.setListener(new CommandLineListener());

			worker.showRootElementsAndHierarchies(fileNames);
			return 0;
		}
		catch (UserAbortException ex)
		{
			System.err.println("Aborted.");
			return 2;
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
			return 1;
		}

	}

	public void showRootElementsAndHierarchies(List<String> fileNames)
	{
		// Both maps are TreeMaps, so keys print in file-name order. If the same file name is given
		// twice, the later result overwrites the earlier one.
		Map<String, String>			roots = new TreeMap<String, String>();
		Map<String, List<String>>		hierarchies = new TreeMap<String, List<String>>();

		int max = fileNames.size();
		for (int i = 0; i < max; i++)
		{
			String fileName = fileNames.get(i);
			try
			{
				collectRootElementsAndHierarchies(fileName, roots, hierarchies);
			}
			catch (IOException ex)
			{
				// Only IOException is caught, so one unreadable file doesn't stop the rest. Any
				// other exception thrown while parsing propagates out to main2, which returns 1.
				System.err.println("Failed to read file " + fileName + " with exception " + ex.getMessage());
			}
		}
		
		ArrayList<String> rootKeys = new ArrayList<String>(roots.keySet());
		
		System.out.println("Found root elements:");
		int rootCount = rootKeys.size();
		for (int i = 0; i < rootCount; i++)
		{
			System.out.println(rootKeys.get(i) + ": " + roots.get(rootKeys.get(i)));
			
		}
		
		System.out.println();
		// Only files that parsed successfully have an entry here, so files that failed are absent
		// from this listing as well.
		ArrayList<String>	fileValues = new ArrayList<String>(hierarchies.keySet());
		
		Collections.sort(fileValues);
		
		System.out.println("Element hierarchies per file:");
		
		int fileCount = fileValues.size();
		for (int i = 0; i < fileCount; i++)
		{
			System.out.println(fileValues.get(i) + ":");
			
			List<String>		xpaths = hierarchies.get(fileValues.get(i));
			int pathCount = xpaths.size();
			for (int j = 0; j < pathCount; j++)
				System.out.println(xpaths.get(j));
			System.out.println();
		}

		System.out.println();
	}
	
	/**
	 * Guesses the file's encoding, parses the file with that encoding, and records the root name
	 * and the sorted path list under fileName. If the encoding guess returns null, it reports the
	 * failure and returns without adding anything to either map.
	 */
	private void collectRootElementsAndHierarchies(String fileName,
							Map<String, String> roots,
							Map<String, List<String>> hierarchies) throws IOException, FileNotFoundException
	{
        Parser parser = null;
        InputStreamReader inputReader = null;
        Document dom = null;
    	Element root = null;
    	
    	QName rootName = null;
    	
        // A HashSet, so a path string produced by several elements is stored only once.
        HashSet<String> paths = new HashSet<String>();
		
		String encoding = (new CharsetPrinter()).guessEncoding(new File(fileName));
		
		if (encoding == null)
		{
			System.err.println("Failed to recongize file encoding of file " + fileName);
			return;
		}
		
		try
		{
			inputReader = new InputStreamReader(new FileInputStream(fileName), encoding); 
			
			parser = new Parser();
	        dom = parser.parse(inputReader);
	        root = dom.getRootElement();
	        // root.getName() is a QName, and its own getName() supplies the string stored in
	        // roots.
	        rootName = root.getName();
	        
	       	collectHierarchy(root, paths);
	       
	        roots.put(fileName, rootName.getName());
	        
	        ArrayList<String> hierarchy = new ArrayList<String>(paths);
	        
	        // Sorting turns the unordered set into a stable, alphabetical listing for each file.
	        Collections.sort(hierarchy);
	        
	        hierarchies.put(fileName, hierarchy);
		}
		finally
		{
			// The reader is closed in finally, so it is released even when parsing throws.
			if (inputReader != null)
				inputReader.close();
    }
	}
	
	/**
	 * Depth-first recursion that adds the path of every descendant element of the given element,
	 * but not the element's own path. An element with no child elements adds nothing, and
	 * recursion depth equals the document's nesting depth.
	 */
	private void collectHierarchy(Element root,
							HashSet<String> paths)
	{
		List<Element> content = root.elements();
		for (Element child: content)
		{
			paths.add(child.getPath());
			collectHierarchy(child, paths);
		}
	}
	
	public void setConfiguration(Configuration configuration) 
	{
		this.configuration = configuration;
	}
	
	public Configuration getConfiguration() 
	{
		return configuration;
	}
	
	public void setListener(ProcessStatusListener listener)
	{
		this.listener = listener;
	}
	
	public ProcessStatusListener getListener()
	{
		return listener;
	}
}
