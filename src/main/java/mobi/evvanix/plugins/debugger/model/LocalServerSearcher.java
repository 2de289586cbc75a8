/*
 * Searches the local network for servers over UDP. A search thread sends the caller's JSON
 * message, tagged with a search type and a hash of the user id, to a broadcast address and to each
 * added address, then sleeps for the given interval and repeats. A receive thread listens on the
 * same port and keeps only replies that carry the same user hash and the response type. It builds
 * a LocalServer from each such reply and hands it to the listener. The volatile mSearching flag is
 * shared by both loops, and stop() ends both by clearing it.
 */
package mobi.evvanix.plugins.debugger.model;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import mobi.evvanix.plugins.debugger.util.DigestUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalServerSearcher {
	
	/**
	 * Called on the receive thread, not the UI thread, once for every matching reply; repeated
	 * replies from one server each cause a call.
	 */
	public interface OnFindListener {
		public void onFindLocalServer(LocalServer server);
	}


	/**
	 * Written into the outgoing "type" field before the first send.
	 */
	private static int TYPE_SEARCH = 1;
	/**
	 * An incoming packet's "type" must equal this value for it to be treated as a server reply.
	 */
	private static int TYPE_RESPONSE = 3;
	
	private Context mContext;
	private final int mPort;
	/**
	 * Volatile so that stop(), called from another thread, is seen by both worker loops.
	 */
	private volatile boolean mSearching = false;
	/**
	 * Only this many bytes of each incoming datagram are kept; the rest of a longer datagram is
	 * dropped.
	 */
	private static final int READ_BUFFER_SIZE = 1024;
	/**
	 * Hex SHA-1 of the user id, set in start() before the threads start; outgoing searches carry
	 * it and receive() matches replies against it.
	 */
	private String mUserHash;
    private OnFindListener mOnFindListener;
    /**
     * Extra unicast targets that each search round sends to after the broadcast.
     */
    private List<String> mIpAddresses;


	public LocalServerSearcher(Context context, int port){
		mContext = context;
		mPort = port;
		mIpAddresses = new ArrayList<String>();
	}
	
	public void add(String address){
		for(String ipAddress : mIpAddresses){
			if(ipAddress.equals(address)) return;
		}
		mIpAddresses.add(address);
	}
	
    /**
     * Returns the hex form of the SHA-1 digest of the UTF-8 bytes, or null if either checked
     * exception is thrown.
     */
    private String hash(String message) {

    	try {
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			digest.update(message.getBytes("UTF-8"));
			byte[] hash = digest.digest();
			
			return DigestUtil.bytesToHex(hash);
		 
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return null;
    }
	
	/**
	 * Each call starts two new threads and writes "type" and "userHash" into the caller's
	 * JSONObject. interval is the pause in milliseconds between search rounds.
	 */
	public void start(String userId, final JSONObject message, final long interval){
		mSearching = true;

		mUserHash = hash(userId);
		
		Thread searchThread = new Thread(new Runnable() {
			public void run() {
				try {
					// If either put fails, only the search thread returns; the receive thread
					// keeps running.
					message.put("type", TYPE_SEARCH);
					message.put("userHash", mUserHash);
					
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}
				
				// The flag is checked only after each sleep, so a round already in progress still
				// finishes after stop(). An interrupt is printed and the loop continues.
				while(mSearching){
					search(message);
					
					try {
						Thread.sleep(interval);
						
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
		
		Thread receiveThread = new Thread(new Runnable() {
			public void run() {
				receive();
			}
		});
	
		
		searchThread.start();
		receiveThread.start();
	}
	
	/**
	 * Only clears the flag. The search loop ends after its current sleep, and the receive loop
	 * ends once its blocking receive returns.
	 */
	public void stop() {
		Log.d("search", "sleep");
		mSearching = false;
	}

	
	private void search(JSONObject message) {
		// The system property can override the target; by default it is the IPv4 limited broadcast
		// address.
		send(System.getProperty("evvanix.search.address", "255.255.255.255"), message);
		
		for(String ipAddress : mIpAddresses) 
			send(ipAddress, message);
		
	}
	
	/**
	 * Opens a new socket for each packet and closes it in finally. IOExceptions are swallowed, so
	 * one failing target does not stop sends to the rest.
	 */
	private void send(String ipAddress, JSONObject message){
		try {
			byte[] buffer = message.toString().getBytes("UTF-8");
			InetSocketAddress address = new InetSocketAddress(ipAddress, mPort);
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length, address);
			DatagramSocket socket = new DatagramSocket();
			try {
				// Broadcast must be enabled on the socket for the send to a broadcast address to
				// be allowed.
				socket.setBroadcast(true);
				socket.send(packet);	
			} finally {
				socket.close();
			}

		} catch (IOException e) {}	
	}
	
	private void receive(){
		
		// A Wi-Fi multicast lock is held while listening so the device accepts broadcast and
		// multicast packets. It is released on both exit paths.
		WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		WifiManager.MulticastLock multicastLock = wifi.createMulticastLock("multicastLock");
		multicastLock.setReferenceCounted(true);
		multicastLock.acquire();
		
		byte[] buf = new byte[READ_BUFFER_SIZE];
		DatagramPacket packet = new DatagramPacket(buf, buf.length);
		MulticastSocket socket;
		
		try {
			// Binds to the same port that searches are sent to. If binding fails, the lock is
			// released and nothing is received.
			socket = new MulticastSocket(mPort);
			
		} catch (IOException e) {
			
			e.printStackTrace();
			multicastLock.release();
			return;
		}
		
		while(mSearching){

			try {
				
				// Blocks until a datagram arrives. The same packet and buffer are reused each
				// time, and getLength() gives the size of the latest datagram.
				socket.receive(packet);
				String data = new String(packet.getData(), 0 , packet.getLength());
				JSONObject json = new JSONObject(data);

				// A missing "userHash" becomes "" and so never matches.
				if(mUserHash.equals(json.optString("userHash", ""))){
					
					if(TYPE_RESPONSE == json.optInt("type", 0)){
	        			
						String serverId = json.optString("serverId", "");
	        			
	        			LocalServer localServer = null;
	        			
	        			// Replies with an empty or missing "serverId" are ignored. The IP address
	        			// comes from the packet's sender, not from the JSON, and a missing "port"
	        			// becomes 0.
	        			if(serverId.length() > 0){

		        			localServer = new LocalServer(mContext, serverId);
		        			localServer.setIpAddress(packet.getAddress().getHostAddress());
		        			localServer.setPort(json.optInt("port", 0));
		        			localServer.setName(json.optString("name", ""));
		        			localServer.setOsName(json.optString("os", ""));
		        			localServer.setVersion(json.optString("version", ""));

		        			if(mOnFindListener != null){
		        				// Locks on the listener object, so this callback cannot overlap
		        				// with other code that synchronizes on the same listener.
		        				synchronized(mOnFindListener){
		        					mOnFindListener.onFindLocalServer(localServer);
		        				}
		        			}
	        			}
					}
				}
				
				
			} catch (JSONException e) {
				// Unparsable JSON and I/O errors are printed, and the loop goes on to the next
				// packet.
				System.out.println(e);
			} catch (IOException e) {
				System.out.println(e);
			}
		}
		
		socket.close();
		if(multicastLock != null){
			multicastLock.release();
		}
	}

	public void setOnFindListener(OnFindListener onFindListener) {
		mOnFindListener = onFindListener;
	}
}
