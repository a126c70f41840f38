package ch.bribedex.sphcycling.service.tasks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import ch.bribedex.sphcycling.service.TrainingRecordingService;
import ch.bribedex.sphcycling.stats.TrainingStatistics;

/**
 * Runs a periodic task while a session is recorded. The frequency follows voice_frequency_key:
 * 0 never, a positive value every that many seconds, a negative value every that many
 * kilometres (miles with imperial units) of the session.
 */
public class PeriodicTaskExecutor {

	/**
	 * A task run by the executor, built by its factory at each restore.
	 */
	public interface PeriodicTask {
		void start();

		void run(TrainingRecordingService service);

		void shutdown();
	}

	public interface PeriodicTaskFactory {
		PeriodicTask create(Context context, int measureUnits);
	}

	private static final double METERS_PER_KILOMETER = 1000.0;
	private static final double METERS_PER_MILE = 1609.344;

	private final TrainingRecordingService service;
	private final PeriodicTaskFactory factory;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private int taskFrequency = 0;
	private int measureUnits = 0;
	private PeriodicTask task;
	/**
	 * The session distance, in metres, at which the next distance-based run is due.
	 */
	private double nextDistance;

	private final Runnable timeTask = new Runnable() {
		@Override
		public void run() {
			runTimeTask();
			handler.postDelayed(this, taskFrequency * 1000L);
		}
	};

	public PeriodicTaskExecutor(TrainingRecordingService service, PeriodicTaskFactory factory) {
		this.service = service;
		this.factory = factory;
	}

	/**
	 * (Re)starts the task for the recording session, unless the frequency is 0 or nothing is
	 * recorded.
	 */
	public synchronized void restore() {
		shutdown();
		if (taskFrequency == 0 || !service.isRecording()) {
			return;
		}
		task = factory.create(service, measureUnits);
		task.start();
		if (taskFrequency > 0) {
			handler.postDelayed(timeTask, taskFrequency * 1000L);
		} else {
			// Resumed sessions continue from the next whole step of distance.
			double step = getDistanceStep();
			nextDistance = (Math.floor(getSessionDistance() / step) + 1) * step;
		}
	}

	/**
	 * Called after each stored sample, from the service's worker thread: runs a distance-based
	 * task once its step is reached.
	 */
	public synchronized void update() {
		if (task == null || taskFrequency >= 0) {
			return;
		}
		double distance = getSessionDistance();
		if (distance >= nextDistance) {
			task.run(service);
			double step = getDistanceStep();
			nextDistance = (Math.floor(distance / step) + 1) * step;
		}
	}

	public synchronized void shutdown() {
		handler.removeCallbacks(timeTask);
		if (task != null) {
			task.shutdown();
			task = null;
		}
	}

	public synchronized void setTaskFrequency(int taskFrequency) {
		this.taskFrequency = taskFrequency;
		if (task != null || service.isRecording()) {
			restore();
		}
	}

	public synchronized void setMeasureUnits(int measureUnits) {
		this.measureUnits = measureUnits;
		if (task != null) {
			restore();
		}
	}

	private synchronized void runTimeTask() {
		if (task != null && service.isRecording()) {
			task.run(service);
		}
	}

	private double getDistanceStep() {
		return -taskFrequency * (measureUnits == 0 ? METERS_PER_KILOMETER : METERS_PER_MILE);
	}

	private double getSessionDistance() {
		TrainingStatistics stats = service.getTrainingStatistics();
		return (stats == null) ? 0 : stats.getTotalDistance();
	}
}
