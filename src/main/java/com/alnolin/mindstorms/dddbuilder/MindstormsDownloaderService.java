/*
 * The app's expansion-file download service, started by MindstormsAlarmReceiver when the main
 * expansion file is missing.
 */
package com.alnolin.mindstorms.dddbuilder;

import com.google.android.vending.expansion.downloader.DownloaderService;

public class MindstormsDownloaderService extends DownloaderService
{
}
