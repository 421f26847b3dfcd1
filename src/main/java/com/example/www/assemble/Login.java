/*
 * Implements a login screen that posts a staff number and password to a URL loaded from a local
 * text file. On a recognised reply it opens OperationOption with the server's response. onCreate
 * fills the URL and mode views from load(), wires the settings button, and sets up myHandler,
 * which restores the form and optionally shows a toast when it receives message 0x123. The login
 * button hides the form, shows a progress bar and starts a worker thread that sends the request
 * and classifies the reply text. The worker shows toasts itself on its own looper and reports back
 * to the main thread through myHandler.
 */
package com.example.www.assemble;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class Login extends MainActivity {
    public TextView loginID, loginPass;
    public Button LoginButton;
    public String StuffNum, password;
    HttpClient client;
    public Handler myHandler;
    private ProgressBar bar;
    private LinearLayout layout;
    protected TextView urlText, MoshiText;
    private Object jsonObject;
    protected Button setbutton;
    private ImageView image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //去掉标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // requestWindowFeature, called just above, has to come before setContentView; the window
        // rejects feature requests once content has been added.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        //数据读取自文档
        urlText = (TextView) findViewById(R.id.Url);
        // The login URL is the text load returns for a.txt and the mode text comes from b.txt; the
        // worker thread later reads the URL back from urlText.
        urlText.setText(load("a.txt"));
        MoshiText = (TextView) findViewById(R.id.moshi);
        MoshiText.setText(load("b.txt"));
        //地址前缀显示
        urlShow = (TextView) findViewById(R.id.Url2);
        // Only the part of that same string before its first lowercase a is shown as a prefix; if
        // the string has no a, the whole string is shown.
        urlShow.setText(load("a.txt").split("a")[0]);

        setbutton = (Button) findViewById(R.id.setting);
        setbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Login.this, Setting.class);
                Bundle bundle = new Bundle();
                intent.putExtras(bundle);
                startActivity(intent);
                // This screen finishes so that it is not left underneath Setting in the back
                // stack.
                finish();
            }
        });

        loginID = (EditText) findViewById(R.id.login_edtId);
        loginPass = (EditText) findViewById(R.id.login_edtPwd);
        LoginButton = (Button) findViewById(R.id.login_btnLogin);

        // Runs on the main thread and touches bar and layout, which are only looked up in the
        // login click handler; messages are sent only after that click, so both are set by then.
        myHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0x123) {
                    loginPass.setText("");
                    bar.setVisibility(View.GONE);
                    layout.setVisibility(View.VISIBLE);
                    // A null obj, as sent after a successful login, restores the form silently;
                    // the exception path supplies a text to show.
                    if (msg.obj != null) {
                        Toast toast = Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, -50, 100);
                        toast.show();
                    }
                }
            }
        };

        LoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layout = (LinearLayout) findViewById(R.id.login_linearLayout);
                layout.setVisibility(View.INVISIBLE);
                bar = (ProgressBar) findViewById(R.id.bar);
                bar.setVisibility(View.VISIBLE);
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日   HH:mm:ss");
                Date curDate = new Date(System.currentTimeMillis());//获取当前时间
                String str = formatter.format(curDate);
                // Credentials are read here on the main thread and stored in fields, so the worker
                // uses the values entered at the moment of the click.
                StuffNum = loginID.getText().toString();
                password = loginPass.getText().toString();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            client = new DefaultHttpClient();
                            List<NameValuePair> params = new ArrayList<NameValuePair>();
                            params.add(new BasicNameValuePair("uid", StuffNum));
                            params.add(new BasicNameValuePair("pwd", password));

                            HttpPost httppost = new HttpPost(urlText.getText().toString());
                            httppost.setEntity(new UrlEncodedFormEntity(params));
                            HttpResponse response = client.execute(httppost);
                            final String result = EntityUtils.toString(response.getEntity());

                            // Order matters: any reply containing Error is treated as a failure,
                            // even if it also contains the success keys.
                            if (result.contains("Error")) {
                                // Looper.prepare lets this worker thread create and show a Toast;
                                // Looper.loop then blocks, processing the thread's queue so the
                                // toast can be displayed.
                                Looper.prepare();
                                Toast toast = Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, -50, 100);
                                toast.show();
                                // The screen finishes and restarts from its own intent with
                                // FLAG_ACTIVITY_SINGLE_TOP, which gives the user a fresh form.
                                finish();
                                Intent intent = getIntent();
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(intent);
                                Looper.loop();
                            } else if (result.contains("menu_name") && (result.contains("url") && (result.contains("remark") && result.contains("fun")))) {
                                Looper.prepare();
                                Toast toast = Toast.makeText(getApplicationContext(), "登录成功", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, -50, 100);
                                toast.show();
                                Intent intent = new Intent(Login.this, OperationOption.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                Bundle bundle = new Bundle();
                                bundle.putString("result", result);
                                bundle.putString("CardNum", StuffNum);
                                intent.putExtras(bundle);
                                startActivity(intent);

                                Message msg = new Message();
                                msg.what = 0x123;
                                // Message 0x123 with no obj makes the handler clear the password,
                                // hide the bar and show the form again, so the screen is usable if
                                // the user comes back to it.
                                myHandler.sendMessage(msg);
                                Looper.loop();
                            } else {
                                // Any other reply, such as an empty body or text missing one of
                                // the four keys, gets the generic login-error toast and the same
                                // restart as the Error branch.
                                Looper.prepare();
                                Toast toast = Toast.makeText(getApplicationContext(), "登录错误", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, -50, 100);
                                toast.show();
                                finish();
                                Intent intent = getIntent();
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(intent);
                                Looper.loop();
                            }
                        } catch (Exception e) {
                            // Exceptions from the request or from reading the body go through
                            // myHandler instead, which restores the form and shows the error text
                            // on the main thread.
                            e.printStackTrace();
                            Message msg = new Message();
                            msg.what = 0x123;
                            msg.obj = "登录错误";
                            myHandler.sendMessage(msg);
                        }
                    }

                    private void renew() {
                        loginPass.setText("");
                    }
                }).start();
            }
        });
    }
}
