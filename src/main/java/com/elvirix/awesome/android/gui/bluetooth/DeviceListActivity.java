package com.elvirix.awesome.android.gui.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.PTTService;

import java.util.Set;

/**
 * Lists the paired Bluetooth devices and, after a scan, the others in reach. The chosen device
 * becomes the service's PTT button ("bluetooth.last.known.device", connected at once) and its
 * address is the result under EXTRA_DEVICE_ADDRESS.
 */
public class DeviceListActivity extends Activity {

	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	/** Length of an address such as 00:11:22:AA:BB:CC, which ends each device row. */
	private static final int ADDRESS_LENGTH = 17;

	private BluetoothAdapter adapter;
	private ArrayAdapter<String> pairedDevices;
	private ArrayAdapter<String> newDevices;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (device != null && device.getBondState() != BluetoothDevice.BOND_BONDED) {
					newDevices.add(row(device));
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
				setTitle(R.string.bluetooth_select_device);
				if (newDevices.getCount() == 0) {
					newDevices.add(getString(R.string.bluetooth_no_devices_found));
				}
			}
		}
	};

	private final AdapterView.OnItemClickListener deviceClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			String row = ((TextView) view).getText().toString();
			// rows without an address only tell that there is nothing to choose
			if (row.indexOf('\n') < 0) {
				return;
			}
			String address = row.substring(row.length() - ADDRESS_LENGTH);
			adapter.cancelDiscovery();
			useDevice(address);
			setResult(RESULT_OK, new Intent().putExtra(EXTRA_DEVICE_ADDRESS, address));
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bt_device_list);
		setResult(RESULT_CANCELED);

		pairedDevices = new ArrayAdapter<String>(this, R.layout.device_name);
		newDevices = new ArrayAdapter<String>(this, R.layout.device_name);
		ListView pairedList = (ListView) findViewById(R.id.paired_devices);
		pairedList.setAdapter(pairedDevices);
		pairedList.setOnItemClickListener(deviceClickListener);
		ListView newList = (ListView) findViewById(R.id.new_devices);
		newList.setAdapter(newDevices);
		newList.setOnItemClickListener(deviceClickListener);

		Button scanButton = (Button) findViewById(R.id.button_scan);
		scanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				discover();
				v.setVisibility(View.GONE);
			}
		});

		adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || !adapter.isEnabled()) {
			pairedDevices.add(getString(adapter == null ? R.string.bluetooth_not_available : R.string.bluetooth_disabled));
			scanButton.setEnabled(false);
			adapter = null;
			return;
		}

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(receiver, filter);

		Set<BluetoothDevice> bonded = adapter.getBondedDevices();
		if (bonded.isEmpty()) {
			pairedDevices.add(getString(R.string.bluetooth_no_devices_found));
		}
		for (BluetoothDevice device : bonded) {
			pairedDevices.add(row(device));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (adapter != null) {
			adapter.cancelDiscovery();
			unregisterReceiver(receiver);
		}
	}

	private static String row(BluetoothDevice device) {
		return device.getName() + "\n" + device.getAddress();
	}

	private void discover() {
		setTitle(R.string.bluetooth_scanning);
		findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
		if (adapter.isDiscovering()) {
			adapter.cancelDiscovery();
		}
		adapter.startDiscovery();
	}

	/**
	 * Remembers the device for the service's autostart and connects the service to it.
	 */
	private void useDevice(String address) {
		PTTService service = PTTService.getInstance();
		if (service == null || service.getClient() == null) {
			return;
		}
		service.getClient().setProperty("bluetooth.last.known.device", address);
		PTTBluetoothService bluetoothService = service.getPTTBluetoothService();
		if (bluetoothService == null) {
			bluetoothService = new PTTBluetoothService(service, service.getBluetoothHandler());
			bluetoothService.start();
			service.setPTTBluetoothService(bluetoothService);
		}
		BluetoothDevice device = adapter.getRemoteDevice(address);
		bluetoothService.setCurrentDevice(device);
		bluetoothService.connect(device);
	}
}
