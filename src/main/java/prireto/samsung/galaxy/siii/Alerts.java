/*
 * Shows a modal alert with the given title, the app icon and an HTML-formatted body whose links
 * can be tapped, plus an OK button that only closes it.
 */
package prireto.samsung.galaxy.siii;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

public class Alerts 
{

	public static void showAlert( String title, String body, Context ctx )
	{

		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(title);
		builder.setIcon(R.drawable.icon);

		TextView showText = new TextView(ctx);
		showText.setCompoundDrawablePadding(50);
		showText.setPadding(10,0,10,0);
		showText.setTextColor(ctx.getResources().getColor(R.color.white));
		
		Spannable span = new SpannableString( body );
		Linkify.addLinks( span, Linkify.WEB_URLS );

		// The body is parsed as HTML, so markup such as anchor tags renders as styled, clickable
		// text rather than as raw tags.
		showText.setText( Html.fromHtml( body ) );

		// Without LinkMovementMethod the link spans would render but would not respond to taps.
		showText.setMovementMethod(LinkMovementMethod.getInstance());   


		builder.setView(showText);

		// The listener is empty; pressing OK just lets the dialog close itself, as AlertDialog
		// buttons do by default.
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});

		AlertDialog ad = builder.create();
		ad.show();

	}

}
