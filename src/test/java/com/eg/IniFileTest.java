/*
 * Checks that IniFile reads a bracketed line holding an equals sign as a key rather than a subject
 * header, and splits each key from its value at the first equals sign. It also checks that lines
 * before any header belong to no subject, and that edits, a new subject and a deleted subject
 * survive saveFile and a fresh load.
 */
package com.eg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IniFileTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void bracketedKeysAreNotHeadersAndKeysEndAtTheFirstEquals() throws Exception
	{
		File file = tmp.newFile("x.ini");
		// The first line comes before any header, so no subject owns it. The blank line is not
		// returned among the two GUIDS lines.
		Files.write(file.toPath(), Arrays.asList("lost=before", "[GUIDS]", "[jvm1:8080]=g1", "h:1:a:1=x=y",
				"", "[OTHER]", "k = v"));
		IniFile ini = new IniFile(file.getPath());
		assertArrayEquals(new String[] { "[jvm1:8080]=g1", "h:1:a:1=x=y" }, ini.getLinesUnderSubject("GUIDS"));
		assertEquals("g1", ini.getValue("GUIDS", "[jvm1:8080]"));
		assertEquals("x=y", ini.getValue("GUIDS", "h:1:a:1"));
		assertEquals("v", ini.getValue("OTHER", "k"));
		assertNull(ini.getLinesUnderSubject("lost"));

		ini.setValue("GUIDS", "[jvm1:8080]", "g9");
		// Setting a key under a subject that does not exist yet creates that subject, as the
		// reload shows.
		ini.setValue("NEW", "[n:1]", "g2");
		ini.deleteSubject("OTHER");
		ini.saveFile();
		IniFile again = new IniFile(file.getPath());
		assertArrayEquals(new String[] { "[jvm1:8080]=g9", "h:1:a:1=x=y" }, again.getLinesUnderSubject("GUIDS"));
		assertEquals("g2", again.getValue("NEW", "[n:1]"));
		assertNull(again.getValue("OTHER", "k"));
	}
}
