package app.billing;

import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Verification of in-app purchase signatures.
 */
abstract class SignatureVerifier {
	/**
	 * Generates a public key from public key string.
	 *
	 * @param encodedPublicKey
	 *		Base64-encoded public key string
	 *
	 * @return Encoded public key from given string
	 *
	 * @throws IOException
	 *		Provided key specification is invalid
	 */
	private static PublicKey parsePublicKey(String encodedPublicKey) throws IOException {
		try {
			// Flag 0 is Base64.DEFAULT. The key must be X.509 SubjectPublicKeyInfo; a bad spec
			// becomes an IOException, which verifyPurchase turns into false.
			byte[] decodedKey = Base64.decode(encodedPublicKey, 0);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide RSA, so this path is not expected.
			throw new RuntimeException(e);
		} catch (InvalidKeySpecException e) {
			String msg = "Invalid key specification: " + e;
			throw new IOException(msg);
		}
	}

	/**
	 * Verifies if purchase is correct.
	 *
	 * @param key
	 * 		Public Key
	 * @param signedData
	 * 		Purchase data
	 * @param signature
	 * 		Signature of purchase
	 *
	 * @return True if signature is correct
	 */
	private static Boolean verifySignature(PublicKey key, String signedData, String signature) {
		byte[] bytes;
		try {
			// A signature that is not valid Base64 counts as a failed check.
			bytes = Base64.decode(signature, 0);
		} catch (IllegalArgumentException ignored) {
			return false;
		}

		Signature signer;
		try {
			signer = Signature.getInstance("SHA1withRSA");
			signer.initVerify(key);
			// getBytes() uses the default charset, which is UTF-8 on Android.
			signer.update(signedData.getBytes());
			if (!signer.verify(bytes)) {
				return false;
			}
			return true;
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (InvalidKeyException | SignatureException ignored) {
		}
		return false;
	}

	/**
	 * Finishes verifying signature.
	 *
	 * @param signedData
	 * 		Purchase data
	 * @param signature
	 * 		Signature
	 * @param publicKeyString
	 * 		Base64-encoded public key
	 *
	 * @return True if signature is correct
	 */
	public static boolean verifyPurchase(String signedData, String signature, String publicKeyString) {
		// A null or empty value for any of the three inputs is rejected before any parsing.
		if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(publicKeyString)) {
			return false;
		}
		try {
			PublicKey publicKey = parsePublicKey(publicKeyString);
			return verifySignature(publicKey, signedData, signature);
		} catch (IOException ignored) {
			return false;
		}
	}
}
