package com.telvono.app.vpn

import android.net.VpnService

class TelvonoVpnService : VpnService()
