package com.ua.obvalin.rnet.listeners;

import com.google.protobuf.GeneratedMessage;

import retrofit2.Response;

/**
 * Receives the replies of the requests sent through AppUtils.sendRequestAsync. onResponse gets the
 * reply on the main thread, whatever its HTTP code; onRequestFailed is called when no reply came.
 */
public interface ResponseListener {

    <T extends GeneratedMessage> void onResponse(int requestCode, Response<T> response);

    <T extends GeneratedMessage> void onRequestFailed(int requestCode, int errorCode);
}
