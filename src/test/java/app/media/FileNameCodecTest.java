/*
 * Round-trips awkward file names through FileNameCodec. The encoded form must start with "0", use
 * only a–z and 2–7, and stay within 255 bytes once ".hf" is added. It must also decode in either
 * case and keep names that differ only in case apart. Names the encoder did not produce must
 * decode unchanged.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class FileNameCodecTest {

    @Test
    public void awkwardNamesComeBackExactlyFromShortSafeNames() {
        StringBuilder longName = new StringBuilder();
        // Ten characters per append, so the loop stops at exactly 150 characters.
        while (longName.length() < 150) {
            longName.append("long name ");
        }
        for (String name : Arrays.asList("My photo 1.jpg", "a.b..c.tar.gz", ".hidden", "Ünïcødé 写真 😀.png", "a:b*?\"<>|\\.txt", longName.toString())) {
            String encoded = FileNameCodec.encodeName(name);
            assertTrue(encoded, encoded.matches("0[a-z2-7]*"));
            // 255 bytes is the usual limit on a single file-name component.
            assertTrue((encoded + ".hf").getBytes(StandardCharsets.UTF_8).length <= 255);
            assertEquals(name, FileNameCodec.decodeName(encoded));
            assertEquals(name, FileNameCodec.decodeName(encoded.toUpperCase()));
        }
        assertNotEquals(FileNameCodec.encodeName("A.jpg"), FileNameCodec.encodeName("a.jpg"));
    }

    @Test
    public void namesItDidNotWriteAreReturnedUnchanged() {
        // "0abc" and "0zz" begin like encoded names but must still come back as they are.
        for (String name : Arrays.asList("holiday.jpg", "0abc", "0zz")) {
            assertEquals(name, FileNameCodec.decodeName(name));
        }
    }
}
