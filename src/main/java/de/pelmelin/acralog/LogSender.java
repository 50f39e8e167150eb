package de.pelmelin.acralog;

import android.content.Context;

import androidx.annotation.NonNull;

import de.pelmelin.scanviewlib.Logger;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.acra.ACRAConstants;
import org.acra.ReportField;
import org.acra.collections.ImmutableSet;
import org.acra.collector.CrashReportData;
import org.acra.config.ACRAConfiguration;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.acra.sender.ReportSenderFactory;

/**
 * This class sends a crash report.
 */
public class LogSender implements ReportSender {

    private final ACRAConfiguration config;
    private static final String TAG = LogSender.class.getCanonicalName();
    /**
     * SimpleDateFormat is not thread-safe, so these shared instances are only safe while reports
     * are written from one thread at a time.
     */
    private static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("EEE MMM, d yyyy");
    private static final SimpleDateFormat SIMPLE_TIME_FORMAT = new SimpleDateFormat("h:mm:ss");

    public LogSender(@NonNull ACRAConfiguration config) {
        this.config = config;
    }

    /**
     * Every report is appended to the same log file that Logger uses, so crash reports and
     * ordinary log output end up interleaved in one file.
     */
    @Override
    public void send (@NonNull Context context, @NonNull CrashReportData report) throws ReportSenderException {

        String errorReportAsText     = buildBody(report);
        boolean writeHeader = true;
        createOrUpdateLogFile(errorReportAsText, writeHeader);
    }

    private String buildBody(@NonNull CrashReportData errorContent) {
        // 1. Extract the ReportFields to be used in the reports.
        ImmutableSet<ReportField> reportFields = config.getReportFields();
        // An empty configured set leads to the fallback below instead of an empty report.
        ReportField[] fields = reportFields.toArray(new ReportField[reportFields.size()]);

        // 2. By default, use the default fields.
        if (fields.length == 0) {
            fields = ACRAConstants.DEFAULT_REPORT_FIELDS;
        }

        // 3. Extract the field's title and information.
        final StringBuilder result = new StringBuilder();
        for (ReportField field : fields) {
            result.append(field.toString());
            result.append("=");
            // A field that the report lacks is still listed, and its value appears as whatever the
            // report returns for it, for example "null".
            result.append(errorContent.get(field));
            result.append('\n');
        }

        return result.toString();
    }

    /**
     * Append or write the log file.
     * @param bodyContent Text
     * @param writeHeader whether a header line with the date and time goes first
     */
    public static void createOrUpdateLogFile(String bodyContent, boolean writeHeader) {

        // The date and the time come from two clock readings taken one right after the other.
        Date date = new Date();
        Date time = new Date();
        String dateString = SIMPLE_DATE_FORMAT.format(date);
        String timeString = SIMPLE_TIME_FORMAT.format(time);

        try {
            // The second argument opens the file in append mode whatever writeHeader says;
            // writeHeader only controls whether a header line is written.
            FileWriter fwriter = new FileWriter(Logger.getFilePath(), true);

            BufferedWriter writer = new BufferedWriter(fwriter);
            if(writeHeader) {
                writer.newLine();
                writer.write("------ Log on " + dateString + " at " + timeString + " ---------------------------------------------------------------------");
            }
            writer.newLine();
            writer.write(bodyContent);
            writer.newLine();
            // If a write fails, this close is skipped and the writer stays open; the error is only
            // printed, never passed on to the caller.
            writer.close();

        } catch (IOException e){
            e.printStackTrace();
        }
    }


    /**
     * ACRA finds this factory through the reportSenderFactoryClasses entry on CrashReport, so
     * renaming or moving it means updating that annotation.
     */
    public static final class LogSenderFactory implements ReportSenderFactory {
        @NonNull
        @Override
        public ReportSender create(@NonNull Context context, @NonNull ACRAConfiguration config) {
            return new LogSender(config);
        }
    }

}
