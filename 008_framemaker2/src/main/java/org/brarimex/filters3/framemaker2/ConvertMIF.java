/*
 * Runs a command-line batch that turns MIF files into TXLF files written next to them. main2
 * parses options into locales, a skip flag and an optional properties configuration. It then
 * enumerates the .mif files and hands them to an instance whose convert method loads each
 * supported file into a Document, writes it through a DocumentWriter and saves the result.
 * Per-file failures go to a companion .errors file and a listener message, so one bad file does
 * not stop the batch. Progress is reported through the optional listener, and an IOException from
 * the listener aborts the run.
 */
package org.brarimex.filters3.framemaker2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.progress.CommandLineListener;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.io.utils.DirectoryUtils;

public class ConvertMIF
{
	private static final String MIF_FILE_EXTENSION_NO_DOT = "mif";  //$NON-NLS-1$
	private static final String ERRORS_FILE_EXTENSION = ".errors"; //$NON-NLS-1$

	public static void main(String[] args)
	{
		System.exit(main2(args));
	}

	/**
	 * Exit codes: -1 for bad options or no input, 0 when the batch completes even if single files
	 * failed, 2 for a user abort, 1 for any other throwable.
	 */
	public static int main2(String[] args)
	{
		// defaults

		Locale sourceLocale = Locale.US;
		Locale targetLocale = null;
		boolean ignoreSuccessfulConversion = false;
		PropertiesConfiguration configuration = null;

		try
		{
			Arguments arguments = new Arguments();

			// set usage
			arguments.setUsage(new String[] { "Usage: ConvertMIF [-l locale] file.mif [files...]", //$NON-NLS-1$
					"", "Converts Framemaker MIF files to TXLF.", //$NON-NLS-1$ //$NON-NLS-2$
					"", "Options:", //$NON-NLS-1$ //$NON-NLS-2$
					"\t-c configuration: configuration file", //$NON-NLS-1$
					"\t-l source locale: specifies source file locale, eg 'fr_CA'.", //$NON-NLS-1$
					"\t-t target locale: specifies target file locale, eg 'fr_CA'.", //$NON-NLS-1$
					"\t-i: ignore input file if TXLF already exists.", //$NON-NLS-1$
					"", "\t-h: show this help.", ""}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

			// parse options
			arguments.parseArgumentTokens(args, new char[] { 'l', 't', 'c' });
			// The options 'l', 't' and 'c' read a parameter; 'i' is a bare flag.
			for (int c; (c = arguments.getArguments()) != -1;)
			{
				switch (c)
				{
				case 'l':
					String temp = arguments.getStringParameter();
					if (Locale.checkLocale(temp))
					{
						sourceLocale = Locale.makeLocale(temp);
					}
					else
					{
						System.err.println(String.format(Messages.getString("ConvertMIF.0"), temp)); //$NON-NLS-1$
						arguments.printUsage();
						return -1;
					}
					break;
				case 't':
					temp = arguments.getStringParameter();
					if (Locale.checkLocale(temp))
					{
						targetLocale = Locale.makeLocale(temp);
					}
					else
					{
						System.err.println(String.format(Messages.getString("ConvertMIF.1"), temp)); //$NON-NLS-1$
						arguments.printUsage();
						return -1;
					}
					break;
				case 'i':
					ignoreSuccessfulConversion = true;
					break;
				// A configuration path that does not exist is a usage error and is not silently
				// ignored.
				case 'c':
					temp = arguments.getStringParameter();
					if (new File(temp).exists())
						configuration = new PropertiesConfiguration(temp);
					else
					{
						System.err.println(String.format(Messages.getString("ConvertMIF.9"), temp)); //$NON-NLS-1$
						arguments.printUsage();
						return -1;
					}
					break;
				// 'h' falls through to default, which prints usage without the unknown-option
				// message and returns -1.
				case 'h':
					// show help
				default:
					if (c != 'h')
						System.err.println(String.format(Messages.getString("ConvertMIF.2"), (char) c)); //$NON-NLS-1$
					arguments.printUsage();
					return -1;
				}
			}

			// list files to convert
			List<String> files = DirectoryUtils.enumerateFiles(arguments.getAllFiles(),
					new String[] { MIF_FILE_EXTENSION_NO_DOT });

			// need at least one file
			int count = files.size();
			// File arguments that yield no .mif files count as a usage error.
			if (count == 0)
			{
				System.err.println(Messages.getString("ConvertMIF.3")); //$NON-NLS-1$
				arguments.printUsage();
				return -1;
			}

			System.err.println(String.format(Messages.getString("ConvertMIF.4"), count)); //$NON-NLS-1$

			// convert
			ConvertMIF converter = new ConvertMIF();
			converter.setListener(new CommandLineListener());
			converter.setIgnoreSuccessfulConversion(ignoreSuccessfulConversion);
			converter.setConfiguration(configuration);

			converter.convert(files, sourceLocale, targetLocale);
			return 0;
		}
		catch (UserAbortException e)
		{
			System.err.println(Messages.getString("ConvertMIF.5")); //$NON-NLS-1$
			return 2;
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			return 1;
		}
	}

	/**
	 * The fields below are set before convert runs; listener and configuration may stay null.
	 */
	private boolean _ignoreSuccessfulConversion = false;
	private ProcessStatusListener _listener;
	private boolean _debug = false;
	private Configuration _configuration;

	public void convert(List<String> files, Locale sourceLocale, Locale targetLocale)
	{
		int count = files.size();
		for (int i = 0; i < count; i++)
		{
			String fileName = files.get(i);
			// Progress is reported before each file, so the first one shows 0%.
			speak(i, count, null);

			if (!new File(fileName).exists())
			{
				speak(i, count, String.format(Messages.getString("ConvertMIF.6"), fileName)); //$NON-NLS-1$
			}
			else
			{
				// Output names append to the full name, e.g. "a.mif" gives "a.mif.txlf" and
				// "a.mif.errors".
				File txlfFile = new File(fileName + ".txlf"); //$NON-NLS-1$
				File errorsFile = new File(fileName + ERRORS_FILE_EXTENSION);

				// A file is skipped only when the ignore flag is set, its TXLF exists and no
				// errors file is present. An earlier failure therefore forces a retry.
				if (!isIgnoreSuccessfulConversion() || !txlfFile.exists() || errorsFile.exists())
				{
					// remove errors file on any re-conversions
					FileUtils.deleteQuietly(errorsFile);

					try
					{
						// Create Document object
						File mifFile = new File(fileName);
						// An unsupported or unreadable version is reported and skipped without
						// creating an errors file.
						if (!ContentDetectionHelper.mifFilterSupports(mifFile))
							speak(i, count, String.format(Messages.getString("ConvertMIF.10"), fileName)); //$NON-NLS-1$
						else
						{
							// Order matters: build the writer, apply the target locale and
							// configuration, write, save, and then dispose of the XLIFF document.
							Document document = new Document(mifFile);

							// Create DocumentWriter object
							DocumentWriter writer = new DocumentWriter(document, sourceLocale, fileName);
							writer.setTargetLocale(targetLocale);
							writer.addConfiguration(getConfiguration());

							// Write translation parts to XLIFF
							writer.write();

							// Save to TXLF
							writer.save(txlfFile);

							// And release XLIFF resources
							writer.getXliffDocument().dispose();
						}
					}
					catch (Throwable e)
					{
						// The full stack trace is appended to the errors file first, so the
						// failure is on disk even if the listener message below fails.
						logError(e, errorsFile);

						if (isDebug())
							e.printStackTrace();
						speak(i, count,
								String.format(Messages.getString("ConvertMIF.7"), fileName, e.getMessage(), //$NON-NLS-1$
										errorsFile.getAbsolutePath()));
					}
				}
			}
		}

		// The final message is sent even when every file failed or was skipped.
		speakDone(Messages.getString("ConvertMIF.8")); //$NON-NLS-1$
	}

	/**
	 * @return the listener
	 */
	public ProcessStatusListener getListener()
	{
		return _listener;
	}

	/**
	 * @return the debug
	 */
	public boolean isDebug()
	{
		return _debug;
	}

	/**
	 * @return the ignoreSuccessfulConversion
	 */
	public boolean isIgnoreSuccessfulConversion()
	{
		return _ignoreSuccessfulConversion;
	}

	/**
	 * @param debug
	 *            the debug to set
	 */
	public void setDebug(boolean debug)
	{
		_debug = debug;
	}

	/**
	 * @param ignoreSuccessfulConversion
	 *            the ignoreSuccessfulConversion to set
	 */
	public void setIgnoreSuccessfulConversion(boolean ignoreSuccessfulConversion)
	{
		_ignoreSuccessfulConversion = ignoreSuccessfulConversion;
	}

	/**
	 * @param listener
	 *            the listener to set
	 */
	public void setListener(ProcessStatusListener listener)
	{
		_listener = listener;
	}

	/**
	 * @return the configuration
	 */
	private Configuration getConfiguration()
	{
		return _configuration;
	}

	private void logError(Throwable exception, File errorsFile)
	{
		String message = ExceptionUtils.getFullStackTrace(exception);

		// Opens in append mode, so repeated failures within one run accumulate; a write failure is
		// ignored.
		try (FileOutputStream fileOutputStream = new FileOutputStream(errorsFile, true);
				OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream,
						StandardCharsets.UTF_8);
				PrintWriter printWriter = new PrintWriter(outputStreamWriter))
		{
			printWriter.println(message);
		}
		catch (IOException e)
		{
		}
	}

	/**
	 * @param configuration
	 *            the configuration to set
	 */
	private void setConfiguration(Configuration configuration)
	{
		_configuration = configuration;
	}

	private void speak(int current, int total, String message)
	{
		ProcessStatusListener psl = getListener();
		if (psl == null)
			return;
		// The cast applies to current*100 before the integer division: current 3 of 8 gives 300/8
		// = 37.
		int percent = total == 0 ? 0 : (int) (current * 100d) / total;
		try
		{
			psl.listen(current, percent, message);
		}
		catch (IOException e)
		{
			// A listener I/O failure becomes a UserAbortException, which main2 turns into exit
			// code 2.
			throw new UserAbortException();
		}
	}

	private void speakDone(String message)
	{
		ProcessStatusListener psl = getListener();
		if (psl == null)
			return;
		try
		{
			// Completion is always reported as 100%, and a listener failure here is ignored.
			psl.listen(0, 100, message);
		}
		catch (IOException e)
		{
		}
	}
}
