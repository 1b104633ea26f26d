package velverix.activitysdk;

/**
 * The process-wide handler that initSdk installs: an uncaught exception is recorded before the
 * process ends.
 */
class CrashHandler implements Thread.UncaughtExceptionHandler {

	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		ContextApplication.handleUncaughtException(thread, e);
	}
}
