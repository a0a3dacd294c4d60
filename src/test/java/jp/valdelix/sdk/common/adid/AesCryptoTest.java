package jp.valdelix.sdk.common.adid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import jp.obririx.unity.valdelix.plugin.GameHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * AES round trips. Keys and values of the stored settings and cookies are encrypted, so the
 * encryption must be repeatable and reversible with the same key.
 */
@RunWith(RobolectricTestRunner.class)
public class AesCryptoTest {
    /**
     * A quoted key and a value that itself contains '=', the shape of the stored cookies.
     */
    private static final String JSON = "{\"localhost\":[\"sid=0a1b2c\",\"pref=x=y\"]}";

    @Before
    public void setUp() {
        GameHost.server();
        GameHost.initializedPlugin(GameHost.startGame(null));
    }

    @Test
    public void encryptedTextDecryptsOnlyWithTheSameKeyAndIsRepeatable() {
        String[] texts = {JSON, ""};
        for (String text : texts) {
            String sealed = AesCrypto.encryptPkcs5("cookie0519", text);
            // encryptPkcs5 gives uppercase hex in whole groups of 32 characters, that is, 16-byte
            // blocks.
            assertTrue(sealed, sealed.matches("([0-9A-F]{32})+"));
            // The same key and text always give the same result, which lets encrypted keys be
            // looked up.
            assertEquals(sealed, AesCrypto.encryptPkcs5("cookie0519", text));
            assertEquals(text, AesCrypto.decryptPkcs5("cookie0519", sealed));

            String stored = AesCrypto.encrypt("session0519", text);
            assertEquals(stored, AesCrypto.encrypt("session0519", text));
            assertEquals(text, AesCrypto.decrypt("session0519", stored));
        }
        // keys longer than 16 bytes use their first 16; shorter ones are padded
        assertEquals(JSON, AesCrypto.decryptPkcs5("RecommendInitializedFlg",
                AesCrypto.encryptPkcs5("RecommendInitializedFlg", JSON)));
        // A short key is filled with '0' up to 16 characters, so "k" and "k000000000000000"
        // encrypt alike.
        assertEquals(AesCrypto.encryptPkcs5("k", JSON), AesCrypto.encryptPkcs5("k000000000000000", JSON));

        // another key or damaged text does not give the plain text
        String sealed = AesCrypto.encryptPkcs5("cookie0519", JSON);
        assertNotEquals(sealed, AesCrypto.encryptPkcs5("cookie0520", JSON));
        // A wrong key may give other text or null, so only inequality with the plain text is
        // checked.
        assertNotEquals(JSON, AesCrypto.decryptPkcs5("cookie0520", sealed));
        // Dropping the last byte (two hex characters) leaves a partial block, and decryption
        // returns null instead of throwing.
        assertNull(AesCrypto.decryptPkcs5("cookie0519", sealed.substring(0, sealed.length() - 2)));
        assertNull(AesCrypto.decryptPkcs5("cookie0519", "not hex"));
    }
}
