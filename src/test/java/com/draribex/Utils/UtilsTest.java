/*
 * Robolectric tests for the EncryUtils cipher helpers, AutoIndent's class-name detection and
 * MethodUtils' reflective calls. The cipher test round-trips every algorithm, mode and output
 * form. It then checks exact outputs, and null results for an empty IV in CBC or an unlisted mode.
 * The import test swaps in a DexFile shadow, so the class list comes from the test run's own
 * compiled classes.
 */
package com.draribex.Utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.mirono.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Enumeration;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import dalvik.system.DexFile;

/** Jobs 21 to 23: EncryUtils, AutoIndent, MethodUtils. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Test
    public void ciphersRoundTrip() {
        // Each row is algorithm, key and IV. AES keys are 16 bytes, DES keys 8 and DES3 keys 24.
        // The IVs are 16 bytes for AES and 8 for both DES ciphers, matching their block sizes.
        String[][] keys = {{"AES", "0123456789abcdef", "fedcba9876543210"}, {"DES", "12345678", "87654321"},
                {"DES3", "0123456789abcdef01234567", "87654321"}};
        for (String[] k : keys) {
            for (String mode : new String[]{"CBC", "CFB", "CTR", "OFB", "ECB"}) {
                for (String form : new String[]{"Hex", "Base64"}) {
                    String sealed = EncryUtils.AesDesEncrypt("秘密 text", k[1], k[2], k[0], mode, form);
                    // The message names the failing combination, for example "AESCTRHex".
                    assertEquals(k[0] + mode + form, "秘密 text", EncryUtils.AesDesDecrypt(sealed, k[1], k[2], k[0], mode, form));
                }
            }
        }
        // ECB uses no IV, so an empty IV still encrypts.
        assertEquals("674C7EF38E78CABD9CEC9C125823A639", EncryUtils.AesDesEncrypt("hello", keys[0][1], "", "AES", "ECB", "Hex"));
        assertEquals("e+3OsGVfOJQQaXifNkYgkQ==", EncryUtils.AesDesEncrypt("hello", keys[0][1], keys[0][2], "AES", "CBC", "Base64"));
        // CTR is a stream mode: the output is as long as the input and any CTR reader takes it.
        assertEquals("632EBA1D99", EncryUtils.AesDesEncrypt("hello", keys[0][1], keys[0][2], "AES", "CTR", "Hex"));
        assertEquals("hello", EncryUtils.AesDesDecrypt("632EBA1D99", keys[0][1], keys[0][2], "AES", "CTR", "Hex"));
        // CBC with an empty IV yields null both ways instead of throwing.
        assertNull(EncryUtils.AesDesEncrypt("hello", keys[0][1], "", "AES", "CBC", "Hex"));
        assertNull(EncryUtils.AesDesDecrypt("674C7EF38E78CABD9CEC9C125823A639", keys[0][1], "", "AES", "CBC", "Hex"));
        assertNull(EncryUtils.AesDesEncrypt("hello", keys[0][1], keys[0][2], "AES", "GCM", "Hex"));
        // initKey takes a bit length. 128 bits give 16 bytes, and 168 bits of DESede give 24 bytes
        // because each DES key byte also carries a parity bit.
        assertEquals(16, EncryUtils.initKey(128, "AES").length);
        assertEquals(24, EncryUtils.initKey(168, "DESede").length);
    }

    /** Stands in for the app's dex, whose class list the host's runtime gives: the app's compiled classes. */
    @Implements(DexFile.class)
    public static class ShadowDexFile {
        @Implementation
        protected Enumeration<String> entries() throws Exception {
            // The resource sits at com/mirono/Main.class, so three getParent calls reach the root
            // of the compiled classes.
            Path root = Paths.get(Main.class.getResource("Main.class").toURI()).getParent().getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                // Relative paths become class names; for example, "com/mirono/Main.class" gives
                // "com.mirono.Main". The list is collected before try-with-resources closes the
                // walk stream.
                return Collections.enumeration(files.map(f -> root.relativize(f).toString())
                        .filter(n -> n.endsWith(".class"))
                        .map(n -> n.substring(0, n.length() - 6).replace('/', '.')).collect(Collectors.toList()));
            }
        }
    }

    @Test
    @Config(shadows = ShadowDexFile.class)
    public void fixImportsClassNamesTheSourceUses() {
        AutoIndent.load(RuntimeEnvironment.getApplication());
        // Button inside the comment, Intent inside the quoted string and Bitmap inside the long
        // string are all left out. TextView, which appears twice, is listed once.
        assertArrayEquals(new String[]{"android.widget.TextView", "com.mirono.Main"}, AutoIndent.fix(
                "local v = TextView(activity) -- Button\nprint('Intent', [[Bitmap]], Main, TextView)"));
    }

    static class Greeter {
        /**
         * Being private, greet can be called from outside only by reflection that overrides access
         * checks.
         */
        private String greet(String name) {
            return "hi " + name;
        }
    }

    @Test
    public void getMethodCallsTheNamedMethod() {
        // Greeter is nested, so getName gives the binary name
        // "com.draribex.Utils.UtilsTest$Greeter".
        assertEquals("hi Ann", MethodUtils.GetMethod(Greeter.class.getName(), "greet", "Ann"));
        assertThrows(RuntimeException.class, () -> MethodUtils.GetMethod("no.Such", "greet", "Ann"));
    }
}
