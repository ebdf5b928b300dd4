/*
 * Accumulates the byte counts passed to each onProgress callback and logs progress at most once
 * per even-numbered elapsed second. Each log line gives the running total and the average rate
 * since construction in units of 1048576 bytes per second. When a positive expected size was
 * given, it also adds the percent done.
 */
package com.jalradex;

import com.devsmart.IOUtils;
import com.google.common.base.Stopwatch;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public class LoggingProgressListener implements IOUtils.IOProgress{

	private Logger mLogger;
	private boolean mIsSend;
	private long mExpectedBytes;
	private long mLastUpdateSec;
	private long mTotalBytes;
	private Stopwatch mStopwatch;

	public LoggingProgressListener(Logger logger, boolean isSend, long expectedSize) {
		mLogger = logger;
		mIsSend = isSend;
		mExpectedBytes = expectedSize;
		mStopwatch = Stopwatch.createStarted();
	}

	@Override
	public void onProgress(int bytesTransferred) {
		mTotalBytes += bytesTransferred;
		long elapsedSecs = mStopwatch.elapsed(TimeUnit.SECONDS);
		// A log line is written only on a callback whose truncated elapsed seconds exceed the last
		// logged second and are even. For example, callbacks at 1, 2, 2, 3 and 4 seconds log only
		// at 2 and 4.
		if(elapsedSecs > mLastUpdateSec) {
			if(elapsedSecs % 2 == 0){
				mLastUpdateSec = elapsedSecs;
				// elapsedSecs is at least 2 here, so there is no division by zero; 10485760 bytes
				// after 4 seconds gives 2.5.
				float transferRate = (mTotalBytes/1048576f)/elapsedSecs;
				String sentOrRecv = mIsSend ? "sent" : "received";
				// An expected size of zero or less is treated as unknown, so no percentage is
				// computed.
				if(mExpectedBytes > 0) {
					float percentDone = (100.0f * mTotalBytes) / mExpectedBytes;
					mLogger.info("bytes {}: {}, transferRate: {} Mb/s, Percent done: {}", sentOrRecv, mTotalBytes, transferRate, percentDone);
				} else {
					mLogger.info("bytes {}: {}, transferRate: {} Mb/s", sentOrRecv, mTotalBytes, transferRate);
				}
			}
		}
	}

}
