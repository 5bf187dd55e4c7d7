/*
 * Lists nearby Wi-Fi networks whose SSID contains V.DefName and connects to the tapped one, then
 * closes. A handler runnable polls every 100 ms but starts a new scan only after the previous
 * scan's result broadcast has arrived, tracked by ScanEnd. The receiver records each BSSID once
 * across all scans and inserts matching networks into the adapter. connectToWifi reuses a saved
 * configuration for the SSID or adds a WPA-PSK one, storing the result in V. addspace resizes the
 * list to show every row without scrolling.
 */
package com.lorrorio.iQSE_W;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ConnectActivity extends AppCompatActivity {

    private ModuleAdapter adapter;
    ListView pairedListView;
	public ViewGroup.LayoutParams params;
	private WifiManager wifiManager;
	private boolean Visibled = false;
	/**
	 * Parallel slots for every BSSID seen since creation, matching or not; an empty string marks a
	 * free slot, and more than 100 distinct BSSIDs are ignored.
	 */
	private final String[] Name = new String[100];
	private final String[] Addr = new String[100];

	private int cnt;
	private boolean ScanEnd;
	private Handler mHandler;

	// 监听设备选择事件
	private final AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			connectToWifi(Objects.requireNonNull(adapter.getItem(position)).Name);
			finish();
		}
	};
	/**
	 * Returning false leaves long clicks unconsumed.
	 */
	private final AdapterView.OnItemLongClickListener mDeviceLongClickListener = (parent, view, position, id) -> false;


	BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// wifi扫描结果广播
			List<ScanResult> list = wifiManager.getScanResults();
			// The receiver is removed after one result, so each scanWifi call registers it again.
			unregisterReceiver(this);
			// cnt restarts at 0 for each broadcast, so networks found new in this scan are
			// inserted at the top of the list.
			cnt = 0;

			for (ScanResult scanResult : list) {
				for (int i = 0; i < 100; i++) {
					if (Addr[i].equals(scanResult.BSSID))
						break;

					if (Addr[i].equals("")) {
						// Filling the first slot removes the empty placeholder row inserted in
						// onCreate.
						if (i == 0)
							adapter.clear();
						Addr[i] = scanResult.BSSID;
						Name[i] = scanResult.SSID;
						if ((Name[i] != null) && (Name[i].length() >= V.DefNameLength) && (Name[i].contains(V.DefName))) {
							Module model = new Module(Name[i], "", Addr[i], Integer.toString(i));
							adapter.insert(model, cnt++);
						}
						break;
					}
				}
			}
			ScanEnd = true;
		}
	};

	private final Runnable ScanWiFi = new Runnable() {
		@Override
		public void run() {
			try {
					// Reposting first keeps the polling alive even if a scan call throws; finish
					// removes the callback.
					mHandler.postDelayed(this, 100);
					if (ScanEnd) {
						scanWifi();
						addspace();
					}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);

		// Initialize Variables
		wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
		if (!wifiManager.isWifiEnabled())
			wifiManager.setWifiEnabled(true);

		Visibled = false;

        //设备列表适配器
        ArrayList<Module> items = new ArrayList<>();
        adapter = new ModuleAdapter(this, items);

        //设备列表资源
        pairedListView = findViewById(R.id.devices);

        if (pairedListView != null) {
			pairedListView.setAdapter(adapter);
			pairedListView.setOnItemClickListener(mDeviceClickListener);
			pairedListView.setOnItemLongClickListener(mDeviceLongClickListener);
			pairedListView.setVerticalScrollBarEnabled(false);
			pairedListView.setEnabled(true);
			adapter.clear();
			// An empty placeholder row gives addspace a child view to measure before any scan
			// result arrives.
			Module model = new Module("", "", "", "");
			adapter.insert(model, 0);
			addspace();
		}

		// The slots must be non-null before the first scan is posted, since the receiver calls
		// equals on them.
		for (int i = 0; i < 100; i++) {
			Name[i] = "";
			Addr[i] = "";
		}
		cnt = 0;
		ScanEnd = true;

		mHandler = new Handler();
		mHandler.post(ScanWiFi);


        Style(R.id.title_paired_devices, V.GetString("T2501"), 18, true, 0);
		Style(R.id.Connect_tv2, V.GetString("T2502"), 16, false, 0);

    }

	/**
	 * An empty text keeps the current text and a textSize of 0 keeps the current size. A non-zero
	 * offset moves the view up by offset pixels, e.g. 5 -> top margin -5, bottom 5.
	 */
	public void Style(int viewId, String text, float textSize, boolean bold, int offset) {
		TextView view = findViewById(viewId);
		if (view == null) return;
		if (text.length() != 0) view.setText(text);
		if (textSize != 0) view.setTextSize(textSize);
		view.setTypeface(bold ? V.twB : V.twR);
		if (offset != 0) {
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			param.setMargins(0, offset * (-1), 0, offset);
			view.setLayoutParams(param);
			view.invalidate();
		}
	}

	private void connectToWifi(String SSID) {

		V.Connected = false;

		if (!wifiManager.isWifiEnabled())
			wifiManager.setWifiEnabled(true);

		V.ConnectedSSID = "";

		// 检索可获得的网络列表
		List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
		// Null while Wi-Fi is still being enabled: no saved network then.
		if (configuredNetworks == null) configuredNetworks = new ArrayList<>();
		boolean found = false;
		for (WifiConfiguration wifiConfiguration : configuredNetworks) {
			// WifiConfiguration stores SSIDs in double quotes, so the plain name is wrapped before
			// comparing; V.ConnectedSSID keeps that quoted form.
			if (wifiConfiguration.SSID != null && wifiConfiguration.SSID.equals("\"" + SSID + "\"")) {
				wifiManager.disconnect();
				wifiManager.enableNetwork(wifiConfiguration.networkId, true);
				wifiManager.reconnect();
				V.ConnectedSSID = wifiConfiguration.SSID;
				V.WiFiConfig = wifiConfiguration;
				found = true;
				break;
			}
		}

		// No saved configuration for this SSID: add a new one
		if (!found) {
			wifiManager.disconnect();

			List<WifiConfiguration> wifiList = wifiManager.getConfiguredNetworks();
			if (wifiList == null) wifiList = new ArrayList<>();
			for (WifiConfiguration config : wifiList) {
				if (config.SSID != null && config.SSID.equals("\"" + SSID + "\"")) {
					wifiManager.removeNetwork(config.networkId);
					wifiManager.saveConfiguration();

					V.ConnectedSSID = config.SSID;
					V.WiFiConfig = config;
					break;
				}
			}

			// A new WPA/WPA2 pre-shared-key configuration accepting both CCMP and TKIP ciphers.
			WifiConfiguration wifiConfig = new WifiConfiguration();
			wifiConfig.SSID = String.format("\"%s\"", SSID);
			wifiConfig.preSharedKey = "\"YOUR_WIFI_PASSWORD\"";
			wifiConfig.status = WifiConfiguration.Status.ENABLED;
			wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
			wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
			wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);


			int netId = wifiManager.addNetwork(wifiConfig);
			wifiManager.enableNetwork(netId, true);
			wifiManager.reconnect();

			V.ConnectedSSID = wifiConfig.SSID;
			V.WiFiConfig = wifiConfig;
		}
		finish();

	}
	@Override
	public void onBackPressed() {
		finish();
	}
	@Override
	public void onStop() {
		// The activity closes whenever it stops being visible, which also stops the scan polling.
		finish();
		super.onStop();
	}

    @Override
    public void finish() {
		// Stops the 100 ms scan loop; the back button, onStop and the item click all reach this.
		mHandler.removeCallbacks(ScanWiFi);
        super.finish();
    }

    private void scanWifi() {
		// Cleared before registering, so the polling runnable starts no further scan until the
		// receiver sets it again.
		ScanEnd = false;
        registerReceiver(wifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        wifiManager.startScan();
    }

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Sizing waits for the first focus change, when rows have been laid out and have a height.
		Visibled = true;
		addspace();
		super.onWindowFocusChanged(hasFocus);
	}

	private void addspace() {
		if (!Visibled) return;
		int cnt = pairedListView.getCount();
		if (cnt == 0)
			return;

		View listitem = pairedListView.getChildAt(pairedListView.getFirstVisiblePosition());
		if (listitem == null)
			return;

		int rowHeight = listitem.getHeight();
		params = pairedListView.getLayoutParams();
		// The list height becomes rows times the first visible row's height, e.g. 3 rows of 48 px
		// give 144 px.
		params.height = (cnt <= 0) ? 0 : cnt * rowHeight;
		pairedListView.setLayoutParams(params);
	}


}
