/*
 * Wires the two buttons of the login form; only the login path uses the password field.
 */
package com.valnorix.wisehome;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.valnorix.wisehome.util.AccountSaveToLocal;

/**
 * The launcher: logging in saves the account that MainActivity reads; a simple visit passes the
 * typed host and port as demo extras and saves nothing.
 */
public class LoginActivity extends Activity {
	private EditText etEmailaddress, etPort, etPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		etEmailaddress = (EditText) findViewById(R.id.etEmailaddress);
		etPort = (EditText) findViewById(R.id.etPort);
		etPassword = (EditText) findViewById(R.id.etPassword);
		findViewById(R.id.buttonLogin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saves the values in the order address, password, port, which is the order the
				// login test expects back from getAccount.
				AccountSaveToLocal.saveAccount(LoginActivity.this,
						etEmailaddress.getText().toString(),
						etPassword.getText().toString(), etPort.getText().toString());
				startActivity(new Intent(LoginActivity.this, MainActivity.class));
			}
		});
		findViewById(R.id.simplyvisit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The fields are read at click time; the port goes out as raw text and the
				// password is not passed.
				startActivity(new Intent(LoginActivity.this, MainActivity.class)
						.putExtra("demo", true)
						.putExtra("host", etEmailaddress.getText().toString())
						.putExtra("port", etPort.getText().toString()));
			}
		});
	}
}
