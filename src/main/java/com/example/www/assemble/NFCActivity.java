/*
 * Reads an NFC tag's ID and uses it to log in. The ID is sent as hex to the URL held in urlText,
 * and a recognised reply opens OperationOption. onCreate gets the default NFC adapter and prepares
 * a PendingIntent aimed at this activity, onResume processes the current intent when an adapter
 * exists, and onPause disables foreground dispatch. processIntent hands the network call to a
 * worker thread, which shows its result as a toast and finishes the activity. nfcAdapter, urlText,
 * progressBar and the hex helper are not declared here and come from MainActivity.
 */
package com.example.www.assemble;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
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

public class NFCActivity extends MainActivity {

    HttpClient client;
    protected PendingIntent pendingIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // The PendingIntent targets this same class with FLAG_ACTIVITY_SINGLE_TOP, so an instance
        // already on top is reused rather than stacked.
        pendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
//判断是否支持NFC
        checkNfc();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without an adapter no tag can arrive, so the intent is only examined when one exists; it
        // is examined again on every resume.
        if (nfcAdapter != null)
            processIntent(getIntent());
    }


    @Override
    protected void onPause() {
        super.onPause();
        if (nfcAdapter != null)
            nfcAdapter.disableForegroundDispatch(this);
    }

    /**
     * 处理NFC Intent ,获取 ID
     *
     * @param intent
     */
    private void processIntent(Intent intent) {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        // 检查 intent 是否和 NFC 有关
        final String action = intent.getAction();

        // NDEF_DISCOVERED intents are deliberately passed over; tag or tech intents, or any other
        // intent carrying EXTRA_TAG, continue below.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            // NDEF intents are not handled here
        } else {
            if (tag != null) {// 检查是否有 Tag
                String[] techList = tag.getTechList();
                StringBuffer techBuffer = new StringBuffer();
                for (int i = 0; i < techList.length; i++) {
                    techBuffer.append(techList[i]);
                    techBuffer.append(";\n");
                }
                byte[] id = tag.getId();
                // The car-code field is hidden and the progress bar shown while the request runs;
                // every outcome of the worker finishes this activity.
                carCodeEditText.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            client = new DefaultHttpClient();
                            List<NameValuePair> params = new ArrayList<NameValuePair>();
                            // The tag ID bytes are sent in hex form under the field name id.
                            params.add(new BasicNameValuePair("id", ByteArrayToHexString(id)));
                            HttpPost httppost = new HttpPost(urlText.getText().toString());
                            httppost.setEntity(new UrlEncodedFormEntity(params));
                            HttpResponse response = client.execute(httppost);
                            String result = EntityUtils.toString(response.getEntity());
                            // Only the five characters at indices 2 to 6 are checked, so Error
                            // counts only when it starts at the third character, as in a reply
                            // beginning {"Error; a reply shorter than seven characters throws and
                            // lands in the catch below.
                            if (result.substring(2, 7).contains("Error")) {
                                // As on the login screen, Looper.prepare lets this worker thread
                                // show a Toast and Looper.loop keeps it running so the toast can
                                // be displayed.
                                Looper.prepare();
                                Toast toast = Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, -50, 100);
                                toast.show();
                                finish();
                                Looper.loop();
                            } else {
                                Looper.prepare();
                                Toast toast = Toast.makeText(getApplicationContext(), "登录成功", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, -50, 100);
                                toast.show();
                                Intent intent = new Intent(NFCActivity.this, OperationOption.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                Bundle bundle = new Bundle();
                                // Unlike the password login, only the reply is passed on; no card
                                // number is added.
                                bundle.putString("result", result);
                                intent.putExtras(bundle);
                                startActivity(intent);
                                finish();
                                Looper.loop();
                            }
                        } catch (Exception e) {
                            // Failures, including the short-reply case above, go back to the main
                            // thread through runOnUiThread to show an error toast and close the
                            // activity.
                            e.printStackTrace();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast toast = Toast.makeText(getApplicationContext(), "登录错误", Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, -50, 100);
                                    toast.show();
                                    finish();
                                }
                            });
                        }
                    }
                }).start();
            }
        }
    }
}
