package com.drarotra;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that a purchase was signed by the store with the game's key: an RSA signature
 * (SHA1withRSA) over the purchase's original JSON.
 */
class Security
{
	private static String s_encoded_public_key;

	/**
	 * The game's base64 encoded RSA public key, in X.509 form.
	 */
	static void set_encoded_public_key( String encoded_public_key )
	{
		s_encoded_public_key = encoded_public_key;
	}

	/**
	 * False when the key, the data or the signature is missing, or when the signature does not
	 * match.
	 */
	static boolean verify_purchase( String signed_data, String signature )
	{
		if ( TextUtils.isEmpty( s_encoded_public_key ) || TextUtils.isEmpty( signed_data ) || TextUtils.isEmpty( signature ) )
		{
			NativeLogger.log( NativeLogger.LOG_LEVEL.ERROR, "Security: verify_purchase: missing public key, purchase data or signature." );
			return false;
		}

		try
		{
			// The key is decoded and parsed on each call. Malformed base64 or key bytes throw,
			// which is caught below as false.
			PublicKey public_key = KeyFactory.getInstance( "RSA" ).generatePublic( new X509EncodedKeySpec( Base64.decode( s_encoded_public_key, Base64.DEFAULT ) ) );
			Signature verifier = Signature.getInstance( "SHA1withRSA" );
			verifier.initVerify( public_key );
			// The bytes must be exactly the JSON as received. Any re-serialised form would fail to
			// match.
			verifier.update( signed_data.getBytes( StandardCharsets.UTF_8 ) );
			return verifier.verify( Base64.decode( signature, Base64.DEFAULT ) );
		}
		catch ( Exception e )
		{
			// Every failure, including a bad key, becomes false rather than an exception.
			NativeLogger.log( NativeLogger.LOG_LEVEL.ERROR, "Security: verify_purchase: could not verify the signature: " + e );
			return false;
		}
	}
}
