/*
 * Holds an app's icon, label and package name; equality, hashing and ordering all depend only on
 * the package name.
 */
package app.prefs;

import android.graphics.drawable.Drawable;

public class AppInfo implements Comparable<AppInfo> {
  private Drawable icon;
  private String label;
  private String packageName;

  public Drawable getIcon() {
    return this.icon;
  }

  public void setPackageName(String pn) {
    packageName = pn;
  }

  @Override
  public int compareTo(AppInfo o) {
    // Orders by package-name hash in descending order: the entry with the larger hash sorts first,
    // and equal hashes compare as 0.
    if (o.getPackageName().hashCode() > packageName.hashCode()) {
      return 1;
    }

    return o.getPackageName().hashCode() < packageName.hashCode() ? -1 : 0;

  }

  @Override
  public boolean equals(Object o) {
    return ((AppInfo) o).getPackageName().equals(this.packageName);
  }

  @Override
  public int hashCode() {
    return packageName.hashCode();
  }

  public String getLabel() {
    return this.label;
  }

  public String getPackageName() {
    return this.packageName;
  }

  public void setIcon(Drawable icon) {
    this.icon = icon;
  }

  public void setLabel(String label) {
    this.label = label;
  }
}
