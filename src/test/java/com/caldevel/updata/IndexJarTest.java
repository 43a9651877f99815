/*
 * Checks that IndexJar, run with the temp folder as user.dir, writes a client.json holding one
 * entry per indexed file. The test builds a small tree with a mod jar, a config file, a .git file
 * and a file named on the command line. It reads the JSON back through GsonUtils into a map keyed
 * by relative path. check then compares each entry's hashes, size, type and replace flag with
 * values computed here by digest.
 */
package com.caldevel.updata;

import com.caldevel.updata.data.LoadData;
import com.caldevel.updata.utils.GsonUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class IndexJarTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void indexesEachFileExceptGitAndNamedOnes() throws Exception {
        File dir = tmp.getRoot();
        MainTest.write(dir, ".minecraft/mods/a.jar", "jar file");
        MainTest.write(dir, ".minecraft/config/b.cfg", "cfg");
        MainTest.write(dir, ".git/HEAD", "ref");
        MainTest.write(dir, "skip.txt", "skip");
        // Points user.dir at the temp folder, where the test later reads client.json.
        System.setProperty("user.dir", dir.getPath());

        // The argument names a file that must be kept out of the index.
        IndexJar.main(new String[]{"skip.txt"});

        Map<String, LoadData> index = new HashMap<>();
        for (LoadData data : GsonUtils.getGson().fromJson(MainTest.read(dir, "client.json"), LoadData[].class)) {
            index.put(data.getFileRelativePath(), data);
        }
        // Only a.jar and b.cfg may remain, because .git/HEAD and skip.txt must be absent; the key
        // set is printed if the count is wrong.
        assertEquals(index.keySet().toString(), 2, index.size());
        // Keys start with "/"; the jar is expected with replace true and the cfg with false.
        check(index.get("/.minecraft/mods/a.jar"), "jar file", "jar", true);
        check(index.get("/.minecraft/config/b.cfg"), "cfg", "cfg", false);
    }

    private static void check(LoadData data, String content, String type, boolean replace) throws Exception {
        assertEquals(digest("MD5", content), data.getFileMD5());
        assertEquals(digest("SHA1", content), data.getFileSHA1());
        // Size is the byte count as a decimal string; the contents here are ASCII, so length
        // equals bytes.
        assertEquals(String.valueOf(content.length()), data.getFileSize());
        assertEquals(type, data.getFileType());
        assertEquals(replace, data.isReplace());
        assertTrue(data.serverFile);
    }

    private static String digest(String algorithm, String content) throws Exception {
        byte[] hash = MessageDigest.getInstance(algorithm).digest(content.getBytes("UTF-8"));
        // BigInteger with signum 1 reads the hash as unsigned, and a width of hash.length*2 (32
        // for a 16-byte MD5) keeps leading zeros in the hex.
        return String.format("%0" + hash.length * 2 + "x", new BigInteger(1, hash));
    }
}
