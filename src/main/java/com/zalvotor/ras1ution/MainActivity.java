/*
 * Runs the whole session with a BLE wheel controller from one activity. It checks runtime
 * permissions and location, scans for devices, connects, reads the firmware version, the
 * configuration and the three button-remap packets, and swaps page fragments into
 * main_framelayout. FPSProtocol does the radio work and calls back into the listener methods here,
 * and each reply triggers the next request, so the requests form chains.
 * Global.iAttchFragmentIndex is set before every fragment replace, and every callback reads it to
 * decide what a reply means for the page on screen. A handler on the creating thread runs the 700
 * ms status poll and the one-second watchers for firmware download and flashing, so these never
 * run at the same time.
 */
package com.zalvotor.ras1ution;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zalvotor.ras1ution.AppUtils.FwDownloader;
import com.zalvotor.ras1ution.AppUtils.Global;
import com.zalvotor.ras1ution.BTLib.BluetoothLEClass;
import com.zalvotor.ras1ution.custom.CustomDialog;
import com.zalvotor.ras1ution.fragment.AboutFragment;
import com.zalvotor.ras1ution.fragment.BTDeviceListFragment;
import com.zalvotor.ras1ution.fragment.ConfigMainFragment;
import com.zalvotor.ras1ution.fragment.DeadzoneSetFragment;
import com.zalvotor.ras1ution.fragment.ForceFeedbackSetFragment;
import com.zalvotor.ras1ution.fragment.FunSettingFragment;
import com.zalvotor.ras1ution.fragment.FwUpdateFragment;
import com.zalvotor.ras1ution.fragment.LanguageSetFragment;
import com.zalvotor.ras1ution.fragment.LoadConfigFragment;
import com.zalvotor.ras1ution.fragment.MainPageFragment;
import com.zalvotor.ras1ution.fragment.OsModeSet_1Fragment;
import com.zalvotor.ras1ution.fragment.OsModeSet_2Fragment;
import com.zalvotor.ras1ution.fragment.Remap_ps3Fragment;
import com.zalvotor.ras1ution.fragment.Remap_ps4Fragment;
import com.zalvotor.ras1ution.fragment.Remap_switchFragment;
import com.zalvotor.ras1ution.fragment.Remap_xbox1Fragment;
import com.zalvotor.ras1ution.fragment.Remap_xbox360Fragment;
import com.zalvotor.ras1ution.fragment.SeerRangeSetFragment;
import com.zalvotor.ras1ution.fragment.ShowNoBleFragment;
import com.zalvotor.ras1ution.protocol.DeviceStatus;
import com.zalvotor.ras1ution.protocol.FPSProtocol;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * connectBT registers this instance as both the connect-state listener and the data-response
 * listener before the first scan starts. Each callback below then branches on
 * Global.iAttchFragmentIndex to decide what to do next.
 */
public class MainActivity extends AppCompatActivity implements FPSProtocol.OnConnectStateListener, FPSProtocol.OnDataResponseListener{
    /**
     * Obtained through Global.getSharedPreferences. It holds LAST_CONNECT_ID, which is written
     * when an initial load finishes and read for auto-connect and silent reconnect. It also holds
     * the HIGHSPEEDMODE flag used for firmware writes.
     */
    private SharedPreferences preferences;
    /**
     * Singleton from FPSProtocol.getInstance. Besides sending requests, this class reads and
     * writes the protocol's public fields: fwUpdateResult, fwUpdateStatus, totalPacketNum, the
     * status-timeout counters and the write thread's progress. State is therefore shared in both
     * directions.
     */
    private FPSProtocol protocol;

    public final static String CONFIGMACRO = "reveive_config";

    /**
     * Preference key for the firmware write speed. fwFileExist reads it with a default of true,
     * and it is set to false when an update ends with result code 2.
     */
    static final String HIGHSPEEDMODE = "HIGHSPEEDMODE";

    /**
     * Message.what value sent when the download-success dialog is confirmed. The handler then
     * calls fwFileExist, which starts flashing the file.
     */
    public final static int DO_UPDATE = 1;

    /**
     * Page codes stored in Global.iAttchFragmentIndex just before each page fragment replaces
     * main_framelayout. Value 0 has no constant and is treated as the state before any page is
     * attached. The connect, disconnect, timeout and load callbacks branch on it, so a new page
     * needs a code here and an entry in each branch that should react to it.
     */
    public final static int ATTCH_BTDeviceListFragment = 1;
    public final static int ATTCH_MainPageFragment = 2;
    public final static int ATTCH_FwUpdateFragment = 3;
    public final static int ATTCH_funSettingFragment = 4;
    public final static int ATTCH_LoadConfigFragment = 5;
    public final static int ATTCH_ConfigMainFragment = 6;
    public final static int ATTCH_ForceFeedbackSetFragment = 7;
    public final static int ATTCH_SeerRangeSetFragment = 8;
    public final static int ATTCH_OsModeSet_1Fragment = 9;
    public final static int ATTCH_OsModeSet_2Fragment = 10;
    public final static int ATTCH_LanguageSetFragment = 11;
    public final static int ATTCH_ShowNoBleFragment = 12;
    public final static int ATTCH_AboutFragment = 13;
    public final static int ATTCH_Remap_1Fragment = 14;
    public final static int ATTCH_Remap_xbox360Fragment = 15;
    public final static int ATTCH_Remap_xbox1Fragment = 16;
    public final static int ATTCH_Remap_ps4Fragment = 17;
    public final static int ATTCH_Remap_ps3Fragment = 18;
    public final static int ATTCH_Remap_switchFragment = 19;
    public final static int ATTCH_DeadZoomSetFragment = 20;


    /**
     * Request code passed by askForBluetoothPermissions and matched in onRequestPermissionsResult.
     */
    public final static int PERMISSION_ASK = 1001;

    /**
     * Shared busy dialog. Every caller creates it only when it is null, and every dismissal sets
     * it back to null. As a result, at most one is open through these paths, and a second show
     * request reuses the dialog already on screen.
     */
    ProgressDialog progressDialog;
    private final boolean USE_LIST = true;
    private ArrayList<String> macAddressList = new ArrayList<>();

    /**
     * A scan result is kept only when its advertised name contains this text.
     */
    private final String BLE_KEYWORD = "Brook Ras1ution";

    /**
     * Non-null while the status poll is scheduled. StartdeviceStatusRunnable checks it, so
     * repeated starts do not queue a second poll.
     */
    private DeviceStatusRunnable deviceStatusRunnable;
    /**
     * Created without an explicit Looper, so it is bound to the thread that constructs the
     * activity. The status poll, the download watcher, the update watcher and DO_UPDATE messages
     * all run here, one at a time.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
              switch (msg.what){
                  case DO_UPDATE:

                      // fwFileExist starts the flash itself when the downloaded file is present
                      // and returns true. Only when the file is missing does the result dialog
                      // appear at once, showing whatever protocol.fwUpdateResult currently holds.
                      if(!fwFileExist()){
                          alertDialog_UpdateFwResult();
                      }

              }

        }
    };
    /**
     * Works together with removeCallbacks. If a run still executes after a stop, it sees true and
     * returns without posting itself again.
     */
    boolean bStopRunnable = false;

    /**
     * Number of consecutive one-second update checks that did not see fwUpdateStatus 2. It is
     * reset by fwFileExist and by every progress report, and more than 10 forces the update to be
     * treated as failed.
     */
    int iUpdateNoResponse = 0;

    /**
     * Chooses what each poll run requests: 1 asks for device status, and any other value asks for
     * wheel data, which returns through onResponseWheelData. It is public, so other classes may
     * switch it between runs.
     */
    public int iLoopType = 1;

    /**
     * Horizontal bar used only while firmware is being written. It is kept apart from
     * progressDialog, so dismissing one leaves the other open.
     */
    ProgressDialog progressDialogForFwUpdate;
    int lastFwUpdateProgress;//上次的值

    ExecutorService threadPoolExecutor;
    Future longRunningTaskFuture;

    /**
     * Connects to Global.myDeviceID, the address chosen earlier, and first shows the connect
     * dialog unless a busy dialog is already open.
     */
    View.OnClickListener bt_connect_button_Listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(progressDialog == null){progressDialog = ProgressDialog.show(MainActivity.this,getString(R.string.connect_to_bt), getString(R.string.wait),true,false);}
            protocol.connect(Global.myDeviceID);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        preferences = Global.getSharedPreferences(this);

        // The flags are passed as given. The same instance is returned to every caller of
        // getInstance, so fragments using it share its state with this activity.
        protocol = FPSProtocol.getInstance(this, false, true);

        // Scanning starts from connectBT only after the permission and location checks pass,
        // either right here or later from the permission and settings callbacks.
        CheckPERMISSION();


    }

    /**
     * Clears the protocol's PostGetStatusTimes count and timeout flag before the first run. post
     * runs the first request as soon as the handler is free, and later requests follow every 700
     * ms.
     */
    public void StartdeviceStatusRunnable() {
        if (deviceStatusRunnable == null) {
            protocol.PostGetStatusTimes = 0;
            protocol.bPostGetStatusTimeOut = false;
            bStopRunnable = false;
            deviceStatusRunnable = new DeviceStatusRunnable();
            handler.post(deviceStatusRunnable);
        }
    }

    /**
     * Does nothing when no poll is scheduled. Setting the flag, removing the callbacks and
     * clearing the reference lets a later start create a fresh runnable.
     */
    public void StopdeviceStatusRunnable() {
        if (deviceStatusRunnable != null) {
            bStopRunnable = true;
            handler.removeCallbacks(deviceStatusRunnable);
            deviceStatusRunnable = null;
        }
    }

    /**
     * Self-rescheduling poll: each run sends one request, then posts itself again 700 ms later.
     * Both delay branches use 700, so iLoopType changes only which request is sent, not the rate.
     */
    private class DeviceStatusRunnable implements Runnable {
        @Override
        public void run() {
            if(bStopRunnable){
                // A stopped run returns without reposting. removeCallbacks also drops any copy
                // still queued.
                handler.removeCallbacks(this);

            } else {
                    if (iLoopType == 1) {
                        protocol.getDeviceStatus();
                    } else {
                        protocol.getDeviceWheelData();
                    }
                    try {
                        if (iLoopType == 1) {
                            handler.postDelayed(this, 700);
                        } else {
                            handler.postDelayed(this, 700);
                        }
                    } catch (Exception e) {
                        Log.d("d",String.format("[DeviceStatusRunnable] interrupted"));
                    }

            }
        }
    }


    @Override
    protected void onStart() {
        super.onStart();

    }

    /**
     * On API 23 and above, permissions are granted at run time. All five must be held and a
     * location provider must be on before scanning. When statusCheck returns false it has already
     * shown its own dialog, and the flow resumes from onActivityResult with code 1002. Below API
     * 23 the scan starts directly.
     */
    public void CheckPERMISSION(){
        if (Build.VERSION.SDK_INT >= 23) {
            if(isBluetoothPermissionGranted()){
                if (statusCheck()) {
                    connectBT();
                }
            }else{
                // The answer arrives in onRequestPermissionsResult, which repeats the location
                // check before connecting.
                askForBluetoothPermissions();
            }
        } else {
            connectBT();
        }
    }

    /**
     * A result for REQUEST_ENABLE_BT connects only on RESULT_OK; a refusal does nothing more. Code
     * 100 connects on RESULT_OK and otherwise ends the task.
     */
    public void onActivityResult(int requestCode , int resultCode , Intent data) {
        if(requestCode==BluetoothLEClass.REQUEST_ENABLE_BT) {
            if (resultCode == RESULT_OK) {
                connectBT();
            }
        }else if(requestCode==100){
            if(resultCode==RESULT_OK){
                connectBT();
            }else{
                finishAndRemoveTask();
            }
        }

        // Code 1002 returns from the location settings screen opened by statusCheck. Its result
        // code is not read; CheckPERMISSION checks the real provider state again, so location
        // still being off brings the prompt back.
        if(requestCode==1002){
            CheckPERMISSION();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_ASK:
                // The first four results, in the order used by askForBluetoothPermissions, are
                // BLUETOOTH, BLUETOOTH_ADMIN and the two location permissions that the scan needs.
                // A denial, or an interrupted request that returns no results, ends the task.
                boolean bGranted = grantResults.length >= 4;
                for (int i = 0; bGranted && i < 4; i++) {
                    bGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                }
                if (bGranted) {
                    if (statusCheck()) {
                        connectBT();
                    }
                } else {
                    // A refusal of any of the four closes the activity and removes its task. No
                    // second request is made.
                    finishAndRemoveTask();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Returns true only when all five permissions, including WRITE_EXTERNAL_STORAGE, are granted.
     * Any single denial sends CheckPERMISSION to askForBluetoothPermissions.
     */
    private boolean isBluetoothPermissionGranted() {

        boolean bReturn = false;

        int bluetooth = checkSelfPermission(Manifest.permission.BLUETOOTH);
        int bluetooth_admin = checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN);
        int finelocation = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);

        int write_external_storage = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        int coarse_location = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);

        if (
            bluetooth == PackageManager.PERMISSION_GRANTED &&
            bluetooth_admin == PackageManager.PERMISSION_GRANTED &&
            finelocation == PackageManager.PERMISSION_GRANTED &&
            write_external_storage == PackageManager.PERMISSION_GRANTED &&
            coarse_location == PackageManager.PERMISSION_GRANTED

            ) {
            bReturn = true;
        } else {
            bReturn = false;
        }

        return bReturn;
    }

    private void askForBluetoothPermissions() {
        // The order matters: onRequestPermissionsResult reads grantResults by index and checks
        // only the first four. The storage permission must therefore stay in the last slot.
        String[] permission = {Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.WRITE_EXTERNAL_STORAGE};
        requestPermissions(permission, PERMISSION_ASK);
    }

    /**
     * Returns true when either the GPS or the network provider is on. When both are off, it shows
     * a dialog and returns false at once without waiting for an answer. Yes opens location
     * settings under request code 1002, and No ends the task.
     */
    public boolean statusCheck() {
        boolean bReturn = false;
        LocationManager manager = (LocationManager) getSystemService( LOCATION_SERVICE );
        // The literals "gps" and "network" are the values of LocationManager.GPS_PROVIDER and
        // NETWORK_PROVIDER.
        boolean isGpsProviderEnabled = manager.isProviderEnabled("gps");
        boolean isNetworkProviderEnabled = manager.isProviderEnabled("network");

        if ( !isGpsProviderEnabled && !isNetworkProviderEnabled ) {
            // no location provider is enabled
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle(getString(R.string.location_request_1));
            builder.setMessage(getString(R.string.location_request_2));
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The 1002 result comes back to onActivityResult, which reruns
                    // CheckPERMISSION.
                    startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1002);
                }
            });
            builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finishAndRemoveTask();
                }
            });
            builder.show();
        }else {
            bReturn = true;
        }
        return bReturn;
    }

    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final String message = "Your GPS seems to be disabled, do you want to enable it?";
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                                startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        })
                .setNegativeButton("No",
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                                dialog.cancel();
                            }
                        });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Both listeners are set before startScan, so scan results and the ScanFinish state reach this
     * activity.
     */
    private void connectBT() {
        protocol.setOnConnectStateListener(this);
        protocol.setOnDataResponseListener(this);
        startScan();
    }

    /**
     * Shows the scan dialog, then either starts a protocol scan or, when isSupportBluetooth fails,
     * offers Exit or Retry. Results come in through onScanResult, and the end of the scan through
     * the ScanFinish case of onConnectionState.
     */
    private void startScan() {
        if(progressDialog == null){progressDialog = ProgressDialog.show(MainActivity.this,getString(R.string.scan_bt), getString(R.string.wait),true,false);}

        if (!protocol.isSupportBluetooth(this)) {
            /** alert dialog layout **/
            View promptView = LayoutInflater.from(this).inflate(R.layout.custom_dialog_2_layout, null);
            final CustomDialog alertD = new CustomDialog(this,R.layout.custom_dialog_2_layout);
            TextView sTitle = promptView.findViewById(R.id.custom_dialog_2_title_text);
            sTitle.setText(getString(R.string.Prompt));
            TextView sMessage = promptView.findViewById(R.id.custom_dialog2_message_text);
            sMessage.setText(getString(R.string.find_no_bt));
            TextView sCheck1 = promptView.findViewById(R.id.custom_dualog2_check1_text);
            sCheck1.setText(getString(R.string.Exit));
            TextView sCheck2 = promptView.findViewById(R.id.custom_dialog2_check2_text);
            sCheck2.setText(getString(R.string.Retry));

            sCheck1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    System.exit(0);
                    alertD.dismiss();
                }
            });
            sCheck2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retry calls startScan again, so the support check repeats until it passes or
                    // the user exits.
                    startScan();
                    alertD.dismiss();
                }
            });
            alertD.setContentView(promptView);
            alertD.show();


            return ;
        }
        protocol.startScan(10);

    }

    /**
     * Dismisses and forgets the shared busy dialog. Does nothing when none is open.
     */
    public void CloseProgressDialog(){
        if(progressDialog!=null){
            progressDialog.dismiss();
            progressDialog = null;
        }

    }

    /**
     * Does not change Global.myDeviceID. onResponseLoadRemap later saves Global.myDeviceID as
     * LAST_CONNECT_ID, so callers that want the address remembered must set it first, as the
     * ScanFinish path does.
     */
    public  void ConnectBTDevice(String sMac){
        if(progressDialog == null){progressDialog = ProgressDialog.show(MainActivity.this,getString(R.string.connect_to_bt), getString(R.string.wait),true,false);}
        protocol.connect(sMac);
    }

    /**
     * If a Disconnect state follows on a page other than 0 or firmware update, setting
     * Global.bDoDisconnect beforehand keeps the busy dialog open.
     */
    public  void DisConnectBTDevice(){
        protocol.disconnect();

    }

    /**
     * Retry empties the shared address list before scanning, so only devices seen in the new scan
     * count for auto-connect. Exit ends the process at once.
     */
    void ShowNoBleDiallog(){
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.search_fail)).setMessage(getString(R.string.no_device))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.Retry), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Global.macAddressList.clear();
                                    startScan();
                                    if(progressDialog == null){progressDialog = ProgressDialog.show(MainActivity.this,getString(R.string.scan_bt), getString(R.string.wait),true,false);}
                                }
                            }
                ).setNegativeButton(getString(R.string.Exit), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    System.exit(0);
                                }
                            }
                ).show();
    }


    String renameDevice(String name) {
        String pure = name.replace(":", "");
        return String.format("Brook Sniper %s", pure);
    }

    @Override
    public void onBtStateChanged(boolean isEnable) {
        Log.d("d", String.format("[onBtStateChanged] isEnable: %s", isEnable));
    }

    /**
     * Filters by BLE_KEYWORD and keeps each MAC only once. For example, three reports from one
     * address during a scan add a single entry.
     */
    @Override
    public void onScanResult(String mac, String name, int rssi) {
        Log.d("d", String.format("[onScanResult] Mac: %s, Name: %s, Rssi: %s", mac, name, rssi));
        // USE_LIST is a final true constant, so this branch always runs.
        if (USE_LIST) {
            if(name.contains(BLE_KEYWORD)){
                if(!Global.macAddressList.contains(mac)) {
                    Global.macAddressList.add(mac);
                }
            }

        }
    }

    @Override
    public void onConnectionState(FPSProtocol.ConnectState state) {
        Log.d("d", String.format("[onConnectionState] state: %s", state));
        switch (state) {
            case Connected:
                Log.d("d", String.format("[onConnectionState] BT connected"));

                // The connection is followed by checkDevice. Nothing else is requested until
                // onResponseCheckDevice answers, and a failed check starts a new scan.
                protocol.checkDevice();
                break;

            case Disconnect:
                Log.w("d", String.format("[onConnectionState] BT disconnected"));

                // What a disconnect does depends on the attached page. Index 0 (nothing attached
                // yet) reconnects silently to LAST_CONNECT_ID. Any other page only clears the busy dialog.
                if(Global.iAttchFragmentIndex==0){
                    String sLastID = preferences.getString("LAST_CONNECT_ID", "");
                    protocol.connect(sLastID);
                }else if(Global.iAttchFragmentIndex==ATTCH_FwUpdateFragment){
                    if(progressDialog!=null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    if(!Global.bWaitReStart){
                        ShowConnectTimeout();
                    }
                }else{
                    // Global.bDoDisconnect marks a disconnect requested by the app: the flag is
                    // consumed and the busy dialog stays. An unexpected drop only closes the
                    // dialog and does not reconnect.
                    if(!Global.bDoDisconnect){
                        if(progressDialog!=null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    }else{
                        Global.bDoDisconnect = false;
                    }
                }
                break;

            case ScanFinish:
                // The scan dialog closes in every outcome, so the connect or timeout path that
                // follows can open its own.
                if(progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                Log.w("d",String.format("[onConnectionState] BT scan finish"));

                // Auto-connect: if the device that last finished a full load appears in this scan,
                // it is chosen without showing the list. For example, with the list [A, B] and B
                // stored, the loop matches at i = 1, sets myDeviceID, connects, and return skips
                // the list page.
                if (!Global.macAddressList.isEmpty()) {
                    int iAddressListSize = Global.macAddressList.size();
                    String sLastID = preferences.getString("LAST_CONNECT_ID", "");
                    for(int i=0;i<iAddressListSize;i++){
                        // compareTo returning 0 means an exact, case-sensitive string match.
                        if(sLastID.compareTo(Global.macAddressList.get(i))==0){
                            Global.myDeviceID = sLastID;
                            ConnectBTDevice(sLastID);
                            return;
                        }
                    }
                    // Otherwise the user picks from the list page. The index is set before commit,
                    // so callbacks from now on see ATTCH_BTDeviceListFragment.
                    FragmentManager manager = getSupportFragmentManager();
                    FragmentTransaction transaction = manager.beginTransaction();
                    BTDeviceListFragment bTDeviceListFragment = new BTDeviceListFragment();
                    Global.iAttchFragmentIndex = ATTCH_BTDeviceListFragment;
                    transaction.replace(R.id.main_framelayout, bTDeviceListFragment, "bTDeviceListFragment");
                    transaction.commit();
                    break;

                }else {
                    FragmentManager manager = getSupportFragmentManager();
                    FragmentTransaction transaction = manager.beginTransaction();
                    BTDeviceListFragment bTDeviceListFragment = new BTDeviceListFragment();
                    Global.iAttchFragmentIndex = ATTCH_BTDeviceListFragment;
                    transaction.replace(R.id.main_framelayout, bTDeviceListFragment, "bTDeviceListFragment");
                    transaction.commit();
                    // no device found: continues into the ConnectTimeout handling
                }

            // Reached both from a real connect timeout and by fall-through from an empty scan.
            // After the fall-through the index is already ATTCH_BTDeviceListFragment, so the else
            // branch below runs: polling stops and the timeout dialog offers a restart.
            case ConnectTimeout:
                 if(progressDialog != null){
                    progressDialog.dismiss();
                    progressDialog = null;
                 }

                 // Before any page is attached (0), or when the no-device page is already up, the
                 // no-device page is attached again instead of showing a dialog.
                 if(Global.iAttchFragmentIndex==ATTCH_ShowNoBleFragment || Global.iAttchFragmentIndex==0){
                    FragmentManager manager = getSupportFragmentManager();
                    FragmentTransaction transaction = manager.beginTransaction();
                    ShowNoBleFragment showNoBleFragment = new ShowNoBleFragment();
                    Global.iAttchFragmentIndex = ATTCH_ShowNoBleFragment;
                    transaction.replace(R.id.main_framelayout, showNoBleFragment, "showNoBleFragment");
                    transaction.commit();
                 }else {
                     // Polling stops, so no more status requests are posted while the restart
                     // prompt is open.
                     StopdeviceStatusRunnable();
                     Log.w("d",String.format("[onConnectionState] BT connect timeout"));
                     ShowConnectTimeout();
                 }

                break;
        }
    }

    /**
     * Its only button restarts the app through restartApp, so once this dialog appears the session
     * can only end or restart.
     */
    void ShowConnectTimeout(){
        View promptView = LayoutInflater.from(this).inflate(R.layout.custom_dialog_1_layout, null);
        final CustomDialog alertD = new CustomDialog(this,R.layout.custom_dialog_1_layout);
        TextView sTitle = promptView.findViewById(R.id.custom_dialog_1_Title_text);
        sTitle.setText(R.string.connect_timeout);
        TextView sMessage = promptView.findViewById(R.id.custom_dialog_1_message_text);
        sMessage.setText(R.string.apk_restart);
        TextView sCheck1 = promptView.findViewById(R.id.custom_dialog_1_check_text);
        sCheck1.setText(R.string.check);

        sCheck1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restartApp();
                alertD.dismiss();
            }
        });
        alertD.setContentView(promptView);
        alertD.show();
    }

    /**
     * On any page except the device list or the start state, a successful check only asks for
     * status. From the device list or the start state it begins the initial load chain: firmware
     * version, then config, then three remap packets, and finally the main page. A failed check
     * rescans.
     */
    @Override
    public void onResponseCheckDevice(boolean isSuccess) {
        if (isSuccess) {
            if((Global.iAttchFragmentIndex!=ATTCH_BTDeviceListFragment) && (Global.iAttchFragmentIndex!=0)){
                protocol.getDeviceStatus();
            }else {
                if(progressDialog!=null){
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                DoGetFWEdition();
            }
        } else {
            startScan();
        }
    }

    @Override
    public void onResponseDeviceStatus(DeviceStatus ds) {

    }

    /**
     * First step of the load chain. Its reply arrives in onResponseFWEdition.
     */
    public void DoGetFWEdition(){
        if(progressDialog == null){progressDialog = ProgressDialog.show(this,getString(R.string.get_fw_ver), getString(R.string.wait),true,false);}
        protocol.getFWEdition();
    }

    /**
     * Forwards the values unchanged; no range check is done here.
     */
    public void DoSaveConfig(int iMode,int iFeedBack,int iRotation, int iLanguage, int iDeadZoom){
        protocol.SaveConfig(iMode,iFeedBack,iRotation,iLanguage, iDeadZoom);
    }

    /**
     * The reply comes through onResponseLoadConfig. On the main page, the device list or the start
     * state, that method goes on to request the remap packets.
     */
    public void DoLoadConfig(){
        if(progressDialog == null){progressDialog = ProgressDialog.show(this,getString(R.string.load_config), getString(R.string.wait),true,false);}
        protocol.LoadConfig();
    }

    /**
     * Always stores the version in Global.nowFwVersion. From the main or firmware page, the reply
     * opens the firmware page. From the device list or the start state, it continues with
     * LoadConfig. On any other page, the version is only stored.
     */
    @Override
    public void onResponseFWEdition(String FWEdition) {
        Global.nowFwVersion = FWEdition;
        if((Global.iAttchFragmentIndex==ATTCH_MainPageFragment) || (Global.iAttchFragmentIndex==ATTCH_FwUpdateFragment)){
            if(progressDialog != null){
                progressDialog.dismiss();
                progressDialog = null;
            }

            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            FwUpdateFragment fwUpdateFragment = new FwUpdateFragment();
            Global.iAttchFragmentIndex = ATTCH_FwUpdateFragment;
            transaction.replace(R.id.main_framelayout, fwUpdateFragment, "fwUpdateFragment");
            transaction.commit();
        }else if((Global.iAttchFragmentIndex==ATTCH_BTDeviceListFragment) || (Global.iAttchFragmentIndex==0)){
            // No new busy dialog is opened. The one from DoGetFWEdition stays up until packet 3 of
            // the remap load closes it.
            protocol.LoadConfig();
        }

        Log.d("d", String.format("[onResponseFWEdition] FWEdition: %s", FWEdition));

    }

    @Override
    public void onResponseFWUpdateResult(int PageCnt, int PageNum) {

    }


    @Override
    public void onResponseFWUpdateResult2(boolean isSuccess) {

    }

    @Override
    public void onResponseSaveConfig(boolean isSuccess) {

    }

    /**
     * Wheel data goes only to the remap page on screen, found by the tag it was attached with. The
     * xbox360 page can hold updates back with its bUIUpdateLock flag. The tags here must match
     * those used in the replace calls.
     */
    @Override
    public void onResponseWheelData(String sData) {

        if(Global.iAttchFragmentIndex==ATTCH_Remap_xbox360Fragment){
            Remap_xbox360Fragment remap_xbox360Fragment = (Remap_xbox360Fragment)getSupportFragmentManager().findFragmentByTag("remap_xbox360Fragment");
            if(remap_xbox360Fragment != null){
                if(!remap_xbox360Fragment.bUIUpdateLock){
                    remap_xbox360Fragment.UpdateX360UI(sData);
                }
            }
        }else if(Global.iAttchFragmentIndex== ATTCH_Remap_xbox1Fragment){
            Remap_xbox1Fragment remap_xbox1Fragment = (Remap_xbox1Fragment)getSupportFragmentManager().findFragmentByTag("remap_xbox1Fragment");
            if(remap_xbox1Fragment != null){
                remap_xbox1Fragment.UpdateXbox1UI(sData);
            }
        }else if(Global.iAttchFragmentIndex== ATTCH_Remap_ps4Fragment){
            Remap_ps4Fragment remap_ps4Fragment = (Remap_ps4Fragment)getSupportFragmentManager().findFragmentByTag("remap_ps4Fragment");
            if(remap_ps4Fragment != null){
                remap_ps4Fragment.UpdatePS4UI(sData);
            }
        }else if(Global.iAttchFragmentIndex== ATTCH_Remap_ps3Fragment){
            Remap_ps3Fragment remap_ps3Fragment = (Remap_ps3Fragment)getSupportFragmentManager().findFragmentByTag("remap_ps3Fragment");
            if(remap_ps3Fragment != null){
                remap_ps3Fragment.UpdatePS3UI(sData);
            }
        }else if(Global.iAttchFragmentIndex== ATTCH_Remap_switchFragment){
            Remap_switchFragment remap_switchFragment = (Remap_switchFragment)getSupportFragmentManager().findFragmentByTag("remap_switchFragment");
            if(remap_switchFragment != null){
                remap_switchFragment.UpdateSwitchUI(sData);
            }
        }

    }

    @Override
    public void onResponseSaveMacro(boolean isSuccess) {

    }

    @Override
    public void onResponseMoveConfig(boolean isSuccess) {

    }

    @Override
    public void onResponseMoveMacro(boolean isSuccess) {

    }

    @Override
    public void onResponseDelConfig(boolean isSuccess, int no) {

    }

    @Override
    public void onResponseDelMacro(boolean isSuccess, int no) {

    }

    @Override
    public void onResponseResponseMode(int keyCode) {

    }

    @Override
    public void onResponseLiveMode(boolean isSuccess) {

    }

    @Override
    public void onResponseMacroConfigFunctionSet(boolean isSuccess) {

    }

    /**
     * Second stage of a save. After the app config is stored, a funSetting page finishes its own
     * save, while config, load and remap pages start sending the remap table. On failure, the page
     * on screen gets ShowSaveConfigError and no remap is sent.
     */
    @Override
    public void onResponseSaveAppConfig(boolean isSuccess) {
        if(isSuccess){
            if(Global.iAttchFragmentIndex==ATTCH_funSettingFragment){
                FunSettingFragment funSettingFragment = (FunSettingFragment)getSupportFragmentManager().findFragmentByTag("funSettingFragment");
                if(funSettingFragment != null){
                    funSettingFragment.SaveConfig();
                }
            }else if(Global.iAttchFragmentIndex==ATTCH_ConfigMainFragment || Global.iAttchFragmentIndex==ATTCH_LoadConfigFragment || Global.iAttchFragmentIndex==ATTCH_Remap_xbox360Fragment
                    || Global.iAttchFragmentIndex==ATTCH_Remap_xbox1Fragment || Global.iAttchFragmentIndex==ATTCH_Remap_ps4Fragment || Global.iAttchFragmentIndex==ATTCH_Remap_ps3Fragment
            || Global.iAttchFragmentIndex==ATTCH_Remap_switchFragment){
                // A cast to byte keeps the low 8 bits, so values from 0 to 255 travel as one byte
                // each. For example, 200 becomes byte -56, which has the same bit pattern 0xC8.
                byte[] DataArray = new byte[]{(byte) Global.setConfig.iReMapUp, (byte) Global.setConfig.iReMapDown, (byte) Global.setConfig.iReMapLeft, (byte) Global.setConfig.iReMapRight,
                        (byte) Global.setConfig.iReMapSquare, (byte) Global.setConfig.iReMapX, (byte) Global.setConfig.iReMapCircle, (byte) Global.setConfig.iReMapTriangle,
                        (byte) Global.setConfig.iReMapGas};
                // Packet 1 of three. onResponseSaveRemap sends packets 2 and 3 as each
                // acknowledgement arrives, so no two packets are in flight at once.
                protocol.SaveRemap(1,DataArray);
            }
        }else {
            if(Global.iAttchFragmentIndex==ATTCH_funSettingFragment){
                FunSettingFragment funSettingFragment = (FunSettingFragment)getSupportFragmentManager().findFragmentByTag("funSettingFragment");
                if(funSettingFragment != null){
                    funSettingFragment.ShowSaveConfigError();
                }

            }else if(Global.iAttchFragmentIndex==ATTCH_ConfigMainFragment){

                if(Global.iAttchFragmentIndex==ATTCH_ConfigMainFragment){
                    ConfigMainFragment configMainFragment = (ConfigMainFragment)getSupportFragmentManager().findFragmentByTag("configMainFragment");
                    if(configMainFragment != null){
                        configMainFragment.ShowSaveConfigError();
                    }
                }
            }else if(Global.iAttchFragmentIndex==ATTCH_LoadConfigFragment){

                LoadConfigFragment loadConfigFragment = (LoadConfigFragment)getSupportFragmentManager().findFragmentByTag("loadConfigFragment");
                if(loadConfigFragment != null){
                    loadConfigFragment.ShowSaveConfigError();
                }
            }else if(Global.iAttchFragmentIndex== ATTCH_Remap_xbox360Fragment){
                Remap_xbox360Fragment remap_xbox360Fragment = (Remap_xbox360Fragment)getSupportFragmentManager().findFragmentByTag("remap_xbox360Fragment");
                if(remap_xbox360Fragment != null){
                    remap_xbox360Fragment.ShowSaveConfigError();
                }
            }else if(Global.iAttchFragmentIndex== ATTCH_Remap_xbox1Fragment){
                Remap_xbox1Fragment remap_xbox1Fragment = (Remap_xbox1Fragment)getSupportFragmentManager().findFragmentByTag("remap_xbox1Fragment");
                if(remap_xbox1Fragment != null){
                    remap_xbox1Fragment.ShowSaveConfigError();
                }
            }else if(Global.iAttchFragmentIndex== ATTCH_Remap_ps4Fragment){
                Remap_ps4Fragment remap_ps4Fragment = (Remap_ps4Fragment)getSupportFragmentManager().findFragmentByTag("remap_ps4Fragment");
                if(remap_ps4Fragment != null){
                    remap_ps4Fragment.ShowSaveConfigError();
                }
            }else if(Global.iAttchFragmentIndex== ATTCH_Remap_ps3Fragment){
                Remap_ps3Fragment remap_ps3Fragment = (Remap_ps3Fragment)getSupportFragmentManager().findFragmentByTag("remap_ps3Fragment");
                if(remap_ps3Fragment != null){
                    remap_ps3Fragment.ShowSaveConfigError();
                }
            }else if(Global.iAttchFragmentIndex== ATTCH_Remap_switchFragment){
                Remap_switchFragment remap_switchFragment = (Remap_switchFragment)getSupportFragmentManager().findFragmentByTag("remap_switchFragment");
                if(remap_switchFragment != null){
                    remap_switchFragment.ShowSaveConfigError();
                }
            }
        }



    }

    /**
     * ResponseCode starts with two hex digits naming the packet the device acknowledged. "01"
     * leads to packet 2, "02" to packet 3, "03" completes the save on the current page, and "FF"
     * reports failure. Codes shorter than two characters are ignored.
     */
    @Override
    public void onResponseSaveRemap(String ResponseCode) {

        if(ResponseCode.length()>=2){
            // Radix 16 parsing turns "02" into 2 and "FF" into 255.
            int iPacketNum = (int) Long.parseLong(ResponseCode.substring(0, 2), 16);
            if(iPacketNum == 1){
                // packet 1 acknowledged, send packet 2
                byte[] DataArray = new byte[]{(byte) Global.setConfig.iReMapL1, (byte) Global.setConfig.iReMapR1, (byte) Global.setConfig.iReMapL2, (byte) Global.setConfig.iReMapR2,
                        (byte) Global.setConfig.iReMapSelect, (byte) Global.setConfig.iReMapStart, (byte) Global.setConfig.iReMapL3, (byte) Global.setConfig.iReMapR3,
                        (byte) Global.setConfig.iReMapBreak};
                protocol.SaveRemap(2,DataArray);
            }else if(iPacketNum == 2){
                // packet 2 acknowledged, send packet 3
                byte[] DataArray = new byte[]{(byte) Global.setConfig.iReMapEnter, (byte) Global.setConfig.iReMapRCR, (byte) Global.setConfig.iReMapRCF, (byte) Global.setConfig.iReMapMinus,
                        (byte) Global.setConfig.iReMapPlus, (byte) Global.setConfig.iReMapReserved, (byte) Global.setConfig.iReMapGearPlus, (byte) Global.setConfig.iReMapGearMinus,
                        (byte) Global.setConfig.iReMapClutch};
                protocol.SaveRemap(3,DataArray);

            }else if(iPacketNum == 3){
                // all remap packets saved

                if(Global.iAttchFragmentIndex== ATTCH_ConfigMainFragment) {

                    // On the config page, the finished remap save hands over to the page's own
                    // SaveConfig.
                    ConfigMainFragment configMainFragment = (ConfigMainFragment) getSupportFragmentManager().findFragmentByTag("configMainFragment");
                    if (configMainFragment != null) {
                        configMainFragment.SaveConfig();
                    }
                }else if(Global.iAttchFragmentIndex== ATTCH_LoadConfigFragment){

                        // On the load page, the pending set becomes current: cConfig and
                        // LoadConfigName take setConfig and setLoadConfigName. Being a reference
                        // assignment, it leaves cConfig and setConfig naming the same object.
                        Global.cConfig = Global.setConfig;
                        Global.LoadConfigName = Global.setLoadConfigName;

                    LoadConfigFragment loadConfigFragment = (LoadConfigFragment)getSupportFragmentManager().findFragmentByTag("loadConfigFragment");
                            if(loadConfigFragment!=null){

                                loadConfigFragment.GoBackMain();

                            }
                }else if(Global.iAttchFragmentIndex== ATTCH_Remap_xbox360Fragment) {

                    Global.cConfig = Global.setConfig;
                    Global.LoadConfigName = Global.setLoadConfigName;

                    Remap_xbox360Fragment remap_xbox360Fragment = (Remap_xbox360Fragment)getSupportFragmentManager().findFragmentByTag("remap_xbox360Fragment");
                    if(remap_xbox360Fragment!=null){
                        remap_xbox360Fragment.SaveConfig();
                    }
                }else if(Global.iAttchFragmentIndex== ATTCH_Remap_xbox1Fragment) {

                    Remap_xbox1Fragment remap_xbox1Fragment = (Remap_xbox1Fragment)getSupportFragmentManager().findFragmentByTag("remap_xbox1Fragment");
                    if(remap_xbox1Fragment!=null){
                        remap_xbox1Fragment.SaveConfig();
                    }
                }else if(Global.iAttchFragmentIndex== ATTCH_Remap_ps4Fragment) {

                    Remap_ps4Fragment remap_ps4Fragment = (Remap_ps4Fragment)getSupportFragmentManager().findFragmentByTag("remap_ps4Fragment");
                    if(remap_ps4Fragment!=null){
                        remap_ps4Fragment.SaveConfig();
                    }
                }else if(Global.iAttchFragmentIndex== ATTCH_Remap_ps3Fragment) {

                    Remap_ps3Fragment remap_ps3Fragment = (Remap_ps3Fragment)getSupportFragmentManager().findFragmentByTag("remap_ps3Fragment");
                    if(remap_ps3Fragment!=null){
                        remap_ps3Fragment.SaveConfig();
                    }
                }else if(Global.iAttchFragmentIndex== ATTCH_Remap_switchFragment) {

                    Remap_switchFragment remap_switchFragment = (Remap_switchFragment)getSupportFragmentManager().findFragmentByTag("remap_switchFragment");
                    if(remap_switchFragment!=null){
                        remap_switchFragment.SaveConfig();
                    }
                }
            }else if(iPacketNum == 255){
                if(Global.iAttchFragmentIndex== ATTCH_ConfigMainFragment) {

                    ConfigMainFragment configMainFragment = (ConfigMainFragment)getSupportFragmentManager().findFragmentByTag("configMainFragment");
                    if(configMainFragment!=null){
                        configMainFragment.ShowSaveConfigError();
                    }
                }else if(Global.iAttchFragmentIndex== ATTCH_LoadConfigFragment) {

                    // On failure, the load page makes setConfig refer to the last accepted cConfig
                    // again before showing the error.
                    Global.setConfig = Global.cConfig;

                    LoadConfigFragment loadConfigFragment = (LoadConfigFragment)getSupportFragmentManager().findFragmentByTag("loadConfigFragment");
                    if(loadConfigFragment!=null){
                        loadConfigFragment.ShowSaveConfigError();
                    }
                }else if(Global.iAttchFragmentIndex== ATTCH_Remap_xbox360Fragment) {


                    Remap_xbox360Fragment remap_xbox360Fragment = (Remap_xbox360Fragment)getSupportFragmentManager().findFragmentByTag("remap_xbox360Fragment");
                    if(remap_xbox360Fragment!=null){
                        remap_xbox360Fragment.ShowSaveConfigError();
                    }
                }else if(Global.iAttchFragmentIndex== ATTCH_Remap_xbox1Fragment) {

                    Remap_xbox1Fragment remap_xbox1Fragment = (Remap_xbox1Fragment)getSupportFragmentManager().findFragmentByTag("remap_xbox1Fragment");
                    if(remap_xbox1Fragment!=null){
                        remap_xbox1Fragment.ShowSaveConfigError();
                    }
                }else if(Global.iAttchFragmentIndex== ATTCH_Remap_ps4Fragment) {

                    Remap_ps4Fragment remap_ps4Fragment = (Remap_ps4Fragment)getSupportFragmentManager().findFragmentByTag("remap_ps4Fragment");
                    if(remap_ps4Fragment!=null){
                        remap_ps4Fragment.ShowSaveConfigError();
                    }
                }else if(Global.iAttchFragmentIndex== ATTCH_Remap_ps3Fragment) {

                    Remap_ps3Fragment remap_ps3Fragment = (Remap_ps3Fragment)getSupportFragmentManager().findFragmentByTag("remap_ps3Fragment");
                    if(remap_ps3Fragment!=null){
                        remap_ps3Fragment.ShowSaveConfigError();
                    }
                }else if(Global.iAttchFragmentIndex== ATTCH_Remap_switchFragment) {

                    Remap_switchFragment remap_switchFragment = (Remap_switchFragment)getSupportFragmentManager().findFragmentByTag("remap_switchFragment");
                    if(remap_switchFragment!=null){
                        remap_switchFragment.ShowSaveConfigError();
                    }
                }
            }
        }
    }

    @Override
    public void onResponseLoadRemap(String ConfigData) {
        // ConfigData holds two hex digits for the packet number, then nine two-digit fields at
        // characters 2 to 19. Each reply fills nine remap fields of Global.cConfig and only then
        // requests the next packet, so packets arrive in the order 1, 2, 3. For example, a reply
        // starting "010A" sets iReMapUp to 10.
        int iPacketNum = (int) Long.parseLong(ConfigData.substring(0, 2), 16);
        if(iPacketNum == 1){
            Global.cConfig.iReMapUp = (int) Long.parseLong(ConfigData.substring(2, 4), 16);
            Global.cConfig.iReMapDown = (int) Long.parseLong(ConfigData.substring(4, 6), 16);
            Global.cConfig.iReMapLeft = (int) Long.parseLong(ConfigData.substring(6, 8), 16);
            Global.cConfig.iReMapRight = (int) Long.parseLong(ConfigData.substring(8, 10), 16);
            Global.cConfig.iReMapSquare = (int) Long.parseLong(ConfigData.substring(10, 12), 16);
            Global.cConfig.iReMapX = (int) Long.parseLong(ConfigData.substring(12, 14), 16);
            Global.cConfig.iReMapCircle = (int) Long.parseLong(ConfigData.substring(14, 16), 16);
            Global.cConfig.iReMapTriangle = (int) Long.parseLong(ConfigData.substring(16, 18), 16);
            Global.cConfig.iReMapGas = (int) Long.parseLong(ConfigData.substring(18,20), 16);
            // Packet 2 is requested only after packet 1 has been parsed.
            protocol.LoadRemap(2);
        }else if(iPacketNum == 2){
            Global.cConfig.iReMapL1 = (int) Long.parseLong(ConfigData.substring(2, 4), 16);
            Global.cConfig.iReMapR1 = (int) Long.parseLong(ConfigData.substring(4, 6), 16);
            Global.cConfig.iReMapL2 = (int) Long.parseLong(ConfigData.substring(6, 8), 16);
            Global.cConfig.iReMapR2 = (int) Long.parseLong(ConfigData.substring(8, 10), 16);
            Global.cConfig.iReMapSelect = (int) Long.parseLong(ConfigData.substring(10, 12), 16);
            Global.cConfig.iReMapStart = (int) Long.parseLong(ConfigData.substring(12, 14), 16);
            Global.cConfig.iReMapL3 = (int) Long.parseLong(ConfigData.substring(14, 16), 16);
            Global.cConfig.iReMapR3 = (int) Long.parseLong(ConfigData.substring(16,18), 16);
            Global.cConfig.iReMapBreak = (int) Long.parseLong(ConfigData.substring(18,20), 16);
            protocol.LoadRemap(3);
        }else if(iPacketNum == 3){
            Global.cConfig.iReMapEnter = (int) Long.parseLong(ConfigData.substring(2, 4), 16);
            Global.cConfig.iReMapRCR = (int) Long.parseLong(ConfigData.substring(4, 6), 16);
            Global.cConfig.iReMapRCF = (int) Long.parseLong(ConfigData.substring(6, 8), 16);
            Global.cConfig.iReMapMinus = (int) Long.parseLong(ConfigData.substring(8, 10), 16);
            Global.cConfig.iReMapPlus = (int) Long.parseLong(ConfigData.substring(10, 12), 16);
            Global.cConfig.iReMapReserved = (int) Long.parseLong(ConfigData.substring(12, 14), 16);
            Global.cConfig.iReMapGearPlus = (int) Long.parseLong(ConfigData.substring(14, 16), 16);
            Global.cConfig.iReMapGearMinus = (int) Long.parseLong(ConfigData.substring(16,18), 16);
            Global.cConfig.iReMapClutch = (int) Long.parseLong(ConfigData.substring(18,20), 16);
            // After packet 3, setConfig refers to the loaded object too, so edits made through
            // setConfig also change cConfig.
            Global.setConfig = Global.cConfig;
            // From the main page, a completed load opens the config editor with the argument
            // ConfigModifyStatus set to "0" and with Global.bConfigModify false.
            if((Global.iAttchFragmentIndex==ATTCH_MainPageFragment)){


                //put load config data on UI
                Global.setConfig = Global.cConfig;

                FragmentManager manager = getSupportFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();
                ConfigMainFragment configMainFragment = new ConfigMainFragment();
                Global.iAttchFragmentIndex = ATTCH_ConfigMainFragment;
                Global.bConfigModify = false;
                Bundle bundle = new Bundle();
                bundle.putString("ConfigModifyStatus","0");
                configMainFragment.setArguments(bundle);
                transaction.replace(R.id.main_framelayout,configMainFragment,"configMainFragment");
                transaction.commit();
            }else if((Global.iAttchFragmentIndex==ATTCH_BTDeviceListFragment) || (Global.iAttchFragmentIndex==0)){
                if(progressDialog!=null){
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("LAST_CONNECT_ID",Global.myDeviceID).apply();

                StartdeviceStatusRunnable();

                FragmentManager manager = getSupportFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();
                MainPageFragment mainPageFragment = new MainPageFragment();
                Global.iAttchFragmentIndex = ATTCH_MainPageFragment;
                transaction.replace(R.id.main_framelayout,mainPageFragment,"mainPageFragment");
                transaction.commit();


            }

        }
    }

    /**
     * Reads ten two-digit hex fields from ConfigData and keeps each one only when it lies in its
     * accepted range, otherwise using a default. For example, "05808600..." gives mode 5, feedback
     * 0x80 = 128 and rotation 0x86 = 134.
     */
    @Override
    public void onResponseLoadConfig(String ConfigData) {

        if(ConfigData.length()>8){
            int iMode = (int) Long.parseLong(ConfigData.substring(0, 2), 16);
            int iFeedBackPW = (int) Long.parseLong(ConfigData.substring(2, 4), 16);
            int iRotation = (int) Long.parseLong(ConfigData.substring(4, 6), 16);
            int iLanguage = (int) Long.parseLong(ConfigData.substring(6, 8), 16);
            int iReserved1 = (int) Long.parseLong(ConfigData.substring(8, 10), 16);
            int iReserved2 = (int) Long.parseLong(ConfigData.substring(10, 12), 16);
            int iReserved3 = (int) Long.parseLong(ConfigData.substring(12, 14), 16);
            int iReserved4 = (int) Long.parseLong(ConfigData.substring(14,16), 16);
            int iReserved5 = (int) Long.parseLong(ConfigData.substring(16,18), 16);
            int iReserved6 = (int) Long.parseLong(ConfigData.substring(18,20), 16);

            // Ranges: mode 1 to 10, else 1; feedback and rotation 118 to 138, else 128, so 0x8A =
            // 138 is kept and 0x8B = 139 becomes 128; language 0 to 1, else 0; reserved1 128 to
            // 148, else 128.
            if(iMode>=1 && iMode<=10){
                Global.cConfig.iMode = iMode;
            }else {
                Global.cConfig.iMode = 1;
            }
            if(iFeedBackPW>=118 && iFeedBackPW<=138){
                Global.cConfig.iFeedBackPW = iFeedBackPW;
            }else {
                Global.cConfig.iFeedBackPW = 128;
            }
            if(iRotation>=118 && iRotation<=138){
                Global.cConfig.iRotation = iRotation;
            }else {
                Global.cConfig.iRotation = 128;
            }
            if(iLanguage>=0 && iLanguage<=1){
                Global.cConfig.iLanguage = iLanguage;
            }else {
                Global.cConfig.iLanguage = 0;
            }

            if(iReserved1>=128 && iReserved1<=148){
                Global.cConfig.iReserved1 = iReserved1;
            }else {
                Global.cConfig.iReserved1 = 128;

            }
            // Both branches store 0, so reserved fields 2 to 6 always end at 0 whatever the device
            // sends.
            if(iReserved2 != 0){
                Global.cConfig.iReserved2 = 0;
            }else {
                Global.cConfig.iReserved2 = iReserved2;
            }
            if(iReserved3 != 0){
                Global.cConfig.iReserved3 = 0;
            }else {
                Global.cConfig.iReserved3 = iReserved3;
            }
            if(iReserved4 != 0){
                Global.cConfig.iReserved4 = 0;
            }else {
                Global.cConfig.iReserved4 = iReserved4;
            }
            if(iReserved5 != 0){
                Global.cConfig.iReserved5 = 0;
            }else {
                Global.cConfig.iReserved5 = iReserved5;
            }
            if(iReserved6 != 0){
                Global.cConfig.iReserved6 = 0;
            }else {
                Global.cConfig.iReserved6 = iReserved6;
            }

        }else {
            // A reply of 8 characters or fewer, such as "FF", sets the four main fields to 0. The
            // reserved and remap fields keep their earlier values.
            Global.cConfig.iMode = 0;
            Global.cConfig.iFeedBackPW = 0;
            Global.cConfig.iRotation = 0;
            Global.cConfig.iLanguage = 0;
        }

        Log.d("d", String.format("[onResponseLoadConfig] LoadConfig: %s", ConfigData));
        // The remap load continues only on the main page, the device list or the start state, and
        // only when the reply is not exactly "FF". An "FF" reply stops the chain here.
        if(((Global.iAttchFragmentIndex==ATTCH_MainPageFragment) || (Global.iAttchFragmentIndex==ATTCH_BTDeviceListFragment) || (Global.iAttchFragmentIndex==0)) && (ConfigData.compareTo("FF") != 0)){
            protocol.LoadRemap(1);
        }

    }


    /**
     * Sets the download result to 0 so the watcher waits for a new outcome. The app's internal
     * files dir is chosen only when external storage is both unmounted and removable; otherwise
     * the app-specific external dir is used. The old file is deleted first, so the existence check
     * normally passes and the download starts.
     */
    public void DoDownloadFWFile(int iPosition) {
        Global.newFwDownloadResult = 0;
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && Environment.isExternalStorageRemovable()) {
            Global.newFwClientPath = String.format("%s/%s", getFilesDir().getPath(), Global.newFwName);
        } else {
            //Download to app data dir
            Global.newFwClientPath = String.format("%s/%s", getExternalFilesDir(null).getPath(), Global.newFwName);
        }

        deleteOldUpdataFile();

        if (!fwFileExist()) {
            try {
                FwDownloader fwDownloader = new FwDownloader();
                fwDownloader.execute();
                // The downloader is started with execute, and the watcher polls
                // Global.newFwDownloadResult on the handler while it runs.
                fwDownloadCheck();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Checks Global.newFwDownloadResult once a second on the handler, showing the loading dialog
     * meanwhile. checkCount lives in the anonymous runnable, so every call starts its own count.
     */
    void fwDownloadCheck(){

        Global.ProgressDialogForLoading(this, getString(R.string.firmware_download));

        handler.post(new Runnable() {
            int checkCount = 0;

            @Override
            public void run() {
                // Any value above 0 ends the wait, and alertDialog_DownloadFwResult decides
                // between success and failure.
                if (Global.newFwDownloadResult > 0) {
                    Global.DismissProgressDialogForLoading();
                    alertDialog_DownloadFwResult();
                } else {
                    checkCount++;
                    // The first run happens at once and later runs come every second, so the count
                    // passes 10 on the eleventh check, about 10 s in. With the result still 0, the
                    // failure dialog follows.
                    if(checkCount>10){
                        Global.DismissProgressDialogForLoading();
                        alertDialog_DownloadFwResult();
                    }else {
                        handler.postDelayed(this, 1000);
                    }
                }
            }
        });
    }

    /**
     * Result 1 is success. Any other value, including 0 after a timeout, shows the failure text.
     * Only the success dialog leads on to flashing.
     */
    void alertDialog_DownloadFwResult() {
        if (Global.newFwDownloadResult == 1) {
            View promptView = LayoutInflater.from(this).inflate(R.layout.custom_dialog_1_layout, null);
            final CustomDialog alertD = new CustomDialog(this,R.layout.custom_dialog_1_layout);
            TextView sTitle = promptView.findViewById(R.id.custom_dialog_1_Title_text);
            sTitle.setText(getString(R.string.prompt));
            TextView sMessage = promptView.findViewById(R.id.custom_dialog_1_message_text);
            sMessage.setText(getString(R.string.firmware_download_success));
            TextView sCheck1 = promptView.findViewById(R.id.custom_dialog_1_check_text);
            sCheck1.setText(R.string.check);
            sCheck1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The message is queued on the handler instead of calling fwFileExist
                    // directly, so flashing starts after this click handler returns.
                    Message m = new Message();
                    m.what = DO_UPDATE;
                    handler.sendMessage(m);
                    alertD.dismiss();
                }
            });
            alertD.setContentView(promptView);
            alertD.show();

        } else {
            View promptView = LayoutInflater.from(this).inflate(R.layout.custom_dialog_1_layout, null);
            final CustomDialog alertD = new CustomDialog(this,R.layout.custom_dialog_1_layout);
            TextView sTitle = promptView.findViewById(R.id.custom_dialog_1_Title_text);
            sTitle.setText(getString(R.string.prompt));
            TextView sMessage = promptView.findViewById(R.id.custom_dialog_1_message_text);
            sMessage.setText(getString(R.string.firmware_download_failed));
            TextView sCheck1 = promptView.findViewById(R.id.custom_dialog_1_check_text);
            sCheck1.setText(R.string.check);
            sCheck1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertD.dismiss();
                }
            });
            alertD.setContentView(promptView);
            alertD.show();
        }
    }

    /**
     * Code 1 shows success. Code 2 also writes HIGHSPEEDMODE false with a synchronous commit, so
     * the next fwFileExist switches the write thread out of high-speed mode; it then shows
     * failure. Every other code shows failure.
     */
    void alertDialog_UpdateFwResult() {
        switch (protocol.fwUpdateResult) {
            case 1:
                ShowUpdataResultAlg(true);
                break;
            case 2:
                Global.getSharedPreferenceEditor(this).putBoolean(HIGHSPEEDMODE,  false).commit();   //Change Mode
                ShowUpdataResultAlg(false);
                break;
            default:
                ShowUpdataResultAlg(false);
                break;
        }
    }

    /**
     * Sets Global.bWaitReStart before showing the dialog, so a disconnect on the firmware page
     * does not add a timeout dialog on top. The button restarts the app whether or not the update
     * succeeded.
     */
    void ShowUpdataResultAlg(boolean bSuccess){
        Global.bWaitReStart = true;
        View promptView = LayoutInflater.from(this).inflate(R.layout.custom_dialog_1_layout, null);
        final CustomDialog alertD = new CustomDialog(this,R.layout.custom_dialog_1_layout);
        TextView sTitle = promptView.findViewById(R.id.custom_dialog_1_Title_text);
        TextView sMessage = promptView.findViewById(R.id.custom_dialog_1_message_text);
        if(bSuccess){
            sTitle.setText(R.string.update_firmware_successs);
            sMessage.setText(R.string.apk_restart);
        }else {
            sTitle.setText(R.string.update_firmware_failed);
            sMessage.setText(R.string.replugin_device);
        }

        TextView sCheck1 = promptView.findViewById(R.id.custom_dialog_1_check_text);
        sCheck1.setText(R.string.check);

        sCheck1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restartApp();
                alertD.dismiss();
            }
        });
        alertD.setContentView(promptView);
        alertD.show();
    }


    /**
     * Asks for a new MainActivity in a new task, then kills this process at once. All in-memory
     * state, the static Global fields included, is gone by the time the new activity runs.
     */
    public void restartApp()
    {
        Intent intent = new Intent(getApplicationContext(),MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(intent);
        android.os.Process.killProcess(android.os.Process.myPid());
    }
    public void restartApp2()
    {

        PackageManager pm = getApplicationContext().getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(getApplicationContext().getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getApplicationContext().startActivity(intent);
    }

    private void restartApp3(){
        Intent intent = new Intent(getApplicationContext(),MainActivity.class);
        int mPendingIntentId = 12345;
        PendingIntent mPendingIntent = PendingIntent.getActivity(getApplicationContext(), mPendingIntentId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
        System.exit(0);
    }


    /**
     * An empty path means no download target has been chosen, so nothing is deleted. The result of
     * File.delete is not checked.
     */
    void deleteOldUpdataFile() {
        if ((Global.newFwClientPath.length() > 0)) {
            File file = new File(Global.newFwClientPath);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * More than a check: when the file exists, it also starts the flash. It resets the counters,
     * stops the status poll, sets the write thread's speed from HIGHSPEEDMODE (default true),
     * calls updateFW and opens the progress watcher. It returns false and does nothing when the
     * path is empty or the file is missing.
     */
    boolean fwFileExist() {
        if ((Global.newFwClientPath.length() > 0)) {
            File file = new File(Global.newFwClientPath);
            if (file.exists()) {
                iUpdateNoResponse = 0;
                StopdeviceStatusRunnable();
                // The write thread's counter goes back to 0 so the bar starts empty instead of at
                // the last run's value.
                protocol.myBluetooth.writeThread.updateFwProgress = 0;
                protocol.myBluetooth.writeThread.highSpeedMode(preferences.getBoolean(HIGHSPEEDMODE, true));    //highSpeedMode
                protocol.updateFW(file);
                fwUpdateProgress();

                return true;
            }
        }

        return false;
    }

    /**
     * The bar's maximum is read once from protocol.totalPacketNum right after fwFileExist has
     * called updateFW. A watcher then runs every second: a result above 0 ends with the result
     * dialog, and otherwise the progress is refreshed and the loop continues while fwUpdateStatus
     * stays below 10.
     */
    void fwUpdateProgress() {
        progressDialogForFwUpdate = new ProgressDialog(this);
        progressDialogForFwUpdate.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialogForFwUpdate.setMax(protocol.totalPacketNum);
        progressDialogForFwUpdate.setProgress(0);
        progressDialogForFwUpdate.setCancelable(false);
        progressDialogForFwUpdate.setMessage(getString(R.string.firmware_updating));
        progressDialogForFwUpdate.show();

        handler.post(new Runnable() {
            @Override
            public void run() {
                    // fwUpdateResult is checked first, so a final result in the same tick wins
                    // over the timeout based on status.
                    if (protocol.fwUpdateResult > 0) {
                        Global.DismissProgressDialogForLoading();
                        if (progressDialogForFwUpdate != null) {
                            progressDialogForFwUpdate.dismiss();
                            progressDialogForFwUpdate = null;
                        }
                        alertDialog_UpdateFwResult();
                    } else {
                        progressDialog_UpdatingFw();
                        // A status of 10 or more ends the loop as a failure. If the status never
                        // reaches 2, the eleventh check raises iUpdateNoResponse to 11 and sets
                        // the status to 100, and this same run then shows failure, about 10 s
                        // after the first check.
                        if (protocol.fwUpdateStatus < 10) {
                            handler.postDelayed(this, 1000);
                        } else {
                            if (progressDialogForFwUpdate != null) {
                                progressDialogForFwUpdate.dismiss();
                                progressDialogForFwUpdate = null;
                            }

                            ShowUpdataResultAlg(false);
                        }
                    }
            }
        });


    }

    /**
     * Status 2 counts as a progress report: it resets the silence counter and copies the write
     * thread's updateFwProgress into the bar. Any other status adds one to the counter and leaves
     * the bar unchanged.
     */
    void progressDialog_UpdatingFw() {
        if (protocol.fwUpdateStatus == 2) {
            iUpdateNoResponse = 0;
            lastFwUpdateProgress = protocol.myBluetooth.writeThread.updateFwProgress;
            progressDialogForFwUpdate.setProgress(lastFwUpdateProgress);
        } else {
            iUpdateNoResponse++;
            lastFwUpdateProgress = 0;
            if (iUpdateNoResponse > 10) {
                protocol.fwUpdateStatus = 100;  //no response for too long, stop waiting
            }
        }
    }

/**
 * Back calls the current page's own goback, found by the tag the page was attached with. Pages
 * with no entry here, such as mainPageFragment or bTDeviceListFragment, get the exit dialog. A new
 * page needs its tag added here, or back will offer to exit the app.
 */
@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.main_framelayout);
            if(currentFragment.getTag().equals("aboutFragment")){
                ((AboutFragment) currentFragment).goback();
            }else if(currentFragment.getTag().equals("configMainFragment")){
                ((ConfigMainFragment) currentFragment).goback();
            }else if(currentFragment.getTag().equals("forceFeedbackSetFragment")){
                ((ForceFeedbackSetFragment) currentFragment).goback();
            }else if(currentFragment.getTag().equals("fwUpdateFragment")){
                ((FwUpdateFragment) currentFragment).goback();
            }else if(currentFragment.getTag().equals("languageSetFragment")){
                ((LanguageSetFragment) currentFragment).goback();
            }else if(currentFragment.getTag().equals("loadConfigFragment")){
                ((LoadConfigFragment) currentFragment).goback();
            }else if(currentFragment.getTag().equals("osModeSet_1Fragment")){
                ((OsModeSet_1Fragment) currentFragment).goback();
            }else if(currentFragment.getTag().equals("osModeSet_2Fragment")){
                ((OsModeSet_2Fragment) currentFragment).goback();
            }else if(currentFragment.getTag().equals("remap_ps3Fragment")){
                ((Remap_ps3Fragment) currentFragment).goback();
            }else if(currentFragment.getTag().equals("remap_ps4Fragment")){
                ((Remap_ps4Fragment) currentFragment).goback();
            }else if(currentFragment.getTag().equals("remap_switchFragment")){
                ((Remap_switchFragment) currentFragment).goback();
            }else if(currentFragment.getTag().equals("remap_xbox1Fragment")){
                ((Remap_xbox1Fragment) currentFragment).goback();
            }else if(currentFragment.getTag().equals("remap_xbox360Fragment")){
                ((Remap_xbox360Fragment) currentFragment).goback();
            }else if(currentFragment.getTag().equals("seerRangeSetFragment")){
                ((SeerRangeSetFragment) currentFragment).goback();
            }else if(currentFragment.getTag().equals("deadzoneSetFragment")){
                ((DeadzoneSetFragment) currentFragment).goback();
            }else {
                ShowExitAppAlg();
            }
            // The back key is handled here; every other key goes on to the default handling.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Cancel only closes the dialog. Confirm kills the process at once, so no later activity
     * lifecycle callbacks run.
     */
    void ShowExitAppAlg(){
        View promptView = LayoutInflater.from(this).inflate(R.layout.custom_dialog_2_layout, null);
        final CustomDialog alertD = new CustomDialog(this,R.layout.custom_dialog_2_layout);
        TextView sTitle = promptView.findViewById(R.id.custom_dialog_2_title_text);
        sTitle.setText(R.string.exit_message);
        TextView sMessage = promptView.findViewById(R.id.custom_dialog2_message_text);
        sMessage.setText(R.string.exit_apk);
        TextView sCheck1 = promptView.findViewById(R.id.custom_dualog2_check1_text);
        sCheck1.setText(R.string.cancel);
        TextView sCheck2 = promptView.findViewById(R.id.custom_dialog2_check2_text);
        sCheck2.setText(R.string.check);

        sCheck1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertD.dismiss();
            }
        });
        sCheck2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                android.os.Process.killProcess(android.os.Process.myPid());
                alertD.dismiss();
            }
        });
        alertD.setContentView(promptView);
        alertD.show();
    }
}
