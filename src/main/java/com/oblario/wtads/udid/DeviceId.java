package com.oblario.wtads.udid;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * Resolves a device identifier from ANDROID_ID, stored preferences
 * or OpenUDID services.
 */
public class DeviceId implements ServiceConnection {

    /**
     * udid, applicationId and initialized are static and shared by whichever instance is current.
     */
    public static DeviceId instance;
    private static String applicationId = null;
    private static String udid = null;
    private static boolean initialized = false;
    private UdidCallback callback;
    private boolean callbackNotified = false;
    private Context context;
    private SharedPreferences prefs;
    private final Random random;
    private Map<String, Integer> udidCounts;
    private List<ResolveInfo> services;


    /**
     * Clear the shared instance and the initialized flag
     */
    public static void reset() {
        // Only the instance and the flag are cleared; the cached udid and applicationId stay for
        // the process.
        if (initialized) {
            if (instance != null) {
                initialized = false;
                instance = null;
            }
        }
    }

    /**
     * Initialize the DeviceId
     */
    public static void initialize(Context context, UdidCallback listener) {
        // A reused instance keeps its counts and its callbackNotified flag, so a callback fires at
        // most once per instance. setup ignores null arguments, so the earlier callback or context
        // is kept.
        if (instance == null) {
            instance = new DeviceId(context, listener);
        } else {
            instance.setup(context, listener);
        }
        // Order of preference: a valid ANDROID_ID, then the stored "wtudidDevice", then the
        // services. In the service case the ID arrives later through the callback.
        udid = instance.getAndroidId();
        if (udid == null) {
            udid = instance.prefs.getString("wtudidDevice", null);
        }
        if (udid != null) {
            initialized = true;
            // Send identifier to callback
            instance.notifyCallback();
        } else {
            // Generate a new WtUDID
            udid = instance.queryServices();
        }
    }

    /**
     * Get requested ID
     * @param idType 0 for advertiser, 1 for application, 2 for device ID
     * @return the requested ID, or null before initialization
     */
    public static String getId(int idType) {
        // Until initialization finishes, every type returns null, including the application ID.
        String id = null;
        if (initialized) {
            // Return requested ID
             switch (idType) {
                 case 0:
                    id = instance.getAdvertiserId();
                    break;
                 case 1:
                    id = instance.getApplicationId();
                    break;
                 case 2:
                    id = instance.getDeviceId();
                    break;
                 default:
                    break;
            }
        }
        return id;
    }

    private DeviceId(Context context, UdidCallback listener) {
        // Apply settings
        setup(context, listener);
        // Initialize UDID generator
        random = new Random();
        // Initialize UDID map
        udidCounts = new HashMap<String, Integer>();
    }

    private void setup(Context context, UdidCallback listener) {
        if (listener != null) {
            callback = listener;
        }
        if (context != null) {
            this.context = context;
            prefs = context.getSharedPreferences("WtUDID_prefs", Context.MODE_PRIVATE);
        }
    }

    // Return Advertising ID
    private String getAdvertiserId() {
        // Returns the same value as the device ID; when not initialized it only logs.
        if (!initialized) {
            Log.e("WtUDID", "Initialization isn't done");
        }
        Log.d("WtUDID", "Advertiser ID retrieved: " + udid);
        return udid;
    }

    // Return application ID
    private String getApplicationId() {
        // Generated once, saved under "wtudidApp", then cached in the static field.
        if (applicationId == null) {
            applicationId = readPref("wtudidApp");
            // Generate and save if not present
            if (applicationId == null) {
                Log.d("WtUDID", "Generating new Application ID");
                applicationId = generateRandomId();
                saveString("wtudidApp", applicationId);
            }
        }
        Log.d("WtUDID", "Application ID retrieved: " + applicationId);
        return applicationId;
    }

    // Return Device ID
    private String getDeviceId() {
        String id = null;
        if (!initialized) {
            Log.e("WtUDID", "Initialization isn't done");
        } else {
            Log.d("WtUDID", "Device ID retrieved: " + udid);
            id = udid;
        }
        return id;
    }

    // Save string in shared prefs
    private void saveString(String key, String val) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, val);
        // commit writes synchronously, so the value is stored before this returns.
        editor.commit();
    }

    // Read string in shared prefs
    private String readPref(String pref) {
        return prefs.getString(pref, null);    }

    // Received OpenUDID from a service
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        try {
            Parcel data = Parcel.obtain();
            data.writeInt(random.nextInt());
            Parcel reply = Parcel.obtain();
            service.transact(1, data, reply, 0);
            // Verify echo of random security value
            data.setDataPosition(0);
            if (data.readInt() == reply.readInt()) {
                String otherUdid = reply.readString();
                // Increment counter in map for this ID
                if (otherUdid != null) {
                    Log.d("WtUDID", "Received " + otherUdid);
                    if (udidCounts.containsKey(otherUdid)) {
                        udidCounts.put(otherUdid, (udidCounts.get(otherUdid)+1));
                    } else {
                        udidCounts.put(otherUdid, 1);
                    }
                }
            }
            data.recycle();
            reply.recycle();
        } catch (RemoteException e) {
            Log.e("WtUDID", "RemoteException: " + e.getMessage());
        }
        // Each service is unbound after one query and the next one is bound, so services are
        // queried strictly one at a time.
        context.unbindService(this);
        bindNextService();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {

    }

    // Retrieve ANDROID_ID
    private String getAndroidId() {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // This malformed ID is widely used which has no uniqueness at all
        if (id == null || id.equals("9774d56d682e549c") || id.length() < 15) {
            id = null;
        }
        return id;
    }

    // Generate and save a new UDID
    private String createUdid() {
        Log.d("WtUDID", "Generating openUDID");
        udid = getAndroidId();
        if (udid == null) {
            udid = generateRandomId();
        }
        saveString("wtudidDevice", udid);
        return udid;
    }

    // Generate a new UDID
    private String generateRandomId() {
        // 64 random bits as lowercase hex without leading zeros, so 1 to 16 characters; the value
        // 255 gives "ff".
        return new BigInteger(64, new SecureRandom()).toString(16);
    }

    // Notify the callback once
    private void notifyCallback() {
        if (callback != null && !callbackNotified) {
            callback.onUdid(udid);
            callbackNotified = true;
        }
    }

    // Bind a new service
    private void bindNextService() {
        // Entries are consumed from the front. Once the list is empty, the collected counts decide
        // the ID.
        if (services.size() > 0) {
            Log.d("WtUDID", "Trying service " +
                    services.get(0).loadLabel(context.getPackageManager()));
            final ServiceInfo servInfo = services.get(0).serviceInfo;
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(servInfo.applicationInfo.packageName, servInfo.name));
            boolean bound = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
            // Removed after binding, so the next onServiceConnected binds the following entry.
            services.remove(0);
            // A service that cannot be bound never connects, so the following entry is tried now.
            if (!bound) {
                bindNextService();
            }
        } else {
            // Retrieve the most common UDID
            pickMostCommonUdid();
            // If there is no UDID from services, generate one
            if (udid == null) {
                udid = createUdid();
            }
            Log.d("WtUDID", "WtUDID: " + udid);
            saveString("wtudidDevice", udid);
            initialized = true;
            notifyCallback();
        }
    }

    // Sort UDIDs based on their number of occurrences
    private class CountComparator implements Comparator {

        @Override
        public int compare(Object first, Object second) {
            return (udidCounts.get(first) < udidCounts.get(second)) ? 1
                    : (udidCounts.get(first) == udidCounts.get(second)) ? 0
                    : -1;
        }
    }

    // Pick the most common UDID from our map
    private void pickMostCommonUdid() {
        // Leaves udid unchanged when no service answered.
        if (!udidCounts.isEmpty()) {
            Map<String, Integer> sortedUdids = new TreeMap<String, Integer>(new CountComparator());
            sortedUdids.putAll(udidCounts);
            // The comparator orders higher counts first, so the first key is the most reported ID.
            udid = (String) sortedUdids.keySet().toArray()[0];
        }
    }

    // Look for OpenUDID services
    private String queryServices() {
        final PackageManager pm = context.getPackageManager();
        final Intent intent = new Intent("org.wtudid.GETUDID");
        services = pm.queryIntentServices(intent, 0);
        Log.d("WtUDID", services.size() + " services match WtUDID");
        if (services != null && services.size() > 0) {
            // At least one available service, attempt to read OpenUDID
            bindNextService();
        } else {
            // No services, generate own as fallback
            udid = createUdid();
            Log.d("WtUDID", "WtUDID: " + udid);
            initialized = true;
            saveString("wtudidDevice", udid);
            notifyCallback();
        }
        // Returns null while services are still being bound; the final ID is delivered through the
        // callback.
        return udid;
    }

    /**
     * Callback filter fired when UDID available
     */
    public interface UdidCallback {
        /**
         * Callback function when UDID retrieved
         * @param udid the resolved ID
         */
        public void onUdid(final String udid);
    }

}
