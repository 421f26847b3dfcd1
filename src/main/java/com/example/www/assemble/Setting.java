/*
 * Settings screen: it fills two fields from a.txt and b.txt, and its save button writes both back,
 * then starts Login and closes.
 */
package com.example.www.assemble;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.FileOutputStream;
import java.io.IOException;

public class Setting extends MainActivity {
    protected EditText urlEdit, moshiEdit;
    protected Button savebutton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);
        urlEdit = (EditText) findViewById(R.id.setUrl);
        urlEdit.setText(load("a.txt"));
        moshiEdit = (EditText) findViewById(R.id.setMoshi);
        moshiEdit.setText(load("b.txt"));

        savebutton = (Button) findViewById(R.id.save);
        savebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both files are written before Login starts, so Login reads the new values; a
                // failed write is only logged.
                save("a.txt", urlEdit.getText().toString());
                save("b.txt", moshiEdit.getText().toString());
                Intent intent = new Intent(Setting.this, Login.class);
                startActivity(intent);
                finish();
            }
        });
    }

    //数据写入文档
    private void save(String name, String text) {
        try {
            // MODE_PRIVATE replaces the file's contents instead of appending; getBytes uses the
            // default charset, the same one load reads with, so text such as 装配 comes back
            // unchanged.
            FileOutputStream out = openFileOutput(name, MODE_PRIVATE);
            out.write(text.getBytes());
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
