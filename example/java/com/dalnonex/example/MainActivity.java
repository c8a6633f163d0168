package com.dalnonex.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * The example app under test: one screen whose views the agent's native jobs act on. Woven with the
 * library's aspects, so a launch with a TouchTest URI starts a session.
 */
public class MainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		final EditText name = (EditText) findViewById(R.id.name);
		final TextView greeting = (TextView) findViewById(R.id.greeting);
		findViewById(R.id.greet).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				greeting.setText("Hello, " + name.getText());
			}
		});
	}
}
