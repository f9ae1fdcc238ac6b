package com.zaltero.android.shot2pdf.ondemand;

/**
 * Key material and derived codes live in static fields, so every instance shares one cache. Each
 * getter computes its value once, and later calls return that first value.
 */
public class SecretKeyHandler
{
    public static String mProductName		=	"PDF_Camera";
    public static String mProductCode		=	"1.0.1229";
	public static String mProductServerPubKey 	= 	"AAAAQMZtRWdVoyT/3isP+eDdepevskvtkpVIDG1ItuWm0gX5lkq6UVPo95789YnqfVmPfbBVcRkirWFbI8x8MQJCWIUAAAABEw==";
	public static String mProductServerSignCode =	"YOUR_PRODUCT_SERVER_SIGN_CODE";
	
	private static String mUserPubKey;
	private static String mUserPriKey;
	
	private static String mAuth_signProdCode=null;
	private static String mAuth_encProdCode=null;
	private static String mUserSignProdCode=null;
	
	private static String mPS_EncProofCode=null;
	private final String mSeed;
	
	public SecretKeyHandler()
	{
		// The seed is mProductName followed by mProductCode: "PDF_Camera" + "1.0.1229".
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
	
	public String getAuthSignProdCode()
	{		
		if (mAuth_signProdCode == null)
		{
			mAuth_signProdCode = mProductServerSignCode; 
		}
		return mAuth_signProdCode;
	}

	public String getAuthEncProdCode()
	{
		if (mAuth_encProdCode == null)
		{
			mAuth_encProdCode = getEncryptedFromJni(mProductCode, mProductServerPubKey);
		}
		return mAuth_encProdCode;
	}

	public String getUserSignProdCode()
	{
		if (mUserSignProdCode== null)
			mUserSignProdCode= getSignFromJni(mProductCode, mUserPriKey);
		return mUserSignProdCode;
	}

	public String getPS_EncProofCode(String encproofcode, String pubKey)
	{
		// Computed on the first call only; later calls ignore new encproofcode and pubKey
		// arguments and return the first result.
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
		// A nonzero native result means a key pair was made. Both keys are read before
		// releaseRSAFromJni, and the native state is released on both paths.
		if (result!=0)
		{
			mUserPubKey= getPubKeyFromJni();
			mUserPriKey= getPriKeyFromJni();
			releaseRSAFromJni();
			returnValue= true;
		}
		else
		{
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

	public String getEncryptedByRsaDecode(String bsData, String pubKey)
	{
		return this.getEncryptedDecodeFromJni(bsData,pubKey);
	}
	
	// Native RSA helpers.
	public native int createPubAndPriKeyFromJni(String Seed);
	public native String getPubKeyFromJni();
	public native String getPriKeyFromJni();
	public native void releaseRSAFromJni();
	
	public native String getEncryptedFromJni(String bsData,String pubKey);
	public native String getDecryptFromJni(String bsData,String priKey);
	public native String getSignFromJni(String bsData,String priKey);
	public native String getEncryptedDecodeFromJni(String bsData,String priKey);
	
}
