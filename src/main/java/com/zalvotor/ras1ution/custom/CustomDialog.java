/*
 * Dialog that uses the custom_dialog style and shows the layout passed in.
 */
package com.zalvotor.ras1ution.custom;

import android.app.Dialog;
import android.content.Context;

import com.zalvotor.ras1ution.R;

public class CustomDialog extends Dialog
{

    public CustomDialog(Context context, int layout)
    {
        super(context, R.style.custom_dialog);

        setContentView(layout);
    }

}
