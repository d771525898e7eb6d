// Stand-in for the EaseMob chat SDK's callback interface: the three calls an asynchronous chat
// operation (login, logout) ends with.
package com.easemob;

public interface EMCallBack {

    void onSuccess();

    void onError(int code, String message);

    void onProgress(int progress, String status);
}
