/*
 * Writes a JSON text with FileUtil's encoded writer, checks that the bytes on disk no longer
 * contain the plain text, and reads it back both through FileUtil and through
 * EncryptionUtil.decrypt with the shared key, expecting the original text each time.
 */
package milator.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class EncryptionUtilTest {

    /** Weather JSON caches are written encoded and read back; feature-name files are decoded by decrypt. */
    @Test
    public void dataFilesDecodeToWhatWasEncoded() throws Exception {
        String json = "{\"updateTime\":\"1709647629\",\"wind\":[[\"1709647629\",\"spd\",\"dir\"]]}";
        File f = File.createTempFile("tileset", ".json");
        f.deleteOnExit();
        FileUtil.writeBlcTextToFile(f.getPath(), json);

        byte[] onDisk = Files.readAllBytes(f.toPath());
        assertFalse(new String(onDisk, "UTF-8").contains("updateTime"));
        assertEquals(json, FileUtil.readBlcTextFromFile(f.getPath()));

        // The length limit is 100 bytes over the file size, so it does not cut the input short.
        byte[] decoded = EncryptionUtil.decrypt(EncryptionUtil.encryptionKey,
                new ByteArrayInputStream(onDisk), onDisk.length + 100);
        assertEquals(json, new String(decoded, "UTF-8"));
    }
}
