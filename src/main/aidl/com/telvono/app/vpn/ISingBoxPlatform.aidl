package com.telvono.app.vpn;

import android.os.Bundle;
import android.os.ParcelFileDescriptor;

interface ISingBoxPlatform {
    ParcelFileDescriptor openTun(int session, in Bundle options);
}
