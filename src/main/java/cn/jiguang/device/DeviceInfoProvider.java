package cn.jiguang.device;

import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceInfoProvider {

  public static String getDeviceInfo(Context context) throws JSONException {
    JSONObject info = new JSONObject();
    info.put("manufacturer", Build.MANUFACTURER);
    info.put("model", Build.MODEL);
    info.put("sdk", Build.VERSION.SDK_INT);
    info.put("package", context.getPackageName());
    return info.toString();
  }
}
