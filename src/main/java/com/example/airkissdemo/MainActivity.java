/*
 * Drives AirKiss Wi-Fi provisioning through the native calls on Java2CExDevice and shows the
 * results. Checking Send reads the SSID, password, optional AES key and two interval fields,
 * clamps the intervals, checks the key and starts a run. Results come back to mHandler, which
 * onCreate registers with C2JavaExDevice; what 1 with arg1 0 counts as a success and records the
 * elapsed time. In loop mode each finished run is stopped and restarted after 3 s while Send stays
 * checked. Unchecking Send stops AirKiss, posts min, max and average success times to the log list
 * through mMessenger and OnLogHandler, then resets the counters.
 */
package com.example.airkissdemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.example.airkissdemo.logic.AirKissManager;
import com.tencent.mm.plugin.exdevice.jni.C2JavaExDevice;
import com.tencent.mm.plugin.exdevice.jni.Java2CExDevice;

import java.util.ArrayList;

public class MainActivity extends Activity {

	private final static String TAG = "AirKissDemo.MainActivity";
	ArrayAdapter<String> mArrayAdapter;
	ListView mLogListView;
	ToggleButton mSendButton;
	EditText mSsid;
	EditText mPasswrd;
	EditText mAESKey;
	EditText mProcessInt;
	EditText mDataInt;
	AirKissManager mAirKissManager;
	CheckBox mRecycleTestBox;
	/**
	 * Session counters and success times in seconds; the Send listener's stop path resets them
	 * all.
	 */
	int mFailedRun = 0;
	int mSuccessRun = 0;
	/**
	 * Wall-clock milliseconds at the start of the latest run, used to time a success.
	 */
	long mStartCount;
	ArrayList<Double> mSuccessTimes;
	/**
	 * Zero means no success has been recorded yet in this session.
	 */
	double mMinTime = 0; 
	double mMaxTime = 0; 

	/**
	 * Message codes for OnLogHandler; PRINT_ERR also unchecks Send, which runs the stop path.
	 */
	public static final int PRINT_LOG = 1;
	public static final int PRINT_ERR = 2;

	/**
	 * Wraps content and arg as obj and arg1 of a Message and queues it on OnLogHandler; a
	 * RemoteException is only logged.
	 */
	public void sendLogMsg(int what, Object content, int arg){
		try {
			mMessenger.send(Message.obtain(null, what, arg, 0, content));
		} catch (RemoteException e) {
			e.printStackTrace();
			Log.e(TAG, "send state msg error");
		}		
	}

	/**
	 * The Handler is built without a Looper, so it binds to the thread that constructs the
	 * activity, and log lines are added to the adapter there.
	 */
	final Messenger mMessenger = new Messenger(new OnLogHandler());

	private class OnLogHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PRINT_LOG:{
				mArrayAdapter.add((String)msg.obj);
			}
			break;
			case PRINT_ERR:{
				mArrayAdapter.add((String)msg.obj);
				// If Send was checked, this change fires its listener, which stops AirKiss and
				// logs the summary.
				mSendButton.setChecked(false);
			}
			break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.airkiss_main);
		mSuccessTimes = new ArrayList <Double>();
		mSsid = findViewById(R.id.ssid);
		mPasswrd = findViewById(R.id.password);
		mAESKey = findViewById(R.id.aeskey);
		mProcessInt = findViewById(R.id.procint);
		mDataInt= findViewById(R.id.dataint);
		mRecycleTestBox = findViewById(R.id.recycletest);
		mSendButton = findViewById(R.id.send);
		mLogListView = findViewById(R.id.log);
		mArrayAdapter = new ArrayAdapter<String>(this, R.layout.loglist_item);
		mAirKissManager = new AirKissManager(this);
		mHandler = new Handler(getMainLooper(),new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				boolean ret = true;
				Log.i(TAG, "msg = "+msg.what);
				switch (msg.what) {
				// Result of a run from the native side; arg1 0 is success and any other value is
				// failure.
				case 1:{
					String ret_str = "Bingo";
					if (msg.arg1 == 0){
						mSuccessRun += 1;
						// Elapsed time is cut to tenths of a second: 6789 ms / 100 = 67, then 67 /
						// 10 = 6.7 s.
						int timeuse = (int)((System.currentTimeMillis() - mStartCount)/100); 
						double tmp = (double)timeuse / 10;
						mSuccessTimes.add(tmp);
						// The == 0 test lets the first success set both the minimum and the
						// maximum.
						if (mMinTime > tmp || mMinTime == 0){
							mMinTime = tmp;
						}
						if (mMaxTime < tmp || mMaxTime == 0){
							mMaxTime = tmp;
						}

					}
					else{
						ret_str = "suck";
						mFailedRun += 1;
					}
					Toast.makeText(MainActivity.this, ret_str, Toast.LENGTH_LONG).show();
					// In loop mode the current run is stopped first, then after 3 s, unless Send
					// was unchecked meanwhile, a new run starts with the current field values. The
					// button stays checked the whole time.
					if(mRecycleTestBox.isChecked()){
						// loop test: restart AirKiss after a 3s pause
						Java2CExDevice.stopAirKiss();
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (mSendButton.isChecked()){
									airkiss_continue();
								}
							}
						}, 3000);
					}
					else{
						// Unchecking here fires the Send listener, which stops AirKiss and prints
						// the session summary.
						mSendButton.setText("发送");
						mSendButton.setChecked(false);
					}
				}
				break;
				default:
					// Returning false lets the Handler fall back to its own handleMessage for
					// other codes.
					ret = false;
					break;
				}
				return ret;
			}
		});
		// Native callbacks reach mHandler only after this registration, so mHandler must be
		// assigned first.
		C2JavaExDevice.getInstance().setHandler(mHandler);		
	}

	private Handler mHandler;

	/**
	 * Repeats the Send listener's start path for loop restarts, but posts no start line to the
	 * log.
	 */
	private void airkiss_continue(){
		String pwd = mPasswrd.getText().toString();
		String ssid = mSsid.getText().toString();
		String aesKey = mAESKey.getText().toString();
		String prostr = mProcessInt.getText().toString();
		String datastr = mDataInt.getText().toString();
		int processintval = 0;
		int dataintval = 5;
		// An empty field keeps the defaults 0 and 5; non-numeric text makes parseInt throw
		// NumberFormatException.
		if (!prostr.equals("")){
			processintval = Integer.parseInt(prostr);
		}
		if (!datastr.equals("")){
			dataintval = Integer.parseInt(datastr);
		}
		// Process interval is clamped to 0..5000 and data interval to 5..80, so 9000 becomes 5000
		// and 2 becomes 5.
		if (processintval <= 0){
			processintval = 0;
		}
		else if(processintval > 5000){
			processintval = 5000;
		}
		if (dataintval < 5){
			dataintval = 5;
		}
		else if(dataintval > 80){
			dataintval = 80;
		}
		// Writing the clamped values back makes the fields show what was used.
		mProcessInt.setText(Integer.toString(processintval));
		mDataInt.setText(Integer.toString(dataintval));
		// Accepts an empty key or one of exactly 16 characters, so a 10-character key is rejected;
		// the check counts chars, while getBytes uses the platform charset.
		if (!(aesKey != null && aesKey.length() != 0 && 16 != aesKey.length())){
			// Strips the double quotes that WifiInfo.getSSID puts around a name it can decode.
			ssid = ssid.replace("\"", "");
			mStartCount = System.currentTimeMillis();
			Java2CExDevice.startAirKissWithInter(pwd, ssid, aesKey == null ? null : aesKey.getBytes(), 60000, processintval, dataintval);
		}
		else {
			Toast.makeText(MainActivity.this, "invalid aes key", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The adapter is attached here, and the SSID field is filled from the current connection
		// on every resume.
		mLogListView.setAdapter(mArrayAdapter);

		WifiManager wifiManager = (WifiManager)getSystemService(WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();  
		Log.i(TAG, "wifiInfo = " + wifiInfo.toString());
		mSsid.setText(wifiInfo.getSSID());

		// A new listener replaces the old one on each resume; isChecked false selects the stop
		// path.
		mSendButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				if (isChecked == false){

					Java2CExDevice.stopAirKiss();
					Log.i(TAG, "stop airkiss");
					String infoString = "stopAirKiss: SuccessRound: "+ mSuccessRun + ", FailedRound: " + mFailedRun + ". ";
					String alltimString = "AllRound:";
					double total = 0;
					for (int i = 0; i < mSuccessTimes.size() ; i++){
						total += mSuccessTimes.get(i);
						alltimString += String.valueOf(mSuccessTimes.get(i)) + "; ";
					}
					if ( mSuccessTimes.size() != 0){ 
						total /= mSuccessTimes.size();
						// Truncates the average to one decimal: 6.7 and 7.4 average 7.05, then
						// 70.5 becomes 70, which is 7.0.
						total = (double)(int)(total*10)/10;
					}
					infoString += "Min: " + mMinTime + "s, Max: " + mMaxTime + "s, Aver: " + total +"s. ";
					infoString += alltimString;
					sendLogMsg(PRINT_LOG, infoString, 0);
					mFailedRun = 0;
					mSuccessRun = 0;
					mSuccessTimes.clear();
					mMinTime = 0; 
					mMaxTime = 0; 
					return;
				}
				String pwd = mPasswrd.getText().toString();
				
				String ssid = mSsid.getText().toString();
				String aesKey = mAESKey.getText().toString();
				String prostr = mProcessInt.getText().toString();
				String datastr = mDataInt.getText().toString();
				int processintval = 0;

				int dataintval = 5;
				if (!prostr.equals("")){
					processintval = Integer.parseInt(prostr);
				}
				if (!datastr.equals("")){
					dataintval = Integer.parseInt(datastr);
				}
				if (processintval <= 0){
					processintval = 0;
				}
				else if(processintval > 5000){
					processintval = 5000;
				}
				if (dataintval < 5){
					dataintval = 5;
				}
				else if(dataintval > 80){
					dataintval = 80;
				}
				mProcessInt.setText(Integer.toString(processintval));
				mDataInt.setText(Integer.toString(dataintval));
				// Same key rule as airkiss_continue; on rejection Send remains checked.
				if (aesKey != null && aesKey.length() != 0 && 16 != aesKey.length()){
					Toast.makeText(MainActivity.this, "invalid aes key", Toast.LENGTH_LONG).show();
					return;
				}
				ssid = ssid.replace("\"", "");
				sendLogMsg(PRINT_LOG, "startAirKiss: ssid="+ssid+", pwd="+pwd, 0);
				Log.i(TAG, "startAirKiss: ssid="+ssid);
				Log.i(TAG, "aesKey length = "+aesKey.getBytes().length);
				mStartCount = System.currentTimeMillis();
				Java2CExDevice.startAirKissWithInter(pwd, ssid, aesKey == null ? null : aesKey.getBytes(), 60000, processintval, dataintval);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 2 is the one onOptionsItemSelected handles, by showing UseGuide in a dialog.
		menu.add(Menu.NONE, 2, 6, "使用说明")
		.setIcon(android.R.drawable.ic_menu_help);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 2: {
			AlertDialog.Builder tDialog = new AlertDialog.Builder(this);
			tDialog.setTitle("使用提示").setMessage(UseGuide)
			.setPositiveButton("确定", null).show();
			break;
		}
		}
		// Returns false for every item, including the one handled above.
		return false;
	}
	
	/**
	 * Help text for the dialog opened from the menu.
	 */
	private static final String UseGuide = "1、AES为通过jsapi传递给微信客户端用于加密wifi密码的key，没有的话留空!\r\n" +
			"2、AirKiss一个流程大概6s左右，60s里面包含多个流程，流程间隔就是两个流程的间隔，解释好累!\r\n" +
			"3、一个流程里面包含多个数据包，数据包间隔就是两个数据包之间的等待时长!\r\n" +
			"4、不同模块性能不一样，后续升级jsapi会增加上面这两个可选参数，没传的话会用默认值!\r\n" +
			"5、勾选循环压力测试需要设备配合，软件这边的流程为：开始以后启动AirKiss，无论成功失败，休息3s后再自动启动AirKiss。" +
			"本功能需要设备配合，每个流程超时为60s，所以设备端60s内配置失败要重新开始AirKiss，配置成功的话发送完UDP响应包后3s内要重新进入AirKiss!\r\n" +
			"6、完成测试后下方会打出Log，包括成功次数，失败次数，（最小时间，最大时间，平均时间，每一次的耗时）只统计成功的!";

}
