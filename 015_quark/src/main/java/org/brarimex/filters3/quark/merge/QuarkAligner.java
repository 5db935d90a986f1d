/*
 * Writes a translated document by filling the skeleton of an XLIFF document with target text read
 * back from that document's XLIFF file. align first asks the optional listener whether to go
 * ahead. It then reads the whole file through readFile, turns line-break placeholders into U+2028,
 * and builds one text per <group> from its trans-units, split at <ph> elements into pieces ended
 * by U+0081. These texts, kept in values under ids counting up from 1, replace the skeleton's
 * [%id%] placeholders in order, and the result is written as UTF-8 to the target file.
 * configuration is only stored and returned.
 */
package org.brarimex.filters3.quark.merge;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.IOUtils;
import org.brarimex.foundation3.xliff.XliffUtils;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.notification.XliffNotificationInfo;
import org.brarimex.foundation3.xliff.notification.XliffNotificationListener;
import org.brarimex.foundation3.xliff.notification.XliffNotificationTypeEnum;
import org.brarimex.foundation3.xliff.splitmerge.Unmerge;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuarkAligner
{
	/**
	 * LOGGER
	 */
	private final static Logger _logger = LoggerFactory.getLogger(QuarkAligner.class);

	private Configuration configuration;

	private XliffNotificationListener listener;

	/**
	 * Group texts keyed by group number from 1; align fills it but never clears it, so a second
	 * align call on the same instance also sees the entries of the first that it does not
	 * overwrite.
	 */
	private HashMap<Integer, String> values = new HashMap<Integer, String>();

	private Unmerge unmerge;

	public void align(XliffDocument document, File targetFile)
	{

		// Goes ahead when there is no listener or the listener accepts a PERCENTAGE_SAVE event
		// stamped with the current time; if the listener refuses, align returns without writing
		// anything and without an error.
		if (listener == null || listener.handleEvent(new XliffNotificationInfo(
				XliffNotificationTypeEnum.PERCENTAGE_SAVE,
				new Date().getTime())))
		{
			unmerge = new Unmerge();
			unmerge.unmergeXliffDocument(document);

			// Holds, per group in order, the piece count found when the group had a single
			// trans-unit; it is indexed from 0 while values is keyed from 1.
			ArrayList<String> segsCount = new ArrayList<String>();

			String skeleton;
			StringBuffer fileName;
			int seg_id = 1;
			InputStream xliffFile;
			StringBuffer txlfFileBuffer;
			Matcher lsMat;
			int offset;

			try
			{

				if (_logger.isDebugEnabled())
				{
					_logger.debug(String.format(	"Merging txlf file %s",
													document.getSourceXliffAbsolutePath()));
				}

				skeleton = XliffUtils.getSkeleton(document);
				// A null skeleton stops the merge; the exception is wrapped once more by the catch
				// at the end of align.
				if (skeleton == null)
					throw new RuntimeException(	"cannot merge without skeleton ("
														+ document.getSourceXliffAbsolutePath()
														+ ")");

				xliffFile = new FileInputStream(document.getSourceXliffAbsolutePath());
				txlfFileBuffer = readFile(xliffFile);
				// Removing CR, LF and tab characters, even inside text, before any matching means
				// none of them reach the group texts.
				txlfFileBuffer = new StringBuffer(txlfFileBuffer.toString()
						.replaceAll("[\r\n\t]", ""));
				txlfFileBuffer = new StringBuffer(txlfFileBuffer.toString()
						.trim());

				// store skeleton in a string buffer
				StringBuffer sklBuffer = new StringBuffer(skeleton);
				StringBuffer txlfBuffer = new StringBuffer(txlfFileBuffer);
				// fileName stays the unchanged copy that the matcher scans, while replacements go
				// into txlfBuffer.
				fileName = txlfFileBuffer;

				// Replace line break placeholders with line separator
				// characters in txlf file
				offset = 0;
				// <ph ctype="lb".*?/ph>
				lsMat = Pattern.compile("<ph ctype=\"lb\".*?/ph>",
										Pattern.DOTALL | Pattern.MULTILINE)
						.matcher(fileName);
				// Matches come from fileName but are applied to txlfBuffer, so offset records how
				// much earlier replacements shrank the text: a 20-character element at 10–30
				// becomes one U+2028 and offset becomes -19, so a next match found at 50–70 is
				// replaced at 31–51.
				while (lsMat.find())
				{
					txlfBuffer.replace(lsMat.start() + offset, lsMat.end() + offset, String.valueOf('\u2028'));
					offset += lsMat.start() - lsMat.end() + 1;
				}
				// Group matching below runs on the text with line-break elements already replaced.
				fileName = new StringBuffer(txlfBuffer);

				Matcher txlfMat = Pattern.compile("<group.*?/group>",
													Pattern.DOTALL | Pattern.MULTILINE)
						.matcher(fileName);
				offset = 0;
				int tarCounter, segCount, end;
				String target = "";
				String segment;
				String prevSeg;

				boolean newSegment;
				int start;
				// Each <group> adds one entry to values and segsCount under seg_id, even when it
				// yields no text.
				while (txlfMat.find())
				{
					segment = "";
					newSegment = true;
					end = 0;
					Matcher targetMat = Pattern.compile("<trans-unit.*?/trans-unit>",
														Pattern.DOTALL | Pattern.MULTILINE)
							.matcher(txlfMat.group());

					// loop through unmerged units and replace values to correct
					// position
					segCount = 0;
					tarCounter = 0;
					target = "";
					start = 0;
					end = 0;

					// The first trans-unit of a group sets target; later ones are appended to the
					// already stripped text of the earlier ones, and newSegment turns false, so
					// segCount stays 0 for groups with several units.
					while (targetMat.find())
					{

						// check if group has multiple trans units
						if (++tarCounter > 1)
						{
							newSegment = false;
						}

						if (newSegment)
							target = targetMat.group();
						else
							target += targetMat.group();

						Pattern segmentPattern;
						Matcher replaceTags = null;
						Pattern segmentPatterns = null;

						// A unit with a non-empty <target> uses its translation; a unit without
						// one, or with a self-closing <target/>, takes the else branch, which
						// strips the source tags and keeps the source text.
						if (target.contains("<target")
								&& !Pattern.compile("<target[^>]*/>").matcher(target).find())
						{

							segmentPattern = Pattern.compile("<source.*?/source>|<target.*?>|</target>|<trans-unit.*?>|"
																+ "</trans-unit>|<comments.*?/comments>",
																Pattern.DOTALL | Pattern.MULTILINE);

							// ph required properties check
							int srcUT = 0;
							int tgtUT = 0;
							// Counts ph elements, closed or self-closing, in source and target so
							// they can be compared before the translation is used.
							segmentPatterns = Pattern.compile("<source.*?/source>|<target.*?/target>",
																Pattern.DOTALL | Pattern.MULTILINE);
							Matcher checkUT = segmentPatterns.matcher(target);
							boolean check = false;

							String src = "";
							String tgt = "";
							while (checkUT.find())
							{
								if (checkUT.group().startsWith("<source"))
								{
									// <ph.*?/ph>
									Matcher MarkMat = Pattern.compile("<ph.*?/ph>|<ph.*?/>",
																		Pattern.DOTALL | Pattern.MULTILINE)
											.matcher(checkUT.group());
									src = checkUT.group();
									while (MarkMat.find())
									{
										srcUT++;
									}
								}
								else if (checkUT.group().startsWith("<target"))
								{
									tgt = checkUT.group();
									// <ph.*?/ph>
									Matcher MarkMat = Pattern.compile("<ph.*?/ph>|<ph.*?/>",
																		Pattern.DOTALL | Pattern.MULTILINE)
											.matcher(checkUT.group());
									while (MarkMat.find())
									{
										check = true;
										tgtUT++;
									}
								}
							}
							// A mismatch only fails when the target has at least one ph, so a
							// target with none passes even if the source has some; the message
							// reports seg_id - 1.
							if (srcUT != tgtUT && check)
								throw new RuntimeException(	"Place holder corrupted for segment "
																	+ (seg_id - 1)
																	+ ". Fix txlf file and try again.");
							else
							{
								if (!src.equals("") && !tgt.equals(""))
								{
									// Removes the target element and puts its text where the
									// source element stood, so the translation keeps the source's
									// place among the unit's tags before the remaining tags and
									// comments are stripped.
									target = target.replace(tgt, "");
									target = target.replace(src, tgt);
									replaceTags = segmentPattern.matcher(target);
								}
							}
						}
						else
						{
							// <source.*?>|</source>
							replaceTags = Pattern.compile("<source.*?>|</source>|<target[^>]*/>|<trans-unit.*?>|"
																+ "</trans-unit>|<comments.*?/comments>",
																Pattern.DOTALL | Pattern.MULTILINE)
									.matcher(target);
						}
						// Remove source and target tags
						target = replaceTags.replaceAll("");

						start = 0;
						end = 0;

					}

					// <ph.*?/ph>
					Matcher MarkMat = Pattern.compile("<ph.*?/ph>|<ph.*?/>",
														Pattern.DOTALL | Pattern.MULTILINE)
							.matcher(target);

					// Splits the group text at each ph element: every non-empty stretch between
					// them becomes a piece, and start moves past the element so the next stretch
					// begins after it.
					while (MarkMat.find())
					{
						end = MarkMat.start();
						// Adjacent ph elements leave an empty stretch, which adds no piece and no
						// delimiter.
						if (!target.substring(start, end).equals(""))
						{
							if (newSegment)
								segCount += 1;

							// REGEX: <gs4tr:ws.*?/gs4tr:ws>|<gs4tr:ws.*?>.*?</gs4tr:ws>
							String space;
							Pattern spacePattern = Pattern.compile("<gs4tr:ws.*?/gs4tr:ws>"
																			+ "|<gs4tr:ws.*?>.*?</gs4tr:ws>");
							Matcher replaceSpaces = spacePattern.matcher(target.substring(start,
																							end));
							space = replaceSpaces.replaceAll("");
							// gs4tr:ws tags are dropped but their inner text is kept; a stretch
							// made only of gs4tr:ws elements gets no U+0081, so it joins the next
							// piece. For "Hi", a ph, then "there", the group text becomes "Hi"
							// U+0081 "there" U+0081.
							if (space.equals(""))
								segment += serialize(target.substring(start,
																		end)
										.replaceAll("<gs4tr:ws.*?>|</gs4tr:ws>",
													""));
							else
								segment += serialize(target.substring(start,
																		end)
										.replaceAll("<gs4tr:ws.*?>|</gs4tr:ws>",
													""))
											+ '\u0081';

						}
						start = MarkMat.end();

					}

					// Text after the last ph, or the whole text when there is no ph, is handled
					// like the stretches above.
					if (start < target.length())
					{
						if (newSegment)
							segCount += 1;
						// REGEX: <gs4tr:ws.*?/gs4tr:ws>|<gs4tr:ws.*?>.*?</gs4tr:ws>
						String space;
						Pattern spacePattern = Pattern.compile("<gs4tr:ws.*?/gs4tr:ws>"
																		+ "|<gs4tr:ws.*?>.*?</gs4tr:ws>");
						Matcher replaceSpaces = spacePattern.matcher(target.substring(start,
																						target.length()));
						space = replaceSpaces.replaceAll("");
						if (space.equals(""))
							segment += serialize(target.substring(start,
																	target.length())
									.replaceAll("<gs4tr:ws.*?>|</gs4tr:ws>",
												""));
						else
							segment += serialize(target.substring(start,
																	target.length())
									.replaceAll("<gs4tr:ws.*?>|</gs4tr:ws>",
												""))
										+ '\u0081';
					}

					values.put(seg_id, segment);
					segsCount.add(Integer.toString(segCount));
					seg_id++;
				}

				int j;
				int transId = 0;
				String[] segs;

				// Runs from 0 to values.size(), so with ids 1..n every group is visited and id 0
				// is skipped by the null check.
				for (int i = 0; i <= values.size(); i++)
				{
					j = 0;
					segs = new String[10];
					if (values.get(i) != null)
					{
						// String.split drops trailing empty strings, so "Hi" U+0081 "there" U+0081
						// gives two parts, while an empty group text gives one empty part, which
						// fills the placeholder with nothing and logs a missing-translation
						// warning.
						segs = values.get(i).toString().split("\u0081");

						// loop through skeleton tags and replace with correct
						// values
						int counter = 1;
						// Finds every [%i%] placeholder in the unchanged skeleton; the j-th one
						// gets the j-th part, and any placeholder beyond the part count raises
						// IndexOutOfBoundsException and is replaced with nothing.
						Matcher skeletonMat = Pattern.compile("\\[%(" + i
																	+ ")%\\]",
																Pattern.DOTALL | Pattern.MULTILINE)
								.matcher(skeleton);

						prevSeg = "";
						boolean reset = false;
						while (skeletonMat.find())
						{
							if (!prevSeg.equals("")
									&& !prevSeg.equals(skeletonMat.group())
									&& reset)
							{
								counter = 1;
								transId++;
								reset = false;
							}
							if (!prevSeg.equals("")
									&& prevSeg.equals(skeletonMat.group()))
							{
								counter++;
								reset = true;
							}
							else if (!prevSeg.equals("")
									&& !prevSeg.equals(skeletonMat.group()))
							{
								if (Integer.parseInt(segsCount.get(transId)
										.toString()) != counter)
								{
									if (reset)
										if (_logger.isDebugEnabled())
											_logger.debug(String.format("Warning: Missing Placeholder for translation id=%s",
																		transId));
								}
								counter = 1;
								transId++;
								reset = false;
							}
							try
							{
								if (segs[j].toString() != null)
								{

									// offset is carried across all ids while matches come from the
									// unchanged skeleton, so positions in sklBuffer are right only
									// when the placeholders appear in the skeleton in ascending id
									// order; filling [%1%] at 5–10 with "Hi" moves offset to -3.
									sklBuffer.replace(skeletonMat.start()
														+ offset,
														skeletonMat.end()
																+ offset,
														segs[j].toString());
									offset += skeletonMat.start()
											- skeletonMat.end()
											+ segs[j].toString().length();
								}
								if (segs[j].toString().equals(""))
								{
									_logger.warn("Missing translation for segment translatable blockId="
											+ (i - 1));
								}
							}
							catch (IndexOutOfBoundsException e)
							{
								sklBuffer.replace(skeletonMat.start() + offset,
													skeletonMat.end() + offset,
													"");
								offset += skeletonMat.start()
										- skeletonMat.end() + "".length();
							}
							prevSeg = skeletonMat.group();
							j++;
						}
					}
				}

				// Write output file
				Writer writer = null;

				try
				{
					// The target file is overwritten as UTF-8, and the writer is closed even when
					// writing fails.
					writer = new OutputStreamWriter(new FileOutputStream(targetFile),
													"UTF8");
					writer.write(sklBuffer.toString());
				}
				finally
				{
					IOUtils.closeQuietly(writer);
				}

				if (_logger.isDebugEnabled())
				{
					_logger.debug("Done.");
				}
			}
			catch (Exception ex)
			{
				// Every failure, including the skeleton and placeholder checks above, reaches the
				// caller as a RuntimeException wrapping the cause.
				throw new RuntimeException(ex);
			}
		}

	}

	/**
	 * Reads the whole stream as UTF-8 in 1024-character chunks and closes the given stream even on
	 * failure; read errors are rethrown as RuntimeException.
	 */
	public StringBuffer readFile(InputStream fileStream)
	{
		StringBuffer buffer = new StringBuffer();

		InputStreamReader fr = null;
		BufferedReader fileReader = null;

		try
		{
			char[] buf = new char[1024];

			fr = new InputStreamReader(fileStream, "UTF8");
			fileReader = new BufferedReader(fr);

			for (int charsRead = 0; (charsRead = fileReader.read(buf)) != -1;)
			{
				buffer.append(buf, 0, charsRead);
			}

		}
		catch (IOException ex)
		{
			throw new RuntimeException(ex);
		}
		finally
		{
			IOUtils.closeQuietly(fileStream);
		}
		return buffer;

	}

	/**
	 * Undoes the three XML entities for ampersand, less-than and greater-than; &amp; is decoded
	 * last, so "&amp;lt;" becomes "&lt;" and not "<".
	 */
	private String serialize(String fileData)
	{
		fileData = fileData.replace("&lt;", "<");
		fileData = fileData.replace("&gt;", ">");
		fileData = fileData.replace("&amp;", "&");
		return fileData;
	}

	public Configuration getConfiguration()
	{
		return configuration;
	}

	public void setConfiguration(Configuration configuration)
	{
		this.configuration = configuration;
	}

	public XliffNotificationListener getListener()
	{
		return listener;
	}

	public void setListener(XliffNotificationListener listener)
	{
		this.listener = listener;
	}
}
