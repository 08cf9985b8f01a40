/*
 * Callbacks for a list item being moved or swiped away.
 */
package com.zalvotor.ras1ution.custom;

public interface Config_Button_ItemTouchHelperAdapter {

    //使用者移動時呼叫
    void onItemMove(int fromPosition, int toPosition);

    //使用者滑動時呼叫
    void onItemDissmiss(int position);
}
