/*
 * Callback through which a touched remap key item reports its array index.
 */
package com.zalvotor.ras1ution.custom;

public interface ReMapKeyResponse {
    void onReMapKeyResponse(int index);
}
