/*
 * Keeps the list of selected apps and persists it as JSON under DISPROXY_APPS in the
 * shadowsocksProxyUrl preferences, with each entry holding a label and a package name. The single
 * instance loads the saved list when it is first created. addApp and removeApp change
 * selectedApps, then write the whole list back. Restored entries carry no icon, because only the
 * label and package are stored.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppRepository {


  private static AppRepository instance;

  /**
   * The context from the first call is kept for every later read and write.
   */
  public static AppRepository getInstance(Context context) {
    if (instance == null)
      instance = new AppRepository(context);
    return instance;
  }

  private Context context;

  private AppRepository(Context context) {
    this.context = context;
    loadApps();
  }

  public List<AppInfo> allApps = new ArrayList<>();
  public List<AppInfo> selectedApps = new ArrayList<>();

  public boolean isSelected(String pkg) {
    for (AppInfo a : selectedApps) {
      if (a.getPackageName().equals(pkg))
        return true;
    }
    return false;
  }

  /**
   * The break right after the removal stops iterating over the list that was just changed, which
   * would otherwise fail on the next step. Only the first match is removed.
   */
  public void removeApp(String pkg){
    for (AppInfo a : selectedApps) {
      if (a.getPackageName().equals(pkg)) {
        selectedApps.remove(a);
        break;
      }
    }
    saveApps();
  }

  /**
   * The matching entry is copied from allApps, so a package absent there is not added, though the
   * list is still saved.
   */
  public void addApp(String pkg){
    for (AppInfo a : allApps) {
      if (a.getPackageName().equals(pkg)) {
        selectedApps.add(a);
        break;
      }
    }
    saveApps();
  }

  private void saveApps() {
    SharedPreferences preferences = context.getSharedPreferences("shadowsocksProxyUrl", Context.MODE_PRIVATE);

    try {
      JSONArray jsonArray = new JSONArray();
      for (int i = 0; i < selectedApps.size(); i++) {
        JSONObject jsonObject = new JSONObject();
        AppInfo appInfo = selectedApps.get(i);
        jsonObject.put("label", appInfo.getLabel());
        jsonObject.put("pkg", appInfo.getPackageName());
        jsonArray.put(jsonObject);
      }
      SharedPreferences.Editor e = preferences.edit();
      e.putString("DISPROXY_APPS", jsonArray.toString());
      e.apply();
    } catch (Exception ex) {
      ex.printStackTrace();
    }

  }

  private void loadApps() {
    SharedPreferences preferences = context.getSharedPreferences("shadowsocksProxyUrl", Context.MODE_PRIVATE);
    String val = preferences.getString("DISPROXY_APPS", "");
    try {
      if (selectedApps != null && selectedApps.size() > 0)
        selectedApps.clear();

      // When nothing is saved, the list stays empty; malformed JSON keeps any entries read before
      // the error.
      if (val.isEmpty())
        return;

      JSONArray jsonArray = new JSONArray(val);
      for (int i = 0; i < jsonArray.length(); i++) {
        JSONObject jsonObject = jsonArray.getJSONObject(i);
        AppInfo appInfo = new AppInfo();
        appInfo.setLabel(jsonObject.getString("label"));
        appInfo.setPackageName(jsonObject.getString("pkg"));
        selectedApps.add(appInfo);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
