package com.telvono.app.vpn;

import com.telvono.app.vpn.ISingBoxPlatform;
import com.telvono.app.vpn.ISingBoxWorkerEvents;

interface ISingBoxWorker {
    int processId();
    void start(int session, String configJson, ISingBoxPlatform platform, ISingBoxWorkerEvents events, long attemptId, in String[] excludedPackages);
    long[] statistics();
    void stop();
}
