/*
 * Acts as one shared client for a document server's JSON-over-HTTP API. The caller sets the
 * server, the SSL flag and the base path, and setUrls then builds every endpoint URL. Each request
 * method builds a parameter map, usually embedding the shared loginData map under "loginData", and
 * posts it as JSON through doPost. After each successful post, the server's loginData replaces the
 * local copy, which is how a session id from login reaches later calls. Responses are parsed by
 * Gson into untyped maps and lists, picked by each endpoint's result key. Separate helpers handle
 * binary downloads, uploads, request logging and cancellation.
 */
package de.pelmelin.scanviewlib;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.Html;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class Scanview
{
	public final static String USER_FOLDERS_ID        = "userFolders";
    public final static String USER_FOLDER_ID_PREFIX  = "userFolder_";  
	public final static String DOC_CLASSES_ID         = "docClasses";
    public final static String CLASS_ID_PREFIX        = "class_";  

	/**
	 * Each flag is a distinct single bit (for example 0x0800 is bit 11 and 0x20000 is bit 17), so
	 * flags can be OR-ed together and tested with &. None of the MAILFLAG constants is read
	 * anywhere in this class.
	 */
	public final static int MAILFLAG_INBOX_INTERNAL_MAILS               = 0x0800;
	public final static int MAILFLAG_INBOX_INTERNAL_WF                  = 0x0400; 
	public final static int MAILFLAG_INBOX_EXTERNAL_WF_REMINDER         = 0x1000;
	public final static int MAILFLAG_INBOX_EXTERNAL_WF_NEWFORMAT        = 0x20000;
	public final static int MAILFLAG_INBOX_EXTERNAL_WF_ONLY_REMINDER    = 0x2000;
	public final static int MAILFLAG_EXTERNAL_WF                        = 0x4000; 
	public final static int MAILFLAG_INBOX                              = 0x0080;

	public final static int MAILFLAG_OUTBOX                        = 0x0100;
	public final static int MAILFLAG_QUALIFIERS                    = 0x10000;
	public final static int MAILFLAG_DOCID                         = 0x8000;
	public final static int MAILFLAG_WORKFLOW                      = 0x0004;
	private final static int MAILFLAG_NEW                          = 0x0001;
	private final static int MAILFLAG_READ                         = 0x0002;
	public final static int MAILFLAG_WITH_WFSIGN                   = 0x0200;
	
	/**
	 * These values are passed unchanged as the "itemDownloadType" request parameter by
	 * fetchItemData and fetchItemDataStream.
	 */
	public final static int ITEM_DOWNLOAD_TYPE_NORMAL             = 0;
	
	public final static int ITEM_DOWNLOAD_TYPE_MERGE_BACKGROUND_IMAGE = 1;
	
	public final static int ITEM_DOWNLOAD_TYPE_PREVIEW            = 2;
	
	public final static int ITEM_DOWNLOAD_TYPE_BURN_IN_ANNOTATIONS = 3;

	/**
	 * Singleton object
	 */
	private static Scanview instance = null;
	
	/**
	 * Returns the single instance of the Scanview object.
	 * @return Scanview object
	 */
	public static Scanview getInstance()
	{
		// The instance is created on the first call, and every later call returns that same
		// object. All request methods share its loginData, its URLs and its in-flight request
		// fields.
		if(instance == null)
		{
			instance = new Scanview();
		}
		return instance;
	}
	
	/**
	 * Sets the loginData defaults (NoSession false, AutoLogin true, UseSSO false, and Language
	 * taken from the default locale), plus SSL off, certificate checks on and 50 documents per
	 * page. The endpoint URLs stay null until setBaseUrl runs setUrls.
	 */
	private Scanview()
	{
		setNoSession(false);
		setAutoLogin(true);
		setUseSSO(false);
		setLanguage();
		verifyCertificate = true;
		useSSL = false;
		numDocuments = 50;
	}
	
	
	/**
	 * Page size used by fetchUserFolderDocuments(String); the overloads that take numDocuments
	 * ignore it.
	 */
	public void setNumDocuments(Integer numDocuments)
	{
		this.numDocuments = numDocuments;
	}
	
	public Integer getNumDocuments()
	{
		return numDocuments;
	}
	
	
    private static final String TAG  = "ScanviewRunner";
    private static final boolean IsDebug = false;
	/**
	 * Path segment appended after the server address. Endpoint names are concatenated directly to
	 * it, so it needs a trailing slash: for example, "api/" gives ".../api/Login", while "api"
	 * would give ".../apiLogin".
	 */
	private String baseUrl;
	public String getBaseUrl()
    {
		return baseUrl;
	}
	public void setBaseUrl(String baseUrl)
	{
		// setUrls reads scanviewServer and useSSL at this moment, so setScanviewServer and
		// setUseSSL must be called first. Changing either one later leaves the stored URLs
		// pointing at the old address until setBaseUrl is called again.
		this.baseUrl = baseUrl;
		setUrls();
	}
	public String getScanviewServer()
	{
		return scanviewServer;
	}
	public void setScanviewServer(String scanviewServer)
	{
		// Host and optional port, without a scheme, for example "host:8080". The URLs are rebuilt
		// only when setBaseUrl is called.
		this.scanviewServer = scanviewServer;
	}
	private String scanviewServer;
    /**
     * Precondition: setUsername must have been called, and the server's reply must have kept
     * "Username". Otherwise get returns null and toString throws a NullPointerException.
     * getPassword has the same requirement.
     */
    public String getUserName(){return(loginData.get("Username").toString());}
    
    public String getPassword(){return(loginData.get("Password").toString());}
    
    /**
     * The password travels inside loginData in every request body. The logging helpers replace it
     * with PASSPHRASE_ENCRYPTION before writing anything.
     */
    public void setPassword(String pwd){loginData.put("Password", pwd);}
    /**
     * The URL fields below are all assigned together in setUrls and are only read afterwards, so
     * they depend on the server, SSL and base settings in force when setBaseUrl was last called.
     */
    private String versionUrl;
	private String loginUrl;
	private String logoutUrl;
	private String getUserFoldersUrl;
	private String getUserFolderUrl;
	private String getUserFolderDocumentsUrl;
	private String getUserFolderDocumentsByPageUrl;
	private String getUserFolderNextDocumentsUrl;
	private String getUserFavoritesUserFolderUrl;
	/**
	 * Holds the "code reason" text of the last response reached by doPost or by testLogin's error
	 * path, for example "200 OK" or "500 Internal Server Error". searchDocuments sets it to
	 * "Timeout Exception" when a search times out, and setUrls clears it.
	 */
	private String httpErrorMsg;
	private String getItemDataStreamUrl;
	private String searchUrl;
	private String searchNextUrl;
	private String quickSearchUrl;
	private String getDocClassUrl;
	private String getDocClassWithFieldPropertiesUrl;
	private String getDocClassPermissionUrl;
	private String getDocClassesUrl;
	private String getDocumentUrl;
	private String getInboxMailsUrl;
	private String getOutboxMailsUrl;
	private String getRemindersUrl;
	private String getMailDocumentsUrl;
	private String getMailUrl;
	private String continueWorkflowUrl;
	private String getFeatureInfoUrl;
	private String saveDocumentUrl;
	private String getFieldPropertiesUrl;
	private String getFieldPropertiesWithDataUrl;
	
	/**
	 * Both deprecated URLs are built from getScanviewMobileServerUrl, with a fixed path after the
	 * host, instead of from baseUrl.
	 */
	@Deprecated
	private String getItemDataUrl;
	@Deprecated
	private String addItemUrl;
	private String uploadItemDataUrl;
	private String deleteDocumentUrl;
	private String deleteItemUrl;
	private String deleteMailUrl;
	
    private String documentNotesUrl;
    private String saveDocumentNoteUrl;
    private String deleteDocumentNoteUrl;

    private String itemNotesUrl;
    private String saveItemNoteUrl;
    private String deleteItemNoteUrl;
	
	/**
	 * The client and request of the operation most recently started by doPost, testLogin or
	 * doPostGetBinary. The two cancel methods act on them, and they are cleared once a response
	 * has been handled.
	 */
	private DefaultHttpClient currentClient = null;
	private HttpPost currentRequest = null;
	/** the time (milliseconds) to wait for a server connections */
	private int internetTimeout;
	
	/**
	 * Insertion-ordered credentials and session state, sent as the "loginData" object in request
	 * bodies. Once doPost receives a response containing a "loginData" object, this field is
	 * replaced with the map Gson builds from it, so the local defaults can change or disappear
	 * after any call.
	 */
	private Map<String,Object>loginData = new LinkedHashMap<String,Object>();
	/** certificates flag */
    public Boolean getVerifyCertificate() 
	{ 
 	   return verifyCertificate; 
 	}
	/**
	 * Only takes effect for new clients from getHttpClient, and only when useSSL is also true.
	 */
	public void setVerifyCertificate(Boolean verifyCertificate)
	{
		this.verifyCertificate = verifyCertificate;
	}

	/** SSL flag */
	public Boolean getUseSSL() 
	{
		return useSSL;
	}
	public void setUseSSL(Boolean useSSL)
	{
		this.useSSL = useSSL;
	}
	
	public String getScanviewServerUrl()
	{
        String ret = "";
        if(useSSL)
            ret = ret + "https://";
        else
            ret = ret + "http://";
 
        ret = ret + scanviewServer;
        String format = "%s/%s";
        if(ret.endsWith("/")) format = "%s%s";
        ret = String.format(format, ret, baseUrl);
        return ret;
    }
	
    //needed for mobile functions
	@Deprecated
	private String getScanviewMobileServerUrl(){
        String ret = "";
        if(useSSL)
            ret = ret + "https://";
        else
            ret = ret + "http://";
 
        ret = ret + scanviewServer;
        return ret;	
	}

	/**
	 * Set the timeout for server connections.
	 * @param seconds  timeout in seconds
	 */
	public void setInternetTimeout(int seconds)
	{
		// Stored in milliseconds for HttpConnectionParams, so 30 becomes 30000. If it is never
		// called the value stays 0, which Apache HttpClient treats as no timeout. Values above
		// 2147483 seconds overflow the int.
		internetTimeout = seconds * 1000;
	}

	private Boolean verifyCertificate;
	private Boolean useSSL;
	private Integer numDocuments;

	/**
	 * JSON parameter names sent to the server. They are part of the wire format, so their spelling
	 * must match the server's expectations.
	 */
	private static final String KEY_PAGE_NUMBER       = "pageNo";
	private static final String KEY_DOC_CLASS_ID      = "docClassId"; 
	private static final String KEY_MAIL_ID           = "mailId"; 
	private static final String KEY_ITEM_ID           = "itemId";
	private static final String KEY_DOCUMENT_ID       = "documentId";
	private static final String KEY_SEARCH_VALUE      = "searchValue";
	private static final String KEY_SMALL_FIELD_LIST  = "smallFieldList";
	private static final String KEY_SMALL_DOCUMENT    = "smallDocuments";
	private static final String KEY_LOAD_ITEM_LIST    = "loadItemList";
	private static final String KEY_LOAD_COMPLETE     = "loadComplete";
	private static final String KEY_SESSION_ID        = "SessionID";
	private static final String SMALL_USER_FOLDER_KEY = "smallUserFolders";	
	private static final String USER_FOLDER_KEY       = "userFolderId";
    /**
     * Mask written in place of password values and session ids in log output.
     */
    public static final String PASSPHRASE_ENCRYPTION            = "**";
	
	static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	};
	
	private static void trustAllHosts() {
		// Create a trust manager that does not validate certificate chains
		TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
			public java.security.cert.X509Certificate[] getAcceptedIssuers() {
				return new java.security.cert.X509Certificate[] {};
			}

			public void checkClientTrusted(X509Certificate[] chain,
					String authType) throws CertificateException {
			}

			public void checkServerTrusted(X509Certificate[] chain,
					String authType) throws CertificateException {
			}
		} };

		// Install the all-trusting trust manager
		try {
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, trustAllCerts, new SecureRandom());
			HttpsURLConnection
					.setDefaultSSLSocketFactory(sc.getSocketFactory());
			 HttpsURLConnection
		      .setDefaultHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    /**
     * Every endpoint is getScanviewServerUrl() plus an operation name, so the result inherits the
     * trailing-slash requirement of baseUrl. The two deprecated endpoints use the mobile base
     * instead.
     */
    private void setUrls()
    {
    	versionUrl = getScanviewServerUrl() + "Version";
		loginUrl = getScanviewServerUrl() + "Login";
		logoutUrl = getScanviewServerUrl() + "Logout";
		getDocClassesUrl = getScanviewServerUrl() + "GetDocClasses";
		getDocClassUrl = getScanviewServerUrl() + "GetDocClass";
		getDocClassPermissionUrl = getScanviewServerUrl() + "GetDocumentResultingPermission"; 
		getDocClassWithFieldPropertiesUrl = getScanviewServerUrl() + "GetDocClassWithFieldProperties";
		getUserFoldersUrl = getScanviewServerUrl() + "GetUserFolders";
		getUserFolderUrl = getScanviewServerUrl() + "GetUserFolder";
		getUserFolderDocumentsUrl = getScanviewServerUrl() + "GetUserFolderDocuments";
		getUserFolderDocumentsByPageUrl = getScanviewServerUrl() + "GetUserFolderDocumentsByPage";
		getUserFolderNextDocumentsUrl = getScanviewServerUrl() + "GetUserFolderNextDocuments";
		getUserFavoritesUserFolderUrl = getScanviewServerUrl() + "GetUserFavoritesUserFolder";
		getItemDataUrl = getScanviewMobileServerUrl() + "/Scanview/GetItemDataSendfile"; 
		getItemDataStreamUrl = getScanviewServerUrl() + "GetItemDataStream";
		// Setting new URLs also clears any error message left over from a previous server.
		httpErrorMsg = "";
		searchUrl = getScanviewServerUrl() + "Search";
		searchNextUrl = getScanviewServerUrl() + "SearchNext";
		getDocumentUrl = getScanviewServerUrl() + "GetDocument";
		quickSearchUrl = getScanviewServerUrl() + "QuickSearch";
		getInboxMailsUrl = getScanviewServerUrl() + "GetInboxMails";
		getOutboxMailsUrl = getScanviewServerUrl() + "GetOutboxMails";
		getRemindersUrl = getScanviewServerUrl() + "GetReminder";
		getMailUrl = getScanviewServerUrl() + "GetMail";
		getMailDocumentsUrl = getScanviewServerUrl() + "GetMailDocuments";
		continueWorkflowUrl = getScanviewServerUrl() + "ContinueWorkflow";
		deleteMailUrl = getScanviewServerUrl() + "DeleteMail";
		documentNotesUrl = getScanviewServerUrl() + "GetDocumentNotes";
		saveDocumentNoteUrl = getScanviewServerUrl() + "SaveDocumentNote";
		deleteDocumentUrl = getScanviewServerUrl() + "DeleteDocument";
		deleteDocumentNoteUrl = getScanviewServerUrl() + "DeleteDocumentNote";
		itemNotesUrl = getScanviewServerUrl() + "GetItemNotes"; 
		saveItemNoteUrl = getScanviewServerUrl() + "SaveItemNote"; 
		deleteItemNoteUrl = getScanviewServerUrl() + "DeleteItemNote"; 
		deleteItemUrl = getScanviewServerUrl() + "DeleteItem";
		addItemUrl = getScanviewMobileServerUrl() + "/AddItem";
		uploadItemDataUrl = getScanviewServerUrl() + "UploadItemData";
		getFeatureInfoUrl = getScanviewServerUrl() + "GetFeatureInfo";
		getFieldPropertiesUrl = getScanviewServerUrl() + "GetFieldProperties";
		getFieldPropertiesWithDataUrl = getScanviewServerUrl() + "GetFieldPropertiesWithData"; 
		saveDocumentUrl = getScanviewServerUrl() + "SaveDocument";
    }
    

	/**
	 * A server reply can replace loginData at any time, so a value set here lasts only until the
	 * next successful doPost, unless the server echoes it back.
	 */
	public void setUsername(String username){loginData.put("Username", username);}
	private static final String LANGUAGE_KEY = "loginData";
	private static final String LOGIN_DATA_KEY = "loginData";
    
    /**
     * Set the NoSession value.
     * @param noSession  no session
     */ 
    private void setNoSession(Boolean noSession ){loginData.put("NoSession", noSession);}

    
    /**
     * Set the Language value from the default locale.
     */ 
    private void setLanguage(){

    		// Uses only the two-letter language code of the device locale (for example "de"), not
    		// the country part.
    		String iso639alpha2 = Locale.getDefault().getLanguage();
    		loginData.put("Language", iso639alpha2);
    } 
    /**
     * Set the AutoLogin value.
     * @param autoLogin    auto login
     */ 
    private void setAutoLogin(Boolean autoLogin){ loginData.put("AutoLogin", autoLogin); }
   
    /**
     * Get the SessionId value.
     * return value           sessionId value
     */ 
    public String getSessionId()
    {
    	// The cast returns null if "SessionID" was never set or the server's loginData omitted it.
    	// login sets it to "" before sending.
    	if(loginData!=null)
    		return (String) loginData.get("SessionID"); 
    	else
    		return "";
    }
    
    /**
     * Set the SessionId value.
     * @param sessionId    sessionId value
     */ 
    public void setSessionId(String sessionId){ loginData.put("SessionID", sessionId); }
    
    /**
     * Set the UseSSO value.
     * @param sso    sso value
     */ 
    private void setUseSSO(Boolean sso){ loginData.put("UseSSO", sso); }
    
    /**
     * Produces the JSON text of every loginData entry, including Username, Password and SessionID
     * whenever they are present.
     */
    public String serializeLoginData(){
		Gson gson = new Gson();
    	return gson.toJson(loginData);
    }
    
	
    /**
     * Parse the loginData from the result JSON and store it in this.loginData.
     * @param result	the result JSON from the scanview API call
     */ 
	  private void setLoginDataFromResponse(String result) throws JsonSyntaxException {

		  // Empty or null results leave loginData untouched. This is why a failed or non-200
		  // doPost, which yields "", keeps the previous session.
		  if(result!=null && !result.equals("")){
	        Gson gson = new Gson();
	        JsonParser parser = new JsonParser();

	        // Reads only the nested "loginData" object of the reply. If the reply is not a JSON
	        // object, getAsJsonObject throws, and the exception reaches the caller of doPost.
	        Map<String, Object> answer = gson.fromJson(parser.parse(result).getAsJsonObject().get(LOGIN_DATA_KEY), Map.class);
	        // A reply without "loginData" yields null here, so the old map is kept instead of
	        // being wiped.
	        if(answer != null){
	          loginData = answer;
	        }
		  } 
	}
	
    /**
     * Returns null for null or empty input, and also when parsing fails or the value under key is
     * not a list, because the broad catch turns any cast or parse error into null. Gson turns JSON
     * numbers into Double and objects into maps, so callers must read numeric ids as Double.
     */
    private ArrayList<Map<String, Object>> extractArrayAnswer(String result, String key)
    {
        if(result != null && !"".equals(result))
        {
            ArrayList<Map<String, Object>> ret = null;
            try
            {
                // Parsing to Object.class gives a generic map for a JSON object. A top-level array
                // would fail this cast and end in the catch.
                Map<String, Object> objects = (Map<String, Object>) new Gson().fromJson(result, Object.class);
                ret = (ArrayList<Map<String, Object>>)objects.get(key);
            }
            catch(Exception e)
            {
            	Logger.e(TAG, "Unable to extract array for " + key + " from " + result); 
            }
            return ret;
        }
        else 
        {
            return null;
        }
    }
    
    /**
     * Like extractArrayAnswer, but it also reads the top-level "totalNumberOfDocuments" count, so
     * paged callers get the page of documents and the overall total together.
     */
    private DocumentResponse extractDocumentResponse(String result, String key)
    {
        if(result != null && !"".equals(result))
        {
            DocumentResponse ret = null;
            try
            {
                Map<String, Object> objects = (Map<String, Object>) new Gson().fromJson(result, Object.class);
                // Gson parses every JSON number as Double, so the total comes back as, for
                // example, 137.0. A missing total leaves null in the DocumentResponse.
                Double totalNumberOfDocuments = (Double)objects.get("totalNumberOfDocuments");
                ret = new DocumentResponse((ArrayList<Map<String, Object>>)objects.get(key), 
                		totalNumberOfDocuments);
            }
            catch(Exception e)
            {
            	Logger.e(TAG, "Unable to extract array for " + key + " from " + result); 
            }
            return ret;
        }
        else 
        {
            return null;
        }
    }
    
    //mobile special function that gets the encoded string dircetly as the response are bytes
    public byte[] extractBytesAnswer(String result) {
    	if(result != null){
        try{
          JsonParser parser = new JsonParser();
          ScanviewItem item = new Gson().fromJson(parser.parse(result).getAsJsonObject(), ScanviewItem.class); 
          return item.getData();        	
        }
        catch(JsonSyntaxException e){
          Logger.e(TAG, "Unable to extract bytes for GetItemData from " + result);
        }
      }
		return null;
	}

    
    /**
     * Returns the JSON object stored under key as a map, or null when the result is empty,
     * malformed or lacks the key. Only JsonSyntaxException is caught here, so a reply whose key
     * holds a non-object fails the cast and throws to the caller, where each caller's catch turns
     * it into null.
     */
    private Map<String, Object> extractAnswer(String result, String key)
    {
        if(result != null && !result.equals(""))
        {
            try
            {
                Map<String,Object> maps = (Map<String,Object>) new Gson().fromJson(result,Object.class);
                return (Map<String, Object>) maps.get(key);
            }
            catch(JsonSyntaxException e)
            {
              Logger.e(TAG, "Unable to extract object for " + key + " from " + result);
              return null;
            }
        }
            else {
              return null;
            }
    }
    /**
     * Starts at false, so empty input or a parse error gives false. A reply that parses but lacks
     * the key gives null, because the cast of a missing entry is null.
     */
    private Boolean extractBooleanAnswer(String result, String key)
    {
        Boolean answer = false;
        if(result != null && !result.equals("")){
            try{
                // The result is returned as a Boolean. Callers declared to return boolean
                // (deleteMail, deleteItem) unbox it inside their try, so a missing key there
                // becomes a NullPointerException and their catch returns false.
                answer = (Boolean) ((Map<String,Object>) new Gson().fromJson(result,Object.class)).get(key);  
            }
            catch(JsonSyntaxException e){
              Logger.e(TAG, "Unable to extract object for " + key + " from " + result);    
            }
          }
        return answer;
    }
    
    /**
     * Every request gets a fresh client. With SSL on and certificate verification off, it
     * registers an https scheme on port 443 using UnsecureSSLSocketFactory with the allow-all
     * hostname verifier, plus plain http on 80. Any failure while building that setup is logged,
     * and a default client is returned instead.
     */
    private DefaultHttpClient getHttpClient(){
    	if(useSSL && !verifyCertificate){
    		try {
                HttpClient client = new DefaultHttpClient();

                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading with null input creates an empty key store, which the SSLSocketFactory
                // constructor requires as an argument.
                trustStore.load(null, null);

                SSLSocketFactory sf = new UnsecureSSLSocketFactory(trustStore);
                sf.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

                SchemeRegistry registry = new SchemeRegistry();
                registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                registry.register(new Scheme("https", sf, 443));

                // Reuses the parameters of the temporary client, so a single-connection manager
                // carries the custom scheme registry.
                return new DefaultHttpClient(new SingleClientConnManager(client.getParams(), registry), client.getParams());
            } catch (Exception e) {
            	Logger.e(TAG, "GetHttpClient(): Got exception : "+e.toString());
                return new DefaultHttpClient();
            }
    	} else{
	    	return new DefaultHttpClient();
    	}
    }
    
    /**
     * Shutting down the connection manager aborts I/O on the current client and makes it unusable.
     * This is harmless here because every request builds a new client.
     */
    public void cancelCurrentNetworkConnection(){
        if(currentClient!=null)
        	currentClient.getConnectionManager().shutdown();
    }
    
    
    /**
     * Aborting makes the blocked execute call in the requesting thread throw, so that request
     * method takes its error path. Exceptions from abort itself are only logged.
     */
    public void cancelCurrentNetworkRequest(){
        if(currentRequest!=null && !currentRequest.isAborted())
        	try{
        		currentRequest.abort();
        	} catch(Exception e){
            	Logger.d(TAG, "cancelCurrentNetworkRequest(): Got Exception: "+e.toString());
            }
    }
	    
	
	/**
	 * Core JSON post. It sends stEntity (or an empty body when null), records the client and
	 * request for cancellation, stores the status text in httpErrorMsg, and returns the body of a
	 * 200 reply, or "" for any other status. A non-empty body also refreshes loginData.
	 * IOExceptions are logged and rethrown, so callers decide what a failure returns.
	 */
	private String doPost(String theUrl, StringEntity stEntity) throws IOException{
	        DefaultHttpClient httpClient = getHttpClient();
	        HttpParams httpParameters = httpClient.getParams();
	        // Both the connect and read timeouts use internetTimeout, which is 0 (wait forever)
	        // until setInternetTimeout is called.
	        HttpConnectionParams.setConnectionTimeout(httpParameters, internetTimeout);
	        HttpConnectionParams.setSoTimeout(httpParameters, internetTimeout);
	        HttpResponse response;
	        String result = "";

	        // Removes every whitespace character from the URL, for example a server name typed
	        // with a trailing space, because HttpPost would reject such a URI.
	        theUrl = theUrl.replaceAll("\\s+","");
	        HttpPost postRequest = new HttpPost(theUrl);
			if(stEntity != null)
				postRequest.setEntity(stEntity);
	        postRequest.setHeader("Content-Type", "application/json; charset=\"utf-8\"");

	        // Published before execute so that cancelCurrentNetworkConnection or
	        // cancelCurrentNetworkRequest from another thread can stop this call while it blocks.
	        currentClient = httpClient;
	        currentRequest = postRequest;
	        if(Logger.DO_INFO)
	        	saveRequest(postRequest);
	        long start = System.nanoTime();        
	        response = httpClient.execute(postRequest);
	        // Set as soon as a response arrives, before the status is checked, so getHTTPErrorMsg
	        // reports the last reply even when it was 200 ("200 OK").
	        httpErrorMsg = response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase();
	    	long duration = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);

	        try{
		        // Only a 200 body is returned. An error body is read only for the debug log, which
		        // also consumes the entity so the connection is released.
		        if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
		            HttpEntity httpentity = response.getEntity();
		            result = EntityUtils.toString(httpentity, "UTF-8");
		        }
		        else {
		        	Logger.d(TAG, "Got error response :" + EntityUtils.toString(response.getEntity(), "UTF-8" ));
		        }
		    	if(Logger.DO_INFO||Logger.DO_ERROR)
		    		saveResponse(response,result,duration);
		        // Skipped for an empty result, which keeps the current session data after a failed
		        // call.
		        if(!result.equals(""))
			        setLoginDataFromResponse(result);
	            // Cleared after handling, so a later cancel does not touch a finished client.
	            currentClient = null;
	            currentRequest = null;
		        return result;
	        }catch(IOException e){
	        	Logger.e(TAG, e.toString());
	        	saveError(e.toString());
	        	httpErrorMsg =  response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase();
	            currentClient = null;
	            currentRequest = null;
	        	throw e;
	        }
	}	  
	
	/**
	 * A login probe with a fixed 10-second timeout. It returns the raw body on 200. For other
	 * statuses it returns a JSON summary such as
	 * {"StatusCode":401,"ReasonPhrase":"Unauthorized","Entity":"<text of the HTML body>"}. Unlike
	 * doPost, it never updates loginData, and it returns "" when an exception occurs after the
	 * response arrives.
	 */
	public String testLogin(String theUrl, StringEntity stEntity) throws IOException
	{          
        DefaultHttpClient httpClient = getHttpClient();
		HttpResponse response;
		String returnAsString="";
		
        theUrl = theUrl.replaceAll("\\s+","");
        HttpPost httpPost = new HttpPost(theUrl);
        HttpParams httpParameters = httpClient.getParams();
        // Uses fixed 10000 ms timeouts, independent of setInternetTimeout.
        HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
        HttpConnectionParams.setSoTimeout(httpParameters, 10000);
        
		if(stEntity != null)
			httpPost.setEntity(stEntity);
		httpPost.setHeader("Content-Type", "application/json; charset=\"utf-8\"");
		currentClient = httpClient;  
        currentRequest = httpPost;
        if(Logger.DO_INFO)
        	saveRequest(httpPost);

        long start = System.nanoTime();        
        response = httpClient.execute(httpPost);
    	
        try{
        	long duration = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
	        // Check HTTP Status Code: 200 OK
	        if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
	            HttpEntity he = response.getEntity();
	            returnAsString = EntityUtils.toString(he, "UTF-8");
	        }
	        else{		     	
	        	// LinkedHashMap keeps StatusCode, ReasonPhrase and Entity in that order in the
	        	// JSON.
	        	Map<String,Object>loginResult = new LinkedHashMap<String,Object>();
	        	loginResult.put("StatusCode", response.getStatusLine().getStatusCode());
	        	loginResult.put("ReasonPhrase", response.getStatusLine().getReasonPhrase());
	        	
	            String tmp = EntityUtils.toString(response.getEntity(), "UTF-8" );
	            // Cuts from "<body>" up to just before "</body>", so the opening tag is included
	            // and then removed by Html.fromHtml, leaving plain text. A page without "<body>"
	            // yields an empty Entity. An exception here falls into the catch below, and the
	            // method returns "".
	            if(tmp.contains("<body>"))
	                tmp = tmp.substring(tmp.indexOf("<body>"), tmp.indexOf("</body>"));
	            else
	            	tmp = "";
        	
	            loginResult.put("Entity",  Html.fromHtml( tmp ).toString());
	            Gson gson = new Gson();
	    		returnAsString = gson.toJson(loginResult);   
			
		    	saveResponse(response, returnAsString, duration);
	        }
	        return returnAsString;
        }
        catch(Exception e){
        	Logger.e(TAG, e.toString());
        	httpErrorMsg =  response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase();
            saveError(e.toString());
            currentClient = null;
            currentRequest = null;
        }		
		// Reached only through the catch, where the status text has also been stored in
		// httpErrorMsg.
		return "";
	}
	
	/**
	 * Plain GET to the given base plus "version", using a default client with no timeouts and no
	 * SSL customisation, so it works before setUrls has run. The status code is ignored: any body
	 * is returned with each line followed by "\n", and failures give "".
	 */
	public String getServerVersion(String scanviewServerBase) throws IOException{
        String theUrl = scanviewServerBase + "version";
		String returnAsString="";

        theUrl = theUrl.replaceAll("\\s+","");		

        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(theUrl);
        if(Logger.DO_INFO)
        	saveRequest(httpGet);
        try{
	        HttpResponse response = httpClient.execute(httpGet);
	 
	        HttpEntity entity = response.getEntity();
	 
	        if (entity != null) {
	            InputStream instream = entity.getContent();
	            BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
	            StringBuilder sb = new StringBuilder();
	 
	            String line = null;
	            while ((line = reader.readLine()) != null) {
	                sb.append(line + "\n");
	            }
	            returnAsString = sb.toString();
	            instream.close();
	        }
        }catch(Exception e){
        	  e.printStackTrace();
        }
		return returnAsString;
	}
	
	/**
	 * Binary counterpart of doPost. It posts JSON and returns the raw bytes of a 200 reply, or
	 * null for any other status. An IOException while reading is rethrown. An OutOfMemoryError
	 * from a large body is caught and yields null. Unlike doPost, it does not strip whitespace
	 * from the URL and does not touch loginData or httpErrorMsg.
	 */
	private byte[] doPostGetBinary(String theUrl, StringEntity stEntity) throws IOException{
        DefaultHttpClient httpClient = getHttpClient();
        HttpResponse response;
        byte result[] = null;
        HttpPost postRequest = new HttpPost(theUrl);
		
        postRequest.setEntity(stEntity);
        postRequest.setHeader("Content-Type", "application/json; charset=\"utf-8\"");
        currentClient = httpClient;
        currentRequest = postRequest;
        if(Logger.DO_INFO)
        	saveRequest(postRequest);
        long start = System.nanoTime();        
        
        response = httpClient.execute(postRequest);
        Logger.e(TAG, "doPostBin(): response "+response.getStatusLine().getStatusCode());
        Logger.e(TAG, "doPostBin(): response "+response.getStatusLine().getReasonPhrase());
        
    	long duration = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
        try{
	        if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
	            HttpEntity httpentity = response.getEntity();
	            result = EntityUtils.toByteArray(httpentity);
	            Logger.e(TAG, "doPostBin(): ret "+result.toString());
	        }
	        else {
	        	Logger.d(TAG, "Got error response :" + EntityUtils.toString(response.getEntity(), "UTF-8" ));
	        	// Any non-200 status returns null, so callers cannot tell an error status apart
	        	// from a body that could not be read.
	        	result = null;
	        }
	    	Logger.e(TAG, "doPostBin(): before save");
	    	if(Logger.DO_INFO||Logger.DO_ERROR){
	    		Logger.e(TAG, "doPostBin(): in before save");
	    		saveResponse(response,result,duration);
	    		Logger.e(TAG, "doPostBin(): in after save");
	    	}
	    	Logger.e(TAG, "doPostBin(): after save");
        }catch(IOException e){
        	Logger.e(TAG, "Got io exception", e);
        	saveError(e.toString());
            currentClient = null;
            currentRequest = null;
        	throw e;
        }
        catch(OutOfMemoryError ome){
        	Logger.e(TAG, "Got out of memory error", ome);
        	saveError(ome.toString());
            currentClient = null;
            currentRequest = null;
        }
            currentClient = null;
            currentRequest = null;
	        return result;
	}
	
	/**
	 * Sends a multipart form: inputFile as the part named fileNameKey, plus one UTF-8 text part
	 * per params entry, each made with toString. It returns the body on 200 and "" on other
	 * statuses. On I/O failure, a missing file or running out of memory it returns null, so the
	 * caller must handle both "" and null.
	 */
	private String doUploadPost(String theUrl, Map<String, Object>params, File inputFile, String fileNameKey)
	{	      
		DefaultHttpClient httpClient = getHttpClient();
        HttpResponse response;
        MultipartEntity multiPartEntity;
		String result = "";
		try {
            HttpPost postRequest = new HttpPost(theUrl);
            multiPartEntity = new MultipartEntity();
            // FileBody streams the file from disk when the entity is written, so a file missing at
            // this point surfaces as an exception during execute.
            multiPartEntity.addPart(fileNameKey, new FileBody(inputFile));
	        for (String key : params.keySet()) {
				// Values are sent as their toString text. A nested map such as a copied loginData
				// entry would be sent as Java map text, not JSON.
				multiPartEntity.addPart(key, new StringBody(params.get(key).toString(), StandardCharsets.UTF_8));
	        }         
			postRequest.addHeader("Content-Type", "application/json; charset=\"utf-8\"");
	        postRequest.setEntity(multiPartEntity);
	        if(Logger.DO_INFO)
	        	saveRequest(postRequest);
	        long start = System.nanoTime();
	        response = httpClient.execute(postRequest);
	        long duration = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
	        if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
	            HttpEntity httpentity = response.getEntity();
	            result = EntityUtils.toString(httpentity, "UTF-8");
	        }
	        else { 
	        	Logger.e(TAG,"Got error response: " + EntityUtils.toString(response.getEntity(), "UTF-8" ));
	        }
	    	if(Logger.DO_INFO||Logger.DO_ERROR)
	    		saveResponse(response,result,duration);
	        return result;
	
		} catch ( FileNotFoundException e ) {
			Logger.e(TAG, "Got file not found exception "+e.getMessage(), e);
        	saveError(e.toString());
		} catch ( IOException e ) {
			Logger.e(TAG, "Got io exception "+e.getMessage(), e);
        	saveError(e.toString());
		}
        catch(OutOfMemoryError ome){
        	Logger.e(TAG, "Got out of memory error", ome);
        	saveError(ome.toString());
        }		
		// Only the catch blocks reach this line, so a null return always means an exception was
		// thrown.
		return null;
	}
    
    /**
     * GET against versionUrl built by setUrls, so setBaseUrl must have been called. It returns the
     * body of a 200 reply and "" for other statuses or I/O errors.
     */
    public String fetchVersion()
    {
        String version = "";
        try
        {
    		HttpGet getRequest = new HttpGet(versionUrl);			 
			if(Logger.DO_INFO)
				saveRequest(getRequest);
    		long start = System.nanoTime();
            HttpResponse response = getHttpClient().execute(getRequest);
            long duration = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
            if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
            {
                version = EntityUtils.toString(response.getEntity(), "UTF-8");
            }
	    	if(Logger.DO_INFO||Logger.DO_ERROR)
	    		saveResponse(response,version,duration);
        }
        catch(IOException e)
        {
        	Logger.e(TAG, "Got io exception", e);
        	saveError(e.toString());
        }
        
        return version;
    }
    
    /**
     * Serializes the parameter map, including nested maps, lists and SearchField objects by their
     * field names, into a UTF-8 JSON body.
     */
    private StringEntity genParamsEntity(LinkedHashMap params) throws UnsupportedEncodingException{
        Gson gson = new Gson();
        String jsonString = gson.toJson(params);
        return new StringEntity(jsonString, "UTF-8");
    }
    
    /**
     * Sends loginData with an emptied SessionID. doPost then replaces loginData with the server's
     * reply, which stores the new session for later calls. It returns the raw reply (empty on a
     * non-200 status) or null on an I/O or encoding error.
     */
    public String login()
    {
     	String result = null;
        LinkedHashMap params = new LinkedHashMap();
		// An empty id is sent instead of any stale one, so the server issues a fresh session.
		loginData.put("SessionID", "");
        params.put(LOGIN_DATA_KEY, loginData);
        try
        {
            StringEntity entity = genParamsEntity(params); 
            result = doPost(loginUrl, entity);
        }
        catch(UnsupportedEncodingException e)
        {
        	Logger.e(TAG, "login(): Got exception "+e.toString());
            return null;
        }
        catch(IOException e)
        {
        	Logger.e(TAG, "login(): Got exception "+e.toString());
            return null;
        }
        return result;
    }
    
    public Boolean logout()
    {
    	LinkedHashMap params = new LinkedHashMap();
    	// Language is removed from the shared map, not from a copy. Only the constructor sets it,
    	// so a later login sends it only if a server reply has put it back.
    	loginData.remove("Language");
        params.put(LOGIN_DATA_KEY, loginData);
    	String result=null;
        try {
            StringEntity entity = genParamsEntity(params); 
            result = doPost(logoutUrl, entity);
        } catch (IOException e) {
			e.printStackTrace();
		}
		
		try{
            // A failed post leaves result null, which extractBooleanAnswer turns into false.
            return extractBooleanAnswer(result, "LogoutResult");            
		}
		catch(Exception e){
			e.printStackTrace();
	    	Logger.e(TAG, "logout(): Got exception "+e.toString());
	        return false;
		}        
    }
    
    /**
     * The two flags ask for full folder records, not the reduced form. The reply's
     * "GetUserFoldersResult" list is returned, or null on any failure.
     */
    public ArrayList<Map<String, Object>> fetchUserFolders()
    {
        LinkedHashMap params = new LinkedHashMap();
        params.put(LOGIN_DATA_KEY, loginData);
        params.put(SMALL_USER_FOLDER_KEY, false);
        params.put(KEY_LOAD_COMPLETE, true);
        String result = "";
        try
        {
            result = doPost(getUserFoldersUrl, genParamsEntity(params));
            return extractArrayAnswer(result, "GetUserFoldersResult");
        }
        catch(Exception e)
        {
        	Logger.e(TAG, "fetchUserFolders(): Got exception "+e.toString());
        }
        return null;
    }
    
    /**
     * Returns the "GetUserFolderResult" object for one folder id, or null when the request fails
     * or the reply lacks it.
     */
    public Map<String, Object> fetchUserFolder(String folderId)
    {
        LinkedHashMap params = new LinkedHashMap();
        params.put(LOGIN_DATA_KEY, loginData);
        params.put(USER_FOLDER_KEY, folderId);
        params.put(SMALL_USER_FOLDER_KEY, false);
        params.put(KEY_LOAD_COMPLETE, true);
        String result = null;
        try
        {
            result = doPost(getUserFolderUrl, genParamsEntity(params));
            return extractAnswer(result, "GetUserFolderResult");
        }
        catch(Exception e)
        {
        	Logger.e(TAG, "fetchUserFolders(): Got exception "+e.toString());
        }
        return null;
    }
    
    /**
     * Shared by the first-page and next-page endpoints, which differ only in URL and result key.
     * Both ask for full documents with their item lists. numDocuments limits the count returned
     * per call.
     */
    private ArrayList<Map<String, Object>> fetchUserFolderDocuments(String url, String answer, String folderId, Integer numDocuments)
    {
        LinkedHashMap params = new LinkedHashMap();
        params.put(LOGIN_DATA_KEY, loginData);
        params.put(SMALL_USER_FOLDER_KEY, false);
        params.put(USER_FOLDER_KEY, folderId);
        params.put(KEY_LOAD_ITEM_LIST, true);
        params.put(KEY_SMALL_DOCUMENT, false);
        params.put(KEY_SMALL_FIELD_LIST, false);
        params.put("numDocuments", numDocuments);
        String result = null;
        try
        {
            result = doPost(url, genParamsEntity(params));
            return extractArrayAnswer(result, answer);
        }
        catch(Exception e)
        {
        	Logger.e(TAG, "Got exception " + e.toString());
        }
        return null;
    }
    
    /**
     * Like the overload above but for one numbered page, returning both the documents and the
     * server's total. The caller can use the total to work out the page count, for example 137
     * documents at 50 per page gives 3 pages.
     */
    private DocumentResponse fetchUserFolderDocumentsByPage(String url, String answer, String folderId, Integer numDocuments, int pageNo)
    {
        LinkedHashMap params = new LinkedHashMap();
        params.put(LOGIN_DATA_KEY, loginData);
        params.put(SMALL_USER_FOLDER_KEY, false);
        params.put(USER_FOLDER_KEY, folderId);
        params.put(KEY_LOAD_ITEM_LIST, true);
        params.put(KEY_SMALL_DOCUMENT, false);
        params.put(KEY_SMALL_FIELD_LIST, false);
        params.put("numDocuments", numDocuments);
        params.put(KEY_PAGE_NUMBER, pageNo);
        String result = null;
        try
        {
            result = doPost(url, genParamsEntity(params));
            return extractDocumentResponse(result, answer);
        }
        catch(Exception e)
        {
        	Logger.e(TAG, "fetchUserFoldersDocuments(): Got exception "+e.toString());
        }
        return null;
    }
    
    public ArrayList<Map<String, Object>> fetchUserFolderDocuments(String folderId, Integer numDocuments)
    {
    	return fetchUserFolderDocuments(getUserFolderDocumentsUrl, "GetUserFolderDocumentsResult", folderId, numDocuments);
    }
    
    public DocumentResponse fetchUserFolderDocumentsByPage(String folderId, Integer numDocuments, int pageNo)
    {
    	return fetchUserFolderDocumentsByPage(getUserFolderDocumentsByPageUrl, "GetUserFolderDocumentsByPageResult", folderId, numDocuments, pageNo);
    }

    /**
     * Uses the instance-wide page size, 50 unless setNumDocuments changed it.
     */
    public ArrayList<Map<String, Object>> fetchUserFolderDocuments(String folderId)
    {
    	return fetchUserFolderDocuments(folderId, numDocuments);
    }
    
    /**
     * Asks for the documents after those already delivered for this folder. The position is not
     * sent, so it depends on state the server keeps per session.
     */
    public ArrayList<Map<String, Object>> fetchUserFolderNextDocuments(String folderId, Integer numDocuments)
    {
    	return fetchUserFolderDocuments(getUserFolderNextDocumentsUrl, "GetUserFolderNextDocumentsResult", folderId, numDocuments);
    }
    
    /**
     * Downloads item content through the deprecated mobile endpoint. The whole loginData is sent,
     * and fileType and itemDownloadType (one of the ITEM_DOWNLOAD_TYPE constants) select the
     * format. It returns raw bytes, or null for a non-200 status or an error.
     */
    public byte[] fetchItemData(String itemID, String fileType, int itemDownloadType)
    { 
        LinkedHashMap params = new LinkedHashMap();
        params.put(LOGIN_DATA_KEY, loginData);
        params.put(KEY_LOAD_COMPLETE, true);
        params.put(KEY_ITEM_ID, itemID);
        params.put("loadData", true);
        params.put("itemDownloadType", itemDownloadType);
        params.put("fileType", fileType);
        try
        {
            return doPostGetBinary(getItemDataUrl, genParamsEntity(params));
        }
        catch(Exception e)
        {
        	Logger.e(TAG, "fetchItemData(): Got exception "+e.toString());
        }
        return null;
    }
    
    /**
     * Sends only the session id, not the whole loginData, together with the item id and download
     * type. It returns the bytes of a 200 reply, or null otherwise. Without a prior login, the id
     * sent is whatever SessionID currently holds.
     */
    public byte[] fetchItemDataStream(String itemId, String fileType, int itemDownloadType) { 
 		LinkedHashMap params = new LinkedHashMap();
        // The parameter names here ("sessionID", "itemID") differ in case from those used by other
        // calls, and the server matches them as written.
        params.put("sessionID", loginData.get("SessionID"));
        params.put("itemID", itemId);
        params.put("itemDownloadType", itemDownloadType);
  		
      	// The session id itself is not logged; the mask is printed in its place.
      	Logger.e(TAG, "fetchItemDataStream(): sessionId "+PASSPHRASE_ENCRYPTION);
      	Logger.e(TAG, "fetchItemDataStream(): itemID "+itemId);
      	Logger.e(TAG, "fetchItemDataStream(): itemDownloadType "+itemDownloadType);
        try{
            return doPostGetBinary(getItemDataStreamUrl, genParamsEntity(params));
        }
        catch(Exception e){
        	Logger.e(TAG, "fetchItemDataStream(): Got exception "+e.toString());
        }
        return null;
    }
    
    /**
     * Returns the "GetDocClassesResult" list, or null when the request or the parsing fails.
     */
    public ArrayList<Map<String, Object>> fetchDocClasses()
    {
        LinkedHashMap params = new LinkedHashMap();
        params.put(LOGIN_DATA_KEY, loginData);
        try
        {
            String result = doPost(getDocClassesUrl, genParamsEntity(params));
            return extractArrayAnswer(result, "GetDocClassesResult");
        }
        catch(Exception e)
        {
        	Logger.e(TAG, "fetchDocClasses(): Got exception "+e.toString());
        }
        return null;
    }
    
    /**
     * Like getDocClass, but also sends loadComplete true to ask for the full record.
     */
    public Map<String, Object> fetchDocClass(String docClassId)
    {
        LinkedHashMap params = new LinkedHashMap();
        params.put(LOGIN_DATA_KEY, loginData);
        params.put(KEY_DOC_CLASS_ID, docClassId);
        params.put(KEY_LOAD_COMPLETE, true);
        try
        {
            String result = doPost(getDocClassUrl, genParamsEntity(params));
            return extractAnswer(result, "GetDocClassResult");
        }
        catch(Exception e)
        {
        	Logger.e(TAG, "fetchDocClass(): Got exception "+e.toString());
        }
        return null;
    }
    
    /**
     * Uploads the file as multipart part "File" with the login fields, documentId and qualifier as
     * text parts. It returns the reply's "UploadResult" flag. A missing file, a failed upload, an
     * empty reply or any exception while reading the reply give false.
     */
    @Deprecated
    public boolean addItem( File fileToUpload, String docId, String extension){
        boolean isSuccess = false;
        String result = "";
        
        try {
    		
        	if(fileToUpload.exists()){
        		
	  	      // Copies the login entries to the top level of the form, because this endpoint
	  	      // expects them as separate form fields and not as a nested "loginData" object.
	  	      Map<String, Object> params = new LinkedHashMap<String, Object>(loginData);
		        params.put("documentId", docId);
		        params.put("qualifier", extension);
		        
		        result = doUploadPost(addItemUrl, params, fileToUpload, "File"); 
		    
		        if(result != null && !"".equalsIgnoreCase(result)){
		        	JSONObject jSon = new JSONObject(result);
		        	// getBoolean throws if the key is missing, which the outer catch turns into
		        	// false.
		        	isSuccess = jSon.getBoolean("UploadResult");
		        	if(isSuccess)
			        	Logger.d(TAG, String.format("Result value: %s", jSon.getString("ResultValue")));		        		
		        	else
			        	Logger.e(TAG, String.format("Error message: %s", jSon.getString("ErrorMsg")));
		        }
        	}
        	else{
        		Logger.i(TAG, "no file for upload exists");
        	}
        }
        catch(Exception e)
        {
        	Logger.e(TAG, "addItem(): Got exception " + e);
        }
        return isSuccess;
    }
    
    /**
     * Streams the file as a chunked octet-stream, with the session id, item name, document id and
     * file length in headers, not in the body. On 200, the result holds the new item's "ID" from
     * "UploadItemDataResult". The valid flag follows the status. Any exception leaves the wrapper
     * in its initial state.
     */
    public ResultWrapper<String> uploadItemData(File fileToUpload, String docId, String itemName, Context context){
    	
    	ResultWrapper<String> rW = new ResultWrapper<String>();
		String result = "";
		
		DefaultHttpClient httpClient = getHttpClient();
		FileInputStream fis;
        try {
	        fis = new FileInputStream(fileToUpload);
			
			HttpPost httppost = new HttpPost(uploadItemDataUrl);
			// The session is sent only as a header here, so loginData must already contain a
			// SessionID. Otherwise toString throws and the upload is not attempted.
			httppost.addHeader("SessionID", loginData.get("SessionID").toString());
			Log.d("Session id uplItem ", PASSPHRASE_ENCRYPTION);
			Log.d("AutoLogin",String.valueOf(loginData.get("AutoLogin")));
			httppost.addHeader("ItemName",itemName);
			httppost.addHeader("documentId", docId);
			httppost.addHeader("StreamLength", ""+fileToUpload.length());
			// A length of -1 leaves the length unknown, which together with chunked encoding sends
			// the file without buffering it in memory. StreamLength carries the real size
			// separately.
			InputStreamEntity reqEntity = new InputStreamEntity(fis, -1);
			reqEntity.setContentType("application/octet-stream");
			reqEntity.setChunked(true); // Send in multiple parts if needed
			httppost.setEntity(reqEntity);
			
	        if(Logger.DO_INFO)
	        	saveRequest(httppost);
			long start = System.nanoTime();
			HttpResponse response = httpClient.execute(httppost);
	        long duration = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
			StatusLine stat = response.getStatusLine();
			
			int status = stat.getStatusCode(); 
			Logger.i(TAG, String.format("Got response %s", stat.toString()));
			// Marks the result invalid for any status other than 200 before the body is examined.
			rW.setValid(status == HttpStatus.SC_OK);
			if (status == HttpStatus.SC_OK) {
				HttpEntity entityResult = response.getEntity();
				result = EntityUtils.toString(entityResult, "UTF-8");
				Map<String, Object> answer =  extractAnswer(result, "UploadItemDataResult");
				// "ID" comes back as whatever type Gson produced, for example a Double such as
				// "123.0" when the server sends a number, and toString keeps that form.
				String itemId = answer.get("ID").toString();
				rW.setResult(itemId);
				rW.setValid(true);
			}	
			// Runs once a response arrives, whatever the status. It deletes the uploaded file only
			// if it sits directly in the external Pictures folder.
			deletingFileFromPhone(context, fileToUpload);
	    	if(Logger.DO_INFO||Logger.DO_ERROR)
	    		saveResponse(response,result,duration);
		} catch (Exception e) {
			Logger.e(TAG, "uploadItemData(): Got Exception uploadItemData: "+e.getMessage(), e);
        	saveError(e.toString());
		}
		return rW;
	   }
	      
    /**
     * A null or empty id returns null without any request. Otherwise it returns the
     * "GetDocumentResultingPermissionResult" object, or null on failure.
     */
    public Map<String, Object> fetchPermissionsForDocumentID(String docId)
    {
    	try{
    		if(docId !=  null && docId.length()>0 ){
    			
    			LinkedHashMap params = new LinkedHashMap();
    			params.put(LOGIN_DATA_KEY, loginData);
    			params.put(KEY_DOCUMENT_ID, docId);
    			
    			String result = doPost(getDocClassPermissionUrl, genParamsEntity(params));
    			return extractAnswer(result, "GetDocumentResultingPermissionResult");
        	}
    		else
    		return null;
    	}
		catch(Exception e){
			Logger.e(TAG, "fetchPermissionsForDocumentID(): Got exception "+e);
			e.printStackTrace();
		}
		return null;
    }
    
    /**
     * Builds one ID/Value criterion per entry of searchValues, sends them with OrSearch false and
     * a MaxResults limit, and returns the list under answer. It returns null on failure. A timeout
     * is distinguished only through httpErrorMsg.
     */
    private ArrayList<Map<String, Object>> searchDocuments(String docClassId, Map<String, String> searchValues,
    		String answer, Integer maxResults)
    {
        LinkedHashMap params = new LinkedHashMap();
        params.put(LOGIN_DATA_KEY, loginData);
        params.put(KEY_LOAD_COMPLETE, true);
        params.put("docClassID", docClassId);
        // Map iteration order decides the order of the criteria. A LinkedHashMap keeps the
        // caller's order.
        if(searchValues != null && searchValues.size()>=1)
        {
	        List<SearchField> searchFields = new ArrayList<SearchField>();
	        
	        for(Map.Entry<String, String> entry : searchValues.entrySet())
	        {
	        	SearchField searchField = new SearchField();
	        	searchField.ID = entry.getKey();
	        	searchField.Value = entry.getValue();
	        	searchFields.add(searchField);
	        }
	        params.put("searchFields", searchFields);
        }
        else
        {
        	// With no criteria, a single fixed criterion is sent, because the request always
        	// carries a non-empty searchFields list.
        	List<SearchField> searchFields = new ArrayList<SearchField>();
        	SearchField searchField = new SearchField();
        	searchField.ID = "90000027";
        	searchField.Value = ">0";
        	searchFields.add(searchField);
            params.put("searchFields", searchFields);
        }
        // A raw HashMap serializes as a plain JSON object, here {"OrSearch":false,"MaxResults":n}.
        HashMap searchOperators = new HashMap();
	searchOperators.put("OrSearch", false);
	searchOperators.put("MaxResults", maxResults);
	params.put("searchOperators", searchOperators);
        params.put(KEY_LOAD_ITEM_LIST, true);
        params.put(KEY_SMALL_DOCUMENT, false);
        params.put(KEY_SMALL_FIELD_LIST, false);
        String result = "";
        
    	try {
    		result = doPost(searchUrl, genParamsEntity(params));
    		return extractArrayAnswer(result, answer);
    	}
        //a timeout is reported to the caller through getHTTPErrorMsg()
    	catch(SocketTimeoutException ste)
        {
        	// Needed because doPost sets httpErrorMsg only after a response, so a timeout inside
        	// execute would otherwise leave the previous message.
        	httpErrorMsg =  "Timeout Exception";
        }
        catch(Exception e)
        {
        	Logger.e(TAG, "searchDocuments(): Got exception "+e.toString());
        	Logger.e(TAG, "searchDocuments(): response"+result);
        }
        return null;
    }
    
    public ArrayList<Map<String, Object>> searchDocuments(String docClassId, Map<String, String> searchValues, Integer maxResults)
    {
          return searchDocuments(docClassId, searchValues, "SearchResult", maxResults);
    }

    
    /**
     * Continues the last searchDocuments call for this session; no search criteria are sent.
     * maxResults limits this batch. It returns "SearchNextResult" or null.
     */
    public ArrayList<Map<String, Object>> searchNext(Integer maxResults)
    {
    	LinkedHashMap params = new LinkedHashMap();
        params.put(LOGIN_DATA_KEY, loginData);
        params.put("maxResults", maxResults);
        params.put(KEY_LOAD_ITEM_LIST, true);
        params.put(KEY_SMALL_DOCUMENT, false);
        params.put(KEY_SMALL_FIELD_LIST, false);
        String result = null;
        try
        {
            result = doPost(searchNextUrl, genParamsEntity(params));
            return extractArrayAnswer(result, "SearchNextResult");
        }
    	catch(Exception e)
        {
        	Logger.e(TAG, "searchNext(): Got exception "+e.toString());
        }
        return null;
    }
   
    /**
     * onlyNew is passed straight through as a filter. The reply's "GetInboxMailsResult" list is
     * returned, or null on failure.
     */
    public ArrayList<Map<String, Object>> fetchInboxMails(boolean onlyNew)
    {
        LinkedHashMap params = new LinkedHashMap();
        params.put(LOGIN_DATA_KEY, loginData);
        params.put("onlyNew", onlyNew);
        String result = null;
        try
        {
            result = doPost(getInboxMailsUrl, genParamsEntity(params));
            return extractArrayAnswer(result, "GetInboxMailsResult");
        }
        catch(Exception e)
        {
        	Logger.e(TAG, "fetchInboxMails(): Got exception "+e.toString());
        }

        return null;
    }
    
    /**
     * Returns the "GetReminderResult" list, or null on failure. The log label says
     * fetchInboxMails.
     */
    public ArrayList<Map<String, Object>> fetchReminders()
    {
        LinkedHashMap params = new LinkedHashMap();
        params.put(LOGIN_DATA_KEY, loginData);
        String result = null;
        try
        {
            result = doPost(getRemindersUrl, genParamsEntity(params));
            return extractArrayAnswer(result, "GetReminderResult");
        }
        catch(Exception e)
        {
        	Logger.e(TAG, "fetchInboxMails(): Got exception "+e.toString());
        }

        return null;
    }
    
    /**
     * Same request shape as fetchInboxMails, against the outbox endpoint with its own result key.
     */
    public ArrayList<Map<String, Object>> fetchOutboxMails(boolean onlyNew)
    {
        LinkedHashMap params = new LinkedHashMap();
        params.put(LOGIN_DATA_KEY, loginData);
        params.put("onlyNew", onlyNew);
        String result = null;
        try
        {
            result = doPost(getOutboxMailsUrl, genParamsEntity(params));
            return extractArrayAnswer(result, "GetOutboxMailsResult");
        }
        catch(Exception e)
        {
        	Logger.e(TAG, "fetchOutboxMails(): Got exception "+e.toString());
        }

        return null;
    }
 
    /**
     * isWorkflowMail is always sent. The external-workflow fields are added only when both
     * isWorkFlow and useExternal are true. Otherwise workFlowId, workFlowProcId and workTaskId are
     * ignored.
     */
    public Map<String, Object> fetchMail(String id, boolean isWorkFlow, boolean useExternal, int workFlowId, String workFlowProcId, String workTaskId)
    {
        LinkedHashMap params = new LinkedHashMap();
        params.put(LOGIN_DATA_KEY, loginData);
        params.put(KEY_MAIL_ID, id);
        params.put("isWorkflowMail", isWorkFlow);
        if(isWorkFlow && useExternal){
        	params.put("useExternalWorkflow", true);
        	params.put("workflowID", workFlowId);
        	params.put("workflowProcID", workFlowProcId);
        	params.put("workflowTaskID", workTaskId);
        }
        String result = null;
        try
        {
            result = doPost(getMailUrl, genParamsEntity(params));
            return extractAnswer(result, "GetMailResult");
        }
        catch(Exception e)
        {
        	Logger.e(TAG, "fetchMail(): Got exception "+e.toString());
        }

        return null;
    }

    /**
     * The order of the last two arguments is the reverse of fetchMail's: task id before proc id.
     * Swapping them at a call site sends each id under the other key.
     */
    public ArrayList<Map<String, Object>> fetchMailDocuments(String id, boolean isWorkFlow, boolean useExternal, int workFlowId, String workTaskId, String workFlowProcId)
    {
        LinkedHashMap params = new LinkedHashMap();
        params.put(LOGIN_DATA_KEY, loginData);
        params.put(KEY_MAIL_ID, id);
        // Here isWorkflowMail is sent only for external workflow mails, and it is absent
        // otherwise, whereas fetchMail always sends it.
        if(isWorkFlow && useExternal){
        	params.put("isWorkflowMail", true);
        	params.put("useExternalWorkFlow", true);
        	params.put("workflowID", workFlowId);
        	params.put("workflowTaskID", workTaskId);
        	params.put("workflowProcID", workFlowProcId);
        }
        params.put(KEY_LOAD_ITEM_LIST, true);
        params.put(KEY_SMALL_DOCUMENT, false);
        params.put(KEY_SMALL_FIELD_LIST, false);
        String result = null;
        try
        {
            result = doPost(getMailDocumentsUrl, genParamsEntity(params));
            return extractArrayAnswer(result, "GetMailDocumentsResult");
        }
        catch(Exception e)
        {
        	Logger.e(TAG, "fetchMailDocuments(): Got exception "+e.toString());
        }

        return null;
    }
    
    /**
     * Continues the workflow of a mail with the given stamp. It returns the
     * "ContinueWorkflowResult" flag, with false on failure and null when the reply lacks the key.
     */
    public Boolean continueWorkflow(String id, String stamp)
    {
        LinkedHashMap params = new LinkedHashMap();
        params.put(LOGIN_DATA_KEY, loginData);
        params.put(KEY_MAIL_ID, id);
        params.put("stampId", stamp);
        String result = null;
        try
        {
            result = doPost(continueWorkflowUrl, genParamsEntity(params));
            return extractBooleanAnswer(result, "ContinueWorkflowResult");
        }
        catch(Exception e)
        {
        	Logger.e(TAG, "continueWorkflow(): Got exception "+e.toString());
        }

        return false;
    }
    

    /**
     * Always sends every workflow field, with useExternalWorkFlow taken from useExternal, instead
     * of adding them conditionally as fetchMail does.
     */
    public Boolean continueWorkflow(String id, String stamp, boolean useExternal, int workFlowId, String workTaskId, String workFlowProcId)
    {
        LinkedHashMap params = new LinkedHashMap();
        params.put(LOGIN_DATA_KEY, loginData);
        params.put(KEY_MAIL_ID, id);
        params.put("stampId", stamp);
        params.put("useExternalWorkFlow", useExternal);
        params.put("workflowID", workFlowId);
        params.put("workflowTaskID", workTaskId);
        params.put("workflowProcID", workFlowProcId);
        String result = null;
        try
        {
            result = doPost(continueWorkflowUrl, genParamsEntity(params));
            return extractBooleanAnswer(result, "ContinueWorkflowResult");
        }
        catch(Exception e)
        {
        	Logger.e(TAG, "continueWorkflow(): Got exception "+e.toString());
        }

        return false;
    }
    
    /**
     * Requests one document with loadComplete and loadData both set, and returns its
     * "GetDocumentResult" object, or null on failure.
     */
    public Map<String, Object> getDocument(String id)
    {
        LinkedHashMap params = new LinkedHashMap();
        params.put(LOGIN_DATA_KEY, loginData);
        params.put(KEY_LOAD_COMPLETE, true);
        params.put(KEY_DOCUMENT_ID, id);
        params.put("loadData", true);
        String result = null;
        try
        {
            result = doPost(getDocumentUrl, genParamsEntity(params));
            return extractAnswer(result, "GetDocumentResult");
        }
        catch(Exception e)
        {
        	Logger.e(TAG, "getDocument(): Got exception "+e.toString());
        }

        return null;
    }

    /**
     * Returns the "GetDocumentNotesResult" list for a document, or null on failure.
     */
    public ArrayList<Map<String, Object>> fetchDocumentNotes(String documentId)
    {
    	LinkedHashMap params = new LinkedHashMap();
    	params.put(LOGIN_DATA_KEY, loginData);
    	params.put(KEY_DOCUMENT_ID, documentId);
        String result = null;
        try
        {
            result = doPost(documentNotesUrl, genParamsEntity(params));
            return extractArrayAnswer(result, "GetDocumentNotesResult");
        }
        catch(Exception e)
        {
        	Logger.e(TAG, "fetchDocumentNotes(): Got exception "+e.toString());
        }
        return null;
    }

    /**
     * A null note returns false without a request. Otherwise the note map is sent as a nested JSON
     * object next to the document id.
     */
    public Boolean saveDocumentNote(String documentId, Map<String,Object> note)
    {
    	if(note == null)
        	return false;
    	
    	LinkedHashMap params = new LinkedHashMap();
    	params.put(LOGIN_DATA_KEY, loginData);
    	params.put(KEY_DOCUMENT_ID, documentId);
    	params.put("note", note);
        
        String result = null;
        try
        {
            result = doPost(saveDocumentNoteUrl, genParamsEntity(params));
            return extractBooleanAnswer(result, "SaveDocumentNoteResult");
        }
        catch(Exception e)
        {
        	Logger.e(TAG, "saveDocumentNote(): Got exception "+e.toString());
        }
        return false;
    }
    /**
     * A null id is rejected locally. moveToTrashBin true is always sent, and no option here
     * changes it.
     */
    public Boolean deleteDocument(String documentID)
    {
    	if(documentID == null)
            return false;
        LinkedHashMap params = new LinkedHashMap();
        params.put(LOGIN_DATA_KEY, loginData);
        params.put(KEY_DOCUMENT_ID, documentID);
        params.put("moveToTrashBin", true);
        String result = null;
        try
        {
            result = doPost(deleteDocumentUrl, genParamsEntity(params));
            return extractBooleanAnswer(result, "DeleteDocumentResult");
        }
        catch(Exception e)
        {
        	Logger.e(TAG, "deleteDocument(): Got exception "+e.toString());
        }
        return false;
    }
    /**
     * Both ids are required; a null in either returns false without contacting the server.
     */
    public Boolean deleteDocumentNote(String documentId, String id)
    {
    	if(documentId == null || id == null)
    		return false;
        LinkedHashMap params = new LinkedHashMap();
        params.put(LOGIN_DATA_KEY, loginData);
        params.put(KEY_DOCUMENT_ID, documentId);
        params.put("noteId", id);
        String result = null;
        try
        {
            result = doPost(deleteDocumentNoteUrl, genParamsEntity(params));
            return extractBooleanAnswer(result, "DeleteDocumentNoteResult");
        }
        catch(Exception e)
        {
        	Logger.e(TAG, "deleteDocumentNote(): Got exception "+e.toString());
        }
        return false;
    }
    /**
     * Item-level twin of fetchDocumentNotes, keyed by itemId.
     */
    public ArrayList<Map<String, Object>> fetchItemNotes(String itemId)
    {
    	LinkedHashMap params = new LinkedHashMap();
    	params.put(LOGIN_DATA_KEY, loginData);
    	params.put(KEY_ITEM_ID, itemId);
        String result = null;
        try
        {
            result = doPost(itemNotesUrl, genParamsEntity(params));
            return extractArrayAnswer(result, "GetItemNotesResult");
        }
        catch(Exception e)
        {
        	Logger.e(TAG, "fetchItemNotes(): Got exception "+e.toString());
        }
        return null;
    }
    /**
     * Item-level twin of saveDocumentNote. A null note gives false.
     */
    public Boolean saveItemNote(String itemId, Map<String,Object> note)
    {
    	if(note == null)
        	return false;
    	
    	LinkedHashMap params = new LinkedHashMap();
    	params.put(LOGIN_DATA_KEY, loginData);
    	params.put(KEY_ITEM_ID, itemId);
    	params.put("note", note);
        
        String result = null;
        try
        {
            result = doPost(saveItemNoteUrl, genParamsEntity(params));
            return extractBooleanAnswer(result, "SaveItemNoteResult");
        }
        catch(Exception e)
        {
        	Logger.e(TAG, "saveItemNote(): Got exception "+e.toString());
        }
        return false;
    }

    /**
     * Item-level twin of deleteDocumentNote. Both ids must be non-null.
     */
    public Boolean deleteItemNote(String itemID, String id)
    {
    	if(itemID == null || id == null)
    		return false;
        LinkedHashMap params = new LinkedHashMap();
        params.put(LOGIN_DATA_KEY, loginData);
        params.put(KEY_ITEM_ID, itemID);
        params.put("noteId", id);
        String result = null;
        try
        {
            result = doPost(deleteItemNoteUrl, genParamsEntity(params));
            return extractBooleanAnswer(result, "DeleteItemNoteResult");
        }
        catch(Exception e)
        {
        	Logger.e(TAG, "deleteItemNote(): Got exception "+e.toString());
        }
        return false;
    }

    /**
     * Full-text style search on a single value, asking for full documents with item lists. It
     * returns "QuickSearchResult" or null.
     */
    public ArrayList<Map<String,Object>> quickSearch(String searchValue)
    {
    	LinkedHashMap params = new LinkedHashMap();
    	params.put(LOGIN_DATA_KEY, loginData);
    	params.put(KEY_SEARCH_VALUE, searchValue);
    	params.put(KEY_LOAD_ITEM_LIST, true);
        params.put(KEY_SMALL_DOCUMENT, false);
        params.put(KEY_SMALL_FIELD_LIST, false);
        String result = null;
        try
        {
            result = doPost(quickSearchUrl, genParamsEntity(params));
            return extractArrayAnswer(result, "QuickSearchResult");
        }
        catch(Exception e)
        {
        	Logger.e(TAG, "quickSearch(): Got exception "+e.toString());
        }
        return null;
    }
    /**
     * Returns the "GetFeatureInfoResult" list, or null when the call fails.
     */
    public ArrayList<Map<String, Object>> getFeatureInfo()
    {
        String result = null;
		ArrayList<Map<String, Object>> featureObject=null;
	      try {
	            // Posts with no body, so unlike the other calls no loginData is sent. The reply
	            // still passes through doPost, which can replace loginData if it contains one.
	            result = doPost(getFeatureInfoUrl, null);
	            featureObject =  extractArrayAnswer(result, "GetFeatureInfoResult");
	            return featureObject; 
		} catch (Exception e) {
        	Logger.e(TAG, "getFeatureInfo(): Got exception getFeatureInfo"+e.toString());
	    }
	      
		return featureObject;

    }
   
    /**
     * requestFields is sent as a JSON array of the given maps, next to the numeric class and field
     * ids and the type. It returns the "GetFieldPropertiesWithDataResult" object, or null.
     */
    public  Map<String,Object> getFieldPropertiesWithData(int docClassId, int fieldId, int type, List<Map<String, Object>> requestFields) {
        LinkedHashMap params = new LinkedHashMap();
        params.put(LOGIN_DATA_KEY, loginData);
        params.put(KEY_DOC_CLASS_ID, docClassId);
        params.put("fieldId", fieldId);
        params.put("requestFields", requestFields);
        params.put("type", type);
        String content = null;
        try {
            content = doPost(getFieldPropertiesWithDataUrl, genParamsEntity(params));
            return extractAnswer(content,"GetFieldPropertiesWithDataResult");
         }catch (Exception e) {
    			Logger.e(TAG, "getFieldPropertiesWithData(): Got Exception getFieldPropertiesWithData "+e.toString());
         }
        return null;       
	}

    /**
     * Here the ids are strings and serialize as JSON strings, unlike the int ids of
     * getFieldPropertiesWithData.
     */
    public ArrayList<Map<String, Object>> getFieldProperties(String docClassId, String parentFieldId, int type) {
        LinkedHashMap params = new LinkedHashMap();
        params.put(LOGIN_DATA_KEY, loginData);
        params.put(KEY_DOC_CLASS_ID, docClassId);
        params.put("fieldId", parentFieldId);
        params.put("type", type);
        String content = null;
        try {
            content = doPost(getFieldPropertiesUrl, genParamsEntity(params));
            return extractArrayAnswer(content,"GetFieldPropertiesResult");
         } catch (Exception e) {
    			Logger.e(TAG, "getFieldProperties(): Got Exception getFieldProperties "+e.toString());
        }
        return null;       
	}

    /**
     * Passes a null document id, so the request carries no "ID".
     */
    public Map<String, Object> saveDocument(String docClassId, String mainUserFolderId, Map<String, String> fields)
    {
    	return saveDocument(null, docClassId, mainUserFolderId, fields);
    }
    
	/**
	 * Builds a document object from the non-empty ids plus a FieldList of ID/Value pairs, one per
	 * entry in fields. It returns the "SaveDocumentResult" object, or null on failure.
	 */
	public Map<String, Object> saveDocument(String docId, String docClassId, String mainUserFolderId, Map<String, String> fields)
	{
		LinkedHashMap params = new LinkedHashMap();
        params.put(LOGIN_DATA_KEY, loginData);
        Map document = new HashMap();
        // Null and empty ids are left out instead of being sent as empty strings, so the server
        // only sees the ids that were given.
        if(docId != null && !"".equalsIgnoreCase(docId))
        	document.put("ID", docId);
        if(docClassId != null && !"".equalsIgnoreCase(docClassId))
        	document.put("DocClassID", docClassId);
        if(mainUserFolderId != null && !"".equalsIgnoreCase(mainUserFolderId))
        	document.put("MainUserFolderID", mainUserFolderId);
        List fieldList = new ArrayList();
        
        // fields must not be null. This loop runs before the try, so a null map throws to the
        // caller instead of returning null.
        for(String key : fields.keySet())
        {
        	SearchField sf = new SearchField();
        	sf.ID = key;
        	sf.Value = fields.get(key);
        	fieldList.add(sf);
        }
        
        document.put("FieldList", fieldList);
        params.put("document", document);
 
 
        String content = null;
        try
        {
            content = doPost(saveDocumentUrl, genParamsEntity(params));
            return extractAnswer(content,"SaveDocumentResult");
        }
        catch(Exception e)
        {
        	Logger.e(TAG, "saveDocument(): Got Exception by SaveDocument "+e.getMessage(), e);
        }
        return null;       
	}

    /**
     * mailOrigin is passed through unchanged. Any failure, including a reply without
     * "DeleteMailResult", ends as false because of the unboxing to boolean.
     */
    public boolean deleteMail(String mailID, String mailOrigin) {
	    LinkedHashMap params = new LinkedHashMap();
	    params.put(LOGIN_DATA_KEY, loginData);
	    params.put(KEY_MAIL_ID, mailID); 
	    params.put("mailOrigin", mailOrigin);
	    String content = null;
	    try
	    {
	        content = doPost(deleteMailUrl, genParamsEntity(params));
	        return extractBooleanAnswer(content,"DeleteMailResult");
	    }
	    catch(Exception e)
	    {
	    	Logger.e(TAG, "deleteMail(): Got Exception by DeleteMail: "+e.getMessage(), e);
	    }
	    return false;       
	}
    /**
     * Returns the "DeleteItemResult" flag. Failures and a missing key both give false.
     */
    public boolean deleteItem(String itemId) {
	    LinkedHashMap params = new LinkedHashMap();
	    params.put(LOGIN_DATA_KEY, loginData);
	    params.put(KEY_ITEM_ID, itemId); 
	    String content = null;
	    try
	    {
	        content = doPost(deleteItemUrl, genParamsEntity(params));
	        return extractBooleanAnswer(content,"DeleteItemResult");
	    }
	    catch(Exception e)
	    {
	    	Logger.e(TAG, "deleteItem(): Got Exception by DeleteItem: "+e.getMessage(), e);
	    }
	    return false;       
	}	

    /**
     * Sends only the doc class id, without the loadComplete flag that fetchDocClass adds, to the
     * same endpoint and result key.
     */
    public Map<String, Object> getDocClass(String docClassId){
        LinkedHashMap params = new LinkedHashMap();
        params.put(LOGIN_DATA_KEY, loginData);
        params.put(KEY_DOC_CLASS_ID, docClassId);
        String result = null;
        try {
        	result = doPost(getDocClassUrl, genParamsEntity(params));
            return extractAnswer(result, "GetDocClassResult");
	    }
	    catch(Exception e)
	    {
	    	Logger.e(TAG, "getDocClass(): Got Exception by GetDocClass: "+e.getMessage(), e);
	    }
	    return null;
    }
	
/**
 * Returns the class together with its field properties from one endpoint, or null on failure.
 */
public Map<String,  Object> getDocClassWithFieldProperties (String docClassId){
    LinkedHashMap params = new LinkedHashMap();
    params.put(LOGIN_DATA_KEY, loginData);
    params.put(KEY_DOC_CLASS_ID, docClassId);
    String result = null;
    try {
    	result = doPost(getDocClassWithFieldPropertiesUrl, genParamsEntity(params));
        return extractAnswer(result, "GetDocClassWithFieldPropertiesResult");
    }
    catch(Exception e)
    {
    	Logger.e(TAG, "getDocClassWithFieldProperties(): Got Exception by GetDocClassWithFieldProperties: "+e.getMessage(), e);
    }
    return null;
	}

/**
 * isSmall is sent under "smallUserFolder", a different key from the "smallUserFolders" used by the
 * other folder calls.
 */
public List<Map<String, Object>> getUserFavoritesUserFolder(boolean isSmall){
	
	  LinkedHashMap params = new LinkedHashMap();
      params.put(LOGIN_DATA_KEY, loginData);
      params.put("smallUserFolder", isSmall);
      String result = null;
  
      try {
    	  result= doPost(getUserFavoritesUserFolderUrl,genParamsEntity(params));
    	  return  extractArrayAnswer(result, "GetUserFavoritesUserFolderResult");
	  } catch (Exception e) {
          Logger.e(TAG, "getUserFavoritesUserFolder(): Got Exception by GetUserFavoritesUserFolder: "+e.getMessage(), e);
	}

  return null;
	
}	


/**
 * Scans only the top level of the external Pictures folder and deletes the entry whose path equals
 * uploaded. Files stored anywhere else are left alone. After a deletion, it tells the media
 * scanner so galleries drop the image.
 */
private void deletingFileFromPhone(Context context, File uploaded){
	String path = Environment.getExternalStorageDirectory()+"/Pictures";
	File dir = new File(path);
	if (dir.isDirectory()) {
	    String[] children = dir.list();
	    for (int i = 0; i < children.length; i++) {
	        File myFile = new File(dir, children[i]);
	        // File.equals compares abstract paths, so uploaded must be given with the same path
	        // form as the folder listing, or nothing is deleted.
	        boolean deleted = myFile.equals(uploaded) && myFile.delete();
	        if (deleted) {Log.d(TAG, "File is Deleted");

	        	// From KitKat on, the file is rescanned individually. Older versions get the
	        	// broader media-mounted broadcast for the whole folder.
	        	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

	        	    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	        	    Uri contentUri = Uri.fromFile(myFile);
	        	    mediaScanIntent.setData(contentUri);
	        	    context.sendBroadcast(mediaScanIntent);

	        	} else {

	        	    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
	        	        Uri.parse("file://" +  Environment.getExternalStorageDirectory() + "/Pictures")));
	        	}
	        	}
	        else
	        	Log.d(TAG, "File is not Deleted");

	    }
	}
}


//************************************************ LOGGING REQUEST AND RESPONSE ************************************************


private class SearchField
{
    /**
     * Gson uses these field names as the JSON keys "ID" and "Value", so renaming them changes what
     * the server receives.
     */
    public String ID;
    public String Value;
}

/**
 * Returns the last status text, or "Timeout Exception" after a search timeout. It is empty until
 * the first response after setUrls.
 */
public String getHTTPErrorMsg()
{
    return (httpErrorMsg);
    
}


private class ScanviewItem {

  /**
   * The field name must match the reply's JSON key exactly, because Gson binds by name.
   */
  byte[] GetItemDataResult;

  public byte[] getData() {
    return GetItemDataResult;
  }
}

/**
 * Writes a readable dump of a POST: the request line, entity type and length, each header except
 * the two content headers, and a JSON body with loginData.Password replaced by the mask. Multipart
 * and stream bodies are only labelled "File Stream".
 */
private void saveRequest(HttpPost httpPostRequest){
	StringBuilder sb = new StringBuilder();
	
	sb.append("<-- Start HTTP Request");
	sb.append("\n");

	String startLine = "--> Start " + httpPostRequest.getMethod() + " " + httpPostRequest.getURI() + " " + httpPostRequest.getProtocolVersion().getProtocol();
	sb.append(startLine);
	
	HttpEntity entity = httpPostRequest.getEntity();
	if(entity != null){
        if(entity.getContentType() != null){
    		sb.append("\n");
    		sb.append("Content-Type: " + entity.getContentType());
        }
        if(entity.getContentLength() != -1){
        	sb.append("\n");
        	sb.append("Content-Length: " + entity.getContentLength());
        }
	}
        
		Header[] headers = httpPostRequest.getAllHeaders();
	    for (int i = 0; i < headers.length; i++) {
	        Header header = headers[i];
	        String headerName = header.getName();
	        String headerValue = header.getValue();
	        
	        // A header literally named "Password" is masked. Other headers, such as SessionID on
	        // uploads, are logged as sent.
	        if(!"Content-Type".equalsIgnoreCase(headerName) && !"Content-Length".equalsIgnoreCase(headerName)){	
	        	sb.append("\n");
		        if(headerName.equals("Password") && headerValue != null){
		            sb.append(headerName + ": " + PASSPHRASE_ENCRYPTION);
		        }else{
		        	sb.append(headerName + ": " + headerValue);
		        }
	        }
	    }
	    
	    if(entity == null){
	    	sb.append("\n");
	    	String endLine = "--> END " +  httpPostRequest.getMethod();
	    	sb.append(endLine);
	    }else{

	    	// Reading a StringEntity does not consume it, since its content is repeatable, so
	    	// logging before execute leaves the body intact.
	    	if(entity instanceof StringEntity){
	    		sb.append("\n");
	    		try {
					String requestParams = EntityUtils.toString( entity );
					JsonParser parser = new JsonParser();
					JsonObject obj = (JsonObject) parser.parse(requestParams);
					// Masks the copy parsed for logging, not the body being sent.
					if(obj.get("loginData")!=null){
						obj.get("loginData").getAsJsonObject().addProperty("Password", PASSPHRASE_ENCRYPTION);
					}
		    		sb.append("Request Param : " + obj.toString());
				} catch (IOException e) {
					e.printStackTrace();
				}
	    	}else{
	    		sb.append("\n");
	    		sb.append("Request Param : File Stream");
	    	}
	    	sb.append("\n");
	    	String endLine = "--> END " +  httpPostRequest.getMethod() + " (" + entity.getContentLength() + "-byte body)";
	    	sb.append(endLine);
	    }
	    
	    Logger.saveLog(sb.toString(), true);
}

/**
 * GETs carry no body, so only the request line is logged, with no headers.
 */
private void saveRequest(HttpGet httpGetRequest){

	String startLine = "--> Start" + httpGetRequest.getMethod() + " " + httpGetRequest.getURI() + " " + httpGetRequest.getProtocolVersion().getProtocol();
	String endLine = "--> END " +  httpGetRequest.getMethod();	    
	Logger.saveLog("<-- Start HTTP Request" + "\n" + startLine + "\n" + endLine, true);
}


/**
 * Logs the status, the response time in milliseconds and the body length, then the body parsed as
 * JSON with loginData.Password masked. If the body text does not parse as a JSON object, an empty
 * object is logged. It writes to both Logcat and Logger.
 */
private void saveResponse(HttpResponse response, Object result, long duration){
	StringBuilder sb = new StringBuilder();
	
	HttpEntity entity = response.getEntity();
	StatusLine statusLine = response.getStatusLine();
	String entityContentLength = "unknown-length";
	
	// A length of -1 means the server gave no length, which is shown as "unknown-length".
	long length = entity.getContentLength();
	if(length!=-1){
		entityContentLength = length + "-byte";
	}

	sb.append("<-- Status Code :" + statusLine.getStatusCode() + "  ( Response time :" + duration + "ms, " + entityContentLength + " body)");
	// The body section is skipped only for a declared length of 0. Unknown lengths still print it.
	if(length != 0){
	    sb.append("\n");
	    if(result == null){
	        try{	                   
	            result = EntityUtils.toByteArray(response.getEntity());
	            JsonParser parser = new JsonParser();
                JsonObject obj = (JsonObject) parser.parse((JsonReader) result);
	        }catch(IOException e){
	            e.printStackTrace();
	            }	                 
	         }
     
	    JsonParser parser = new JsonParser();
	    JsonObject obj = null;
	    try{
	      obj =  (JsonObject) parser.parse(String.valueOf(result));
	    }catch(Exception e) {
	    	obj = new JsonObject();
	    	e.printStackTrace();
	    }
	    if(obj.get("loginData")!=null){
	      obj.get("loginData").getAsJsonObject().addProperty("Password", PASSPHRASE_ENCRYPTION);
	     }
	  sb.append("Response : " + obj.toString());
	}
	    
	sb.append("\n");
	sb.append("<-- END HTTP Request");
	    
    Log.e(TAG, sb.toString());
	Logger.saveLog(sb.toString(), false);
}

/**
 * Errors are written only when Logger.DO_ERROR is set. The request and response dumps have their
 * own checks at each call site.
 */
private void saveError(String errorMsg){
	if(Logger.DO_ERROR){
		Logger.saveLog("Error : " + errorMsg, true);
	}
}


/**
 * Used by getHttpClient when SSL is on but certificate verification is off. Its trust manager's
 * check methods return without throwing, so the TLS context built from it does not reject the
 * server's chain. Both createSocket overrides build sockets from that context instead of the
 * superclass's.
 */
private class UnsecureSSLSocketFactory extends SSLSocketFactory {

	SSLContext sslContext = SSLContext.getInstance("TLS");

	private UnsecureSSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
		super(truststore);

		TrustManager tm = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			}
			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			}
			public X509Certificate[] getAcceptedIssuers() {
				return null;
			}
		};

		sslContext.init(null, new TrustManager[] { tm }, null);
	}

	/**
	 * Layers TLS from the custom context over an existing connected socket.
	 */
	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	}

	@Override
	public Socket createSocket() throws IOException {
		return sslContext.getSocketFactory().createSocket();
	}
}
}
