package ch.bribedex.sphcycling.service;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import ch.bribedex.sphcycling.Log;

/**
 * Creazione della connessione al servizio di simulazione Elite, da utilizzare dalle Activities.
 */
public class EliteSimulatorServiceConnection {
	private static final String TAG = "SPH." + EliteSimulatorServiceConnection.class.getSimpleName();

	private Context context;

	private boolean serviceIsBound = false;// il servizio è di default non connesso
	private EliteSimulatorService service;// servizio di simulazione Elite connesso
	private EliteSimulatorService.ServiceBinder binder;

	/**
	 * Azzera il riferimento al servizio quando questo muore.
	 */
	private final IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
		public void binderDied() {
			Log.d(TAG, "Service died.");
			service = null;
		}
	};

	public EliteSimulatorServiceConnection(Context context) {
		this.context = context;
	}

	/**
	 * Gli Android Service and Activities vivono in "bound" (legati) o meno. Mantenere questo
	 * legame è utile per il controllo del servizio da parte dell'activity associata.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder iBinder) {
			// The cast only works when the service runs in the same process, so iBinder is the
			// local ServiceBinder itself.
			binder = (EliteSimulatorService.ServiceBinder) iBinder;// mi ricordo del binding al servizio
			try {
				// The recipient is stored on the ServiceBinder and fired when the service stops
				// its simulation. At that point binderDied clears service.
				iBinder.linkToDeath(deathRecipient, 0);
			} catch (RemoteException e) {
				e.printStackTrace();
				Log.e(TAG, "Failed to bind a death recipient.");
			}
			// This can be null if the service already detached before this callback ran.
			service = binder.getService();
			Log.d(TAG, "Servizio connesso! (" + String.valueOf(service) + ")");
		}

		public void onServiceDisconnected(ComponentName className) {
			service = null;
			Log.w(TAG, "Servizio disconnesso in modo inatteso!");
		}
	};

	/**
	 * Metodo d'uso dell'activity, per startare il servizio binded. Infatti, activity e servizi sono
	 * due cose diverse, con due cicli di vita differenti.
	 */
	public void doStartAndBindService() {
		// ora si binda! Questo comando chiama l'oncreate del servizio
		context.bindService(new Intent(context, EliteSimulatorService.class), mConnection, Context.BIND_AUTO_CREATE);
		// The flag is set whatever bindService returns, so doUnbindAndStopService will always try
		// to unbind.
		serviceIsBound = true;
	}

	/**
	 * Rimuove il binding (legame) al servizio precedentemente lanciato.
	 */
	public void doUnbindAndStopService() {
		// The flag prevents a second unbindService, which would throw for a connection that is not
		// bound.
		if (serviceIsBound) {
			// Detach our existing connection.
			context.unbindService(mConnection);
			serviceIsBound = false;
		}
	}

	/**
	 * Verifica se il servizio è già in esecuzione.
	 * 
	 * @param context
	 *            contesto applicativo.
	 * @return se il servizio è già in esecuzione o no.
	 */
	@SuppressWarnings("unused")
	private boolean isSimulatorServiceRunning(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service, so none is cut off by a limit.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (EliteSimulatorService.class.getName().equals(service.service.getClassName())) {
				Log.i(TAG, "Elite simulation service already running...");
				return true;
			}
		}
		return false;
	}
}
