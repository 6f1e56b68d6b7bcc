/*
 * A bare service: binding returns null and it defines nothing else.
 */
package com.velterex.ccstrack;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class DozeGpsService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
