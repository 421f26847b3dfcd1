/*
 * Waits for barcodes from the scanner broadcast scan.rcv.message, shows each, and posts it with
 * the card number to the location URL the menu handed over. An Error reply becomes a toast and the
 * screen stays; any other reply opens Check with the reply, this screen's extras and the barcode.
 * The receiver is registered in onResume and removed in onPause, so scans are handled only while
 * this screen is resumed.
 */
package com.example.www.assemble;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class Scan extends Activity {
    private TextView showScanResult;
    private static final String SCAN_ACTION = "scan.rcv.message";
    /**
     * Filled from the intent in onCreate and read by each scan's worker thread.
     */
    private String wname, location, remark, StaffName, CardNum;
    HttpClient client;

    //接收扫描头广播的条码
    private BroadcastReceiver mScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The bytes arrive under the key barocode with their count in length; only the first
            // length bytes are decoded, with the default charset, and a missing length gives an
            // empty barcode.
            byte[] barocode = intent.getByteArrayExtra("barocode");
            int barocodelen = intent.getIntExtra("length", 0);
            final String barcode = new String(barocode, 0, barocodelen);
            // A receiver registered this way runs onReceive on the main thread, so the view can be
            // set directly.
            showScanResult.setText(barcode);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        client = new DefaultHttpClient();
                        List<NameValuePair> params = new ArrayList<NameValuePair>();
                        // Form fields barcode and uid, where uid is the staff card number.
                        params.add(new BasicNameValuePair("barcode", barcode));
                        params.add(new BasicNameValuePair("uid", CardNum));
                        HttpPost httppost = new HttpPost(location);
                        httppost.setEntity(new UrlEncodedFormEntity(params));
                        HttpResponse response = client.execute(httppost);
                        String result = EntityUtils.toString(response.getEntity());
                        // Here Error anywhere in the reply counts, unlike the menu, which looks
                        // only at characters 2 to 6.
                        if (result.contains("Error")) {
                            // The worker thread gets a queue for the toast and then blocks in
                            // loop; the screen is not finished, so another scan can be tried.
                            Looper.prepare();
                            Toast toast = Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, -50, 100);
                            toast.show();
                            Looper.loop();
                        } else {
                            // Each successful scan starts a new Check; starting it pauses this
                            // screen, which removes the receiver until it resumes.
                            Intent intent = new Intent(Scan.this, Check.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("result", result);
                            bundle.putString("name", wname);
                            bundle.putString("location", location);
                            bundle.putString("remark", remark);
                            bundle.putString("StaffName", StaffName);
                            bundle.putString("CardNum", CardNum);
                            bundle.putString("barcode", barcode);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast toast = Toast.makeText(getApplicationContext(), "操作失败", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, -50, 100);
                                toast.show();
                            }
                        });
                    }
                }
            }).start();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.check_layout);
        Bundle bundle = getIntent().getExtras();
        wname = bundle.getString("name");
        location = bundle.getString("location");
        remark = bundle.getString("remark");
        StaffName = bundle.getString("StaffName");
        CardNum = bundle.getString("CardNum");
        TextView Textview = (TextView) findViewById(R.id.textView2);
        TextView nametext = (TextView) findViewById(R.id.nametext2);
        TextView numtext = (TextView) findViewById(R.id.numtext2);
        showScanResult = (TextView) findViewById(R.id.context);
        Textview.setText(wname);
        nametext.setText("当前操作人员：" + StaffName);
        numtext.setText("工号：" + CardNum);
        // The layout's button3 is hidden; on this screen only scans trigger work.
        findViewById(R.id.button3).setVisibility(View.GONE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        unregisterReceiver(mScanReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(SCAN_ACTION);
        registerReceiver(mScanReceiver, filter);
    }
}
