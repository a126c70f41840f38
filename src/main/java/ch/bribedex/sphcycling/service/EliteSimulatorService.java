package ch.bribedex.sphcycling.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.activity.SplashActivity;
import ch.bribedex.sphcycling.ant.EliteChannelController;
import ch.bribedex.sphcycling.ant.EliteChannelInfo;
import ch.bribedex.sphcycling.ant.util.EliteRealAxiomUtilsImpl;
import ch.bribedex.sphcycling.ant.util.EliteRealEmotionUtilsImpl;
import ch.bribedex.sphcycling.ant.util.EliteRealPowerUtilsImpl;
import ch.bribedex.sphcycling.ant.util.EliteRealTourUtilsImpl;
import ch.bribedex.sphcycling.ant.util.EliteRealTurboMuinUtilsImpl;
import ch.bribedex.sphcycling.ant.util.EliteRealUtils;
import ch.bribedex.sphcycling.content.TDSensor;
import ch.bribedex.sphcycling.content.TDTrainerLocation;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.service.sensor.AntPlusCadenceManager;
import ch.bribedex.sphcycling.stats.DoubleBuffer;
import ch.bribedex.sphcycling.util.PrefUtils;
import ch.bribedex.sphcycling.util.SystemUtils;

import com.dsi.ant.AntService;
import com.dsi.ant.channel.AntChannel;
import com.dsi.ant.channel.AntChannelProvider;
import com.dsi.ant.channel.ChannelNotAvailableException;
import com.dsi.ant.channel.PredefinedNetwork;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Classe per la simulazione in diretta dei percorsi registrati con SPH Cycling con rulli (finti)
 * Elite.
 */
public class EliteSimulatorService extends Service {

	private static final String TAG = "SPH." + EliteSimulatorService.class.getSimpleName();

	private EliteRealUtils eliteResistanceTool;

	private boolean isReproducing = false;
	private boolean isReproducingPaused = false;

	private Context context;

	private AntPlusCadenceManager antPlusCadenceManager;

	private final Timer updateSensorsTimer = new Timer();
	private final Handler updateSensorsHandler = new Handler();
	private TimerTask updateSensorsTask;
	/**
	 * UPDATE_RATE is in milliseconds. SKIP_TIME_DISTANCE is counted in 1 s loop ticks of
	 * SimulationThread.
	 */
	private final int UPDATE_RATE = 3000;// 3 secondi
	private final int SKIP_TIME_DISTANCE = 3;// 3 secondi

	private DataUpdateReceiver dataUpdateReceiver;
	private ServiceBinder binder = new ServiceBinder(this);

	private SharedPreferences sharedPreferences;

	// Le code dei valori:
	private final DoubleBuffer cadenceTrainerBuffer = new DoubleBuffer(5);
	private final DoubleBuffer speedTrainerBuffer = new DoubleBuffer(5);
	private final DoubleBuffer speedSampleBuffer = new DoubleBuffer(5);
	private final DoubleBuffer powerSampleBuffer = new DoubleBuffer(5);
	private final DoubleBuffer resistanceBuffer = new DoubleBuffer(5);

	// specific for Ant+
	private boolean mAntRadioServiceBound = false;
	private AntService mAntRadioService = null;
	private AntChannelProvider mAntChannelProvider = null;
	private boolean isAntChannelAvailable = false;
	private EliteChannelController channelController = null;

	private boolean isCommunicationStarted = false;

	/**
	 * Gestire la connessione con il servizio ANT.
	 */
	private ServiceConnection mAntRadioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder iBinder) {
			mAntRadioService = new AntService(iBinder);
			try {
				mAntChannelProvider = mAntRadioService.getChannelProvider();
				boolean isChannelAvailable = mAntChannelProvider.getNumChannelsAvailable() > 0;
				boolean isLegacyInUse = mAntChannelProvider.isLegacyInterfaceInUse();
				// The ANT link counts as usable if a free channel exists or the legacy interface
				// is in use.
				isAntChannelAvailable = isChannelAvailable || isLegacyInUse;
				prepareAntChannelIfPossibleAndNeeded();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mAntChannelProvider = null;
			mAntRadioService = null;
			isAntChannelAvailable = false;
		}
	};

	/**
	 * Receiver per i cambiamenti inerenti le comunicazioni Ant+
	 */
	private final BroadcastReceiver mChannelProviderStateChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.dsi.ant.intent.action.CHANNEL_PROVIDER_STATE_CHANGED".equals(intent.getAction())) {
				boolean isChannelAvailable = intent.getIntExtra("com.dsi.ant.intent.extra.CHANNEL_PROVIDER_NUM_CHANNELS_AVAILABLE", 0) > 0;
				boolean isLegacyInUse = intent.getBooleanExtra("com.dsi.ant.intent.extra.CHANNEL_PROVIDER_LEGACY_INTERFACE_IN_USE", false);
				isAntChannelAvailable = isChannelAvailable || isLegacyInUse;
				prepareAntChannelIfPossibleAndNeeded();
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "Servizio di simulazione Elite creato!");

		context = this;
		sharedPreferences = context.getSharedPreferences("SettingsActivity", MODE_PRIVATE);
		// SharedPreferences keeps change listeners only weakly. The field holding
		// sharedPreferenceChangeListener is what keeps it registered.
		sharedPreferences.registerOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);

		// controllo il modello
		int model = PrefUtils.getInt(context, R.string.simulating_elite_trainer_model_key, 0);
		// Only models 1 to 5 select a resistance tool. With any other value, eliteResistanceTool
		// stays null.
		switch (model) {
			case 1:// MUIN
				eliteResistanceTool = new EliteRealTurboMuinUtilsImpl(context);
				break;
			case 2:// POWER
				eliteResistanceTool = new EliteRealPowerUtilsImpl();
				break;
			case 3:// AXIOM
				eliteResistanceTool = new EliteRealAxiomUtilsImpl();
				break;
			case 4:// TOUR
				eliteResistanceTool = new EliteRealTourUtilsImpl();
				break;
			case 5:// EMOTION
				eliteResistanceTool = new EliteRealEmotionUtilsImpl();
				break;
		}

		// quindi avvio la simulazione!
		startSimulation();

		// Mi preparo il ricevitore di cadence sensor
		if (antPlusCadenceManager == null) {
			antPlusCadenceManager = new AntPlusCadenceManager(context, eliteResistanceTool.getRollersCircum(), R.string.simulating_elite_device_number_key);
		}
		// quindi avvio la ricerca del sensore cadenza
		antPlusCadenceManager.startCadenceSensor();

		// dataupdatereceiver ---------------------------------------------------------
		if (dataUpdateReceiver == null)
			dataUpdateReceiver = new DataUpdateReceiver();
		IntentFilter intentFilter = new IntentFilter("channel_opened_msg1");
		registerReceiver(dataUpdateReceiver, intentFilter);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}

	@Override
	public void onDestroy() {
		// stopSimulation already stops the cadence manager and hides the notification. The
		// repeated calls below are harmless because each one checks for null or cancels by id.
		stopSimulation();// torno a casa mamina!
		// rimuovere notifica
		showNotification(false);
		// unregistra dataupdatereceiver ---------------------------------------------------------
		if (dataUpdateReceiver != null)
			unregisterReceiver(dataUpdateReceiver);
		// The channel is closed before the ANT service is unbound. Closing runs only when a
		// channel controller exists.
		if(channelController != null) {
			// STEP 2: Elimino canale
			closeChannel();
		}
		// STEP 1: Elimino binding
		doUnbindAntRadioService();
		// elimino il task di ricezione delle sorgenti direct drive!
		stopSensorsPeriodicTask();
		updateSensorsTimer.cancel();
		// Torno a casa mamina, comunque
		if (antPlusCadenceManager != null) {
			antPlusCadenceManager.stopCadenceSensor();
			antPlusCadenceManager = null;
		}
		Log.i(TAG, "Servizio di simulazione Elite distrutto!");
		super.onDestroy();
	}

	/**
	 * Avvio della simulazione.
	 */
	private void startSimulation() {
		isReproducing = true;
		showNotification(true);
		doBindAntRadioService();
		// viene fatto partire dall'arrivo del messaggio "OPEN_CHANNEL"
	}

	/**
	 * Stop della simulazione
	 */
	private void stopSimulation() {
		isReproducing = false;
		// fermo l'invio dei dati da affiancare al grafico!
		stopSensorsPeriodicTask();
		// Stop della ricezione della velocità della cadenza!
		// Torno a casa mamina, comunque
		if (antPlusCadenceManager != null) {
			antPlusCadenceManager.stopCadenceSensor();
			antPlusCadenceManager = null;
		}
		// rimuovere notifica
		showNotification(false);
		// This clears the binder's service reference and fires the recipient registered through
		// linkToDeath. A local binder gives no death notice by itself.
		binder.detachFromService();
	}

	/**
	 * Eseguo il collegamento al servizio delle antenne ANT per inviare i comandi
	 */
	private void doBindAntRadioService() {
		registerReceiver(mChannelProviderStateChangedReceiver, new IntentFilter("com.dsi.ant.intent.action.CHANNEL_PROVIDER_STATE_CHANGED"));

		mAntRadioServiceBound = AntService.bindService(this, mAntRadioServiceConnection);
	}

	private void prepareAntChannelIfPossibleAndNeeded() {
		// Preparo il canale solo se necessario e se disponibile
		if (isAntChannelAvailable == true && channelController == null) {
			createAntChannel();
			// Apro il canale
			if (channelController != null)
				channelController.openChannel();
		}
	}

	public void createAntChannel() {
		if (mAntChannelProvider != null) {
			try {
				AntChannel antChannel = mAntChannelProvider.acquireChannel(context, PredefinedNetwork.PUBLIC);
				if (antChannel != null) {
					channelController = new EliteChannelController(context, antChannel, false,
							PrefUtils.getInt(context, R.string.simulating_elite_device_number_key, 1),
							new EliteChannelController.ChannelBroadcastListener() {
								@Override
								public void onBroadcastChanged(EliteChannelInfo newInfo) {
									// non ho nulla da fare io!
								}
							});
					// The playback thread is started only after a channel is acquired. It does not
					// send samples until "channel_opened_msg1" arrives.
					Thread simulationThread = new Thread(new SimulationThread());
					simulationThread.start();
				} else {
					propagateTextToActivityToast(R.string.aMainSimulatorElite_toast_simulation_error);
					// A failed acquisition ends the simulation. stopSimulation also detaches the
					// binder, which fires the bound activity's death recipient.
					stopSimulation();// esco clamoroso!
				}
			} catch (RemoteException e) {
				e.printStackTrace();
				propagateTextToActivityToast(R.string.aMainSimulatorElite_toast_simulation_error);
				stopSimulation();// esco clamoroso!
			} catch (ChannelNotAvailableException e) {
				e.printStackTrace();
				propagateTextToActivityToast(R.string.aMainSimulatorElite_toast_simulation_error);
				stopSimulation();// esco clamoroso!
			}
		}
	}

	/**
	 * Chiudo il canale comunicazioni ANT+
	 */
	private void closeChannel() {
		if (channelController != null) {
			channelController.close();
			channelController = null;
		}
	}

	/**
	 * Elimino il binding al servizio ANT+
	 */
	private void doUnbindAntRadioService() {
		try {
			// This receiver may already be unregistered, because both onDestroy and the playback
			// thread reach this path. Unregistering twice throws, so the failure is swallowed.
			unregisterReceiver(mChannelProviderStateChangedReceiver);
		} catch (Throwable t) {
			/* already unregistered */
		}
		if (mAntRadioServiceBound) {
			unbindService(mAntRadioServiceConnection);
			mAntRadioServiceBound = false;
		}
	}

	/**
	 * Ok, avvio un task per eseguire periodicamente la ricezione dei valori della sorgente
	 * (velocità, cadenza etc) e li metto nei "cesti". Poi ci penserà il thread della simulazione a
	 * scodare i valori (quando necessario e possibile).
	 */
	private void startSensorsPeriodicTask() {
		// The null check keeps a single task on the timer. It runs at once and then every
		// UPDATE_RATE ms, and posts its work to updateSensorsHandler, so the buffers are filled on
		// that handler's thread.
		if (updateSensorsTask == null) {
			// eseguo il task ogni UPDATE_RATE millisecondi
			updateSensorsTask = new TimerTask() {
				public void run() {
					updateSensorsHandler.post(new Runnable() {
						public void run() {

							// CADENZA
							TDSensor.SensorState sensorStateCadence = null;
							if (antPlusCadenceManager != null) {
								sensorStateCadence = TDSensor.SensorState.valueOf(antPlusCadenceManager.getSensorState()
										.getNumber());
								if (sensorStateCadence == TDSensor.SensorState.CONNECTED) {
									// When no new reading has arrived since the last tick, 0 is
									// queued, so the averaged cadence and speed fall toward 0 once
									// pedalling stops. Readings are only queued while the sensor
									// is CONNECTED.
									long cadence = 0;// se il sensore non ha
									// segnato cadenza non
									// posso salvare
									if (antPlusCadenceManager.isNewCadenceValueAvailable())
										cadence = antPlusCadenceManager.getCadence();
									cadenceTrainerBuffer.setNext(cadence);
									// SPEED
									double speed = 0;// se il sensore non ha
									// segnato velocita' non
									// posso salvare
									if (antPlusCadenceManager.isNewSpeedValueAvailable())
										speed = antPlusCadenceManager.getSpeed();
									speedTrainerBuffer.setNext(speed);
								}
								// The flags are cleared on every tick whatever the sensor state,
								// so the next tick only sees readings that arrived after this one.
								antPlusCadenceManager.setNewCadenceValueAvailable(false);
								antPlusCadenceManager.setNewSpeedValueAvailable(false);
							}
						}
					});
				}
			};
			updateSensorsTimer.schedule(updateSensorsTask, 0L, UPDATE_RATE);
		}
	}

	/**
	 * Elimino il task di ricezione dei dati cadenza&velocità
	 */
	private void stopSensorsPeriodicTask() {
		if (updateSensorsTask != null) {
			// Only the task is cancelled, and the Timer stays usable. A later start creates a
			// fresh task.
			updateSensorsTask.cancel();
			updateSensorsTask = null;
		}
	}

	/**
	 * Preparo il BroadCast per l'activity
	 */
	private void propagateTextToActivityToast(final int stringId) {
		Intent intent = new Intent("elite_show_toast_message1");
		intent.putExtra("stringId", stringId);
		sendBroadcast(intent);
	}

	/**
	 * Avverte l'activity della fine del lavoro del servizio.
	 */
	private void propagateStop() {
		Intent toActivity;
		// "end" is sent only if the trainer opened communication. Otherwise, including a 60 s
		// timeout, "failed" is sent.
		if (isCommunicationStarted)
			toActivity = new Intent("elite_simulation_end_message1");
		else
			toActivity = new Intent("elite_simulation_failed_message1");
		sendBroadcast(toActivity);
	}

	/**
	 * Gestisce la notifica dello stato del servizio di simulazione, attivandola o disattivandola.
	 */
	private void showNotification(boolean show) {
		if (show) {
			Intent notificationIntent = new Intent(getApplicationContext(), SplashActivity.class);
			notificationIntent.setAction(Intent.ACTION_MAIN);
			notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
					.setSmallIcon(R.drawable.ic_launcher_notification)
					.setContentTitle(getString(R.string.application_name))
					.setContentText(getString(R.string.elite_simulator_notification))
					.setContentIntent(resultPendingIntent)
					.setOngoing(true);
			startForegroundService(mBuilder.build());

			// The extra grouped notification is posted only on API 18 and 19. It uses the same
			// fixed id that is cancelled when the notification is hidden.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {// notifica di gruppo aggiuntiva (API 18-19)
				NotificationCompat.Builder wearBuilder = new NotificationCompat.Builder(this)
						.setSmallIcon(R.drawable.ic_launcher_notification)
						.setContentTitle(getString(R.string.application_name))
						.setContentText(getString(R.string.elite_simulator_notification))
						.setContentIntent(resultPendingIntent)
						.setGroup("GROUP")
						.setGroupSummary(false);
				NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(this);
				mNotificationManager.notify(1241597842, wearBuilder.build());
			}
		} else {
			stopForegroundService();
			NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(this);
			mNotificationManager.cancel(1241597842);
		}
	}

	/**
	 * Porta il servizio in primo piano mostrando la notifica indicata.
	 */
	protected void startForegroundService(Notification notification) {
		// Foreground notification id 1 is separate from the grouped notification's id.
		startForeground(1, notification);
	}

	protected void stopForegroundService() {
		stopForeground(true);
	}

	/**
	 * Thread che legge i sample della sessione registrata e li simula sul trainer Elite via ANT+
	 * (alla velocità realtime).
	 */
	private class SimulationThread implements Runnable {
		public void run() {
			try {
				TDTrainerProviderUtils tdtProviderUtils = TDTrainerProviderUtils.Factory.get(context);
				// With no stored session the id is -1, and getSession is still called with it.
				long sessionId = PrefUtils.getLong(context, R.string.simulating_elite_session_id_key, -1);
				long sessionStartTime = tdtProviderUtils.getSession(sessionId).getStartReal();
				List<Location> samples = tdtProviderUtils.getSessionSamplesBySessionId(sessionId, false, 0);
				long startTime = SystemUtils.getCurrentTimeSecs();
				// Attende l'arrivo del messaggio "OPEN_CHANNEL"
				while (!isCommunicationStarted
						&& (SystemUtils.getCurrentTimeSecs() - startTime < 60)) {// finché non
					// arriva o
					// allo scadere
					// di 60 secondi
					Log.w(TAG, "Waiting for trainer to start communication...");
					Thread.sleep(2000);
				}
				// avvisiamo anche l'utente che incominciamo:
				if (isCommunicationStarted) {
					propagateTextToActivityToast(R.string.aMainSimulatorElite_toast_simulation_started);
					// avvio il task che ogni tot riempie i buffer dati velocità trainer
					// e cadenza. Si ferma alla fine della simulazione
					startSensorsPeriodicTask();
					// variabili temporali:
					int i = 0;
					// c starts equal to SKIP_TIME_DISTANCE, so the first active tick raises it to
					// 4 and sample 0 is sent at once. After that c runs 1, 2, 3, so with 1 s ticks
					// each sample is held for about 3 s.
					int c = SKIP_TIME_DISTANCE;
					int resistance;// valore resistenza da passare all'elite
					// Ends when every sample is consumed or stopSimulation clears isReproducing.
					// While paused, only 1 s sleeps run: c and i stay as they are, so playback
					// resumes where it stopped.
					while (i < samples.size() && isReproducing == true) {
						if (isReproducingPaused) {
							Thread.sleep(1000);
						} else {
							c++;
							if (c >= SKIP_TIME_DISTANCE) {
								c = 0;// ricarico il temporizzatore (ovvero ogni x
								// secondi)
								Log.i(TAG, "Gestisco il sample in posizione: " + i);
								// Prendo il sample corrente:
								TDTrainerLocation sampleFull = (TDTrainerLocation) samples.get(i);
								// sblocco la velocità media basata sui dati samples
								speedSampleBuffer.setNext(sampleFull.getSpeed());
								powerSampleBuffer.setNext(sampleFull.getPower());
								// calcolo la resistenza da mandare al soggetto
								resistance = eliteResistanceTool.compute(
										(float) speedSampleBuffer.getAdvancedAverage(),
										(float) powerSampleBuffer.getAdvancedAverage());
								// mi preparo i dati per il dispositivo Elite!
								if (channelController != null) {
									resistanceBuffer.setNext(resistance);
									// The trainer receives the rounded average of the recent
									// resistance values, while the activity at 497 receives this
									// tick's unsmoothed value.
									channelController.setResistanceValue((int) Math.round((resistanceBuffer.getAdvancedAverage())));
								} else {
									Log.w(TAG, "Impossible to broadcast resistance data to Elite trainer!");
								}
								// i valori simulati sono mandati all'activity per il grafico
								Intent currentValuesIntent = new Intent("elite_current_values_samples1");
								// The time is sent relative to the session start so the activity
								// chart starts near zero.
								currentValuesIntent.putExtra("time", sampleFull.getTimeRelative() - sessionStartTime);
								currentValuesIntent.putExtra("resistance", resistance);
								currentValuesIntent.putExtra("speedSample", (float) speedSampleBuffer.getAdvancedAverage());
								sendBroadcast(currentValuesIntent);

								i++;
							}
							// invia dati trainer all'activity ogni secondo
							Intent currentCadsensIntent = new Intent("elite_current_values_cadsens1");
							currentCadsensIntent.putExtra("speedCadsens",
									(float) speedTrainerBuffer.getAdvancedAverage());
							currentCadsensIntent.putExtra("cadence",
									(int)Math.round(cadenceTrainerBuffer.getAdvancedAverage()));
							sendBroadcast(currentCadsensIntent);
							Thread.sleep(1000);// ogni 1 secondo
						}
					}
				}
			} catch (Exception e) {
				// Any exception ends the playback here; the channel is still closed below.
				e.printStackTrace();
			} finally {
				// STEP 3: Elimino canale
				closeChannel();
				// STEP 2: Elimino binding
				doUnbindAntRadioService();

				// Avviso il processo sorgente (ovvero l'activity) di aver finito (simulazione
				// finita o interrotta in qualsiasi maniera)
				propagateStop();
			}
		}
	}

	/**
	 * Classe "gancio" per la collegazione dell'activity e questo service.
	 */
	static class ServiceBinder extends Binder {
		private EliteSimulatorService service;
		private DeathRecipient deathRecipient;

		public ServiceBinder(EliteSimulatorService service) {
			this.service = service;
		}

		@Override
		public boolean pingBinder() {
			// The binder counts as alive until detachFromService clears service.
			return isBinderAlive();
		}

		EliteSimulatorService getService() {
			return service;
		}

		@Override
		public boolean isBinderAlive() {
			return service != null;
		}

		@Override
		public void linkToDeath(DeathRecipient recipient, int flags) {
			// Only one recipient is kept, and a later call replaces it. It is invoked by
			// detachFromService, not by process death.
			deathRecipient = recipient;
		}

		@Override
		public boolean unlinkToDeath(DeathRecipient recipient, int flags) {
			// Once detached, unlinking reports false as if the binder were dead.
			if (!isBinderAlive()) {
				return false;
			}
			this.deathRecipient = null;
			return true;
		}

		private void detachFromService() {
			service = null;
			this.attachInterface(null, null);
			if (deathRecipient != null) {
				deathRecipient.binderDied();
			}
		}
	}

	/**
	 * Ricevitore di broadcast: serve per verificare se è arrivato correttamente il messaggio di
	 * "OPEN_CHANNEL" da parte dell'Elite.
	 */
	private class DataUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("channel_opened_msg1")) {
				isCommunicationStarted = true;
			}
		}
	}

	/** Gestione dello stato della simulazione per la riproduzione */
	private SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		public void onSharedPreferenceChanged(android.content.SharedPreferences sharedPreferences,
											  String key) {
			// A null key also re-reads the pause flag.
			if (key == null || key.equals(PrefUtils.getKey(context, R.string.simulation_paused_key))) {
				if (PrefUtils.getBoolean(context, R.string.simulation_paused_key, false)) {
					isReproducingPaused = true;
				} else {
					isReproducingPaused = false;
				}
			}
		}
	};
}
