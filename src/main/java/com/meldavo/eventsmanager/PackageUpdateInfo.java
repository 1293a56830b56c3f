package com.meldavo.eventsmanager;

/**
 * A package update in progress: the version being installed and the task doing it.
 */
class PackageUpdateInfo {
    int packageVersion;
    DownloadAndExtractPackageUpdateTask downloadAndExtractPackageUpdateTask;

    PackageUpdateInfo(int packageVersion, DownloadAndExtractPackageUpdateTask downloadAndExtractPackageUpdateTask) {
        this.packageVersion = packageVersion;
        this.downloadAndExtractPackageUpdateTask = downloadAndExtractPackageUpdateTask;
    }
}
