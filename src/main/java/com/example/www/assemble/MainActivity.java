/*
 * Base screen extended by the menu and settings screens: it shows the server address saved in the
 * private file a.txt, reads such files through load, checks the NFC adapter, and formats byte
 * arrays as hex.
 */
package com.example.www.assemble;

import android.app.Activity;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class MainActivity extends Activity {
    protected NfcAdapter nfcAdapter;
    protected EditText carCodeEditText;
    protected ProgressBar progressBar;
    protected TextView urlText, urlShow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses call this first, so these lookups use R.layout.main before they set their own
        // layout.
        setContentView(R.layout.main);
        carCodeEditText = (EditText) findViewById(R.id.carCode);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        urlText = (TextView) findViewById(R.id.urlText);
        urlText.setText(load("a.txt"));
    }

    //判断是否支持NFC
    protected void checkNfc() {
        // No adapter finishes the screen; a disabled one only warns and the screen stays open.
        if (nfcAdapter == null) {
            Toast toast = Toast.makeText(getApplicationContext(), "设备不支持NFC", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, -50, 100);
            toast.show();
            finish();
        } else if (!nfcAdapter.isEnabled()) {
            Toast toast = Toast.makeText(getApplicationContext(), "请在系统设置中打开NFC", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, -50, 100);
            toast.show();
        }
    }

    //读取文档，没有时为空
    public String load(String name) {
        StringBuilder builder = new StringBuilder();
        try {
            // Lines are joined without separators; any IOException, such as a missing file,
            // returns what was read so far, often the empty string.
            BufferedReader reader = new BufferedReader(new InputStreamReader(openFileInput(name)));
            for (String s = reader.readLine(); s != null; s = reader.readLine()) {
                builder.append(s);
            }
            reader.close();
        } catch (IOException e) {
        }
        return builder.toString();
    }

    //卡号转为十六进制字符串
    public static String ByteArrayToHexString(byte[] inarray) {
        StringBuilder builder = new StringBuilder();
        for (byte b : inarray) {
            // %02X adds 256 to a negative Byte, so {0x04, (byte) 0xA1} gives 04A1.
            builder.append(String.format("%02X", b));
        }
        return builder.toString();
    }
}
