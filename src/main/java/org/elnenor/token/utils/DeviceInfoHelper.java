/*
 * Gathers identifying details of the device into one shared DeviceInfo object that other helpers
 * read and update. SecureStorage takes its device id as a cipher key, and SimManager writes the
 * SIM id into it. collectDeviceDetails fills every field and resets the location to "0.0,0.0".
 * requestLocation (asynchronous) or fetchLocation (synchronous) may then replace the location with
 * truncated coordinates. Because every caller shares the singleton's object, the order of these
 * calls decides what a later reader sees.
 */
package org.elnenor.token.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.Formatter;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.Arrays;
import java.util.List;

import location.LocationHelper;
import app.network.model.DeviceInfo;
import sim.SimInfo;

public class DeviceInfoHelper {

  private static DeviceInfoHelper instance;
  /**
   * Public and mutable; SimManager.saveSimBinding writes to it directly.
   */
  public DeviceInfo deviceInfo = new DeviceInfo();
  private FusedLocationProviderClient fusedLocationClient;
  private List<SimInfo> simInfoList;

  private DeviceInfoHelper() {
  }

  /**
   * A null context or a lookup that throws gives an empty string.
   */
  private String getAndroidId(Context context) {
    if (context != null) {
      try {
        return Settings.Secure.getString(
            context.getApplicationContext().getContentResolver(),
            Settings.Secure.ANDROID_ID);
      } catch (Exception e) {
        AppLogger.getInstance().logException(e);
      }

    }
    return "";
  }

  public static DeviceInfoHelper getInstance() {
    if (instance == null) {
      instance = new DeviceInfoHelper();
    }
    return instance;
  }

  // Cuts the decimal part of a coordinate to at most four digits
  private String truncateCoordinate(String num) {
    if (TextUtils.isEmpty(num)) {
      return num;
    }
    // Worked case: "12.3456789" splits into "12" and "3456789" and becomes "12.3456", while
    // "12.34" or "77" is returned unchanged. Digits are cut, not rounded.
    if (num.contains(".")) {
      List<String> list = Arrays.asList(num.split("\\."));
      if ((list.size() == 2) && (list.get(0) != null) && (list.get(1) != null) &&
          (list.get(1).length() > 4)) {
        num = list.get(0) + "." + list.get(1).substring(0, 4);
      }
    }
    return num;
  }

  /**
   * Reports the active network's transport as its numeric constant in string form. Cellular, Wi-Fi
   * and Ethernet are checked in that order, so a network with both cellular and Wi-Fi reports
   * cellular. No active network, another transport or any exception gives "0".
   */
  public String getNetworkType(
      Context context) {
    try {
      ConnectivityManager connectivityManager =
          (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

      if (connectivityManager != null) {
        Network network = connectivityManager.getActiveNetwork();
        NetworkCapabilities networkCapabilities =
            connectivityManager.getNetworkCapabilities(network);
        if (networkCapabilities != null) {
          if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return String.valueOf(NetworkCapabilities.TRANSPORT_CELLULAR);
          } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return String.valueOf(NetworkCapabilities.TRANSPORT_WIFI);
          } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            return String.valueOf(NetworkCapabilities.TRANSPORT_ETHERNET);
          }
        }
      }
    } catch (Exception e) {
    }
    return "0";
  }

  public DeviceInfo getDeviceInfo() {
    return deviceInfo;
  }

  /**
   * Reads the last known location asynchronously. The listener is bound to the activity, so it is
   * dropped when the activity stops, and a null location leaves the stored value untouched.
   */
  public void requestLocation(Activity context, FusedLocationProviderClient fusedLocationClient) {
    if (ContextCompat.checkSelfPermission(context,
        Manifest.permission.ACCESS_FINE_LOCATION)
        != PackageManager.PERMISSION_GRANTED
    ) {
      ContextCompat.checkSelfPermission(context,
          Manifest.permission.ACCESS_COARSE_LOCATION);
    }
    Task<Location> task = fusedLocationClient.getLastLocation();
    task.addOnSuccessListener(context, new OnSuccessListener<Location>() {
      @Override
      public void onSuccess(Location location) {
        if (location != null) {
          AppLogger.getInstance().log("@@@Location2", location.getLongitude() + " " + location.getLatitude());
          // Stored as "latitude,longitude", each cut to four decimals.
          DeviceInfoHelper.this.deviceInfo.setLocation(
              DeviceInfoHelper.this.truncateCoordinate(
                  String.valueOf(location.getLatitude())) +
                  "," + DeviceInfoHelper.this.truncateCoordinate(
              String.valueOf(location.getLongitude())));
          DeviceInfoHelper.this.setDeviceInfo(DeviceInfoHelper.this.deviceInfo);
        }
      }
    });
  }

  /**
   * Maps an API level to a display name; levels below 16 or above 33 fall through to the generic
   * "Android".
   */
  public String getAndroidVersionName(int version) {
    switch (version) {
      case 16:
      case 17:
      case 18:
        return "Android Jelly Bean";
      case 19:
      case 20:
        return "Android 4.4 KitKat";
      case 21:
      case 22:
        return "Android 5.0 Lollipop";
      case 23:
        return "Android 6.0 Marshmallow";
      case 24:
      case 25:
        return "Android 7.0 Nougat";
      case 26:
      case 27:
        return "Android 8.0 Oreo";
      case 28:
        return "Android 9 Pie";
      case 29:
        return "Android 10";
      case 30:
        return "Android 11";
      case 31:
        return "Android 12";
      case 32:
        return "Android 12.1";
      case 33:
        return "Android 13";
    }

    return "Android";
  }

  /**
   * Rebuilds the shared DeviceInfo from system sources and the stored SIM binding. Any exception
   * stops the remaining steps and is only logged, and fields set before it stay set.
   */
  public void collectDeviceDetails(final Context context, final Activity activity) {
    try {
      String ipAddress = Formatter.formatIpAddress(
          ((WifiManager) context
              .getApplicationContext()
              .getSystemService(Context.WIFI_SERVICE)
          ).getConnectionInfo().getIpAddress());
      deviceInfo.setDeviceId(getAndroidId(context));

      deviceInfo.setGeoCode("123,456");

      if (ipAddress.equalsIgnoreCase("0.0.0.0")) {
        deviceInfo.setIpAddress("127.0.0.1");
      } else {
        deviceInfo.setIpAddress(ipAddress);
      }

      deviceInfo.setOs("Android");
      deviceInfo.setBuildId(Build.ID);

      deviceInfo.setPlatform("Android");
      deviceInfo.setAppId("com.example.digitalrupee");
      deviceInfo.setNetworkType(getNetworkType(context));
      deviceInfo.setOsVersionName(getAndroidVersionName(Build.VERSION.SDK_INT));
      deviceInfo.setManufacturer(Build.MANUFACTURER);
      deviceInfo.setModel(Build.MODEL);
      deviceInfo.setPackageName(context.getApplicationContext().getPackageName());
      // The SDK level is stored as both SDK and OS version, e.g. "33" on Android 13.
      deviceInfo.setSdkVersion("" + Build.VERSION.SDK_INT);
      deviceInfo.setOsVersion("" + Build.VERSION.SDK_INT);
      // Reset on every collection; only a later location call overwrites it.
      deviceInfo.setLocation("0.0,0.0");

      // The stored SIM binding is "first/second/simId/packageName"
      String simBinding = SecureStorage.getInstance(activity).getEncryptedString("DEVICE_BINDING_SIM_INFO", "");
      String iccId = "";
      if (!simBinding.equalsIgnoreCase("")) {
        // Takes the third part, so "404/45/89910/org.x" gives "89910".
        iccId = Arrays.asList(simBinding.split("/")).get(2);
      }

      deviceInfo.setSimId(iccId);

      fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
      setDeviceInfo(deviceInfo);
    } catch (Exception e) {
      AppLogger.getInstance().logException(e);
    }
  }

  public void setDeviceInfo(DeviceInfo deviceInfo) {
    this.deviceInfo = deviceInfo;
  }

  /**
   * Synchronous variant: uses whatever LocationHelper returns at once, and a null location leaves
   * the stored one unchanged.
   */
  public void fetchLocation(Context context, Activity activity) {
    LocationHelper locationHelper = new LocationHelper(context);
    Location location = locationHelper.getLocation();
    if (location != null) {
      deviceInfo.setLocation(
          truncateCoordinate(String.valueOf(location.getLatitude())) +
              "," + truncateCoordinate(String.valueOf(location.getLongitude()))
      );
      AppLogger.getInstance().log("Location", location.getLatitude() + "," + location.getLongitude());
    }
  }
}
