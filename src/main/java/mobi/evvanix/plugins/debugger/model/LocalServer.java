/*
 * Represents a local debugger server, identified either by a server id or by a hand-entered IP and
 * port, together with its pairing state, secrets and at most one SSE connection. Setting the
 * pairing key moves the state between AVAILABLE and PAIRED and notifies an optional listener on
 * each change. The pairing key and the hex-encoded auth secret both serve as keys for EncryptUtil,
 * and the address plus resource paths build the HTTP URIs for pairing, events and inspection.
 */
package mobi.evvanix.plugins.debugger.model;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import mobi.evvanix.debugger.R;
import mobi.evvanix.plugins.debugger.adapter.item.MainListGroup;
import mobi.evvanix.plugins.debugger.adapter.item.MainListItemInterface;
import mobi.evvanix.plugins.debugger.api.local.LocalSseConnection;
import mobi.evvanix.plugins.debugger.util.EncryptUtil;
import mobi.evvanix.plugins.debugger.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalServer implements MainListItemInterface,Serializable{
	private static final long serialVersionUID = 1L;
	private static final String MANUAL_PREFIX = "manual-";

	// server json attributes
	private String mId;
	private String mName;
	private String mIpAddress;
	private int mPort = 0;
	private String mOsName;
	private String mVersion;
	/**
	 * Null until setPairingKey or setAvailable is first called.
	 */
	private LocalServerState mState;
	private String mPairingKey;
	/**
	 * Time the server was last seen; 0 means never set, which isAlive treats as alive.
	 */
	private long mLastTime = 0;
	private boolean mManualAdded = false;
	private boolean mFirstFound = false;
	private String mAuthSecret;

	// event listeners
	public interface OnChangeStateListener{
		void onChangeState(LocalServerState oldState, LocalServerState newState);
	}
	
	private OnChangeStateListener mOnChangeStateListener;
	
	private LocalSseConnection mSseConnection;
	private Context mContext;

	public LocalServer(Context context, String serverId) {
		this.mContext = context;
		// Copies the id; a null serverId throws NullPointerException here.
		this.mId = new String(serverId);
	}
	
	public LocalServer(Context context, String ip, int port){
		// Hand-added servers get an id of "manual-" plus the current epoch milliseconds, for
		// example "manual-123456", and placeholder name and OS.
		this(context, MANUAL_PREFIX + String.valueOf((new Date()).getTime()));
		setIpAddress(ip);
		setPort(port);
		setName("Unknown");
		setOsName("Unknown");
		setManualAdded(true);
	}
	
	public void setOnChangeStateListener(OnChangeStateListener listener){
		mOnChangeStateListener = listener;
	}
	
	public String getId(){
		return mId;
	}
	
	public void setId(String id){
		mId = id;
	}
	
	public String getPairingKey(){
		return mPairingKey;
	}
	
	public void setPairingKey(String key){
		mPairingKey = key;
		// A null or empty key means unpaired and gives AVAILABLE; any other key gives PAIRED.
		if(TextUtils.isEmpty(mPairingKey)){
			setState(LocalServerState.AVAILABLE);
		} else {
			setState(LocalServerState.PAIRED);
		}
	}
	
	public String getIpAddress(){
		return mIpAddress;
	}
	
	public void setIpAddress(String address){
		mIpAddress = address;
	}
	
	public int getPort(){
		return mPort;
	}
	
	public void setPort(int port){
		mPort = port;
	}
	
	public String getOsName(){
		return mOsName;
	}
	
	public void setOsName(String osName){
		mOsName = osName;
	}
	
	public String getVersion(){
		return mVersion;
	}
	
	public void setVersion(String version){
		mVersion = version;
	}
		
	public String getName(){
		return mName;
	}

	public void setName(String name){
		mName = name;
	}
	
	public void setLastTime(long lastTime){
		mLastTime = lastTime;
	}
	
	public void setManualAdded(boolean manualAdded){
		mManualAdded = manualAdded;
	}

	public boolean isFirstFound(){
		return mFirstFound;
	}

	public void setFirstFound(boolean firstFound){
		mFirstFound = firstFound;
	}

	public String getAuthSecret() {
		return mAuthSecret;
	}

	public void setAuthSecret(String authSecret) {
		this.mAuthSecret = authSecret;
	}

	public LocalServerState getState(){
		return mState;
	}
	
	/**
	 * Any state other than AVAILABLE or PAIRED, including the initial null, gives an empty label.
	 */
	public String getStateName(Resources resources){
		if(LocalServerState.AVAILABLE == mState) {
			return resources.getString(R.string.monacad_local_server_state_available);
		} else if(LocalServerState.PAIRED == mState) {
			return resources.getString(R.string.monacad_local_server_state_paired);
		} else {
			return "";
		}
	}
	
	private void setState(LocalServerState state){
		// The listener fires only on a real change, receiving the old state and then the new one,
		// synchronously on the caller's thread; setting PAIRED twice fires once.
		boolean isChanged = mState != state;
		LocalServerState lastState = mState;
		mState = state;
		if(isChanged && null != mOnChangeStateListener){
			mOnChangeStateListener.onChangeState(lastState, mState);
		}
	}
	
	public boolean isStatePaired(){
		return mState == LocalServerState.PAIRED;
	}
	
	public boolean isStateAvailable(){
		return mState == LocalServerState.AVAILABLE;
	}
	
	public void setAvailable(){
		setState(LocalServerState.AVAILABLE);
	}
	
	@SuppressWarnings("RedundantIfStatement")
    public boolean isStateOnline(){
		if(mSseConnection == null){
			return false;
		}
		
		if(mSseConnection.isConnected()){
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Manual and never-seen servers are always alive; otherwise a server is alive while now -
	 * lastTime <= threshold, so last 1000, now 7000 and threshold 5000 give 6000 > 5000, which is
	 * false.
	 */
	public boolean isAlive(long now, long threshold){
		if(mManualAdded){
			return true;
		}
		if(0 == mLastTime){
			return true;
		}
		if(now - mLastTime > threshold){
			return false;
		}
		
		return true;
	}
	
	public URI getURI() throws URISyntaxException {
		return getURI("");
	}

	public URI getURI(String path) throws URISyntaxException {
		if(null == mIpAddress || 0 == mPort){
			throw new IllegalStateException();
		}
		URI uri = new URI("http://" + mIpAddress + ":" + mPort + path);
		return uri;
	}

	public URI getPairingURI() throws URISyntaxException {
		// Each of these three paths comes from a string resource, so they need the Context passed
		// to the constructor.
		return getURI(mContext.getString(R.string.monacad_local_api_pairing_request));
	}

	public URI getSseURI() throws URISyntaxException, IllegalStateException {
		return getURI(mContext.getString(R.string.monacad_local_api_sse_events));
	}
	
	public URI getInspectorURI() throws URISyntaxException {
		return getURI(mContext.getString(R.string.monacad_local_api_debugger_inspect));
	}

	@Override
	public String toString(){
		JSONObject json = new JSONObject();
		try {
			json.put("id", getId());
			json.put("name", getName());
			json.put("os", getOsName());
			json.put("version", getVersion());
			json.put("ip", getIpAddress());
			json.put("port", getPort());
			json.put("manualAdded", mManualAdded);
			// The pairing key goes out as repairKey only while the server is paired; the method
			// returns null if building the JSON throws.
			if(isStatePaired()){
				json.put("repairKey", getPairingKey());
			}
			return json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public long getListItemId() {
		return 1;
	}

	@Override
	public int getListGroupId() {
		// The list group follows the current state, looked up in MainListGroup.ID_LOCAL_ITEM.
		return MainListGroup.ID_LOCAL_ITEM.get(mState);
	}

	public String getInfoString(){
		return getName() + " (" + getIpAddress() + ":" + getPort() + ")";
	}
	
	public String getClientCredential() {
		if(TextUtils.isEmpty(mPairingKey)){
			return null;
		}

		// the pairing key encrypted with the pairing key itself.
		String clientCredential = null;
		try {
			// The UTF-8 bytes of the key are encrypted with those same bytes as the key.
			clientCredential = encryptByPairingKey(mPairingKey.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			// nop
		}
		
		return clientCredential;
	}

	/*
	 * get auth Secret Hash
	 * It will hash the auth secret by sha-256 and convert it
	 * to String with hex dump format.
	 * return null if AuthSecret is Empty,"" or On other errors.
	 * */

	public String getAuthSecretHash(){
		if(TextUtils.isEmpty(mAuthSecret)){
			return null;
		}
		else {
			String res = null;
			try {
				MessageDigest md = MessageDigest.getInstance("SHA-256");
				// The secret is hex text, so its decoded bytes are hashed, not its characters, and
				// the digest is hex-encoded again.
				md.update(Util.hexToBytes(mAuthSecret));
				res = Util.bytesToHex(md.digest());
			}
			catch (NoSuchAlgorithmException e){
				e.printStackTrace();
			}
			return res;
		}
	}
	public String encryptByPairingKey(byte[] raw) {
		if(TextUtils.isEmpty(mPairingKey)){
			return null;
		}

		String ret = null;
		
		try {
			// The key is the UTF-8 bytes of the pairing key, and decryptByPairingKey uses the same
			// bytes, so both sides must hold the same pairing key.
			ret = EncryptUtil.encrypt(raw, mPairingKey.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return ret;
	}

	public byte[] decryptByPairingKey(String encrypted) {
		if(TextUtils.isEmpty(mPairingKey)){
			return null;
		}

		byte[] ret = null;

		try {
			ret = EncryptUtil.decrypt(encrypted, mPairingKey.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return ret;
	}

	public String encryptByAuthSecret(byte[] raw) {
		if(TextUtils.isEmpty(mAuthSecret)){
			return null;
		}
		// Unlike the pairing key, the auth secret is decoded from hex to form the key bytes.
		byte[] key = Util.hexToBytes(mAuthSecret);
		return EncryptUtil.encrypt(raw, key);
	}

	public byte[] decryptByAuthSecret(String encrypted) {
		if(TextUtils.isEmpty(mAuthSecret)){
			return null;
		}
		byte[] key = Util.hexToBytes(mAuthSecret);
		return EncryptUtil.decrypt(encrypted, key);
	}
	
	public void connectSse(){
		// A connected stream is kept, so repeated calls do not open a second one; otherwise a new
		// connection replaces the missing or disconnected one.
		if(isStateOnline()){
			return;
		}
		
		if(mSseConnection == null || !mSseConnection.isConnected()){
			mSseConnection = new LocalSseConnection(mContext, this);
			mSseConnection.connect();
		}
	}
	
	public void closeSse(){
		// After this, isStateOnline returns false and connectSse creates a fresh connection.
		if(mSseConnection != null){
			mSseConnection.close();
			mSseConnection = null;
		}
	}
	
	public void clearSse(){
		closeSse();
		mSseConnection = null;
	}
}
