package com.telvono.app.vpn;

interface IXrayWorkerEvents {
    void protectFailure(long attemptId);
}
