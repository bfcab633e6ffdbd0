package com.pritedor.pritedor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Starts MyNotifier when Wi-Fi or mobile data is connected.
 */
public class MyReceiver extends BroadcastReceiver {
    public MyReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        ConnectivityManager conMngr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = conMngr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = conMngr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // Either connection is enough; with neither, no check is made. A device without a mobile
        // radio has no mobile network info.
        if(wifi.isConnected()||(mobile!=null&&mobile.isConnected()))
        {
            Intent notifierIntent=new Intent(context,MyNotifier.class);
            notifierIntent.putExtra("wakeful",false);
            context.startService(notifierIntent);
        }
    }
}
