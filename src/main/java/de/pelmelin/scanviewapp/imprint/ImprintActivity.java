/*
 * Shows a fixed imprint and third-party license notice as HTML in one text view, reached from the
 * navigation drawer. The layout and drawer are set up first. The text is filled only afterwards,
 * and not at all when sign-on is enabled and the user is not logged in, so such a user sees the
 * screen with an empty text view.
 */
package de.pelmelin.scanviewapp.imprint;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import de.pelmelin.scanviewapp.R;
import de.pelmelin.scanviewapp.ScanviewBaseActivity;
import de.pelmelin.scanviewapp.content.DrawerAdapter;
import de.pelmelin.scanviewapp.helpers.ScanviewCaller;

public class ImprintActivity extends ScanviewBaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_imprint);

		initializeNavigationDrawer();
		// Marks drawer entry 7 as the current screen.
		setCurrentPosInMenu(DrawerAdapter.IMPRINT);

		ScanviewCaller caller = new ScanviewCaller();
		// Returning here keeps the layout and drawer usable but leaves the text view unfilled.
		if (caller.isSignOnOptionEnabled(this) && !caller.isLoggedIn(this)) {
			return;
		}

		TextView tvImprint = findViewById(R.id.tv_imprint);
		// String.format fills the three %s placeholders in order with the localized headings
		// imprint_app_provider, imprint_leader and imprint_license. Html.fromHtml then renders the
		// markup, so the br tags produce the line breaks and the embedded newline characters count
		// only as whitespace.
		tvImprint.setText(
			Html.fromHtml(
				String.format(
					"<p><strong>%s:</strong><br /><br />" +
					"Example Solutions GmbH<br />" +
					"Musterstr. 1<br />" +
					"D-00000 Musterstadt<br /><br />" +
					"Tel.: +49 000 0000000<br />" +
					"Fax: +49 000 0000001<br />" +
					"Mail: info@company.example<br /><br />" +
					"%s:<br />" +
					"Max Mustermann, Erika Musterfrau, John Doe, Jane Roe, Alex Sample<br /><br />" +
					"Amtsgericht Musterstadt, HRB 00000<br /><br />" +
					"Umsatzsteuer-Identifikationsnummer: DE000000000" +
					"<br /><br /><br /><br />" +
					"<strong>%s:</strong>" +
					"</p>" +
					"<p>" +
					"zxing<br />" +
					"Apache License<br />" +
					"Version 2.0, January 2004<br />" +
					"http://www.apache.org/licenses/" +
					"</p>" +
					"\n<p>---</p>\n" +
					"<p>" +
					"android-minimal<br />" +
					"Apache License<br />" +
					"Version 2.0, January 2004<br />" +
					"http://www.apache.org/licenses/" +
					"</p>" +
					"\n<p>---</p>\n" +
					"<p>" +
					"android-segmented-control<br />" +
					"MIT License<br />" +
					"Copyright (c) 2014 Jane Doe" +
					"</p>" +
					"\n<p>---</p>\n" +
					"<p>" +
					"AndroidTreeView<br />" +
					"Apache License<br />" +
					"Version 2.0, January 2004<br />" +
					"http://www.apache.org/licenses/" +
					"</p>" +
					"\n<p>---</p>\n" +
					"",
					getString(R.string.imprint_app_provider),
					getString(R.string.imprint_leader),
					getString(R.string.imprint_license)
				)
			)
		);
	}
}
