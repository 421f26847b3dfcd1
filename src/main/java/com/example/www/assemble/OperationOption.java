/*
 * Menu screen: it parses the JSON array passed in the result extra into parallel lists of names,
 * URLs, remarks and function codes, lists the names, and on a tap opens a screen chosen by the
 * entry's code. Codes 1 to 4 start Scan, Scan2 or Scan3 with the entry's URL as location and the
 * staff name and card number passed along. Code 5 posts to the server on a worker thread and
 * reopens this menu with the reply as its new result. It extends MainActivity to reuse load, which
 * reads the server address from a.txt.
 */
package com.example.www.assemble;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OperationOption extends MainActivity {
    /**
     * Raw lists filled in step from each JSON item, so one position in the list view selects the
     * same entry in all four; values are read back with toString.
     */
    ArrayList Name = new ArrayList();
    ArrayList Url = new ArrayList();
    ArrayList Remark = new ArrayList();
    ArrayList Fun = new ArrayList();
    public ListView lv;
    /**
     * Replaced by a new client on each code-5 request, from the worker thread.
     */
    HttpClient client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.oo2_layout);
        // Expects the starting intent to carry extras; only result, StaffName and CardNum are used
        // below.
        Bundle bundle = getIntent().getExtras();
        String result = bundle.getString("result");
        String wfun = bundle.getString("fun");
        String wname = bundle.getString("name");
        String wlocation = bundle.getString("location");
        String wremark = bundle.getString("remark");
        String StaffName = bundle.getString("StaffName");
        String CardNum = bundle.getString("CardNum");

        try {
            // Each item needs menu_name, url, remark and fun; on a JSONException the items read
            // before the failing one stay in the lists and the error is only printed, so the menu
            // may show a partial or empty list.
            JSONArray mJSONArray = new JSONArray(result);
            for (int i = 0; i < mJSONArray.length(); i++) {
                JSONObject jsonItem = mJSONArray.getJSONObject(i);
                Name.add(jsonItem.getString("menu_name"));
                Url.add(jsonItem.getString("url"));
                Remark.add(jsonItem.getString("remark"));
                Fun.add(jsonItem.getString("fun"));

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TextView nametext = (TextView) findViewById(R.id.nametext);
        TextView cardnum = (TextView) findViewById(R.id.numtext);
        nametext.setText("当前操作人员：" + StaffName);
        cardnum.setText("工号：" + CardNum);
        lv = (ListView) findViewById(R.id.listView);
        // The adapter shows Name in order; the lists are not changed after this.
        ArrayAdapter adapter =
                new ArrayAdapter(
                        this,
                        R.layout.item,
                        Name);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped row's value from the adapter, which equals Name at that position.
                String Show_name = (String) lv.getItemAtPosition(position);
                // Codes are compared as strings; codes 1 and 3 both open Scan and differ only in
                // the fun extra, and a code matching none of the five branches does nothing.
                if (Fun.get(position).toString().equals("1")) {
                    Intent intent = new Intent(OperationOption.this, Scan.class);
                    String Show_location = Url.get(position).toString();
                    String Show_remark = Remark.get(position).toString();
                    Bundle bundle = new Bundle();
                    bundle.putString("fun", "1");
                    bundle.putString("name", Show_name);
                    bundle.putString("location", Show_location);
                    bundle.putString("remark", Show_remark);
                    bundle.putString("StaffName", StaffName);
                    bundle.putString("CardNum", CardNum);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }

                if (Fun.get(position).toString().equals("2")) {
                    // Code 2 opens Scan2 without a fun extra.
                    Intent intent = new Intent(OperationOption.this, Scan2.class);
                    String Show_location = Url.get(position).toString();
                    String Show_remark = Remark.get(position).toString();
                    Bundle bundle = new Bundle();
                    bundle.putString("name", Show_name);
                    bundle.putString("location", Show_location);
                    bundle.putString("remark", Show_remark);
                    bundle.putString("StaffName", StaffName);
                    bundle.putString("CardNum", CardNum);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                if (Fun.get(position).toString().equals("3")) {
                    Intent intent = new Intent(OperationOption.this, Scan.class);
                    String Show_location = Url.get(position).toString();
                    String Show_remark = Remark.get(position).toString();
                    Bundle bundle = new Bundle();
                    bundle.putString("fun", "3");
                    bundle.putString("name", Show_name);
                    bundle.putString("location", Show_location);
                    bundle.putString("remark", Show_remark);
                    bundle.putString("StaffName", StaffName);
                    bundle.putString("CardNum", CardNum);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                // Code 4 opens Scan3 but passes fun 3, the same value as code 3.
                if (Fun.get(position).toString().equals("4")) {
                    Intent intent = new Intent(OperationOption.this, Scan3.class);
                    String Show_location = Url.get(position).toString();
                    String Show_remark = Remark.get(position).toString();
                    Bundle bundle = new Bundle();
                    bundle.putString("fun", "3");
                    bundle.putString("name", Show_name);
                    bundle.putString("location", Show_location);
                    bundle.putString("remark", Show_remark);
                    bundle.putString("StaffName", StaffName);
                    bundle.putString("CardNum", CardNum);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                if (Fun.get(position).toString().equals("5")) {
                    // Final copies so the worker thread's runnable can read them.
                    final String Show_location = Url.get(position).toString();
                    final String Show_remark = Remark.get(position).toString();
                    // Network I/O is kept off the main thread, where recent Android versions
                    // refuse it.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                client = new DefaultHttpClient();
                                List<NameValuePair> params = new ArrayList<NameValuePair>();
                                // The form sends only id=fun5; the tapped entry's own URL is not
                                // used for this request.
                                params.add(new BasicNameValuePair("id", "fun5"));


                                HttpPost httppost = new HttpPost(load("a.txt").split("a")[0] + "check_ok_2.php");
                                httppost.setEntity(new UrlEncodedFormEntity(params));
                                HttpResponse response = client.execute(httppost);


                                String result = EntityUtils.toString(response.getEntity());
                                // An error reply is recognised by characters 2 to 6: in
                                // {"Error":"..."} they spell Error. A reply shorter than 7
                                // characters throws here and falls to the catch, which shows the
                                // failure toast.
                                if (result.substring(2, 7).contains("Error")) {
                                    // A Toast needs a Looper on the calling thread, so this worker
                                    // prepares one; Looper.loop then runs that queue and blocks
                                    // the thread, after finish has asked the menu to close.
                                    Looper.prepare();
                                    Toast toast = Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, -50, 100);
                                    toast.show();
                                    finish();
                                    Looper.loop();
                                } else {
                                    // A fresh menu is opened with the reply as its result, so a
                                    // successful reply must be a JSON array in the same format;
                                    // this menu is left open beneath it.
                                    Intent intent = new Intent(OperationOption.this, OperationOption.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("name", Show_name);
                                    bundle.putString("location", Show_location);
                                    bundle.putString("remark", Show_remark);
                                    bundle.putString("StaffName", StaffName);
                                    bundle.putString("CardNum", CardNum);
                                    bundle.putString("result", result);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Any failure, whether network, HTTP or the substring above, is
                                // shown on the UI thread, which already has a Looper.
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
            }
        });
    }

    public void onClick(View v) {
        // Only the view with id close finishes the screen; clicks from other views are ignored.
        if (v.getId() == R.id.close) {
            this.finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
