/*
 * Is the service the car host binds to; it decides which hosts may connect and creates a new
 * CarSession for each session.
 */
package com.mirera.android.droidproxyclient2.auto;

import android.content.pm.ApplicationInfo;

import androidx.annotation.NonNull;
import androidx.car.app.CarAppService;
import androidx.car.app.Session;
import androidx.car.app.validation.HostValidator;

public class LocalVPNCarService extends CarAppService {
    @Override
    public HostValidator createHostValidator() {
        // Debuggable builds accept any host, while other builds accept only the hosts listed in
        // the car app library's allowlist array resource.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            return HostValidator.ALLOW_ALL_HOSTS_VALIDATOR;
        }
        return new HostValidator.Builder(getApplicationContext())
                .addAllowedHosts(androidx.car.app.R.array.hosts_allowlist_sample)
                .build();
    }

    @NonNull
    @Override
    public Session onCreateSession() {
        return new CarSession();
    }


}
