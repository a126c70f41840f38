package ch.bribedex.sphcycling.service.data.operation;

import android.content.Context;
import android.os.Bundle;

import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.content.Statistic;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.io.rest.EndPoints;
import ch.bribedex.sphcycling.io.rest.api.StatisticResource;
import ch.bribedex.sphcycling.io.rest.model.StatisticResponse;
import ch.bribedex.sphcycling.io.rest.model.StatisticRest;
import ch.bribedex.sphcycling.util.PrefUtils;
import ch.bribedex.sphcycling.util.SystemUtils;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;

import java.util.Iterator;
import java.util.List;

import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.resource.ClientResource;

/**
 * Si occupa di scaricare i dati statistici associati con l'account usato per fare il login
 * dal server per aggiornare quelli presenti nel database corrente. Questi sono 4.
 */
public class StatisticAllDownload implements RequestService.Operation {

	public static final String TAG = "SPH." + StatisticAllDownload.class.getSimpleName();
	public static final String WIDGET_CONTEXT_UPDATE = "context";
	
	private TDTrainerProviderUtils tdtProviderUtils;
	private Bundle bundle;
	
	private Context contextWidget;
	
	/**
	 * Returns the statisticResult flag, set to true only when all statistics were replaced. Every
	 * early exit leaves it false.
	 */
	@Override
	public Bundle execute(Context context, Request request) throws ConnectionException, DataException {

		// Risposta con esito generale iniziale negativo
    	this.bundle = new Bundle();
    	// A pending forced stop or a missing network both clear the download and upload
    	// synchronizing flags and return this false result.
    	this.bundle.putBoolean("ch.bribedex.sphcycling.extra.statisticResult", false);
    	
    	// Se ho chiesto uno stop
		if(PrefUtils.getBoolean(context, R.string.flag_app_is_synchro_forced_stop_key, false)) {
			
			// Azzero il flag per non intoppare le probabili prossime volte
			PrefUtils.setBoolean(context, R.string.flag_app_is_synchro_forced_stop_key, false);
			
			// Azzero lo stato di sinc utils
			PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_dwl_key, false);
			PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_upl_key, false);
			
			// The stop request has been consumed, so only this run is skipped and the next one is
			// not stopped by it.
			return this.bundle;
		}
		
		// Verifico se la rete è disponibile
		if(!SystemUtils.isGenericNetworkConnected(context)) {

			// Azzero lo stato di sinc utils
			PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_dwl_key, false);
			PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_upl_key, false);
			
			return this.bundle;
		}

    	// Inizializzo il provider per operare con il db
    	this.tdtProviderUtils = TDTrainerProviderUtils.Factory.get(context);

		// 1. DOWNLOAD STATISTICHE ----------------------
		Log.d(TAG, "Downloading all new statistics...");
		if(!downloadAllStatistic(context)) {
			return this.bundle;
		}
		
    	// Charge successful!
        this.bundle.putBoolean("ch.bribedex.sphcycling.extra.statisticResult", true);
        return this.bundle;
	}
	
	/**
	 * Recupera tutte le statistiche utili legati all'account attualmente in uso dal server
	 * e aggiorna quelli del database locale
	 * 
	 * @param context
	 * @return true in caso di successo, false altrimenti
	 */
	public boolean downloadAllStatistic(Context context) {
		
		// 1. STATISTICS DOWNLOAD --------------------
        // Preparo l'URI
        ClientResource resStatistic = new ClientResource(EndPoints.generateDownloadAllStatisticEndpoint(context));
        
        // Autenticazione basilare
        String username = PrefUtils.getString(context, R.string.settings_profile_account_username_key, "");
        String password = PrefUtils.getString(context, R.string.settings_profile_account_password_key, "");
        ChallengeResponse auth = new ChallengeResponse(ChallengeScheme.HTTP_BASIC, username, password);
        resStatistic.setChallengeResponse(auth);

        StatisticResource apiStatisticResource;
		StatisticResponse responseDataStatistic;
		
		// Risultato valido 
		try {
			// Effettuo richiesta al server
	        apiStatisticResource = resStatistic.wrap(StatisticResource.class);
			responseDataStatistic = apiStatisticResource.download();
			
			//--------------- Dati validi da gestire -------------------
			
			Log.d(TAG, "New statistic data downloaded");
			
    		// Tutte le statistiche ricevute 
    		List<StatisticRest> statistic = responseDataStatistic.getStatistics();
        	
    		 // Se mi ritornano esattamente 4 statistiche aggiorno i dati, altrimenti non va cancellato niente
    		if(statistic.size() != 4) {
        		// Any count other than 4 returns false before anything is deleted, so the stored
        		// statistics stay as they were. The sync flags are not cleared on this path.
        		Log.e(TAG, "Numero di statistiche insufficiente! Ignoro l'aggiornamento");
        		return false;
        	}
    		
        	// Cancello tutti i dati del database prima di inserire quelli nuovi
        	tdtProviderUtils.deleteAllStatistics();
        	
        	// Ora inserisco tutte quelli associati a tale utente salvati
        	StatisticRest restStat;
        	// Old rows are deleted only after the count check. If an insert throws, the catch
        	// returns false, leaving only the rows inserted so far in the table.
        	for (Iterator<StatisticRest> iterator = statistic.iterator(); iterator.hasNext();) {
        		restStat = iterator.next();
        		
        		Log.d(TAG, "Inserisco la statistic remota per: " + restStat.getType());
        		
        		Statistic localStat = new Statistic();
        		// Every row gets the single timestamp of the whole response, not one per
        		// statistic.
        		localStat.setSyncTime(responseDataStatistic.getTimestamp());		// <- Timestamp globale
        		localStat.setType(restStat.getType());
        		localStat.setSessionCount(restStat.getSessionCount());
        		localStat.setTimeTotal(restStat.getTimeTotal());
        		localStat.setDistanceTot(restStat.getDistanceTot());
        		localStat.setCaloriesTot(restStat.getCaloriesTot());
        		localStat.setEnergyTot(restStat.getEnergyTot());
        		localStat.setTimeMax(restStat.getTimeMax());
        		localStat.setDistanceMax(restStat.getDistanceMax());
        		
        		// Eseguo la INSERT via Database Utils
        		tdtProviderUtils.insertStatistic(localStat);
        	}
        	
        	// The finish flag is set only after all 4 rows are inserted. The failure paths never
        	// set it.
        	PrefUtils.setBoolean(context, R.string.flag_dwl_stats_finish_key, true);
	        
        } catch (Exception e) {
        	// Any exception, including a missing or failed response, clears both synchronizing
        	// flags and returns false.
        	PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_dwl_key, false);
			PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_upl_key, false);
			
        	e.printStackTrace();
        	return false;
        } finally {
        	resStatistic.release();
        }
		
		/** Final success **/
        return true;
	}
}
