/*
 * Stores a small GUID map through APMUtils under the install dir and prints the repository's two
 * maps and the three APM files. It then checks whether removing a component deletes its offload
 * zip, and compares a store with the second argument true against one with it false. The install
 * dir comes from -Dinstall.dir, else the working directory.
 */
import com.eg.EgInstallInfo;
import com.eg.apm.APMComponentIDRepository;
import com.eg.apm.APMUtils;
import com.eg.jtm.BTMConstants;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps APM component GUIDs through APMUtils, under the install dir (-Dinstall.dir=...).
 */
public class ApmGuidExample {

	public static void main(String[] args) throws Exception {
		String dir = EgInstallInfo.getInstallDir();
		HashMap<String, String> guids = new HashMap<String, String>();
		guids.put("host1:4711:jvm1:8080", "g1");
		guids.put("host1:99:node1:3000", "g2");
		// An entry whose GUID is empty; the printed maps show how storing treats it.
		guids.put("host1:5:empty:1", "");
		ArrayList<Object> data = new ArrayList<Object>();
		data.add(guids);
		APMUtils.storeGuidData(data, false, "jvm1");
		System.out.println("nick -> GUID: " + APMComponentIDRepository.getNickguidMap());
		System.out.println("GUID -> nick: " + APMComponentIDRepository.getGuidNickMap());
		System.out.println("readJvmGUID(host1:4711:jvm1:8080): " + APMUtils.readJvmGUID("host1:4711:jvm1:8080"));

		APMUtils.storeGuidWithNick("g1", "jvm1");
		APMUtils.storeGuidWithIpPort("g1", "127.0.0.1:8080", "[jvm1:8080]");
		for (String file : new String[] { BTMConstants.AGENT_APM_GUID_FILEPATH, BTMConstants.APM_DISCOVERY_FILEPATH, BTMConstants.UNIQUE_JVM_FILEPATH }) {
			System.out.println("--- " + dir + file);
			// Files.readAllBytes throws when a file is absent, so each of the three files must
			// exist after the stores above.
			System.out.println(new String(Files.readAllBytes(Paths.get(dir + file))).trim());
		}

		File zip = new File(dir + BTMConstants.apmOffloadFolderPath + "jvm1_8080.zip");
		// The folders are made first, since createNewFile throws an IOException when the
		// apm/offload folder does not exist.
		zip.getParentFile().mkdirs();
		zip.createNewFile();
		APMUtils.removeComponentZipFile("[jvm1:8080]");
		System.out.println("removeComponentZipFile([jvm1:8080]): " + zip + " exists: " + zip.exists());
		HashMap<String, String> more = new HashMap<String, String>();
		more.put("host2:7:jvm2:9090", "g3");
		// The same list is passed again, now holding the new map at index 0.
		data.set(0, more);
		APMUtils.storeGuidData(data, true, "jvm2");
		System.out.println("after a merging storeGuidData: " + APMComponentIDRepository.getNickguidMap());
		APMUtils.storeGuidData(data, false, "jvm2");
		System.out.println("after a replacing storeGuidData: " + APMComponentIDRepository.getNickguidMap());
		System.out.println("String2Double(\"x\"): " + APMUtils.String2Double("x"));
	}
}
