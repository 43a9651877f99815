/*
 * Receives a running count of recorded files, as reported by DigestUtil.getDirMD5.
 */
package com.caldevel.updata.listeners;

public interface FileCountListener {

     void onFileCount(int count);
}
