/*
 * Wraps the system WifiManager and ConnectivityManager for the set-up flow. Joining a network
 * takes two steps: createWifiInfo builds a WifiConfiguration for an SSID and cipher type, dropping
 * any saved entry of that SSID, and connetionConfiguration adds and enables it. setEnnable instead
 * reconnects to an entry that is already saved. IsExsits is the lookup both rely on.
 */
package com.FenveNor.tcl.bean;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's Wi-Fi: scanning, the current connection, and joining a network (the module's own
 * access point during set-up, the home network afterwards).
 */
public class WifiHandler {

	public enum WifiCipherType {
		WIFICIPHER_WPA, WIFICIPHER_WEP, WIFICIPHER_NOPASS
	}

	private WifiManager mWifiManager;
	private ConnectivityManager mConnectivityManager;

	public WifiHandler(Context context) {
		mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		mConnectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/** 开始扫描; the results come later through getWifiList. */
	public void startScan() {
		mWifiManager.startScan();
	}

	/** 上次扫描的结果, never null. */
	public List<ScanResult> getWifiList() {
		List<ScanResult> results = mWifiManager.getScanResults();
		if (results == null) {
			// A null from the system becomes an empty list so callers can iterate directly.
			results = new ArrayList<ScanResult>();
		}
		return results;
	}

	public WifiInfo getCurrentWifiInfo() {
		return mWifiManager.getConnectionInfo();
	}

	public boolean isWiFiENABLE() {
		return mWifiManager.isWifiEnabled();
	}

	/** WifiManager.WIFI_STATE_DISABLED, _DISABLING, _ENABLED, _ENABLING or _UNKNOWN. */
	public int checkState() {
		return mWifiManager.getWifiState();
	}

	public void openWifi() {
		// setWifiEnabled is only called when Wi-Fi is off; switching on takes time, so checkState
		// may still report enabling right after.
		if (!mWifiManager.isWifiEnabled()) {
			mWifiManager.setWifiEnabled(true);
		}
	}

	/** true when the phone has a connected network it can use. */
	public boolean isAvailableNetWork() {
		if (mConnectivityManager == null) {
			return false;
		}
		NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
		// Any active connected network counts, mobile data included, not only Wi-Fi.
		return info != null && info.isConnected();
	}

	/** The saved configuration of this SSID, or null. */
	public WifiConfiguration IsExsits(String ssid) {
		List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
		if (configs == null) {
			return null;
		}
		for (WifiConfiguration config : configs) {
			if (config.SSID != null
					&& (config.SSID.equals("\"" + ssid + "\"") || config.SSID.equals(ssid))) {
				return config;
			}
		}
		return null;
	}

	/** Connects to the saved network of this SSID; false when it is not saved. */
	public boolean setEnnable(String ssid) {
		WifiConfiguration config = IsExsits(ssid);
		if (config == null) {
			return false;
		}
		// true as the second argument disables the other networks so the phone moves to this one.
		return mWifiManager.enableNetwork(config.networkId, true);
	}

	/**
	 * A configuration for joining ssid with password pwd (null for an open network). A saved
	 * configuration of the same SSID is removed first.
	 */
	public WifiConfiguration createWifiInfo(String ssid, String pwd, WifiCipherType type) {
		WifiConfiguration config = new WifiConfiguration();
		// Text SSIDs are given to the system in double quotes, e.g. home is stored as "home" with
		// the quotes.
		config.SSID = "\"" + ssid + "\"";

		WifiConfiguration old = IsExsits(ssid);
		if (old != null) {
			// The old entry is removed here, before the new one is added, so it is gone even if
			// connetionConfiguration is never called or fails.
			mWifiManager.removeNetwork(old.networkId);
		}

		if (type == WifiCipherType.WIFICIPHER_NOPASS) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else if (type == WifiCipherType.WIFICIPHER_WEP) {
			// The WEP key is given as quoted text, i.e. pwd is used as the key's characters; both
			// open and shared authentication are allowed.
			config.wepKeys[0] = "\"" + pwd + "\"";
			config.wepTxKeyIndex = 0;
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
		} else {
			// Any other type, null included, is set up as WPA/WPA2 personal with pwd as a quoted
			// passphrase, accepting TKIP and CCMP.
			config.preSharedKey = "\"" + pwd + "\"";
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
			config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
			config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
			config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
		}
		config.status = WifiConfiguration.Status.ENABLED;
		return config;
	}

	/** Adds the configuration and connects to it; false when either step fails. */
	public boolean connetionConfiguration(WifiConfiguration config) {
		if (config == null) {
			return false;
		}
		int networkId = mWifiManager.addNetwork(config);
		// -1 is addNetwork's failure value, returned when the system rejects the configuration.
		if (networkId == -1) {
			return false;
		}
		return mWifiManager.enableNetwork(networkId, true);
	}
}
