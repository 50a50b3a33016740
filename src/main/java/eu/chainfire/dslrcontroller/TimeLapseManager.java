package eu.chainfire.dslrcontroller;

import android.content.Context;
import android.os.Handler;

public class TimeLapseManager {
    /**
     * Used by each capture task unless startCapture is given non-null callbacks.
     */
    static TimeLapseCallbacks defaultCallbacks = new DefaultTimeLapseCallbacks();

    eu.chainfire.libdslr.PtpServiceConnection camera;

    /**
     * Constructor
     * @param camera - Camera service connection
     */
	public TimeLapseManager(eu.chainfire.libdslr.PtpServiceConnection camera) {
		this.camera = camera;
	}

	/**
	 * e.g. 125 gives "02m 05s ". Values above 2147483 overflow seconds * 1000.
	 */
	public static String formatSeconds(int seconds) {
		return formatDuration(seconds * 1000, false);
	}

    /**
     * Left-pads a number with "0"s to width
     * @param value - Number to pad
     * @param width - Width to pad to
     * @return Padded string
     */
	private static String padNumber(int value, int width) {
		String str;
		// Values already at or over width are returned unchanged.
		for (str = String.valueOf(value); str.length() < width;) str = "0"+str;
		return str;
	}

	/**
	 * Splits milliseconds into units, dropping leading zero units; every part but ms ends in a
	 * space. e.g. 3723004 with millis gives "01h 02m 03s 004ms", 450 gives "450ms".
	 */
	public static String formatDuration(int duration, boolean withMillis) {
		// An int holds at most 24 full days.
		int days = duration / 86400000;
		duration %= 86400000;
		int hours = duration / 3600000;
		duration %= 3600000;
		int minutes = duration / 60000;
		duration %= 60000;
        int seconds = duration / 1000;
		duration %= 1000;
		int millis = duration;
		String str = "";
		if (days > 0) {
			str += padNumber(days, 2)+"d ";
		}
		if (days > 0 || hours > 0) {
			str += padNumber(hours, 2)+"h ";
		}
		if (days > 0 || hours > 0 || minutes > 0) {
			str += padNumber(minutes, 2)+"m ";
		}
		// Without millis the seconds part always appears, so 0 gives "00s ".
		if (days > 0 || hours > 0 || minutes > 0 || seconds > 0 || !withMillis) {
			str += padNumber(seconds, 2)+"s ";
		}
		if (withMillis) {
			str += padNumber(millis, 3)+"ms";
		}
		return str;
	}

	public static String formatDurationPrecise(int duration) {
		return formatDuration(duration, true);
	}

    /**
     * Start time lapse capture task. Creates a new TimeLapseCaptureTask and starts it.
     * @param cameraSlot - Camera slot
     * @param handler - Handler
     * @param context - Context
     * @param startTime - Start time (hhmm), -1 to start immediately
     * @param waitForSave - Show progress and wait for files to be saved
     * @param intervalMs - Interval in milliseconds
     * @param shotCount - Shot count
     * @param shotType - Shot type: 0 single, else HDR
     * @param exposure - Exposure
     * @param hdrMode - HDR mode
     * @param hdrCenter - HDR center
     * @param hdrStep - HDR step
     * @param hdrShots - HDR shots
     * @param afMode - Auto-focus mode
     * @param callbacks - Callbacks
     * @param onSuccess - Run when all shots were taken or capture was cancelled
     * @param onPartial - Run on failure after at least one shot
     * @param onFailure - Run on failure without any shot
     * @return True if started
     */
	public boolean startCapture(int cameraSlot, Handler handler, Context context, int startTime, boolean waitForSave, int intervalMs, int shotCount, int shotType, int exposure, int hdrMode, int hdrCenter, int hdrStep, int hdrShots, int afMode, TimeLapseCallbacks callbacks, Runnable onSuccess, Runnable onPartial, Runnable onFailure) {
		// A fresh task per call; start() always returns true once execution is requested.
		return new TimeLapseCaptureTask(this)
                .start(
                        cameraSlot,
                        handler,
                        context,
                        startTime,
                        waitForSave,
                        intervalMs,
                        shotCount,
                        shotType,
                        exposure,
                        hdrMode,
                        hdrCenter,
                        hdrStep,
                        hdrShots,
                        afMode,
                        callbacks,
                        onSuccess,
                        onPartial,
                        onFailure
                );
	}
}
