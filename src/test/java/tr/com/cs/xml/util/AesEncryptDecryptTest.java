/*
 * Checks that AesEncryptDecrypt reads back what AesClient stores and returns null for a cut blob,
 * and that Base64.decode joins padded pieces.
 */
package tr.com.cs.xml.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class AesEncryptDecryptTest {

	@Test
	void storedBlobComesBackAndADamagedOneGivesNull() {
		AesClient client = new AesClient();
		client.doEncrypt("http://127.0.0.1:8089/tsa");
		// null is passed, yet the blob must hold the text of the preceding doEncrypt, as the next
		// assertion requires.
		String blob = client.doSaveBase64(null);
		assertEquals("http://127.0.0.1:8089/tsa", AesEncryptDecrypt.aesDecryptBase64(blob));
		assertNull(AesEncryptDecrypt.aesDecryptBase64(blob.substring(0, blob.length() - 4)));
	}

	@Test
	void base64DecodesPaddedPiecesOneAfterAnother() {
		byte[] iv = "sixteen byte iv!".getBytes();
		byte[] text = "a ciphertext of thirty-two bytes".getBytes();
		// The 16-byte IV encodes to 24 characters ending in ==, and the 32 bytes to 44 characters
		// ending in =. The split after == gives back the two pieces.
		assertEquals("sixteen byte iv!a ciphertext of thirty-two bytes",
				new String(Base64.decode(Base64.encode(iv) + Base64.encode(text), true)));
		assertEquals(48, Base64.decode("d59QWWZbP0r3Yaq/QZn8qA==UVcS3ZXfl/OMlks2VcMznfFXj5eApTX63tkg14ul2JQ=", true).length);
	}
}
