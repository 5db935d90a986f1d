/*
 * Exercises small shared helpers: command-line option parsing, locale codes, charset-name mapping,
 * directory expansion, file status and encoding guesses, and compact UTC text. The file-based
 * tests write their inputs under a JUnit temporary directory, so each run starts from an empty
 * folder. The expected values come from the assertions alone; no test depends on another.
 */
package org.brarimex.foundation3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation.locale.LocaleException;
import org.brarimex.foundation3.codeset.CodesetMapper;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.utils.UTC;
import org.brarimex.foundation3.encoding.CharsetPrinter;
import org.brarimex.foundation3.io.model.EOL;
import org.brarimex.foundation3.io.model.FileStatus;
import org.brarimex.foundation3.io.utils.FileUtils;
import org.brarimex.foundation3.io.utils.DirectoryUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CoreUtilitiesTest {

    @Test
    void argumentsGiveFlagsParametersUnknownLettersAndFiles() {
        Arguments getopt = new Arguments();
        // 'c' and 'e' take a parameter, either from the next token ("-c conf.properties") or glued
        // to the letter ("-eutf-8"). "-vi" yields two separate flag letters.
        getopt.parseArgumentTokens(new String[] {"-vi", "-c", "conf.properties", "-eutf-8", "-z", "a.srt", "-h", "b.srt"},
                new char[] {'c', 'e'});

        assertEquals('v', getopt.getArguments());
        assertEquals('i', getopt.getArguments());
        assertEquals('c', getopt.getArguments());
        assertEquals("conf.properties", getopt.getStringParameter());
        assertEquals('e', getopt.getArguments());
        assertEquals("utf-8", getopt.getStringParameter());
        // 'z' is not declared, yet it is still returned as a letter, with no parameter.
        assertEquals('z', getopt.getArguments());
        assertNull(getopt.getStringParameter());
        // -1 marks the end of the options. The files are gathered apart from them.
        assertEquals(-1, getopt.getArguments());
        // options end at the first file; "-h" after it is a file name
        assertEquals(List.of("a.srt", "-h", "b.srt"), getopt.getAllFiles());
    }

    @Test
    void localeCodesAreCheckedAndWrittenBothWays() {
        Locale locale = Locale.makeLocale("fr-ca");
        // toString joins the parts with an underscore and getCode with a hyphen. Either way the
        // region comes out upper-case, whatever case was given.
        assertEquals("fr_CA", locale.toString());
        assertEquals("fr-CA", locale.getCode());
        // Neither the separator nor the letter case affects equality.
        assertEquals(Locale.makeLocale("zh_TW"), Locale.makeLocale("zh-tw"));
        assertTrue(Locale.makeLocale("zh-TW").isChineseTraditional());
        assertTrue(Locale.makeLocale("ar_EG").isRTL());
        assertFalse(Locale.US.isFarEast());

        assertTrue(Locale.checkLocale("en_US"));
        assertFalse(Locale.checkLocale("english"));
        // A well-formed pair is still rejected when the region is unknown.
        assertFalse(Locale.checkLocale("en_XX"));
        assertThrows(LocaleException.class, () -> Locale.makeLocale(""));
    }

    @Test
    void codesetMapperKnowsIanaNames() {
        // Names match regardless of case, and the Java canonical spelling comes back.
        assertEquals("UTF-8", CodesetMapper.getJavaEncoding("utf-8"));
        assertEquals("windows-1252", CodesetMapper.getJavaEncoding("WINDOWS-1252"));
        assertNull(CodesetMapper.getJavaEncoding("x-no-such-charset"));
        // A malformed name gives null, as an unknown one does, rather than throwing.
        assertNull(CodesetMapper.getJavaEncoding("not a name"));
        assertTrue(CodesetMapper.isJavaUnicodeEncoding("UTF-16LE"));
        assertFalse(CodesetMapper.isJavaUnicodeEncoding("ISO-8859-1"));
    }

    @Test
    void directoriesExpandToFilesWithTheExtensions(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("b.srt"), "");
        Files.writeString(dir.resolve("a.SRT"), "");
        Files.writeString(dir.resolve("c.txt"), "");
        Files.createDirectory(dir.resolve("sub"));
        Files.writeString(dir.resolve("sub/d.srt"), "");

        // The directory expands recursively to files whose extension matches regardless of case,
        // so c.txt is dropped. The missing .srt name is kept as given, while a.po is dropped.
        List<String> files = DirectoryUtils.enumerateFiles(List.of(dir.toString(), "missing.srt", "a.po"), new String[] {"srt"});

        // Within the directory the names come sorted, a.SRT before b.srt before sub/d.srt, and the
        // kept missing name follows them.
        assertEquals(List.of(new File(dir.toFile(), "a.SRT").getPath(), new File(dir.toFile(), "b.srt").getPath(),
                new File(dir.toFile(), "sub/d.srt").getPath(), "missing.srt"), files);
    }

    @Test
    void fileStatusEncodingGuessAndTimestamps(@TempDir Path dir) throws Exception {
        Path bomCrlf = dir.resolve("a.txt");
        // Three bytes of UTF-8 byte-order mark, then text with one CRLF.
        Files.write(bomCrlf, new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'a', '\r', '\n', 'b'});
        FileStatus status = FileUtils.getStatus(bomCrlf.toFile());
        assertEquals("UTF-8", status.getBom());
        assertEquals(EOL.WIN, status.getEol());
        Path latin = dir.resolve("b.txt");
        Files.write(latin, new byte[] {'c', 'a', 'f', (byte) 0xE9, '\n'});
        assertNull(FileUtils.getStatus(latin.toFile()).getBom());
        // A file with only a bare LF reports EOL.DEFAULT.
        assertEquals(EOL.DEFAULT, FileUtils.getStatus(latin.toFile()).getEol());

        // The lone 0xE9 byte is not valid UTF-8, so the guess is windows-1252. A BOM wins as
        // UTF-8, and pure ASCII text is US-ASCII.
        assertEquals("windows-1252", new CharsetPrinter().guessEncoding(latin.toFile()));
        assertEquals("UTF-8", new CharsetPrinter().guessEncoding(bomCrlf.toFile()));
        Files.write(latin, "plain\n".getBytes());
        assertEquals("US-ASCII", new CharsetPrinter().guessEncoding(latin.toFile()));
        Files.write(latin, new byte[] {0, 0, 1, 2, 0, 5, 6, 0});
        // Content full of zero bytes is reported as "void".
        assertEquals("void", new CharsetPrinter().guessEncoding(latin.toFile()));

        // The compact form drops the hyphens and colons and keeps the T and the Z.
        assertEquals("20240301T123000Z", UTC.valueOfNoSeparators(UTC.parse("2024-03-01T12:30:00Z")));
        // Text without a zone parses to the same instant as the compact Z form, so it is read as
        // UTC.
        assertEquals(UTC.parseNoSeparators("20240301T123000Z"), UTC.parseNoTimezone("2024-03-01T12:30:00"));
        // The compact parser gives null for separated text instead of throwing.
        assertNull(UTC.parseNoSeparators("2024-03-01T12:30:00Z"));
    }
}
