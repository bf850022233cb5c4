package com.telvono.app.vpn;

import android.os.ParcelFileDescriptor;
import com.telvono.app.vpn.IXrayWorkerEvents;

interface IXrayWorker {
    int processId();
    void start(in ParcelFileDescriptor tun, String profileUri, boolean bypassRussianServices, long attemptId, IXrayWorkerEvents events);
    long[] statistics();
    void stop();
}
