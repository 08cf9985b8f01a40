/*
 * Declares a callback that receives a single int index on a touch response.
 */
package com.zalvotor.ras1ution.custom;

public interface ResponseOnTouch {
    void onTouchResponse(int index);
}
