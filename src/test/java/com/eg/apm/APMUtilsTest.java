/*
 * Drives APMUtils against files under a temporary install.dir and checks several things together:
 * what it writes to the GUID, discovery and unique-JVM ini files, what it puts in
 * APMComponentIDRepository's two maps, and how it deletes offload zip files. storeGuidData takes a
 * list holding one key-to-GUID map, a merge flag and a component name. Each test reads the written
 * files back with IniFile. Because all paths are built from the install.dir property, setUp must
 * set it before any APMUtils call, and tearDown clears it.
 */
package com.eg.apm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.eg.IniFile;
import com.eg.jtm.BTMConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class APMUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private String dir;

	@Before
	public void setUp() {
		// The trailing separator is needed because the BTMConstants paths are appended directly to
		// this prefix.
		dir = tmp.getRoot().getPath() + File.separator;
		System.setProperty("install.dir", dir);
	}

	@After
	public void tearDown() {
		System.clearProperty("install.dir");
	}

	/**
	 * Pairs alternate key and value, so ("k1","g1","k2","g2") gives one map {k1=g1, k2=g2}. An odd
	 * count throws ArrayIndexOutOfBoundsException on the last pair.
	 */
	private static ArrayList<Object> data(String... pairs) {
		HashMap<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put(pairs[i], pairs[i + 1]);
		}
		return new ArrayList<Object>(Arrays.asList(map));
	}

	/**
	 * The lines are sorted because storeGuidData is fed a HashMap, whose iteration order is
	 * unspecified, so the file order can vary.
	 */
	private String[] guidLines() {
		String[] lines = new IniFile(dir + BTMConstants.AGENT_APM_GUID_FILEPATH).getLinesUnderSubject("APM_GUID_MAPPING_WITH_NICK");
		Arrays.sort(lines);
		return lines;
	}

	@Test
	public void storesReadsLooksUpAndRemovesGuids() throws Exception {
		APMUtils.storeGuidData(data("host1:4711:jvm1:8080", "g1", "host1:99:node1:3000", "g2"), true, "jvm1");
		// A four-part key host:pid:name:port is stored in the repository under the nick
		// "[name:port]", so "host1:4711:jvm1:8080" becomes "[jvm1:8080]".
		assertEquals("g1", APMComponentIDRepository.getNickguidMap().get("[jvm1:8080]"));
		assertEquals("[node1:3000]", APMComponentIDRepository.getGuidNickMap().get("g2"));
		assertEquals("g1", APMUtils.readJvmGUID("host1:4711:jvm1:8080"));

		APMUtils.storeGuidWithNick("g1", "jvm1");
		APMUtils.storeGuidWithIpPort("g1", "127.0.0.1:8080", "[jvm1:8080]");
		assertEquals("jvm1", new IniFile(dir + BTMConstants.APM_DISCOVERY_FILEPATH).getValue("JAVA_UNIQUE_GUID_COMPONENT_NAME_MAPPING", "g1"));
		IniFile jvms = new IniFile(dir + BTMConstants.UNIQUE_JVM_FILEPATH);
		assertEquals("g1", jvms.getValue("NEW_UNIQUE_JVM_DETAILS", "[jvm1:8080]"));
		assertEquals("127.0.0.1:8080", jvms.getValue("NEW_UNIQUE_JVM_DETAILS", "g1"));

		// The zip name is the nick without brackets and with the colon as an underscore:
		// "[jvm1:8080]" maps to jvm1_8080.zip.
		File zip = new File(dir + BTMConstants.apmOffloadFolderPath + "jvm1_8080.zip");
		zip.getParentFile().mkdirs();
		zip.createNewFile();
		APMUtils.removeComponentZipFile("[jvm1:8080]");
		assertFalse(zip.exists());
		// String2Double returns -1 for text it cannot parse.
		assertEquals(-1, APMUtils.String2Double("x"), 0);
	}

	@Test
	public void mergeKeepsAndReplaceDropsTheOldEntries() {
		APMUtils.storeGuidData(data("h:1:a:1", "g1"), true, "a");
		APMUtils.storeGuidData(data("h:2:b:2", "g2"), true, "b");
		assertEquals("[h:1:a:1=g1, h:2:b:2=g2]", Arrays.toString(guidLines()));
		// With the merge flag false, the earlier entries are dropped from both the file and the
		// repository map, leaving only [c:3].
		APMUtils.storeGuidData(data("h:3:c:3", "g3"), false, "c");
		assertEquals("[h:3:c:3=g3]", Arrays.toString(guidLines()));
		assertEquals(new TreeSet<String>(Arrays.asList("[c:3]")), new TreeSet<String>(APMComponentIDRepository.getNickguidMap().keySet()));
	}

	@Test
	public void onlyFourPartKeysReachTheRepositoryAndEmptyEntriesAreNotWritten() {
		// The entry with an empty GUID and the entry with an empty key are not written. The
		// three-part key a:b:c is written to the file, but only four-part keys reach the
		// repository.
		APMUtils.storeGuidData(data("h:1:a:1", "g1", "a:b:c", "g3", "h:2:b:2", "", "", "g4"), false, "a");
		assertEquals("[a:b:c=g3, h:1:a:1=g1]", Arrays.toString(guidLines()));
		assertEquals("{[a:1]=g1}", APMComponentIDRepository.getNickguidMap().toString());
		assertNull(APMComponentIDRepository.getGuidNickMap().get("g3"));
	}

	@Test
	public void twoThreadsWritingOneFileLoseNoEntry() throws Exception {
		Thread[] writers = new Thread[2];
		for (int t = 0; t < writers.length; t++) {
			final int id = t;
			writers[t] = new Thread() {
				public void run() {
					for (int i = 0; i < 50; i++) {
						APMUtils.storeGuidWithNick("g" + id + "_" + i, "n" + id);
					}
				}
			};
			writers[t].start();
		}
		for (Thread writer : writers) {
			writer.join(20000);
		}
		assertEquals(100, new IniFile(dir + BTMConstants.APM_DISCOVERY_FILEPATH).getLinesUnderSubject("JAVA_UNIQUE_GUID_COMPONENT_NAME_MAPPING").length);
	}
}
