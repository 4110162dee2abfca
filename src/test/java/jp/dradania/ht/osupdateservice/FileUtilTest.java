/*
 * Checks FileUtil on real temporary folders. A folder copy must report -1 yet go on copying after
 * a child fails. Zipping a folder must keep each file's subfolder path while leaving out the zip
 * that an earlier run left in that folder.
 */
package jp.dradania.ht.osupdateservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void copyOfFolderFailsWhenAnyChildFails() throws Exception {
        File dest = tmp.newFolder("dest");
        // x cannot be copied in one folder and y in the other, so in one of them a good file is
        // listed after the bad one, whatever order the file system lists them in
        for (String bad : new String[] {"x", "y"}) {
            File src = tmp.newFolder("src" + bad);
            for (String name : new String[] {"x", "y"}) {
                if (name.equals(bad)) {
                    // A link to a path that does not exist is listed in the folder but cannot be
                    // read, which makes that child's copy fail.
                    Files.createSymbolicLink(new File(src, name).toPath(), new File(tmp.getRoot(), "missing").toPath());
                } else {
                    Files.write(new File(src, name).toPath(), name.getBytes());
                }
            }

            assertEquals(-1, FileUtil.copyToDirectory(src.getPath(), dest.getPath()));
            // The folder is copied under dest by its own name, and the good sibling must be there
            // even though its bad sibling failed.
            assertTrue(new File(dest, src.getName() + "/" + (bad.equals("x") ? "y" : "x")).isFile());
        }
    }

    @Test
    public void zipKeepsSubfolderPathsAndLeavesOutEarlierZip() throws Exception {
        File logs = tmp.newFolder("logs");
        for (String name : new String[] {"a/x.txt", "b/x.txt"}) {
            File file = new File(logs, name);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), name.getBytes());
        }

        FileUtil.createZipFile(logs.getPath());
        // The second run finds logs.zip inside logs; the expected list below holds only the two
        // text files, so that zip must not be packed into itself.
        FileUtil.createZipFile(logs.getPath());

        List<String> entries = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(logs, "logs.zip")))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                entries.add(entry.getName() + "=" + new String(zip.readAllBytes()));
            }
        }
        // Sorted because the entry order is not fixed.
        Collections.sort(entries);
        assertEquals(List.of("a/x.txt=a/x.txt", "b/x.txt=b/x.txt"), entries);
    }
}
