package com.telvono.app.vpn;

oneway interface ISingBoxWorkerEvents {
    void log(String message);
    void protectFailure(long attemptId);
    void serviceStop(int session);
}
