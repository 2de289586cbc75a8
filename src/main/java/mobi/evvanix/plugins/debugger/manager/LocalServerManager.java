/*
 * Keeps one shared list of local debug servers, filled from saved preferences by load and from UDP
 * discovery via the onFindLocalServer callback. A background thread started by runServerSearcher
 * drops unpaired servers that stop answering and broadcasts LOST for each. pair, pairAndSave and
 * unpair change pairing state, and save writes the paired servers back to preferences. SSE
 * connect, close and clear each loop over the servers on a new thread. getInstance must run first,
 * because it is the only place that sets mContext and the timing values.
 */
package mobi.evvanix.plugins.debugger.manager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import mobi.evvanix.debugger.R;
import mobi.evvanix.plugins.debugger.DebuggerConfig;
import mobi.evvanix.plugins.debugger.api.BaseSseConnection;
import mobi.evvanix.plugins.debugger.api.local.LocalSseConnection;
import mobi.evvanix.plugins.debugger.model.LocalServer;
import mobi.evvanix.plugins.debugger.model.LocalServerSearcher;
import mobi.evvanix.plugins.debugger.model.User;
import mobi.evvanix.plugins.debugger.receiver.LocalSseReceiver;
import mobi.evvanix.plugins.debugger.storage.EspManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * サーバーManager
 */
public class LocalServerManager implements Iterable<LocalServer>, LocalServerSearcher.OnFindListener {

	public interface LocalServerListClickObserver {
		void onError();
	}

	/** サーバーを発見する間隔. */
	private int mInterval = 0;

	/** サーバーの寿命. */
	private int mAliveTime = 0;

	/** マルチキャストのメッセージ. */
	private JSONObject mSearchMessage;
	
	/** サーチのonとオフ. */
	private volatile boolean mSearching = false;

	/** 手動で登録した番号. */
	private int mManuallyAddNumber = 0;

	/** サーバーを検索するClass. */
	private LocalServerSearcher mSearcher;

	/** 発見したサーバーのリスト. */
	private CopyOnWriteArrayList<LocalServer> mLocalServers;
	
	/** 発見した、今後、notifyOfとかを出さないための重複チェック用リスト. */
	private ArrayList<LocalServer> mFoundLocalServers;

	private Context mContext;
	
	private LocalProjectManager mLocalProjectManager;

	private LocalSseReceiver mLocalSseReceiver = null;
	
	/** ローカルサーバー管理クラスのインスタンス. */
	private static LocalServerManager mInstance = null;

	/**
	 * インスタンスの生成.
	 * @param context
	 * @return
	 */
	public static LocalServerManager getInstance(Context context){
		// The first call builds the instance from integer resources: the search port, the interval
		// in milliseconds (used by the searcher and by Thread.sleep in the lifetime loop) and the
		// alive time passed to isAlive.
		if(mInstance == null){

			Resources resources = context.getResources();
			mInstance = new LocalServerManager(
					context, 
					resources.getInteger(R.integer.monacad_local_server_search_port));

			// mContext is assigned here and not in the constructor, so load, save and broadcasts
			// depend on the object having been made through getInstance.
			mInstance.mContext = context;
			mInstance.mInterval = resources.getInteger(R.integer.monacad_local_server_search_interval);
			mInstance.mAliveTime = resources.getInteger(R.integer.monacad_local_server_alive_time);
			
			// If package info or the JSON put fails, the message stays an empty but non-null
			// object, so runServerSearcher still starts the searcher.
			mInstance.mSearchMessage = new JSONObject();
			try {
				PackageInfo packInfo = 
						context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
				
				mInstance.mSearchMessage.put("version", packInfo.versionName);

			} catch (JSONException e) {
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		return mInstance;
	}
	
	public void clear(){
		new Thread(new Runnable() {
			public void run() {
				for(LocalServer server : mLocalServers){
					server.clearSse();
				}
				// The instance is dropped only after every server's SSE has been cleared on this
				// background thread, so getInstance may still return the old manager for a short
				// while. A newer manager made meanwhile, after an earlier clear, stays.
				if (mInstance == LocalServerManager.this) {
					mInstance = null;
				}
			}
		}).start();

	}
	
	/**
	 * Runs on its own thread and walks a snapshot of the copy-on-write list, so servers added
	 * during the loop are not visited.
	 */
	public void closeSse(){
		new Thread(new Runnable() {
			public void run() {
				for(LocalServer server : mLocalServers){
					server.closeSse();
				}
			}
		}).start();
	}
	
	public void connectSse(){
		new Thread(new Runnable() {
			public void run() {
				for(LocalServer server : mLocalServers){
					server.connectSse();
				}
			}
		}).start();
	}
	
	/**
	 * 手動の登録の番号をインクリメントする.
	 * @return
	 */
	public int getManuallyAddNumber(){
		// Pre-increment, so the first call returns 1, the second 2, and so on.
		mManuallyAddNumber ++;
		return mManuallyAddNumber;
	}

	/**
	 * リストの数.
	 * @return
	 */
	public int size(){
		return mLocalServers.size();
	}
	
	public boolean isPairedServerExist() {
		for (LocalServer server : mLocalServers) {
			if (server.isStatePaired()) {
				return true;
			}
		}
		return false;
	}
	
	public boolean isAvailableServerExist() {
		for (LocalServer server : mLocalServers) {
			if (server.isStateAvailable()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * コンストラクタ.
	 * @param localServerSearchPort 
	 */
	private LocalServerManager(Context context, int localServerSearchPort){
		super();
		mSearcher = new LocalServerSearcher(context, localServerSearchPort);
		mSearcher.setOnFindListener(this);
		// A copy-on-write list lets the lifetime thread, the SSE threads and searcher callbacks
		// iterate while other threads add or remove, without ConcurrentModificationException.
		mLocalServers = new CopyOnWriteArrayList<LocalServer>();
		// Entries stay here after removal from mLocalServers, until unpair removes them.
		mFoundLocalServers = new ArrayList<LocalServer>();
		mLocalProjectManager = LocalProjectManager.getInstance(context);
	}

	/**
	 * 保存されている通信できるサーバーを読み込む.
	 */
	public void load(){
		// The list is emptied before the config check, so with local projects disabled the manager
		// ends up with no servers.
		mLocalServers.clear();
		if (!DebuggerConfig.isUseLocalProjects(mContext)) {
			return;
		}
		
		SharedPreferences pref = EspManager.getForLocal(mContext);
		// The stored value is one JSON object keyed by server id, and each value is itself JSON
		// text, as save writes it with server.toString().
		String serverJson = pref.getString("servers", "{}");
		try {
			JSONObject jsonObject = new JSONObject(serverJson);
			Iterator<String> serverIds =  jsonObject.keys();
			while(serverIds.hasNext()){
				// The per-entry try lets one malformed entry be skipped with a stack trace while
				// the rest still load.
				try {
					String serverId = serverIds.next();
					JSONObject json = new JSONObject(jsonObject.getString(serverId));
					String pairingKey = json.optString("repairKey", "");
					// Entries without "id" or with an empty "repairKey" are skipped, so only
					// entries carrying a pairing key are restored.
					if(!json.has("id") || TextUtils.isEmpty(pairingKey)){
						continue;
					}
					
					LocalServer server = new LocalServer(mContext, json.getString("id"));
					server.setManualAdded(json.optBoolean("manualAdded", false));
					server.setName(json.optString("name", "-"));
					server.setOsName(json.optString("os", "-"));
					server.setVersion(json.optString("version", "-"));
					server.setIpAddress(json.optString("ip", "-"));
					server.setPort(json.optInt("port", 0));
					server.setPairingKey(pairingKey);
					mLocalServers.add(server);
					// SSE is started on the calling thread for each restored server as soon as it
					// is added.
					server.connectSse();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * Rebuilds the whole "servers" value from the servers that are paired right now, so a server
	 * that is no longer paired drops out of storage on the next save. commit writes synchronously.
	 */
	private void save() {
		JSONObject json = new JSONObject();
		for(LocalServer server : mLocalServers){
			if (server.isStatePaired()) {
				try {
					json.put(server.getId(), server.toString());
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		}
		SharedPreferences pref = EspManager.getForLocal(mContext);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("servers", json.toString());
		editor.commit();
	}
	
	/**
	 * サーバーサーチャー(udp)の開始.
	 */
	public void runServerSearcher(){
		if (!DebuggerConfig.isUseLocalProjects(mContext)) {
			return;
		}
		
		// Resetting every last-seen time keeps servers that were loaded earlier from being expired
		// on the lifetime thread's first pass.
		for(LocalServer server : mLocalServers){
			server.setLastTime(System.currentTimeMillis());
		}
		
		if(mSearchMessage != null){ //送信するメッセージが無いとスタートしない.
			User user = LoginHistoryManager.getLastLoginUser(mContext);
			// The user id comes from the last login and may be an empty string when nobody has
			// logged in.
			mSearcher.start(user.getId(), mSearchMessage, mInterval);
		}
		
		//サーバーの寿命チェック.
		mSearching = true;
		// Because mSearching is volatile, stopServerSearcher ends this loop from another thread;
		// the loop notices at most one interval later.
		new Thread(new Runnable() {
			
			public void run() {
				List<LocalServer> deleteServers = new LinkedList<LocalServer>();
				// Each pass marks every unpaired server for which isAlive(now, mAliveTime) is
				// false, then removes it and sends LOST. Paired servers are never expired here.
				while(mSearching){
					synchronized(mLocalServers){
						for(LocalServer server : mLocalServers){
							if(server.isStatePaired()){
								continue;
							}
							if(!server.isAlive(System.currentTimeMillis(), mAliveTime)){
								deleteServers.add(server);
							}
						}
						if(deleteServers.size() > 0){
							for(LocalServer server : deleteServers){
								mLocalServers.remove(server);
								sendBroadcast(LocalSseConnection.ServerState.LOST, server);
							}
							deleteServers.clear();
						}
					}
					try {
						// An interrupt only cuts the sleep short, and the loop then re-checks
						// mSearching.
						Thread.sleep(mInterval);
					} catch (InterruptedException e) {
					}
				}
			}
		}).start();
	}

	/**
	 * サーバーサーチャー(udp)の停止.
	 */
	public void stopServerSearcher(){
		mSearcher.stop();
		mSearching = false;
	}

	/**
	 * ローカルサーバーを発見した.
	 */
	@Override
	public void onFindLocalServer(LocalServer server) {
		// get(LocalServer) matches first on IP and port and then on id. A new server is made
		// available and broadcast as FOUND; a known one is refreshed silently, and the new
		// last-seen time keeps it alive.
		if(get(server) == null){
			server.setAvailable();
			mLocalServers.add(server);
			
			//通知すべきかのチェックをする
			// mFoundLocalServers outlives list removals, so a server lost and found again in the
			// same session is not flagged as first found.
			if(!isExistFoundServer(server)){
				mFoundLocalServers.add(server);
				server.setFirstFound(true);
			}
			sendBroadcast(LocalSseConnection.ServerState.FOUND, server);
		}else{
			get(server).setLastTime(System.currentTimeMillis());
			get(server).setIpAddress(server.getIpAddress());
			get(server).setName(server.getName());
			get(server).setPort(server.getPort());
			get(server).setOsName(server.getOsName());
			get(server).setVersion(server.getVersion());
		}
	}
	
	/**
	 * get(server) must find a listed server, because its result is dereferenced without a null
	 * check. The key is saved before SSE connects.
	 */
	public void pair(LocalServer server) {
		get(server).setLastTime(System.currentTimeMillis());
		get(server).setPairingKey(server.getPairingKey());
		save();
		
		get(server).connectSse();
	}

	/**
	 * The given instance is added without a duplicate check. save writes it only if it already
	 * reports a paired state.
	 */
	public void pairAndSave(LocalServer server){
		server.setLastTime(System.currentTimeMillis());
		mLocalServers.add(server);
		save();
	}

	/**
	 * Clears SSE, nulls the key, saves, removes the server's projects, forgets it in
	 * mFoundLocalServers so a later find flags it first-found again, and broadcasts UNPAIR. The
	 * server itself stays in mLocalServers.
	 */
	public void unpair(LocalServer server) {
		get(server).clearSse();
		get(server).setLastTime(System.currentTimeMillis());
		get(server).setPairingKey(null);
		save();
		mLocalProjectManager.removeProjects(server);
		
		mFoundLocalServers.remove(server);
		
		sendBroadcast(LocalSseConnection.ServerState.UNPAIR, get(server));
	}

	/**
	 * IDが一致するサーバーを取得.
	 * @param id
	 * @return
	 */
	public LocalServer get(String id){ 
		// Returns the first server whose id equals the argument. A null id matches nothing.
		for(LocalServer server : mLocalServers){
			if(server.getId().equals(id)){
				return server;
			}
		}
		return null;
	}
	
	public LocalServer get(String ip, int port) {
		for (LocalServer server : mLocalServers) {
			// Both IP and port must match, and servers with a null IP never match.
			if (server.getIpAddress() != null && server.getIpAddress().equals(ip)) {
				if (port == server.getPort()) {
					return server;
				}
			}
		}
		return null;
	}
	
	/**
	 * 引数と同等のインスタンスが存在するかチェック.
	 * @param server
	 * @return
	 */
	private LocalServer get(LocalServer server){
		LocalServer local = get(server.getIpAddress(), server.getPort());
		if (local == null) {
			local = get(server.getId());
		}
		return local;
	}
	
	/**
	 * 以前見つけたことがあるサーバーか（セッションを超えない程度）.
	 * @param server
	 * @return
	 */
	private boolean isExistFoundServer(LocalServer server){
		// A server counts as seen before if its id matches, or its IP and port both match.
		for(LocalServer s : mFoundLocalServers){
			if(server.getId().equals(s.getId())){
				return true;
			}
			if(server.getIpAddress() != null && server.getIpAddress().equals(s.getIpAddress())){
				if(s.getPort() == server.getPort()){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * iterator.
	 */
	@Override
	public Iterator<LocalServer> iterator() {
		// The copy-on-write iterator walks a snapshot and throws UnsupportedOperationException on
		// remove, so callers can't delete through it.
		return mLocalServers.iterator();
	}

	/**
	 * サーバーの状態変化をブロードキャストで通知する.
	 */
	private void sendBroadcast(LocalSseConnection.ServerState state, LocalServer server)
	{
		// Receivers tell the event apart by the ServerState extra ("sse.intent.type") and get the
		// server itself under "sse.intent.server".
		Intent broadcastIntent = new Intent("sse.action.local");
		broadcastIntent.putExtra("sse.intent.server", server);
		broadcastIntent.putExtra("sse.intent.type", state);
		BaseSseConnection.sendBroadcast(mContext, broadcastIntent);
	}

	public LocalSseReceiver getLocalSseReceiver() {
		return mLocalSseReceiver;
	}

	public void setLocalSseReceiver(LocalSseReceiver mLocalSseReceiver) {
		this.mLocalSseReceiver = mLocalSseReceiver;
	}

}
