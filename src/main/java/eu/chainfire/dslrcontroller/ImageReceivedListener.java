/*
 * Frame callback for the live view stream. Each frame updates the activity's shared frame size,
 * level grid flag and focus region cache. It is then handed to a LiveViewRenderTask through a
 * one-slot queue, using a pooled LiveViewState buffer searched for from the one used last. Frames
 * that cannot be queued are released at once, and every call ends by requesting the next frame, so
 * the stream keeps going even when frames are dropped.
 */
package eu.chainfire.dslrcontroller;

import android.os.SystemClock;

import eu.chainfire.libdslr.FocusRegion;
import eu.chainfire.libdslr.FrameListener;
import eu.chainfire.libdslr.ImageFrame;
import eu.chainfire.libdslr.PtpDeviceDetector;

import java.util.concurrent.ArrayBlockingQueue;

class ImageReceivedListener implements FrameListener {
    final LiveViewActivity activity;

    ImageReceivedListener(LiveViewActivity liveviewactivity)
    {
        super();
        activity = liveviewactivity;
    }

    public void onFrameReady(int i, ImageFrame imageframe)
    {
        boolean queued = false;
        // Lazy set-up on the first frame initialises capture and creates a queue of capacity one,
        // so at most one frame waits for rendering.
        if(activity.frameQueue == null)
        {
            activity.initializeCapture();
            Runtime.getRuntime().availableProcessors();
            activity.frameQueue = new ArrayBlockingQueue(1);
        }
        if(activity.frameBuffers == null)
        {
            // Size plus remainingCapacity is the queue's capacity, so the pool holds twice that
            // many buffers: 2 * 1 = 2.
            activity.frameBuffers = new LiveViewState[2 * (activity.frameQueue.size() + activity.frameQueue.remainingCapacity())];
            for(int j = 0; j < activity.frameBuffers.length; j++)
                activity.frameBuffers[j] = new LiveViewState(activity);
        }
        if(activity.lastCameraTime > 0L)
        {
            // Instantaneous rate from the gap since the previous frame: a 50 ms gap logs 20.00.
            long interval = SystemClock.uptimeMillis() - activity.lastCameraTime;
            if(PtpDeviceDetector.debug)
                PtpDeviceDetector.log(String.format("Image received :: FPS == %.2f", Float.valueOf(1000F / (float)interval)));
        }
        if(PtpDeviceDetector.debug)
        {
            // The average rate is logged only once the window is full, that is once its oldest
            // slot is non-zero. Ten slots spanning 2000 ms log 5.00.
            if(activity.timeHistory[0] > 0L)
            {
                long span = SystemClock.elapsedRealtime() - activity.timeHistory[0];
                PtpDeviceDetector.logMessage(String.format("Image received :: AFPS == %.2f",
                    Float.valueOf((float)activity.timeHistory.length / ((float)span / 1000F))), true);
            }
            // Keep a sliding window of the most recent frame times
            for(int j = 0; j < activity.timeHistory.length - 1; j++)
                activity.timeHistory[j] = activity.timeHistory[j + 1];
            activity.timeHistory[activity.timeHistory.length - 1] = SystemClock.elapsedRealtime();
        }
        // This is recorded after the rate logs so that they measure against the previous frame.
        activity.lastCameraTime = SystemClock.uptimeMillis();
        activity.levelGridEnabled = imageframe.hasOrientation;
        activity.frameWidth = imageframe.frameWidth;
        activity.frameHeight = imageframe.frameHeight;
        try
        {
            if(imageframe.focusRegions != null)
            {
                // The cache is reallocated only when the region count changes. Its entries are
                // copied from every frame, so they follow the regions as they move or change state.
                if(activity.focusAreasCache == null || activity.focusAreasCache.length != imageframe.focusRegions.length)
                    activity.focusAreasCache = new FocusRegion[imageframe.focusRegions.length];
                for(int j = 0; j < imageframe.focusRegions.length; j++)
                    activity.focusAreasCache[j] = new FocusRegion(imageframe.focusRegions[j]);
            } else
            {
                activity.focusAreasCache = null;
            }
        }
        catch(Exception exception)
        {
            // If copying the regions fails, both the frame's regions and the cache are dropped so
            // that later code never sees a partial list.
            imageframe.focusRegions = null;
            activity.focusAreasCache = null;
        }
        // With the queue full, the frame is not rendered and is released below.
        if(activity.frameQueue.remainingCapacity() > 0)
        {
            LiveViewRenderTask task = new LiveViewRenderTask(activity);
            try
            {
                task.buffers = null;
                // Look for a free buffer, starting at the one used last
                int j = activity.frameCounter;
                // Checks each buffer once, wrapping around. With 2 buffers and frameCounter 1, it
                // tries index 1, then index 0.
                while(j < activity.frameBuffers.length + activity.frameCounter)
                {
                    int k;
                    if(j >= activity.frameBuffers.length)
                        k = j - activity.frameBuffers.length;
                    else
                        k = j;
                    if(!activity.frameBuffers[k].isReady())
                    {
                        j++;
                        continue;
                    }
                    task.buffers = activity.frameBuffers[k];
                    task.buffers.disable();
                    // The chosen buffer is tagged with the frame's sync id and start time, and
                    // frameCounter points at it so the next search starts here.
                    task.buffers.frameSyncId = imageframe.syncId;
                    task.buffers.lastUpdateTime = imageframe.startMillis;
                    activity.frameCounter = k;
                    break;
                }
                if(task.buffers != null)
                {
                    activity.frameQueue.put(task);
                    queued = true;
                    // Rendering runs in parallel; once the task is queued, the frame belongs to it
                    // and is not released here.
                    task.executeParallel((Object[])new ImageFrame[] {
                        imageframe
                    });
                    queued = true;
                }
            }
            catch(Exception exception1)
            {
                PtpDeviceDetector.logException(exception1);
            }
        }
        // A frame is released here if no buffer was free, the queue was full, or an exception
        // occurred before the put.
        if(!queued)
            imageframe.release();
        activity.requestFrame();
    }
}
