/*
 * Command-line entry point that collects TXML files from the arguments and passes them to
 * TopLevelSubConverter, which either extracts subs into top-level paragraphs or, with -u, moves
 * them back. The -c option is accepted and ignored. Exit status is 0 on success, -1 for a bad
 * option, -h or no matching files, and 1 for any thrown error.
 */
package org.brarimex.filters3.tools;

import java.util.List;

import org.brarimex.filters3.txmlutils.TopLevelSubConverter;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.progress.CommandLineListener;
import org.brarimex.foundation3.io.utils.DirectoryUtils;

public class TopLevelSubs
{
	public static void main(String argv[])
	{
		System.exit(main2(argv));
	}

	/**
	 * Returns the exit status rather than exiting, and main hands that value to System.exit.
	 */
	public static int main2(String argv[])
	{
		boolean undo = false;
		
		try
		{
			Arguments getopt = new Arguments();
			getopt.setUsage(new String[] {
					"Usage: java TopLevelSubs [-u] file.txml ...",
					"",
					"Extracts subs into top-level paragraphs.",
					"",
					"Options:",
					"\t-u: move top-level subs back into their original segments",
			""});
			getopt.parseArgumentTokens(argv, new char[] { 'c' });
			int c;
			while ((c = getopt.getArguments()) != -1)
			{
				switch (c)
				{
					case(int)'c':
						continue;

					case(int)'u':
						undo = true;
						continue;
						
					// 'h' falls through to default, so it prints usage and returns -1 just like an
					// unknown option, but without the "Unrecognized option" line.
					case(int)'h':
						//do nothing, getting usage			
					default:
						if ((char) c != 'h')
						{
							System.err.println("Unrecognized option -" + (char) c + ".\n");
						}
						getopt.printUsage();
						return -1;
				}
			}
			
			List<String> fileNames = getopt.getAllFiles();
			// The arguments are passed through DirectoryUtils with the txml extension, and an
			// empty result is treated as a usage error.
			fileNames = DirectoryUtils.enumerateFiles (fileNames, 
						new String[] { "txml" }); 
			if (fileNames.size() == 0)
			{
				getopt.printUsage();
				return -1;
			}
			System.err.println("Converting " + fileNames.size() + " TXML file" +
								(fileNames.size() == 1 ? "" : "s"));

			TopLevelSubConverter converter = new TopLevelSubConverter();
			converter.setListener(new CommandLineListener());
			// The one undo flag picks the same direction for every file.
			converter.convertFiles(fileNames, undo);
			return 0;
	}
	catch (Throwable ex)
	{
		ex.printStackTrace();
		return 1;
	}

}
}
