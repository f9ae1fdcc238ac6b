/*
 * Talks to a remote document service through HTTP form posts and parses its XML replies, keeping
 * all session state in static fields shared by every call. Each operation first makes sure a proof
 * code and a product public key exist (GetPSCodeAndUrl, which also creates the user key pair
 * through SecretKeyHandler). File operations then also make sure an encrypted and signed user id
 * exists (GetUserIDInfo, which may sign in). Replies share one shape: the first "response" element
 * carries type, result and errmsg attributes, result "1" means success, and later "response"
 * elements hold "item" lists. Every outcome writes lastErrorMsg, which GetLastErrorMsg exposes,
 * and an upload takes two requests: HttpUpload sends the bytes and FileUpload registers them.
 */
package com.zaltero.android.shot2pdf.ondemand;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class OnDemandHandler{
	
	/**
	 * Plain holder for one listing entry: server id, path and size as given by the server's
	 * filesize attribute. The public fields and the accessors reach the same data.
	 */
	public static class FILEINFO{
		public FILEINFO(){}
		public FILEINFO(String fileId,String filePath,int fileSize)
		{
			mFileID = fileId;
			mFilePath = filePath;
			mFileSize = fileSize;
		}
		public void setFileId(String fileId)
		{
			mFileID = fileId;
		}
		public String getFileId()
		{
			return mFileID;
		}
		public void setFilePath(String filePath)
		{
			mFilePath = filePath;
		}
		public String getFilePath()
		{
			return mFilePath;
		}
		public void setFileSize(int size)
		{
			mFileSize = size;
		}
		public int getFileSize()
		{
			return mFileSize;
		}
		
		public String mFileID;
		public String mFilePath;
		public int mFileSize;		
	}
	
	/**
	 * Reports whether the active network is available. With no active network getActiveNetworkInfo
	 * returns null, so the dereference throws and the catch turns that into false; any other
	 * failure also yields false.
	 */
	public static boolean IsConnectInternet(Context context)
	{
		boolean bIsConnect = false;
		 try{
			 ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		     NetworkInfo info = manager.getActiveNetworkInfo();
		     bIsConnect = info.isAvailable();
		 }
		 catch(java.lang.Exception e){
			 
		 }
		 
		 return bIsConnect;
	}
	
	public native String get();
	
	/**
	 * Created lazily by InitSecretKeyHandler and reused afterwards. Every encrypt, sign and key
	 * getter below goes through this one instance, so it must exist before any of them runs.
	 */
	private static SecretKeyHandler mHandler = null;
	
	//whether the user key pair has been created
	private static boolean mBInitSuccess = false;

	/**
	 * Plain user id from the last successful sign-in. Once it is set, GetUserIDInfo no longer
	 * signs in.
	 */
	private static String mUserID;
	/**
	 * The user id encrypted with the product key (mEncUserID) and signed with the user key
	 * (mSignUserID). Both are sent with each file request and cleared on a new sign-in, so they
	 * are rebuilt for the new id.
	 */
	private static String mEncUserID;
	private static String mSignUserID;
	
	/**
	 * Product public key and proof code stored by GetPSCodeAndUrl. Requests test these for null to
	 * decide whether that step must run first.
	 */
	private static String prodPubKey;
	private static String PS_EncProofCode;
	/**
	 * Base endpoint for account and file calls; productUrl is used only to fetch the proof code.
	 */
	private static String onDemandUrl = "http://service.docs.example/reader2server.asmx";
	private static String productUrl = "http://service.docs.example/service.asmx";

	/**
	 * Written by almost every request. It may hold the server errmsg, the HTTP reason phrase, an
	 * exception message, an empty string when a reply had no response element, or null after a
	 * successful download.
	 */
	private static String lastErrorMsg;//last error msg;
	
	/**
	 * Any message starting with "E_" (indexOf returns 0) is replaced by a generic connection text,
	 * so "E_X" comes back as that text. Other messages, and null, pass through unchanged.
	 */
	public static String GetLastErrorMsg()
	{
		if(lastErrorMsg != null && lastErrorMsg.indexOf("E_") == 0){
			return "Internet connection failed, unknown error.";
		}
		
		return lastErrorMsg;
	}
	
	/**
	 * Asks the handler for a new user key pair. mBInitSuccess is set only when that succeeds, so a
	 * failed attempt is tried again on the next call that checks the flag.
	 */
	private static boolean InitSecretKeyHandler() //step 1:create pubkey and prikey
	{
		boolean bRet = true;
		// The handler survives a failed key creation and is reused on the retry.
		if(mHandler == null){
			mHandler = new SecretKeyHandler();
		}
		
		bRet = mHandler.createUserPubAndPriKey();
		
		if(bRet == false){
			return false;
		} else {
			mBInitSuccess = true;
		}
		
		return bRet;
	}
	
	/**
	 * Produces mEncUserID and mSignUserID. It signs in only when no user id is held, so a later
	 * call with other credentials reuses the stored id. It then makes sure the key pair exists,
	 * because the encryption handler and the user private key both come from it.
	 */
	public static boolean GetUserIDInfo(String email,String password) throws Exception //step 2: signin check to get user id info
	{
		
		boolean bRet = true;
		
		if (mUserID == null) {
			bRet = SignInOnDemand(email, password);
			if (!bRet)
				return false;
		}
		
		// The key pair is created once; after success this branch is skipped.
		if (!mBInitSuccess) {
			bRet = InitSecretKeyHandler();
		}

		if (!bRet)
			return false;
		
		//here userid is plain text, encrypt it by the product pubkey and sign it by the user prikey
		mEncUserID = mHandler.getEncryptedByRsa(mUserID, prodPubKey);
		// The signature covers the plain id, not the encrypted one, and uses the private key
		// created in InitSecretKeyHandler.
		mSignUserID = mHandler.getSignedByRsa(mUserID, mHandler.getUserPriKey());
		
		return true;
	}
	
	// step 3 :get the proof code and the product pubkey
	private static boolean GetPSCodeAndUrl() throws Exception { 
		
		// Fetches the proof code and product public key that every other request depends on.
		boolean bRet = true;
		
		// Works as a cache after the first success. onDemandUrl starts non-null and is never
		// reassigned here, so in effect only PS_EncProofCode decides whether a request is made.
		if (PS_EncProofCode != null && onDemandUrl != null) {
			return true;
		}
			
		// The key pair must exist first, because the request carries the user public key and codes
		// signed and encrypted by the handler.
		if (!mBInitSuccess) {
			bRet = InitSecretKeyHandler();
			if (!bRet)
				return false;
		}
			
		String _url = productUrl + "/ProofBuild";
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();  
     	params.add(new BasicNameValuePair("prodname", SecretKeyHandler.mProductName));
     	String _authSignProdCode = mHandler.getAuthSignProdCode();
     	params.add(new BasicNameValuePair("auth_signprodcode", _authSignProdCode));
     	String _authEncProdCode = mHandler.getAuthEncProdCode();
     	params.add(new BasicNameValuePair("auth_encprodcode", _authEncProdCode));
     	String _userPubKey = mHandler.getUserPubKey();
     	params.add(new BasicNameValuePair("user_pubkey", _userPubKey)); //user's publickey
     	String _userSignProdCode = mHandler.getUserSignProdCode();
     	params.add(new BasicNameValuePair("user_signprodcode", _userSignProdCode));
     	
     	// UTF-8 form encoding percent-encodes the key and code strings for the body.
     	HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
		
		HttpPost request = new HttpPost(_url);  
		request.setEntity(entity);  
		// A new client is built for every request, so no connection or cookie state is shared
		// between calls.
		HttpResponse httpResponse = new DefaultHttpClient().execute(request);  
		
		// Any status other than 200 returns false without touching lastErrorMsg, unlike the
		// account and file calls, which store the reason phrase.
		if(httpResponse.getStatusLine().getStatusCode() == 200){
			String result = EntityUtils.toString(httpResponse.getEntity());
			
			// Line breaks are stripped before parsing, and getBytes encodes the text with the
			// platform default charset.
			String newResult = result.replace("\r\n", "");
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

			Document doc = docBuilder.parse(new ByteArrayInputStream(newResult.getBytes()));
			Element root = doc.getDocumentElement();
			// getElementsByTagName searches all descendants in document order. The first match is
			// the status block and the second carries the items.
			NodeList childList = root.getElementsByTagName("response");
			String type;
			String res;
			String errMsg;
			if( childList.getLength() == 0 )
			{
				lastErrorMsg = "";
				return false;
			}

			type = childList.item(0).getAttributes().getNamedItem("type").getNodeValue();
			res = childList.item(0).getAttributes().getNamedItem("result").getNodeValue();
			errMsg = childList.item(0).getAttributes().getNamedItem("errmsg").getNodeValue();
			// The server message is stored even on success, so lastErrorMsg may still hold text
			// after this returns true.
			lastErrorMsg = errMsg;
			
			// "1" is the only success value; any other result returns false with errmsg kept.
			if(res.compareTo("1") == 0)
			{
				String encproofcode = null;
				String pubkey = null;
				
				String name;
				String value;
				
				Element parse = (Element)childList.item(1);
				NodeList itemList = parse.getElementsByTagName("item");
				// Fewer than four items fails. More than four are ignored, since only indices 0 to
				// 3 are examined.
				if(itemList.getLength() < 4)
				{
					return false;
				}
				
				// the URL and signproofcode items are not used
				name = itemList.item(0).getAttributes().getNamedItem("name").getNodeValue();
				// Each of the four items is matched by its name, so they may come in any order.
				// encproofcode and pubkey are kept, while URL and signproofcode are ignored. A
				// repeated name lets the later item win, and a missing one leaves its variable
				// null, which is then passed on as null.
				value = itemList.item(0).getAttributes().getNamedItem("value").getNodeValue();
				
				if(name.compareTo("URL") == 0)
				{
				}
				else if(name.compareTo("encproofcode") == 0)
				{
					encproofcode = value;
				}
				else if(name.compareTo("pubkey") == 0)
				{
					pubkey = value;
				}
				else if(name.compareTo("signproofcode") == 0)
				{
				}
				
				name = itemList.item(1).getAttributes().getNamedItem("name").getNodeValue();
				value = itemList.item(1).getAttributes().getNamedItem("value").getNodeValue();
				if(name.compareTo("URL") == 0)
				{
				}
				else if(name.compareTo("encproofcode") == 0)
				{
					encproofcode = value;
				}
				else if(name.compareTo("pubkey") == 0)
				{
					pubkey = value;
				}
				else if(name.compareTo("signproofcode") == 0)
				{
				}
				
				name = itemList.item(2).getAttributes().getNamedItem("name").getNodeValue();
				value = itemList.item(2).getAttributes().getNamedItem("value").getNodeValue();
				if(name.compareTo("URL") == 0)
				{
				}
				else if(name.compareTo("encproofcode") == 0)
				{
					encproofcode = value;
				}
				else if(name.compareTo("pubkey") == 0)
				{
					pubkey = value;
				}
				else if(name.compareTo("signproofcode") == 0)
				{
				}
				
				name = itemList.item(3).getAttributes().getNamedItem("name").getNodeValue();
				value = itemList.item(3).getAttributes().getNamedItem("value").getNodeValue();
				if(name.compareTo("URL") == 0)
				{
				}
				else if(name.compareTo("encproofcode") == 0)
				{
					encproofcode = value;
				}
				else if(name.compareTo("pubkey") == 0)
				{
					pubkey = value;
				}
				else if(name.compareTo("signproofcode") == 0)
				{
				}
				
				// The product key is stored as received. The proof code is first passed through
				// the handler together with that same key.
				prodPubKey = pubkey;
				PS_EncProofCode = mHandler.getPS_EncProofCode(encproofcode, pubkey);
				
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Registers a new account. The proof code step runs first because the password is
	 * RSA-encrypted with prodPubKey and the proof code travels with the request. Success means the
	 * first response element has result "1"; no user id is stored here.
	 */
	public static boolean RegisterOnDemand(String email, String password,String name,String country) throws Exception { //step4
		boolean bRet = true;
		
		if (prodPubKey == null || PS_EncProofCode == null) {	
			bRet = GetPSCodeAndUrl();
			if (!bRet)
				return false;
		}
		
		String _url = onDemandUrl + "/Base_Register";
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		//encrypt user password by ProdPubKey
		String encrytedPassword = mHandler.getEncryptedByRsa(password, prodPubKey);
	    params.add(new BasicNameValuePair("email", email));
	    params.add(new BasicNameValuePair("password", encrytedPassword));
	    params.add(new BasicNameValuePair("name", name));
	    params.add(new BasicNameValuePair("country", country));
	    params.add(new BasicNameValuePair("ProdName", SecretKeyHandler.mProductName));
	    params.add(new BasicNameValuePair("PS_EncProofCode", PS_EncProofCode));
	    
	    HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
		
		HttpPost request = new HttpPost(_url);  
		request.setEntity(entity);  
		HttpResponse httpResponse = new DefaultHttpClient().execute(request);  
		// On a non-200 status the HTTP reason phrase becomes the error message.
		if(httpResponse.getStatusLine().getStatusCode() == 200){
			String result = EntityUtils.toString(httpResponse.getEntity());
			
			String newResult = result.replace("\r\n", "");
			
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

			Document doc = docBuilder.parse(new ByteArrayInputStream(
					newResult.getBytes()));
			Element root = doc.getDocumentElement();
			NodeList childList = root.getElementsByTagName("response");
			String type;
			String res;
			String errMsg;
			if( childList.getLength() == 0 )
			{
				lastErrorMsg = "";
				return false;
			}
			type = childList.item(0).getAttributes().getNamedItem("type").getNodeValue();
			res = childList.item(0).getAttributes().getNamedItem("result")
					.getNodeValue();
			errMsg = childList.item(0).getAttributes().getNamedItem("errmsg")
					.getNodeValue();
			lastErrorMsg = errMsg;
			if(res.compareTo("1") == 0)
			{
				return true;
			}			
		} else {
			lastErrorMsg = httpResponse.getStatusLine().getReasonPhrase();
		}
		
		return false;
	}

	//step1:SignIn OnDemand
	public static boolean SignInOnDemand(String email,String password) throws Exception {
		// Signs in with the e-mail and a password encrypted by the product key, so the proof code
		// step must run first.
		boolean bRet = true;
		
		if (prodPubKey == null || PS_EncProofCode == null) {
			bRet = GetPSCodeAndUrl();
			if (!bRet)
				return false;
		}

		String _url = onDemandUrl + "/Base_Login";
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		
		//encrypt user password by ProdPubKey
		String encrytedPassword = mHandler.getEncryptedByRsa(password, prodPubKey);
		
	    params.add(new BasicNameValuePair("email", email));
	    params.add(new BasicNameValuePair("password", encrytedPassword));
	    params.add(new BasicNameValuePair("ProdName", SecretKeyHandler.mProductName));
	    params.add(new BasicNameValuePair("PS_EncProofCode", PS_EncProofCode));
	    
	    HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
		
		HttpPost request = new HttpPost(_url);  
		request.setEntity(entity);  
		HttpResponse httpResponse = new DefaultHttpClient().execute(request);  		

		if(httpResponse.getStatusLine().getStatusCode() == 200){
			String result = EntityUtils.toString(httpResponse.getEntity());
			
			String newResult = result.replace("\r\n", "");
			
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

			Document doc = docBuilder.parse(new ByteArrayInputStream(
					newResult.getBytes()));
			Element root = doc.getDocumentElement();
			NodeList childList = root.getElementsByTagName("response");
			String type;
			String res;
			String errMsg;
			
			if( childList.getLength() == 0 )
			{
				lastErrorMsg = "";
				return false;
			}
			type = childList.item(0).getAttributes().getNamedItem("type").getNodeValue();
			res = childList.item(0).getAttributes().getNamedItem("result")
					.getNodeValue();
			errMsg = childList.item(0).getAttributes().getNamedItem("errmsg")
					.getNodeValue();
			lastErrorMsg = errMsg;
			// On success the second response element is scanned for the first item named "userid".
			// If none exists the method still returns true and mUserID keeps its previous value.
			if(res.compareTo("1") == 0)
			{
				Element parse = (Element)childList.item(1);
				
				NodeList itemList = parse.getElementsByTagName("item");
				String name;
				String value;
				
				for(int i = 0; i < itemList.getLength(); i++)
				{
					name = itemList.item(i).getAttributes().getNamedItem("name").getNodeValue();
					value = itemList.item(i).getAttributes().getNamedItem("value").getNodeValue();
					if(name.compareTo("userid") == 0) 
					{
						mUserID = value;
						// Clearing the derived ids makes the next file request rebuild them
						// through GetUserIDInfo for this user.
						mEncUserID = mSignUserID = null;
						break;
					}
				}
				return true;
			}
		} else {
			lastErrorMsg = httpResponse.getStatusLine().getReasonPhrase();
		}
		
		return false;
	}
	
	/**
	 * HttpUpload sends the file bytes and returns a server-side temporary name; FileUpload then
	 * registers that name under the local file name minus its last extension. For example
	 * "scan.page.jpg" becomes "scan.page" and "notes" stays "notes". Parser errors give false with
	 * their message stored, while other exceptions, network ones included, propagate.
	 */
	public static boolean UploadFile(String _localfile,String creator,String password,String doctype,String _folderid) throws Exception { 
		boolean bRet = true;
		
		try{
			String tempFileName = HttpUpload(_localfile);
			
			// A null or empty temporary name means the raw upload failed; HttpUpload has already
			// set lastErrorMsg.
			if ((tempFileName == null) || (tempFileName.length() == 0)){
				return false;
			}
			
			File file = new File(_localfile);
			String filename = file.getName();
			
			String fileName = filename.lastIndexOf(".") == -1 ? filename : filename.substring(0, filename.lastIndexOf("."));
			
			bRet = FileUpload(tempFileName, fileName, creator, password, doctype, _folderid);
			if(bRet == false){
				return false;
			}
		}
		catch(ParserConfigurationException e)
		{
			e.printStackTrace();
			lastErrorMsg = e.getMessage();
			return false;
		}
		catch(SAXException e)
		{
			e.printStackTrace();
			lastErrorMsg = e.getMessage();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Sends the file as a hand-built multipart/form-data body and returns the temporary name from
	 * the reply. It returns null on a non-200 status, a reply without response elements, or a
	 * result other than "1".
	 */
	public static String HttpUpload(String filepath) throws IOException,ParserConfigurationException, SAXException{
		
		String urlString = "http://service.docs.example/httpupload.aspx";
		File file = new File(filepath);
		
		String fileDesc = "application/octet-stream";
		String BOUNDARY = "---------7d4a6d158c9";
		String MULTIPART_FORM_DATA = "multipart/form-data";
		
		URL url = new URL(urlString);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// Only the connect phase is given a timeout here, 6000 ms.
		conn.setConnectTimeout(6000);

		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Connection", "Keep-Alive");
		conn.setRequestProperty("Charset", "UTF-8");
		conn.setRequestProperty("Content-Type", MULTIPART_FORM_DATA
				+ "; boundary=" + BOUNDARY);

		StringBuilder sb = new StringBuilder();
		Map<String, String> params = new HashMap<String, String>();
		String filename = file.getName();
		// Takes the text after the last dot: "photo.jpg" gives "jpg". With no dot lastIndexOf
		// returns -1, so the substring starts at 0 and the whole name is used. The value becomes
		// the form field name of the file part.
		String exSting = filename.substring(filename.lastIndexOf(".") + 1,
				filename.length());
		params.put("filedesc", filename);

		// The map holds one entry, filedesc set to the file name. It is written as a text part
		// before the file part, and each part opens with "--", the boundary and CRLF.
		for (Map.Entry<String, String> entry : params.entrySet()) {// build parameter
			sb.append("--");
			sb.append(BOUNDARY);
			sb.append("\r\n");
			sb.append("Content-Disposition: form-data; name=\""
					+ entry.getKey() + "\"" + "\r\n\r\n");
			sb.append(entry.getValue());
			sb.append("\r\n");
		}

		DataOutputStream outStream = new DataOutputStream(
				conn.getOutputStream());
		// Part headers are encoded with the platform default charset by getBytes, not with the
		// UTF-8 named in the Charset header.
		outStream.write(sb.toString().getBytes()); // send file parameter to server

		if (file != null) {
			StringBuilder fileSb = new StringBuilder();
			fileSb.append("--");
			fileSb.append(BOUNDARY);
			fileSb.append("\r\n");
			fileSb.append("Content-Disposition: form-data;name=\""
					+ exSting + "\";" + "filename=\"" + filename + "\""
					+ "\r\n");
			fileSb.append("Content-Type: " + fileDesc + "\r\n\r\n");

			outStream.write(fileSb.toString().getBytes()); // send file desc

			// Copies the file in 1024-byte chunks, with len reused for each read count. The CRLF
			// after the loop ends the file part before the closing boundary.
			int len = 1024;
			byte[] buffer = new byte[len]; // read file
			FileInputStream fStream = new FileInputStream(file);
			try {
				while ((len = fStream.read(buffer)) != -1) { // send file
					outStream.write(buffer, 0, len);
				}
				
				outStream.write(("\r\n").getBytes());
			} finally {
				fStream.close();
			}
		}

		// The boundary followed by "--" closes the multipart body, so it must come after the last
		// part.
		byte[] end_data = ("--" + BOUNDARY + "--\r\n").getBytes();
		outStream.write(end_data);
		outStream.flush();
		
		String tempFileName = null;
		String result;
		String newResult;
		
		// getResponseCode completes the request and waits for the status, so the whole body must
		// be written and flushed before it.
		int res = conn.getResponseCode();

		if (res != HttpURLConnection.HTTP_OK) {
			lastErrorMsg = conn.getResponseMessage();
			outStream.close();
			conn.disconnect();
			return tempFileName;
		}

		InputStream inStream = conn.getInputStream();
		InputStreamReader isr = new InputStreamReader(inStream, "utf-8");
		BufferedReader br = new BufferedReader(isr);
		// Only the first line of the reply is read, so the XML must arrive on one line.
		result = br.readLine();
		br.close();
		
		outStream.close();
		conn.disconnect();
		
		newResult = result.replace("\r\n", "");
		
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

		Document doc = docBuilder.parse(new ByteArrayInputStream(
				newResult.getBytes()));
		Element root = doc.getDocumentElement();
		NodeList childList = root.getElementsByTagName("response");
		
		String type;
		String resValue;
		String errMsg;
		
		if( childList.getLength() == 0 )
		{
			lastErrorMsg = "";
			return tempFileName;
		}
		type = childList.item(0).getAttributes().getNamedItem("type")
				.getNodeValue();
		
		resValue = childList.item(0).getAttributes().getNamedItem("result")
				.getNodeValue();
		errMsg = childList.item(0).getAttributes().getNamedItem("errmsg")
				.getNodeValue();

		lastErrorMsg = errMsg;

		// On success the first item of the second response element holds the temporary name in its
		// value attribute; its name attribute is read but not checked.
		if(resValue.compareTo("1") == 0)
		{
			Element parse = (Element)childList.item(1);
			NodeList listItem = parse.getElementsByTagName("item");
			String name = listItem.item(0).getAttributes().getNamedItem("name")
					.getNodeValue();
			tempFileName = listItem.item(0).getAttributes().getNamedItem("value").getNodeValue();
		}		

		return tempFileName;
	}
	
	/**
	 * Registers a file already sent by HttpUpload: _localfile is the server's temporary name, and
	 * _originalname is sent as both the original name and the file name. It obtains the proof code
	 * and derived user ids with creator and password when they are missing; renew and docid are
	 * fixed at "0".
	 */
	public static boolean FileUpload(String _localfile, String _originalname,String creator,String password,String _doctype,String _folderid) throws Exception { 
		
		boolean bRet = true;
		
		if (PS_EncProofCode == null) {	
			bRet = GetPSCodeAndUrl();
			if (!bRet)
				return false;
		}
		
		// This runs after the proof code step because GetUserIDInfo encrypts the user id with
		// prodPubKey, which that step sets.
		if (mEncUserID == null || mSignUserID == null) {	
			bRet = GetUserIDInfo(creator, password);
			if (!bRet)
				return false;
		}
		
		String _url = onDemandUrl + "/FileUpload";
		
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		
	    params.add(new BasicNameValuePair("localfile", _localfile));
	    params.add(new BasicNameValuePair("creator", creator));
	    params.add(new BasicNameValuePair("originalname", _originalname));
	    params.add(new BasicNameValuePair("filename", _originalname));
	    params.add(new BasicNameValuePair("doctype", _doctype));
	    params.add(new BasicNameValuePair("folderid", _folderid));
	    params.add(new BasicNameValuePair("owner", creator));	    
	    params.add(new BasicNameValuePair("renew", "0"));
	    params.add(new BasicNameValuePair("docid", "0"));
	    
	    params.add(new BasicNameValuePair("ProdName", SecretKeyHandler.mProductName));
	    params.add(new BasicNameValuePair("PS_EncProofCode", PS_EncProofCode));
	    params.add(new BasicNameValuePair("Clt_EncUserID", mEncUserID));
	    params.add(new BasicNameValuePair("Clt_SignUserID", mSignUserID));
	    
	    // Sends the public half of the key pair whose private half signed Clt_SignUserID.
	    params.add(new BasicNameValuePair("Clt_PubKey", mHandler.getUserPubKey()));
	    
	    HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
		HttpPost request = new HttpPost(_url);  
		request.setEntity(entity);  

		HttpResponse httpResponse = new DefaultHttpClient().execute(request);  

		if(httpResponse.getStatusLine().getStatusCode() == 200){
			String result = EntityUtils.toString(httpResponse.getEntity());
			
			String newResult = result.replace("\r\n", "");
			
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

			Document doc = docBuilder.parse(new ByteArrayInputStream(
					newResult.getBytes()));
			Element root = doc.getDocumentElement();
			NodeList childList = root.getElementsByTagName("response");
			String type;
			String res;
			String errMsg;
			if( childList.getLength() == 0 )
			{
				lastErrorMsg = "";
				return false;
			}
			type = childList.item(0).getAttributes().getNamedItem("type").getNodeValue();
			res = childList.item(0).getAttributes().getNamedItem("result")
					.getNodeValue();
			
			errMsg = childList.item(0).getAttributes().getNamedItem("errmsg")
					.getNodeValue();
			lastErrorMsg = errMsg;
			
			if(res.compareTo("1") == 0)
			{
				return true;
			}			
		} else {
			lastErrorMsg = httpResponse.getStatusLine().getReasonPhrase();
		}

		return false;
	}
	
	/**
	 * Lists the files in one folder whose extension is jpg, png or bmp. It always returns a list,
	 * never null. The list is empty when a prerequisite step fails, the status is not 200, the
	 * reply lacks response elements or the result is not "1".
	 */
	public static ArrayList<FILEINFO> GetJPGFileList(String _email, String password,String _folderType, String _folderID ) throws Exception 
	{
		ArrayList<FILEINFO> listData = new ArrayList<FILEINFO>();  
        
        listData.clear(); 
        
		boolean bRet = true;
		if (PS_EncProofCode == null) {	
			bRet = GetPSCodeAndUrl();
			if (!bRet)
				return listData;
		}
		if (mEncUserID == null || mSignUserID == null) {	
			bRet = GetUserIDInfo(_email, password);
			if (!bRet)
				return listData;
		}

		String _url = onDemandUrl + "/ListFilesFilterExt";
		
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		
	    params.add(new BasicNameValuePair("email", _email));
	    params.add(new BasicNameValuePair("folderid", _folderID));
	    params.add(new BasicNameValuePair("foldertype", _folderType));
	    params.add(new BasicNameValuePair("owner", _email)); 
	    
	    String filterext = "jpg,png,bmp";
	    params.add(new BasicNameValuePair("filterext", filterext));
	    
	    params.add(new BasicNameValuePair("ProdName", SecretKeyHandler.mProductName));
	    params.add(new BasicNameValuePair("PS_EncProofCode", PS_EncProofCode));
	    params.add(new BasicNameValuePair("Clt_EncUserID", mEncUserID));
	    params.add(new BasicNameValuePair("Clt_SignUserID", mSignUserID));
	    params.add(new BasicNameValuePair("Clt_PubKey", mHandler.getUserPubKey()));
	    
	    HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
		
		HttpPost request = new HttpPost(_url);  
		request.setEntity(entity);  
		HttpResponse httpResponse = new DefaultHttpClient().execute(request);  
		if(httpResponse.getStatusLine().getStatusCode() == 200){
			String result = EntityUtils.toString(httpResponse.getEntity());
			
			String newResult = result.replace("\r\n", "");
			
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

			Document doc = docBuilder.parse(new ByteArrayInputStream(
					newResult.getBytes()));
			Element root = doc.getDocumentElement();
			NodeList childList = root.getElementsByTagName("response");
			String res;
			String errMsg;
			if( childList.getLength() == 0 )
			{
				lastErrorMsg = "";
				return listData;
			}
			res = childList.item(0).getAttributes().getNamedItem("result")
					.getNodeValue();
			errMsg = childList.item(0).getAttributes().getNamedItem("errmsg")
					.getNodeValue();
			lastErrorMsg = errMsg;
			if(res.compareTo("1") == 0)
			{
				FILEINFO fileInfo;
				
				String id = null;
				String filepath = null;
				String filesize = null;
				
				// Items come from the fourth response element (index 3), unlike the other calls,
				// which read the second. Each item's id, filepath and filesize attributes become
				// one FILEINFO.
				Element parse = (Element)childList.item(3);
				NodeList listItem = parse.getElementsByTagName("item");
				for(int j = 0; j < listItem.getLength(); j++ )
				{
					id = listItem.item(j).getAttributes().getNamedItem("id").getNodeValue();
					filepath = listItem.item(j).getAttributes().getNamedItem("filepath").getNodeValue();
					filesize = listItem.item(j).getAttributes().getNamedItem("filesize").getNodeValue();

					// A filesize that is not a decimal int throws NumberFormatException out of the
					// method, and the entries already collected are lost with it.
					fileInfo = new FILEINFO(id, filepath, Integer.parseInt(filesize));
					
					listData.add(fileInfo);  
				}
			}
		} else {
			lastErrorMsg = httpResponse.getStatusLine().getReasonPhrase();
		}
		
		return listData;          
	}
	

	
	/**
	 * Downloads one document version and returns the response body bytes. It returns null if a
	 * prerequisite step fails or the status is not 200. The body is not parsed, so any 200 reply
	 * is returned as bytes whatever it contains.
	 */
	public static byte[] FileDownload(String _email,String password, String _docid, String _doctype, String _version) throws Exception {
		 
		byte[] Bytedata = null;
		
		boolean bRet = true;
		if (PS_EncProofCode == null) {	
			bRet = GetPSCodeAndUrl();
			if (!bRet)
				return Bytedata;
		}
		
		if (mEncUserID == null || mSignUserID == null) {	
			bRet = GetUserIDInfo(_email, password);
			if (!bRet)
				return Bytedata;
		}
		
		String _url = onDemandUrl + "/FileDownload";
		
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		
	    params.add(new BasicNameValuePair("email", _email));
	    params.add(new BasicNameValuePair("docid", _docid));
	    params.add(new BasicNameValuePair("doctype", _doctype));
	    params.add(new BasicNameValuePair("version", _version));

	    params.add(new BasicNameValuePair("ProdName", SecretKeyHandler.mProductName));
	    params.add(new BasicNameValuePair("PS_EncProofCode", PS_EncProofCode));
	    params.add(new BasicNameValuePair("Clt_EncUserID", mEncUserID));
	    params.add(new BasicNameValuePair("Clt_SignUserID", mSignUserID));
	    params.add(new BasicNameValuePair("Clt_PubKey", mHandler.getUserPubKey()));
	    
	    HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
		HttpPost request = new HttpPost(_url);  
		request.setEntity(entity);  

		HttpResponse httpResponse = new DefaultHttpClient().execute(request);  

		if(httpResponse.getStatusLine().getStatusCode() == 200){

			// Cleared so that callers see no message from an earlier call after a successful
			// download.
			lastErrorMsg = null;
			
			Bytedata = EntityUtils.toByteArray(httpResponse.getEntity());

		} else {
			lastErrorMsg = httpResponse.getStatusLine().getReasonPhrase();
		}
		
		return Bytedata;
	}
	
	/**
	 * Renames a document, found by id and type, to renamefile, after the same proof code and user
	 * id checks as the other file calls. Returns true only when the first response element has
	 * result "1".
	 */
	public static boolean RenameFile(String creator,String password, String _doctype, String _docid, String renamefile) throws Exception {
		boolean bRet = true;
		
		if (PS_EncProofCode == null) {	
			bRet = GetPSCodeAndUrl();
			if (!bRet)
				return false;
		}
		
		if (mEncUserID == null || mSignUserID == null) {	
			bRet = GetUserIDInfo(creator, password);
			if (!bRet)
				return false;
		}
		
		String _url = onDemandUrl + "/FileRename";
		
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		
	    params.add(new BasicNameValuePair("email", creator));
	    params.add(new BasicNameValuePair("docid", _docid));
	    params.add(new BasicNameValuePair("doctype", _doctype));
	    params.add(new BasicNameValuePair("newname", renamefile));

	    
	    params.add(new BasicNameValuePair("ProdName", SecretKeyHandler.mProductName));
	    params.add(new BasicNameValuePair("PS_EncProofCode", PS_EncProofCode));
	    params.add(new BasicNameValuePair("Clt_EncUserID", mEncUserID));
	    params.add(new BasicNameValuePair("Clt_SignUserID", mSignUserID));
	    params.add(new BasicNameValuePair("Clt_PubKey", mHandler.getUserPubKey()));
		
		HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
		
		HttpPost request = new HttpPost(_url);  
		request.setEntity(entity);  

		HttpResponse httpResponse = new DefaultHttpClient().execute(request);  
		if(httpResponse.getStatusLine().getStatusCode() == 200){
			String result = EntityUtils.toString(httpResponse.getEntity());
			
			String newResult = result.replace("\r\n", "");
			
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

			Document doc = docBuilder.parse(new ByteArrayInputStream(
					newResult.getBytes()));
			Element root = doc.getDocumentElement();
			NodeList childList = root.getElementsByTagName("response");
			String type;
			String res;
			String errMsg;
			if( childList.getLength() == 0 )
			{
				lastErrorMsg = "";
				return false;
			}
			type = childList.item(0).getAttributes().getNamedItem("type")
					.getNodeValue();
			res = childList.item(0).getAttributes().getNamedItem("result")
					.getNodeValue();
			errMsg = childList.item(0).getAttributes().getNamedItem("errmsg")
					.getNodeValue();
			lastErrorMsg = errMsg;
			if(res.compareTo("1") == 0)
			{
				return true;
			}			
		} else {
			lastErrorMsg = httpResponse.getStatusLine().getReasonPhrase();
		}
		
		return false;
	}
	
	/**
	 * Deletes a document by id and type. Prerequisites, request fields and reply handling match
	 * RenameFile, without the new name.
	 */
	public static boolean DeleteFile(String creator,String password, String _doctype, String _docid) throws Exception {        
		boolean bRet = true;
		
		if (PS_EncProofCode == null) {	
			bRet = GetPSCodeAndUrl();
			if (!bRet)
				return false;
		}
		
		if (mEncUserID == null || mSignUserID == null) {	
			bRet = GetUserIDInfo(creator, password);
			if (!bRet)
				return false;
		}
		
		String _url = onDemandUrl + "/FileDelete";
		
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		
	    params.add(new BasicNameValuePair("email", creator));
	    params.add(new BasicNameValuePair("docid", _docid));
	    params.add(new BasicNameValuePair("doctype", _doctype));
	    
	    params.add(new BasicNameValuePair("ProdName", SecretKeyHandler.mProductName));
	    params.add(new BasicNameValuePair("PS_EncProofCode", PS_EncProofCode));
	    
	    params.add(new BasicNameValuePair("Clt_EncUserID", mEncUserID));
	    params.add(new BasicNameValuePair("Clt_SignUserID", mSignUserID));
	    params.add(new BasicNameValuePair("Clt_PubKey", mHandler.getUserPubKey()));
	    
	    HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
		
		HttpPost request = new HttpPost(_url);  
		request.setEntity(entity);  

		HttpResponse httpResponse = new DefaultHttpClient().execute(request);  
		
		
		if(httpResponse.getStatusLine().getStatusCode() == 200){
			String result = EntityUtils.toString(httpResponse.getEntity());
			
			String newResult = result.replace("\r\n", "");
			
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

			Document doc = docBuilder.parse(new ByteArrayInputStream(
					newResult.getBytes()));
			Element root = doc.getDocumentElement();
			NodeList childList = root.getElementsByTagName("response");
			String type;
			String res;
			String errMsg;
			if( childList.getLength() == 0 )
			{
				lastErrorMsg = "";
				return false;
			}
			type = childList.item(0).getAttributes().getNamedItem("type")
					.getNodeValue();
			res = childList.item(0).getAttributes().getNamedItem("result")
					.getNodeValue();
			errMsg = childList.item(0).getAttributes().getNamedItem("errmsg")
					.getNodeValue();
			lastErrorMsg = errMsg;
			
			if(res.compareTo("1") == 0)
			{
				return true;
			}			
		} else {
			lastErrorMsg = httpResponse.getStatusLine().getReasonPhrase();
		}
		
		return false;
	}

}
