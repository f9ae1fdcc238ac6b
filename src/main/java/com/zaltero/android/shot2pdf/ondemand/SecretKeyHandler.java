/*
 * Generates an RSA key pair for the user, stores both keys as base64 text in static fields, and
 * uses them with a fixed server public key to encrypt, decrypt and sign short strings.
 * createUserPubAndPriKey runs createPubAndPriKeyFromJni, getPubKeyFromJni, getPriKeyFromJni and
 * then releaseRSAFromJni, in that order. It must succeed before getUserSignProdCode or
 * getPS_EncProofCode, because those read the stored private key. The cached getters keep their
 * first non-null result in static fields, so every instance shares one key pair and one set of
 * results. getEncryptedFromJni, getDecryptFromJni and getSignFromJni return null on any exception
 * instead of throwing.
 */
package com.zaltero.android.shot2pdf.ondemand;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

public class SecretKeyHandler
{
    public static String mProductName		=	"PDF_Camera";
    public static String mProductCode		=	"1.0.1229";
	public static String mProductServerPubKey 	= 	"AAAAQMZtRWdVoyT/3isP+eDdepevskvtkpVIDG1ItuWm0gX5lkq6UVPo95789YnqfVmPfbBVcRkirWFbI8x8MQJCWIUAAAABEw==";
	public static String mProductServerSignCode =	"YOUR_PRODUCT_SERVER_SIGN_CODE";
	
	/**
	 * Set only by a successful createUserPubAndPriKey and null until then; being static, both keys
	 * are shared by all instances.
	 */
	private static String mUserPubKey;
	private static String mUserPriKey;
	
	private static String mAuth_signProdCode=null;
	private static String mAuth_encProdCode=null;
	private static String mUserSignProdCode=null;
	
	private static String mPS_EncProofCode=null;
	// The key pair made by createPubAndPriKeyFromJni, held until releaseRSAFromJni.
	private static KeyPair mKeyPair=null;
	/**
	 * Passed to setSeed on the key generator's SecureRandom; it is the same for every instance.
	 */
	private final String mSeed;
	
	public SecretKeyHandler()
	{
		this.mSeed			= "PDF_Camera1.0.1229";
	}

	
	public String getUserPubKey()
	{
		return mUserPubKey;
	}

	public String getUserPriKey()
	{
		return mUserPriKey;
	}
	
	/**
	 * Copies mProductServerSignCode into the cache on the first call, so later changes to that
	 * public field are not seen.
	 */
	public String getAuthSignProdCode()
	{		
		if (mAuth_signProdCode == null)
		{
			mAuth_signProdCode = mProductServerSignCode; 
		}
		return mAuth_signProdCode;
	}

	/**
	 * Encrypts mProductCode for the server; a null result is not cached, so the next call tries
	 * again.
	 */
	public String getAuthEncProdCode()
	{
		if (mAuth_encProdCode == null)
		{
			mAuth_encProdCode = getEncryptedFromJni(mProductCode, mProductServerPubKey);
		}
		return mAuth_encProdCode;
	}

	/**
	 * Before createUserPubAndPriKey has stored a private key, decoding the null key throws inside
	 * getSignFromJni, null is returned and nothing is cached.
	 */
	public String getUserSignProdCode()
	{
		if (mUserSignProdCode== null)
			mUserSignProdCode= getSignFromJni(mProductCode, mUserPriKey);
		return mUserSignProdCode;
	}

	/**
	 * Decrypts encproofcode with the user's private key and re-encrypts the plain text for pubKey.
	 * If decryption fails, encrypting the null text throws inside getEncryptedFromJni and null
	 * comes back uncached. Once a value is cached, later calls return it whatever arguments they
	 * pass.
	 */
	public String getPS_EncProofCode(String encproofcode, String pubKey)
	{
		if (mPS_EncProofCode== null)
		{
			String proofCode= getDecryptFromJni(encproofcode, mUserPriKey);
			mPS_EncProofCode= getEncryptedFromJni(proofCode, pubKey);
		}
		return mPS_EncProofCode;
	}
	
	public boolean createUserPubAndPriKey()
	{
		int result=1;
		boolean returnValue=false;
		result=createPubAndPriKeyFromJni(mSeed);
		// A non-zero result means mKeyPair holds a fresh pair, and both keys must be read out
		// before releaseRSAFromJni clears it.
		if (result!=0)
		{
			mUserPubKey= getPubKeyFromJni();
			mUserPriKey= getPriKeyFromJni();
			releaseRSAFromJni();
			returnValue= true;
		}
		else
		{
			// Clears the pair on failure too, so no earlier pair is left behind.
			releaseRSAFromJni();
		}
		return returnValue;

	}

	public String getEncryptedByRsa(String bsData, String pubKey)
	{
		return this.getEncryptedFromJni(bsData, pubKey);
	}

	public String getSignedByRsa(String bsData, String priKey)
	{
		return this.getSignFromJni(bsData, priKey);
	}

	/**
	 * getEncryptedDecodeFromJni is a native method, so this call needs its native library loaded,
	 * or it throws UnsatisfiedLinkError.
	 */
	public String getEncryptedByRsaDecode(String bsData, String pubKey)
	{
		return this.getEncryptedDecodeFromJni(bsData,pubKey);
	}
	
	// RSA helpers. A key is text: base64 of a 4-byte big-endian length and the modulus, then a
	// 4-byte length and the exponent (public or private). Encrypted data and signatures are base64.
	public int createPubAndPriKeyFromJni(String Seed)
	{
		try
		{
			SecureRandom random = new SecureRandom();
			random.setSeed(Seed.getBytes("UTF-8"));
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024, random);
			mKeyPair = generator.generateKeyPair();
			return 1;
		}
		catch (Exception e)
		{
			return 0;
		}
	}
	/**
	 * Valid only between a successful createPubAndPriKeyFromJni and releaseRSAFromJni; otherwise
	 * mKeyPair is null and this throws NullPointerException.
	 */
	public String getPubKeyFromJni()
	{
		RSAPublicKey key = (RSAPublicKey) mKeyPair.getPublic();
		return encodeKey(key.getModulus(), key.getPublicExponent());
	}
	public String getPriKeyFromJni()
	{
		RSAPrivateKey key = (RSAPrivateKey) mKeyPair.getPrivate();
		return encodeKey(key.getModulus(), key.getPrivateExponent());
	}
	public void releaseRSAFromJni()
	{
		mKeyPair = null;
	}
	
	/**
	 * PKCS#1 v1.5 padding limits input to 117 bytes with a 1024-bit key; longer UTF-8 input makes
	 * doFinal throw, and the method returns null.
	 */
	public String getEncryptedFromJni(String bsData,String pubKey)
	{
		try
		{
			BigInteger[] key = decodeKey(pubKey);
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(key[0], key[1])));
			return Base64.getEncoder().encodeToString(cipher.doFinal(bsData.getBytes("UTF-8")));
		}
		catch (Exception e)
		{
			return null;
		}
	}
	/**
	 * Reverses getEncryptedFromJni, taking base64 ciphertext and returning UTF-8 text; bad base64,
	 * a wrong key or bad padding each give null.
	 */
	public String getDecryptFromJni(String bsData,String priKey)
	{
		try
		{
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, privateKey(priKey));
			return new String(cipher.doFinal(Base64.getDecoder().decode(bsData)), "UTF-8");
		}
		catch (Exception e)
		{
			return null;
		}
	}
	/**
	 * Signs a SHA-256 digest of the UTF-8 bytes; a 1024-bit key gives 128 signature bytes before
	 * base64.
	 */
	public String getSignFromJni(String bsData,String priKey)
	{
		try
		{
			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initSign(privateKey(priKey));
			signature.update(bsData.getBytes("UTF-8"));
			return Base64.getEncoder().encodeToString(signature.sign());
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	private static String encodeKey(BigInteger modulus, BigInteger exponent)
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (BigInteger value : new BigInteger[] { modulus, exponent })
			{
				// toByteArray is two's complement, so a positive value with its top bit set gains
				// a leading zero sign byte, which is dropped here. A 1024-bit modulus comes out as
				// 129 bytes and is written with length 128. An exponent of 65537 is bytes 01 00 01
				// and is kept as it is, and the length check keeps a zero value as its single
				// byte.
				byte[] magnitude = value.toByteArray();
				int skip = (magnitude[0] == 0 && magnitude.length > 1) ? 1 : 0;
				out.writeInt(magnitude.length - skip);
				out.write(magnitude, skip, magnitude.length - skip);
			}
			return Base64.getEncoder().encodeToString(bytes.toByteArray());
		}
		catch (IOException e)
		{
			return null;
		}
	}
	
	private static PrivateKey privateKey(String priKey) throws Exception
	{
		BigInteger[] key = decodeKey(priKey);
		return KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateKeySpec(key[0], key[1]));
	}
	
	private static BigInteger[] decodeKey(String key) throws IOException
	{
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(key)));
		BigInteger[] values = new BigInteger[2];
		for (int i = 0; i < 2; i++)
		{
			// A negative length or truncated data throws here, and the public callers turn that
			// into null; any bytes after the second value are ignored.
			byte[] magnitude = new byte[in.readInt()];
			in.readFully(magnitude);
			// Signum 1 reads the bytes as unsigned, which matches encodeKey dropping the sign
			// byte.
			values[i] = new BigInteger(1, magnitude);
		}
		return values;
	}
	
	public native String getEncryptedDecodeFromJni(String bsData,String priKey);
	
}
