/*
 * Reads the install referrer from an incoming broadcast and extracts an ad name, a kp value and an
 * optional subid. When the ad name is "kimia", it sends kp to a conversion URL in a background
 * HTTP GET. The subid is kept on the receiver, and GetSubid exposes it through the static
 * instance.
 */
package com.BriveNor.Plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class InstallReferrerReceiver extends BroadcastReceiver {

  /**
   * Every constructor call overwrites this, so it holds the most recently created receiver,
   * whether the system built it or instance() did.
   */
  static InstallReferrerReceiver instance;
  String KimiaUrl = "http://sign.route-conversion.com/conversion_get/pixel.jpg?kp=";

  public static InstallReferrerReceiver instance() {
    if (instance==null) instance = new InstallReferrerReceiver();
    return instance;
  }

  public String GetSubid() {
    return subid;
  }

  public InstallReferrerReceiver() {
    instance = this;
  }

  // Expects a referrer of the form "<key>=<adName>&<key>=<kp>&subid=<subid>"
  @Override
  public void onReceive(Context context, Intent intent) {
    String referrer = intent.getStringExtra("referrer");
    if (referrer == null) return;
    Log.d("HYRef", "**************");
    Log.d("HYRef", referrer);
    String[] parts = referrer.split("=");
    // Example: "a=kimia&b=123&subid=77" splits into four parts, giving AdName "kimia", Kp "123",
    // SubidKey "subid" and subid "77".
    if (parts.length>=4) {
      String[] partsTemp = parts[1].split("&");
      if (partsTemp.length > 1) {
        String AdName = partsTemp[0];
        partsTemp = parts[2].split("&");
        if (partsTemp.length > 1) {
          String Kp = partsTemp[0];
          String SubidKey = partsTemp[1];

          Log.d("HYRef", "AdName: " + AdName);
          Log.d("HYRef", "Kp: " + Kp);

          if (AdName.equals("kimia")) {
            // Without a subid key, kp is still sent and subid keeps its earlier value, which is
            // empty by default.
            if (SubidKey.equals("subid")) {
              subid = parts[3];
              Log.d("HYRef", "subid: " + subid);
            }
            Log.d("HYRef", "EnviamosKP: ");
            new SendKP().execute(Kp);
          } else {
            Log.d("HYRef", "No Enviamos: ");
          }
        }
      }
    }
    Log.d("HYRef", "**************");
  }

  String subid = "";

  public class SendKP extends AsyncTask <String, Integer, Integer> {
    @Override
    protected Integer doInBackground(String... Kp) {
      // Stays -1 when building the URL or the request throws.
      int res = -1;
      HttpURLConnection con = null;
      try {
        URL url = new URL(KimiaUrl + URLEncoder.encode(Kp[0], "UTF-8"));
        con = (HttpURLConnection) url.openConnection();
        con.setRequestMethod("GET");
        res = con.getResponseCode();
        Log.d("HYRef", "Response Code: " + res);
      }  catch (Exception e) {
        Log.d("HYRef", "Error: " + e);
      } finally {
        if (con != null) con.disconnect();
      }
      return res;
    }

    @Override
    protected void onPostExecute(Integer res) {
    }
  }

}
