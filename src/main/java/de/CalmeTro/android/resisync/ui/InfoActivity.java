/*
 * Shows an info screen whose text is an HTML string resource filled with the installed app's
 * version; the action bar's home button closes the screen.
 */
package de.CalmeTro.android.resisync.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import de.CalmeTro.android.resisync.R;

import java.text.MessageFormat;

public final class InfoActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info);

		TextView versionInfo = findViewById(R.id.info_text);
		Resources res = getResources();

		String msgTemplate = res.getString(R.string.txt_template_info);
		MessageFormat mf = new MessageFormat(msgTemplate);
		String version;
		try {
			PackageInfo pi = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
			// Formats as versionName(versionCode) with no space; if the package lookup fails, a
			// fixed version string resource is used instead.
			version = pi.versionName + "(" + pi.versionCode + ")";
		} catch (PackageManager.NameNotFoundException e) {
			version = res.getString(R.string.app_version);
		}

		// The version fills the template's first argument and the result is parsed as HTML, so
		// markup in the string resource is rendered.
		versionInfo.setText(Html.fromHtml(mf.format(new String[]{version})));

		ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			// Finishing returns to the previous screen; the item is still passed on to super,
			// whose result is returned.
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
