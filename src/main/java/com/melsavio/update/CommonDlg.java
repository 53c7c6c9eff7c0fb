/*
 * A Dialog subclass that only passes the context to Dialog's constructor.
 */
package com.melsavio.update;

import android.app.Dialog;
import android.content.Context;

public class CommonDlg extends Dialog {

    public CommonDlg(Context context) {
        super(context);
    }
}
