/*
 * Upload progress callback that receives the bytes sent so far and the total.
 */
package com.quarador.mobile.loaddata.newloaddata;

public interface OnuploadFileLishtener {
    void onUpload(long current, long total);
}
