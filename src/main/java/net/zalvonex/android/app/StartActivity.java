package net.zalvonex.android.app;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class StartActivity extends AppCompatActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		postInitialization();
	}

	/**
	 * Opens MainActivity with this start's extras (such as the query) and finishes, so Back from
	 * MainActivity does not return here.
	 */
	public void postInitialization() {
		startActivity(new Intent(this, MainActivity.class).putExtras(getIntent()));
		finish();
	}
}
