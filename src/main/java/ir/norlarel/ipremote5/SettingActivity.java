/*
 * Settings screen for a device reached over Wi-Fi. It keeps per-channel labels, pulse flags, pulse
 * times and a fixed IP in shared preferences, and sends setup commands to the device over a TCP
 * socket. On creation, init binds the widgets, fills in any missing preference keys with defaults,
 * copies the stored values into the widgets and then attaches handlers that write each edit
 * straight back. main takes the Wi-Fi DHCP gateway as the device address and starts
 * CreateCommThreadTask, which opens a socket on port 1394, starts a CommsThreadStng on it and
 * sends NICKNAME. Button handlers check the shared connected flag, queue text commands through
 * WriteToServerTask and show a two-second wait dialog. onPause closes the socket and onResume
 * reconnects.
 */
package ir.norlarel.ipremote5;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteOrder;

/**
 * UI callbacks run on the main thread, while opening, writing and closing the socket run in
 * AsyncTasks. The connected flag and the socket and commsThread fields are shared between those
 * threads.
 */
public class SettingActivity extends AppCompatActivity {

    /**
     * Assigned only by CreateCommThreadTask after the socket opens. WriteToServerTask calls write
     * on it, so each command sender checks connected first; otherwise this could still be null.
     */
    CommsThreadStng commsThread;
    Socket socket;
    InetAddress serverAddress;
    /**
     * Set to true only after the socket is open and commsThread has started, and reset by
     * CloseSocketTask. Every command button and both socket tasks branch on it.
     */
    boolean connected;
    String ver;
    SharedPreferences appPrefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Dotted-quad form of the DHCP gateway address, filled in by main. CreateCommThreadTask
     * resolves it as the host to connect to.
     */
    String Module_IP;
    String Module_SSID;
    TextView info;
    TextView IP_tv, version;
    EditText SSID_edt,ch1_edt, ch2_edt, ch3_edt, ch4_edt, ch5_edt, ch6_edt, ch7_edt, ch8_edt, cha_edt,
            lah1_edt, lah2_edt, lah3_edt, lah4_edt, lah5_edt, lah6_edt, lah7_edt, lah8_edt,
            Pass_edt, IP_fix_edt ;
    /**
     * Static so the static UIupdater handler can reach device_ip. init reassigns it on each
     * onCreate, so it always points at the view of the most recently created instance.
     */
    static TextView status_tv, device_ip;
    /**
     * Sent as the first message on every new connection.
     */
    static final String NICKNAME = "Start";

    CheckBox chkPulse1, chkPulse2, chkPulse3, chkPulse4, chkPulse5 ,chkPulse6, chkPulse7, chkPulse8;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_setting);
        // Starts out false so that the first CreateCommThreadTask actually opens a socket instead
        // of returning early.
        connected = false;
        ver="";
        // init needs the layout from setContentView, and it must finish before main so the prefs
        // and views exist before any connection is attempted.
        init();
        main();
    }

    /**
     * Expects msg.arg1 to hold the number of valid bytes and msg.obj to hold the byte buffer. Only
     * text containing "devip" changes the screen; any other text is ignored.
     */
    static Handler UIupdater = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String[] separated;
            int numOfBytesReceived = msg.arg1;
            byte[] buffer = (byte[]) msg.obj;
            // The buffer is decoded with the platform default charset and then cut to arg1
            // characters. This drops leftover bytes past the end of the current read.
            String strReceived = new String(buffer).substring(0, numOfBytesReceived);
            if (strReceived.contains("devip")         ) {
                separated = strReceived.split(":");
                device_ip.setText(separated[1]);
            }
        }
    };

    /**
     * Starts a fresh SettingActivity on top of the current one rather than reusing it.
     */
    public void setting(View v){
        startActivity(new Intent(this, SettingActivity.class));
    }

    public void exit_app(View v){
        // On Lollipop and later, the activity is finished and its task is removed from the recents
        // list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask();
        } else {
            // On older releases, this kills the app's own process and then asks for the home
            // screen.
            int pid = android.os.Process.myPid();
            android.os.Process.killProcess(pid);
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
        }
    }

    /**
     * Binds every widget, makes sure each preference key has a value, shows the stored values,
     * then hooks listeners so that later edits are saved. The order of these steps matters, as
     * noted below.
     */
    public void init(){
        version = findViewById(R.id.textViewVer2);
        ch1_edt = findViewById(R.id.editTextCH1);
        ch2_edt = findViewById(R.id.editTextCH2);
        ch3_edt = findViewById(R.id.editTextCH3);
        ch4_edt = findViewById(R.id.editTextCH4);
        ch5_edt = findViewById(R.id.editTextCH5);
        ch6_edt = findViewById(R.id.editTextCH6);
        ch7_edt = findViewById(R.id.editTextCH7);
        ch8_edt = findViewById(R.id.editTextCH8);
        cha_edt = findViewById(R.id.editTextCHa);
        SSID_edt = findViewById(R.id.editTextSsid);
        Pass_edt = findViewById(R.id.editTextPwds);
        IP_fix_edt = findViewById(R.id.editTextFixIP);
        device_ip = findViewById(R.id.textViewDevideIP);
        lah1_edt = findViewById(R.id.editTextLah1);
        lah2_edt = findViewById(R.id.editTextLah2);
        lah3_edt = findViewById(R.id.editTextLah3);
        lah4_edt = findViewById(R.id.editTextLah4);
        lah5_edt = findViewById(R.id.editTextLah5);
        lah6_edt = findViewById(R.id.editTextLah6);
        lah7_edt = findViewById(R.id.editTextLah7);
        lah8_edt = findViewById(R.id.editTextLah8);
        chkPulse1 = findViewById(R.id.checkBox);
        chkPulse2 = findViewById(R.id.checkBox2);
        chkPulse3 = findViewById(R.id.checkBox3);
        chkPulse4 = findViewById(R.id.checkBox4);
        chkPulse5 = findViewById(R.id.checkBox5);
        chkPulse6 = findViewById(R.id.checkBox6);
        chkPulse7 = findViewById(R.id.checkBox7);
        chkPulse8 = findViewById(R.id.checkBox8);

        // This file name follows the pattern packageName_preferences, which Android uses for a
        // package's default shared preferences. Code that reads default preferences therefore sees
        // the same values.
        appPrefs = getSharedPreferences("ir.norlarel.ipremote5_preferences",
                MODE_PRIVATE);
        prefsEditor = appPrefs.edit();
        if ("".equalsIgnoreCase(appPrefs.getString("ip_fix", ""))) {
            prefsEditor.putString("ip_fix", "192.168.1.50");
            prefsEditor.commit();
        }
        // The pulse flags are stored as the strings "true" and "false", not as booleans.
        // chk_pulse1 to chk_pulse8 write the same two strings.
        if ("".equalsIgnoreCase(appPrefs.getString("chpulse1", ""))) {
            prefsEditor.putString("chpulse1", "false");
            prefsEditor.commit();
        }
        if ("".equalsIgnoreCase(appPrefs.getString("chpulse2", ""))) {
            prefsEditor.putString("chpulse2", "false");
            prefsEditor.commit();
        }
        if ("".equalsIgnoreCase(appPrefs.getString("chpulse3", ""))) {
            prefsEditor.putString("chpulse3", "false");
            prefsEditor.commit();
        }
        if ("".equalsIgnoreCase(appPrefs.getString("chpulse4", ""))) {
            prefsEditor.putString("chpulse4", "false");
            prefsEditor.commit();
        }
        if ("".equalsIgnoreCase(appPrefs.getString("chpulse5", ""))) {
            prefsEditor.putString("chpulse5", "false");
            prefsEditor.commit();
        }
        if ("".equalsIgnoreCase(appPrefs.getString("chpulse6", ""))) {
            prefsEditor.putString("chpulse6", "false");
            prefsEditor.commit();
        }
        if ("".equalsIgnoreCase(appPrefs.getString("chpulse7", ""))) {
            prefsEditor.putString("chpulse7", "false");
            prefsEditor.commit();
        }
        if ("".equalsIgnoreCase(appPrefs.getString("chpulse8", ""))) {
            prefsEditor.putString("chpulse8", "false");
            prefsEditor.commit();
        }


        // Pulse times are stored as text, with a default of "300". Nothing here parses them or
        // checks their range.
        if ("".equalsIgnoreCase(appPrefs.getString("timepulse1", ""))) {
            prefsEditor.putString("timepulse1", "300");
            prefsEditor.commit();
        }
        if ("".equalsIgnoreCase(appPrefs.getString("timepulse2", ""))) {
            prefsEditor.putString("timepulse2", "300");
            prefsEditor.commit();
        }
        if ("".equalsIgnoreCase(appPrefs.getString("timepulse3", ""))) {
            prefsEditor.putString("timepulse3", "300");
            prefsEditor.commit();
        }
        if ("".equalsIgnoreCase(appPrefs.getString("timepulse4", ""))) {
            prefsEditor.putString("timepulse4", "300");
            prefsEditor.commit();
        }
        if ("".equalsIgnoreCase(appPrefs.getString("timepulse5", ""))) {
            prefsEditor.putString("timepulse5", "300");
            prefsEditor.commit();
        }
        if ("".equalsIgnoreCase(appPrefs.getString("timepulse6", ""))) {
            prefsEditor.putString("timepulse6", "300");
            prefsEditor.commit();
        }
        if ("".equalsIgnoreCase(appPrefs.getString("timepulse7", ""))) {
            prefsEditor.putString("timepulse7", "300");
            prefsEditor.commit();
        }
        if ("".equalsIgnoreCase(appPrefs.getString("timepulse8", ""))) {
            prefsEditor.putString("timepulse8", "300");
            prefsEditor.commit();
        }

        // Channel labels default to "CH1:" through "CH8:", and the extra "chaLabel" key defaults
        // to "ALL:".
        if ("".equalsIgnoreCase(appPrefs.getString("ch1Label", ""))) {
            prefsEditor.putString("ch1Label", "CH1:");
            prefsEditor.commit();
        }
        if ("".equalsIgnoreCase(appPrefs.getString("ch2Label", ""))) {
            prefsEditor.putString("ch2Label", "CH2:");
            prefsEditor.commit();
        }
        if ("".equalsIgnoreCase(appPrefs.getString("ch3Label", ""))) {
            prefsEditor.putString("ch3Label", "CH3:");
            prefsEditor.commit();
        }
        if ("".equalsIgnoreCase(appPrefs.getString("ch4Label", ""))) {
            prefsEditor.putString("ch4Label", "CH4:");
            prefsEditor.commit();
        }
        if ("".equalsIgnoreCase(appPrefs.getString("ch5Label", ""))) {
            prefsEditor.putString("ch5Label", "CH5:");
            prefsEditor.commit();
        }
        if ("".equalsIgnoreCase(appPrefs.getString("ch6Label", ""))) {
            prefsEditor.putString("ch6Label", "CH6:");
            prefsEditor.commit();
        }
        if ("".equalsIgnoreCase(appPrefs.getString("ch7Label", ""))) {
            prefsEditor.putString("ch7Label", "CH7:");
            prefsEditor.commit();
        }
        if ("".equalsIgnoreCase(appPrefs.getString("ch8Label", ""))) {
            prefsEditor.putString("ch8Label", "CH8:");
            prefsEditor.commit();
        }
        if ("".equalsIgnoreCase(appPrefs.getString("chaLabel", ""))) {
            prefsEditor.putString("chaLabel", "ALL:");
            prefsEditor.commit();
        }

        // Both "true" and "false" are tested, compared case-insensitively. Any other stored text
        // leaves the checkbox in its layout default. The seeding above means one of the two is
        // normally present.
        if ("true".equalsIgnoreCase(appPrefs.getString("chpulse1", ""))) {
            chkPulse1.setChecked(true);
        }
        if ("false".equalsIgnoreCase(appPrefs.getString("chpulse1", ""))) {
            chkPulse1.setChecked(false);
        }
        if ("true".equalsIgnoreCase(appPrefs.getString("chpulse2", ""))) {
            chkPulse2.setChecked(true);
        }
        if ("false".equalsIgnoreCase(appPrefs.getString("chpulse2", ""))) {
            chkPulse2.setChecked(false);
        }
        if ("true".equalsIgnoreCase(appPrefs.getString("chpulse3", ""))) {
            chkPulse3.setChecked(true);
        }
        if ("false".equalsIgnoreCase(appPrefs.getString("chpulse3", ""))) {
            chkPulse3.setChecked(false);
        }
        if ("true".equalsIgnoreCase(appPrefs.getString("chpulse4", ""))) {
            chkPulse4.setChecked(true);
        }
        if ("false".equalsIgnoreCase(appPrefs.getString("chpulse4", ""))) {
            chkPulse4.setChecked(false);
        }
        if ("true".equalsIgnoreCase(appPrefs.getString("chpulse5", ""))) {
            chkPulse5.setChecked(true);
        }
        if ("false".equalsIgnoreCase(appPrefs.getString("chpulse5", ""))) {
            chkPulse5.setChecked(false);
        }
        if ("true".equalsIgnoreCase(appPrefs.getString("chpulse6", ""))) {
            chkPulse6.setChecked(true);
        }
        if ("false".equalsIgnoreCase(appPrefs.getString("chpulse6", ""))) {
            chkPulse6.setChecked(false);
        }
        if ("true".equalsIgnoreCase(appPrefs.getString("chpulse7", ""))) {
            chkPulse7.setChecked(true);
        }
        if ("false".equalsIgnoreCase(appPrefs.getString("chpulse7", ""))) {
            chkPulse7.setChecked(false);
        }
        if ("true".equalsIgnoreCase(appPrefs.getString("chpulse8", ""))) {
            chkPulse8.setChecked(true);
        }
        if ("false".equalsIgnoreCase(appPrefs.getString("chpulse8", ""))) {
            chkPulse8.setChecked(false);
        }

        // The fields are filled before any TextWatcher is attached. Otherwise, setting this
        // initial text would fire the watchers and commit every value back needlessly.
        lah1_edt.setText(appPrefs.getString("timepulse1", ""));
        lah2_edt.setText(appPrefs.getString("timepulse2", ""));
        lah3_edt.setText(appPrefs.getString("timepulse3", ""));
        lah4_edt.setText(appPrefs.getString("timepulse4", ""));
        lah5_edt.setText(appPrefs.getString("timepulse5", ""));
        lah6_edt.setText(appPrefs.getString("timepulse6", ""));
        lah7_edt.setText(appPrefs.getString("timepulse7", ""));
        lah8_edt.setText(appPrefs.getString("timepulse8", ""));
        ch1_edt.setText(appPrefs.getString("ch1Label", ""));
        ch2_edt.setText(appPrefs.getString("ch2Label", ""));
        ch3_edt.setText(appPrefs.getString("ch3Label", ""));
        ch4_edt.setText(appPrefs.getString("ch4Label", ""));
        ch5_edt.setText(appPrefs.getString("ch5Label", ""));
        ch6_edt.setText(appPrefs.getString("ch6Label", ""));
        ch7_edt.setText(appPrefs.getString("ch7Label", ""));
        ch8_edt.setText(appPrefs.getString("ch8Label", ""));
        cha_edt.setText(appPrefs.getString("chaLabel", ""));
        IP_fix_edt.setText(appPrefs.getString("ip_fix", ""));

        // Each keystroke saves the whole current text under "ip_fix". commit writes synchronously,
        // so every change reaches storage before the call returns.
        IP_fix_edt.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                prefsEditor.putString("ip_fix", s.toString());
                prefsEditor.commit();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

        // lahN_edt saves to "timepulseN" on every edit, for N = 1 to 8. Any text is stored as
        // typed, including an empty string, which init later replaces with "300".
        lah1_edt.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                prefsEditor.putString("timepulse1", s.toString());
                prefsEditor.commit();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });
        lah2_edt.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                prefsEditor.putString("timepulse2", s.toString());
                prefsEditor.commit();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });
        lah3_edt.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                prefsEditor.putString("timepulse3", s.toString());
                prefsEditor.commit();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });
        lah4_edt.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                prefsEditor.putString("timepulse4", s.toString());
                prefsEditor.commit();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });
        lah5_edt.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                prefsEditor.putString("timepulse5", s.toString());
                prefsEditor.commit();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });
        lah6_edt.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                prefsEditor.putString("timepulse6", s.toString());
                prefsEditor.commit();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });
        lah7_edt.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                prefsEditor.putString("timepulse7", s.toString());
                prefsEditor.commit();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });
        lah8_edt.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                prefsEditor.putString("timepulse8", s.toString());
                prefsEditor.commit();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });


        // chN_edt saves to "chNLabel", and cha_edt saves to "chaLabel". Like the other watchers,
        // only afterTextChanged does any work.
        ch1_edt.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                prefsEditor.putString("ch1Label", s.toString());
                prefsEditor.commit();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });
        ch2_edt.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                prefsEditor.putString("ch2Label", s.toString());
                prefsEditor.commit();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });
        ch3_edt.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                prefsEditor.putString("ch3Label", s.toString());
                prefsEditor.commit();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });
        ch4_edt.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                prefsEditor.putString("ch4Label", s.toString());
                prefsEditor.commit();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });
        ch5_edt.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                prefsEditor.putString("ch5Label", s.toString());
                prefsEditor.commit();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });
        ch6_edt.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                prefsEditor.putString("ch6Label", s.toString());
                prefsEditor.commit();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });
        ch7_edt.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                prefsEditor.putString("ch7Label", s.toString());
                prefsEditor.commit();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });
        ch8_edt.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                prefsEditor.putString("ch8Label", s.toString());
                prefsEditor.commit();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });
        cha_edt.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                prefsEditor.putString("chaLabel", s.toString());
                prefsEditor.commit();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });


        // Shows the installed versionName. If the lookup fails, a long toast with the exception
        // text appears and ver stays "".
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            ver = pinfo.versionName;
            version.setText(ver);
        }catch (Exception e){
            Toast.makeText(getBaseContext(), "Error in Info(): "+e, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Works out the device address and starts the first connection attempt. If the address lookup
     * fails, Module_IP keeps its previous value, and the connection task still runs.
     */
    public void main(){
        try {

            // The WifiManager is taken from the application context rather than from the activity.
            WifiManager wifiManager = (WifiManager) super.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            DhcpInfo d = wifiManager.getDhcpInfo();
            Module_IP = Formatter.formatIpAddress(d.gateway);
        }catch (Exception e){
            Toast.makeText(getBaseContext(), "Err2", Toast.LENGTH_SHORT).show();
        }
        try {

            // execute only queues the task; the socket is opened off the main thread, and main
            // returns at once.
            new CreateCommThreadTask().execute();
        }catch (Exception e){
            Toast.makeText(getBaseContext(), "Err3", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads isChecked at click time, so the value saved is the box's new state after the click.
     * The same pattern repeats for checkboxes 2 to 8, each under its own chpulseN key.
     */
    public void chk_pulse1(View view) {
        if (chkPulse1.isChecked()) {
            prefsEditor.putString("chpulse1", "true");
        } else {
            prefsEditor.putString("chpulse1", "false");
        }
        prefsEditor.commit();
    }

    public void chk_pulse2(View view) {
        if (chkPulse2.isChecked()) {
            prefsEditor.putString("chpulse2", "true");
        } else {
            prefsEditor.putString("chpulse2", "false");
        }
        prefsEditor.commit();
    }

    public void chk_pulse3(View view) {
        if (chkPulse3.isChecked()) {
            prefsEditor.putString("chpulse3", "true");
        } else {
            prefsEditor.putString("chpulse3", "false");
        }
        prefsEditor.commit();
    }

    public void chk_pulse4(View view) {
        if (chkPulse4.isChecked()) {
            prefsEditor.putString("chpulse4", "true");
        } else {
            prefsEditor.putString("chpulse4", "false");
        }
        prefsEditor.commit();
    }

    public void chk_pulse5(View view) {
        if (chkPulse5.isChecked()) {
            prefsEditor.putString("chpulse5", "true");
        } else {
            prefsEditor.putString("chpulse5", "false");
        }
        prefsEditor.commit();
    }

    public void chk_pulse6(View view) {
        if (chkPulse6.isChecked()) {
            prefsEditor.putString("chpulse6", "true");
        } else {
            prefsEditor.putString("chpulse6", "false");
        }
        prefsEditor.commit();
    }

    public void chk_pulse7(View view) {
        if (chkPulse7.isChecked()) {
            prefsEditor.putString("chpulse7", "true");
        } else {
            prefsEditor.putString("chpulse7", "false");
        }
        prefsEditor.commit();
    }

    public void chk_pulse8(View view) {
        if (chkPulse8.isChecked()) {
            prefsEditor.putString("chpulse8", "true");
        } else {
            prefsEditor.putString("chpulse8", "false");
        }
        prefsEditor.commit();
    }

    /**
     * Sends new network settings to the device only when a socket is open and all three fields are
     * long enough. In any other case, it shows a toast and sends nothing.
     */
    public void chng_ssid_click(View view){
        try {
            if(connected) {
                String s = SSID_edt.getText().toString();
                String p = Pass_edt.getText().toString();
                String ip = IP_fix_edt.getText().toString();
                if((p.length() < 8) || (s.length() < 8) || ip.length() < 8){
                    Toast.makeText(this, "SSID & password must be bigger than 8 character Or IP is Empty", Toast.LENGTH_LONG).show();
                }
                else{
                    sendToServer("ip_remote:"+s+":"+p+":"+ip+":");
                    // The dialog always closes after a fixed 2 seconds; it does not wait for any
                    // reply from the device.
                    dialog("Please wait...");
                }
            }
            else {
                Toast.makeText(this, "Not Connect!", Toast.LENGTH_SHORT).show();
            }
        }catch (Exception e){
            Toast.makeText(getBaseContext(), "Err4 "+e, Toast.LENGTH_SHORT).show();
        }
    }

    public void getip_click(View view){
        try{
            if(connected) {

                // Only sends the request. device_ip is updated separately, when UIupdater handles
                // a buffer containing "devip".
                sendToServer("get_devip");
                dialog("Please wait...");

            }
            else {
                Toast.makeText(this, "Not Connect!", Toast.LENGTH_SHORT).show();
            }
            }catch (Exception e){
            Toast.makeText(getBaseContext(), "ErrGetIP "+e, Toast.LENGTH_SHORT).show();
            }
    }
    public void disable_ap_click(View view){
        try{
            if(connected) {
                // Sends the bare command "disable_ap" with no arguments, under the same connected
                // check as the other buttons.
                sendToServer("disable_ap");
                dialog("Please wait...");
            }
            else
                Toast.makeText(this, "Not Connect!", Toast.LENGTH_SHORT).show();
        }
        catch (Exception e){
            Toast.makeText(getBaseContext(), "Err5 "+e, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The string is encoded with the platform default charset and handed to a WriteToServerTask,
     * so the socket write happens off the calling thread.
     */
    private void sendToServer(String message){

        new WriteToServerTask().execute(message.getBytes());
    }

    public void dialog(String s){
        // Shows an indeterminate, cancelable progress dialog. The final variable lets the worker
        // thread below reach it.
        final ProgressDialog dialog = ProgressDialog.show(this, "wait", s, true);
        Thread t1 = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // The worker thread sleeps for 2000 ms and then dismisses the dialog. If it is
                    // interrupted first, the stack trace is printed and the dismiss step is
                    // skipped.
                    Thread.sleep(2000);
                    dialog.dismiss();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        t1.start();
    }


    @Override
    public void onPause(){
        super.onPause();
        try {

            // Closing happens in a background task, so onPause returns without waiting for the
            // socket to close.
            new CloseSocketTask().execute();
        }catch (Exception e){
            Log.d("Sockets", "onPauseError:" + e);
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // This also runs right after onCreate, so two connect tasks are queued at startup.
        // AsyncTask.execute runs tasks one at a time, so the second one sees connected already
        // true and returns.
        new CreateCommThreadTask().execute();
    }

    /**
     * Returns this phone's own Wi-Fi address as a dotted string, or "Not Connect!" when the bytes
     * cannot form an address.
     */
    protected String wifiIpAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(WIFI_SERVICE);
        int ipInt = wifiManager.getConnectionInfo().getIpAddress();

        // WifiInfo gives the address with the first octet in the low byte. Reversing the bytes on
        // little-endian hardware moves the first octet to the high byte, ready for big-endian byte
        // extraction.
        if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
            ipInt = Integer.reverseBytes(ipInt);
        }

        byte[] ipByteArray = BigInteger.valueOf(ipInt).toByteArray();

        String ipAddressStr;
        try {
            // getByAddress accepts only 4- or 16-byte arrays. A shorter array, such as the single
            // byte from address 0, throws UnknownHostException and yields "Not Connect!".
            ipAddressStr = InetAddress.getByAddress(ipByteArray).getHostAddress();
        } catch (UnknownHostException ex) {
            Log.e("WIFIIP", "Unable to get host address.");
            ipAddressStr = "Not Connect!";
        }

        return ipAddressStr;
    }


    /**
     * Closes the socket if one is open and clears connected, so that the next CreateCommThreadTask
     * opens a new one.
     */
    private class CloseSocketTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (connected) {
                    socket.close();
                    connected = false;
                }
            }
            catch (Exception e) {
                // The toast is posted to the UI thread because doInBackground runs on a worker
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getBaseContext(), "Err1", Toast.LENGTH_SHORT).show();
                    }
                });
            }
            return null;
        }
    }

    /**
     * Writes one byte array per task on a background thread. Tasks run in the order they are
     * queued, so commands arrive in the order they were sent.
     */
    private class WriteToServerTask extends AsyncTask<byte[], Void, Void>
    {

        @Override
        protected Void doInBackground(byte[]... data)
        {

            // Only the first array is written, and any others passed to execute are ignored.
            // commsThread must already be assigned, which the connected checks in the callers
            // ensure.
            commsThread.write(data[0]);
            return null;
        }

    }

    /**
     * Opens the connection to Module_IP and starts CommsThreadStng on it. It does nothing if a
     * connection is already marked open.
     */
    private class CreateCommThreadTask extends AsyncTask<Void, Integer, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {

                // This early return lets onCreate and onResume both queue the task without opening
                // a second socket.
                if (connected) {
                    return null;
                }
                serverAddress = InetAddress.getByName(Module_IP);
                // The Socket constructor connects immediately, blocking this worker thread until
                // the connection succeeds or fails.
                socket = new Socket(serverAddress, 1394);
                commsThread = new CommsThreadStng(socket);
                commsThread.start();
                // The NICKNAME write is queued as its own task. Because tasks run one at a time,
                // it starts only after this task returns.
                sendToServer(NICKNAME);
                // Set only after the socket, commsThread and the first write are all in place. If
                // anything above throws, the flag stays false.
                connected = true;

            } catch (UnknownHostException e1) {
                // Resolution and I/O failures are only logged. connected stays false, so the
                // buttons keep showing "Not Connect!" until a later onResume retries.
                Log.d("Sockets", e1.getLocalizedMessage());
            } catch (IOException e1) {
                Log.d("Sockets", e1.getLocalizedMessage());
            }
            return null;
        }
    }
}
