package holmium.marshalreader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/** Receiver of network conditions. */
public class WifiConnectivityReceiver extends BroadcastReceiver
{
    /** An instance is unique in one process. */
    private static WifiConnectivityReceiver instance;
    /** WiFi manager. */
    protected WifiManager wifiManager;
    /** Context the receiver was created with. */
    protected Context context;
    /** Whether the device has been connected to a WiFi session. */
    private volatile boolean connected;
    /** Guards reads and updates of {@link #connected}. */
    private final Object lock = new Object();
    /** Gets the only instance of this class in the process. */
    public static synchronized WifiConnectivityReceiver getInstance(Context context)
    {
        // The receiver is created and registered on first use, on the application context, so it
        // holds no activity. When no context is given, the helper's context is used instead.
        if (instance == null)
        {
            if (context == null)
                context = ContextHelper.getAppContext();
            else
                context = context.getApplicationContext();
            instance = new WifiConnectivityReceiver(context);
            // It is registered for connectivity broadcasts, so the cached state is refreshed
            // whenever the network changes.
            context.registerReceiver(instance,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        return instance;
    }
    /** Checks if WiFi is connected. */
    public static boolean isConnected()
    {
        if (instance == null)
            getInstance(null);
        return instance.isWifiActive();
    }
    /** Creates a new receiver of network changes. */
    private WifiConnectivityReceiver(Context context)
    {
        this.context = context;
        wifiManager = (WifiManager)context.getApplicationContext().getSystemService(
            Context.WIFI_SERVICE);
        connected = checkWifiConnection();
    }
    /** Checks if WiFi is connected. */
    private boolean checkWifiConnection()
    {
        WifiInfo info = wifiManager.getConnectionInfo();
        // A network id of -1 means no WiFi network is connected.
        return info != null && info.getNetworkId() > -1;
    }
    /** Checks if WiFi is connected. */
    public boolean isWifiActive()
    {
        synchronized (lock)
        {
            return connected;
        }
    }
    /** Updates status on connectivity change. */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        synchronized (lock)
        {
            connected = checkWifiConnection();
        }
    }
}
