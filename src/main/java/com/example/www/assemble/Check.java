/*
 * Shows a checklist of items received as a JSON array in the launching intent and posts the
 * operator's selection back to a server. onCreate reads the extras and fills four index-aligned
 * lists from the array. It binds one of those lists to a multiple-choice ListView and pre-checks
 * the rows flagged in the data. The send button starts a worker thread that turns the checked rows
 * into form fields, posts them, and hands the response text to myHandler on the main thread as
 * message 0x123. The handler either shows the response as a toast or, for a short reply, shows a
 * success toast and closes the activity.
 */
package com.example.www.assemble;

import android.app.Activity;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Check extends Activity {
    /**
     * Sno, Name, Checked and SendMessage are parallel lists where index i in each describes row i
     * of the ListView, so they must be filled together and in array order.
     */
    ArrayList Sno = new ArrayList();
    ArrayList Name = new ArrayList();
    ArrayList Checked = new ArrayList();
    ArrayList SendMessage = new ArrayList();
    private ListView lv;
    public TextView Textview,Textview4;
    public Button send;
    public Handler myHandler;
    private TextView showScanResult;
    private static final String SCAN_ACTION = "scan.rcv.message";
    private String staffNum;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.check_layout);
        Textview = (TextView) findViewById(R.id.textView2);
        Textview4 = (TextView) findViewById(R.id.textView4);
        TextView nametext = (TextView) findViewById(R.id.nametext2);
        TextView numtext = (TextView) findViewById(R.id.numtext2);
        showScanResult=(TextView)findViewById(R.id.context);
        Bundle bundle = getIntent().getExtras();
        // result is expected to be a JSON array of objects, each carrying the string fields sno,
        // name and checked.
        final String result = bundle.getString("result");
        String wname = bundle.getString("name");
        String location = bundle.getString("location");
        String remark = bundle.getString("remark");
        final String StaffName = bundle.getString("StaffName");
        final String CardNum = bundle.getString("CardNum");
        final String barcode = bundle.getString("barcode");
        // Kept in a field so the send thread can post it as the uid form field.
        staffNum=CardNum;
        Textview.setText(wname);
        Textview4.setText(location);
        nametext.setText("当前操作人员：" + StaffName);
        numtext.setText("工号：" + CardNum);
        // The location view is hidden but still holds the address that the send thread reads back
        // to build its posting URL.
        Textview4.setVisibility(View.GONE);

        try {
            JSONArray mJSONArray = new JSONArray(result);
            for (int i = 0; i < mJSONArray.length(); i++) {
                JSONObject jsonItem = mJSONArray.getJSONObject(i);
                String sno = jsonItem.getString("sno");
                String name = jsonItem.getString("name");
                String checked = jsonItem.getString("checked");
                Sno.add(sno);
                Name.add(name);
                Checked.add(checked);
                // Row label shown in the list: sno 12 and name Bolt give "12 Bolt".
                SendMessage.add(sno+" "+name);
            }
        } catch (JSONException e) {
            // On a parse error, rows parsed before the bad element stay in the lists, the rest are
            // dropped, and the screen still opens.
            e.printStackTrace();
        }

        send = (Button) findViewById(R.id.button3);
        // lv and myHandler are assigned further down in onCreate; this listener only reads them
        // when clicked, which happens after onCreate has finished.
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new Thread() {
                    @Override
                    public void run(){
                        List<NameValuePair> params = new ArrayList<NameValuePair>();
                        StringBuilder builder = new StringBuilder();
                        for(int i=0;i<Checked.size();i++){
                            // Only rows still checked are sent, each as a field named sno plus its
                            // number with value 1, so sno 12 becomes sno12=1; unchecked rows are
                            // simply omitted.
                            if(lv.isItemChecked(i)){
                                String sno = Sno.get(i).toString();
                                params.add(new BasicNameValuePair("sno"+sno,"1"));
                            }
                        }
                        params.add(new BasicNameValuePair("uid",staffNum));
                        params.add(new BasicNameValuePair("barcode",barcode));
                        try {
                            String location = Textview4.getText().toString();
                            // The target is derived from the location by replacing every ".php"
                            // with "_ok.php", so a location ending in list.php posts to
                            // list_ok.php.
                            String modify = location.replace(".php","_ok.php");
                            HttpPost httppost = new HttpPost(modify);
                            httppost.setEntity(new UrlEncodedFormEntity(params));
                            HttpResponse response = new DefaultHttpClient().execute(httppost);
                            HttpEntity entity = response.getEntity();
                            BufferedReader reader = new BufferedReader(
                                    new InputStreamReader(entity.getContent()));
                            for (String s = reader.readLine(); s != null; s = reader.readLine()) {
                                builder.append(s);
                            }
                            Looper.prepare();
                            Message msg = new Message();
                            msg.what = 0x123;
                            msg.obj = builder.toString();
                            myHandler.sendMessage(msg);
                            Looper.myLooper().quit();
                            Looper.loop();

                        } catch (Exception e) {
                            Message msg = new Message();
                            msg.what = 0x123;
                            msg.obj = "操作失败";
                            myHandler.sendMessage(msg);
                        }

                        }
                }.start();
            }
        });

        myHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0x123) {
                    // The length test decides the outcome: a reply of more than three characters
                    // is shown as a message, while a reply of three or fewer, including an empty
                    // one, counts as success and closes the activity.
                    if (msg.obj.toString().length()>3){
                        Toast toast = Toast.makeText(getApplicationContext(),msg.obj.toString(),Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL,-50,100);
                        toast.show();
                    }
                    else{
                        Toast toast = Toast.makeText(getApplicationContext(),"操作成功",Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL,-50,100);
                        toast.show();
                        finish();
                    }
                }
            }
        };

        lv = (ListView) findViewById(R.id.listView2);
        ArrayAdapter adapter =
                new ArrayAdapter(
                        this,
                        android.R.layout.simple_list_item_multiple_choice,
                        SendMessage);
        lv.setAdapter(adapter);

        lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        for (int i = 0; i < Checked.size(); i++) {
            // Rows whose checked value contains "1" anywhere start checked, so "1" and "10" are
            // both ticked while "0" starts clear.
            if (Checked.get(i).toString().contains("1"))
                lv.setItemChecked(i, true); //显示
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        new IntentFilter().addAction(SCAN_ACTION);
    }
}
