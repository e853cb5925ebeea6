/*
 * Stand-in for the TV platform's wait label (android.tclwidget.TCLDLabel), which ships only with
 * the device's firmware: a plain cancelable dialog that shows a short wait text.
 */
package android.tclwidget;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

public class TCLDLabel extends Dialog {

	private TCLDLabel(Context context) {
		super(context);
		TextView text = new TextView(context);
		text.setText("Loading…");
		text.setPadding(32, 32, 32, 32);
		setContentView(text);
		setCancelable(true);
	}

	public static TCLDLabel makeTCLDLabel(Context context) {
		return new TCLDLabel(context);
	}
}
