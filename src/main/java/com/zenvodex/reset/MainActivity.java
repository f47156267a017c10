/*
 * Shows the device's system properties as a list read line by line from files/1.txt, optionally
 * filtered by a search key, and lets the user change one through Magisk's resetprop. onCreate and
 * the search handler o both call loadProperties, which fills the list from the file and then calls
 * dumpProperties to refresh that file for the next load. Tapping a row asks for a new value, runs
 * resetprop as root, and dumps again on success.
 */
package com.zenvodex.reset;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class MainActivity extends ListActivity {
	ListView listView;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Both handled items fall through to super, so the method returns the superclass result
		// rather than true.
		switch (id){
			case R.id.reboot:
				// An IOException, such as magisk being absent, is swallowed, so the menu item then
				// does nothing visible.
				try {
					Runtime.getRuntime().exec("magisk su -c setprop ctl.restart netd;"+
							"magisk su -c setprop ctl.restart surfaceflinger;"+
							"magisk su -c setprop ctl.restart zygote;"+
							"magisk su -c setprop ctl.restart zygote_secondary");
				} catch (IOException ignored) {}
				break;
			case R.id.help:
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setMessage("\n"+"本工具需要Magisk授权的root权限！系统自带授权、SuperSU授权、Kingroot授权...都不管用哦！\n\n使用方法：\n1.点击查找属性\n2.点击某个属性并修改\n3.少数属性会立即生效，大部分属性需要热重启后生效\n\n所有修改都会在重启后还原。放心大胆的改吧！！");
				builder.show();
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m);
		// On a first start with no dump file yet, loadProperties takes its prompt branch instead
		// of building the list.
		File file = new File(getFilesDir().toString()+"/1.txt");
		loadProperties(file,"");
	}

	public void loadProperties(File file, String key){
		// Without the file there is nothing to show, so this branch only changes the title and
		// button text; the dumpProperties call at the end still runs.
		if (!file.exists()) {
			Toast.makeText(getApplicationContext(), "正在向Magisk申请root权限", Toast.LENGTH_SHORT).show();
			setTitle("正在申请root权限...");
			Button button= findViewById(R.id.b1);
			button.setText("点我更新属性列表");
		}else {
			listView = getListView();
			List<Map<String, String>> data = new ArrayList<>();
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new FileReader(file));
			} catch (FileNotFoundException ignored) {
			}
			String line = "";

			// An empty key keeps every line; otherwise only lines containing the key as a
			// case-sensitive substring are kept.
			if (key.length() < 1) {
				while (true) {
					try {
						if ((line = reader.readLine()) == null)
							break;
					} catch (IOException ignored) {
					}
					// Each line becomes one map under "prop", the key that the adapter binds to
					// the R.id.prop view.
					Map<String, String> item = new HashMap<>();
					item.put("prop", line);
					data.add(item);
				}
			} else {
				while (true) {
					try {
						if ((line = reader.readLine()) == null)
							break;
					} catch (IOException ignored) {
					}
					if (line.contains(key)) {
						Map<String, String> item = new HashMap<>();
						item.put("prop", line);
						data.add(item);
					}
				}
			}

			// 结束后关闭流
			try {
				reader.close();
			} catch (IOException ignored) {
			}

			SimpleAdapter simpleAdapter = new SimpleAdapter(this, data, R.layout.r,
					new String[]{"prop"}, new int[]{R.id.prop});
			listView.setAdapter(simpleAdapter);

			//设置监听事件
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					TextView text = view.findViewById(R.id.prop);
					// With brackets stripped, a line such as "ro.debuggable: 0" splits into
					// "ro.debuggable" and " 0".
					Pattern p = Pattern.compile(":");
					// parts[0] is the text before the first colon, used as the property name.
					final String[] parts = p.split(text.getText().toString());
					final EditText editText = new EditText(MainActivity.this);
					new AlertDialog.Builder(MainActivity.this).setTitle("将 " + parts[0] + " 的值改为：").setView(editText).setNeutralButton("返回", null).setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							// Empty input is ignored, so the dialog closes with no change.
							if (editText.getText().toString().length()>0) {
								try {
									// The array form passes the whole resetprop command as one
									// argument to -c, so the name and value must be quoted for the
									// shell that parses it. Waits for it, so the dump holds the new
									// value, and tells of success only when it exits with 0.
									if (Runtime.getRuntime().exec(new String[]{"magisk", "su", "-c",
											"resetprop " + shellQuote(parts[0]) + " " + shellQuote(editText.getText().toString())}).waitFor() == 0) {
										// The shown list is not rebuilt here; the new value
										// appears after the next load reads the fresh dump.
										dumpProperties();
										Toast.makeText(getApplicationContext(),parts[0]+"的值已被设定为"+editText.getText().toString(),Toast.LENGTH_SHORT).show();
									}
								} catch (IOException | InterruptedException ignored) {}
							}}}).show();
				}});
		}
		// The list is built before this call, so it always shows the previous dump.
		dumpProperties();
	}

	private static String shellQuote(String s) {
		// Each embedded quote closes the quoted run, adds an escaped quote and reopens, so "it's"
		// becomes 'it'\''s'.
		return "'" + s.replace("'", "'\\''") + "'";
	}

	public void dumpProperties(){
		try {
			// The command text strips square brackets with busybox awk and names files/1.txt, the
			// file loadProperties reads, as its output.
			Runtime.getRuntime().exec("magisk su -c resetprop|"+"./data/adb/magisk/busybox awk '{ gsub(/\\[|\\]/,\"\"); print $0 }' > "+getFilesDir().toString()+"/1.txt");
		} catch (IOException ignored) {}
	}

	// Click handler referenced by name from the layout
	public void o(View v) {
		// This reloads the same dump with the typed text as the filter, so an empty field lists
		// every property.
		EditText edittext = findViewById(R.id.T);
		String key=edittext.getText().toString();
		File file = new File(getFilesDir().toString()+"/1.txt");
		loadProperties(file,key);
	}
}
