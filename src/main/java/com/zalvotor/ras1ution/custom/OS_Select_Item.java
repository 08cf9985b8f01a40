/*
 * Describes one grid entry. Its bitmaps are decoded from resources once, in the constructor,
 * instead of on each bind.
 */
package com.zalvotor.ras1ution.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

//custom grid view 使用
public class OS_Select_Item {
    int tagIndex;
    int backgrounfPngID;
    int modePngID;
    int infoPngID;
    String nameLabel;
    boolean bShowInfoPng = false;
    Bitmap backgroundImage = null;
    Bitmap modeImage = null;
    Bitmap infoImage = null;

    public OS_Select_Item(Context mcontext, String tempnameLabel, int temptagIndex, int tempbackgrounfPngID, int tempmodePngID, int tempinfoPngID, boolean tempbShowInfoPng)
    {
        nameLabel = tempnameLabel;
        tagIndex = temptagIndex;
        bShowInfoPng = tempbShowInfoPng;
        backgroundImage = BitmapFactory.decodeResource(mcontext.getResources(), tempbackgrounfPngID);
        modeImage = BitmapFactory.decodeResource(mcontext.getResources(), tempmodePngID);
        // The info bitmap is decoded only when it will be shown. Otherwise getInfoImage returns
        // null.
        if(bShowInfoPng)
        {
            infoImage = BitmapFactory.decodeResource(mcontext.getResources(), tempinfoPngID);
        }
    }
    public String getNameLabel(){
        return nameLabel;
    }
    public int getTAG(){
        return tagIndex;
    }

    public boolean isShowInfo(){return bShowInfoPng;}
    public Bitmap getBackgroundImage(){return backgroundImage;}
    public Bitmap getModeImage(){return modeImage;}
    public Bitmap getInfoImage(){return infoImage;}
}
