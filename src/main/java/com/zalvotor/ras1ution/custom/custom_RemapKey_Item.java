/*
 * Wraps one ImageView as a remap key. The constructor stores the key, remap and array indices and
 * attaches a touch listener to the view. Each finger-down passes the stored array index to the
 * registered ReMapKeyResponse, if one is set, while the other handled touch actions are only
 * logged. The SetKeyImage methods switch the view between four circle drawables to show the key's
 * state.
 */
package com.zalvotor.ras1ution.custom;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.zalvotor.ras1ution.R;

public class custom_RemapKey_Item {
    public ImageView keyImageView     = null;
    public int       iKeyIndex        = 0;
    public int       iReMapIndex      = 0;
    public   int iArrayIndex    = -1;  //按下時回傳給listener的索引
    private ReMapKeyResponse reMapKeyResponse = null;



    public custom_RemapKey_Item(ImageView inImageView  , int iKIndex , int iRIndex ,int iAIndex , ReMapKeyResponse listener)
    {
        this.keyImageView = inImageView;
        // The view must be non-null here, because the listener is attached before any check; the
        // null checks in the SetKeyImage methods do not cover this call.
        this.keyImageView.setOnTouchListener(image_Listener);
        this.iKeyIndex = iKIndex;
        this.iReMapIndex = iRIndex;
        this.iArrayIndex = iAIndex;
        // The listener may be null, in which case a touch on the key only logs.
        setOnRemoveListener(listener);
    }

   public void  setOnRemoveListener(ReMapKeyResponse listener )  //設定給image_listener用的回呼
    {
            this.reMapKeyResponse = listener;


    }




    View.OnTouchListener image_Listener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Masking with 0xFF keeps only the action code and drops the pointer index bits, so a
            // second finger's press arrives as ACTION_POINTER_DOWN and matches no case.
            switch (event.getAction()& 0xFF) {
                case MotionEvent.ACTION_DOWN:
                    Log.d("ACTION_DOWN","ACTION_DOWN");
                    if(reMapKeyResponse!=null)
                    {
                       reMapKeyResponse.onReMapKeyResponse(iArrayIndex);
                    }

                    break;

                case MotionEvent.ACTION_OUTSIDE:
                    Log.d("ACTION_OUTSIDE","ACTION_OUTSIDE");
                    break;

                case MotionEvent.ACTION_UP:
                    Log.d("ACTION_UP","ACTION_UP");
                    break;

                case MotionEvent.ACTION_CANCEL:
                    Log.d("ACTION_CANCEL","ACTION_CANCEL");
                    break;
            }
            // Returning true for every action consumes the whole gesture, so the view's own touch
            // handling, including click handling, does not run.
            return true;
        }
    };

    public void SetKeyImage_on()
    {
        if(keyImageView != null)
            keyImageView.setImageResource(R.drawable.icon_circle_on);
    }
    public void SetKeyImage_off()
    {
        if(keyImageView != null)
            keyImageView.setImageResource(R.drawable.icon_circle_off);
    }

    public void SetKeyImage_set()
    {
        if(keyImageView != null)
            keyImageView.setImageResource(R.drawable.icon_circle_set);
    }

    public void SetKeyImage_test()
    {
        if(keyImageView != null)
            keyImageView.setImageResource(R.drawable.icon_circle_test);
    }


}
