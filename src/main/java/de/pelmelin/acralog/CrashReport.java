package de.pelmelin.acralog;

import android.app.Application;
import android.content.Context;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * This class handles the acra lib. ACRA does the crash report.
 */
@ReportsCrashes(reportSenderFactoryClasses = {LogSender.LogSenderFactory.class})
public class CrashReport extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        // ACRA is initialised here rather than in onCreate so that crashes during the rest of
        // application startup are also caught.
        super.attachBaseContext(base);
        // The following line triggers the initialization of ACRA
        ACRA.init(this);
    }

}
