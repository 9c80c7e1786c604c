/*
 * Immutable record of one installed package: package name, display label and version name, set
 * once in the constructor; DeviceInfo.getSimpleAppList builds one per package, and the label or
 * version can be null.
 */
package com.valmeza.esdevicefpsdk.model.json;

/**
 * 已安装应用的简要信息
 */
public class AppInfo {
    private String packageName;
    private String appName;
    private String versionName;

    public AppInfo(String packageName, String appName, String versionName) {
        this.packageName = packageName;
        this.appName = appName;
        this.versionName = versionName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getAppName() {
        return appName;
    }

    public String getVersionName() {
        return versionName;
    }
}
