package com.mirilix.vpn;

import android.net.VpnService;

public interface BuilderProvider {
    VpnService.Builder createBuilder();
}
