package ch.bribedex.sphcycling.ant.util;

import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.util.NumericUtils;

/**
 * Questa classe si occupa di calcolare la resistenza da applicare al rullo
 * Elite Real, ottenendola in base a potenza/velocità.
 */
public abstract class EliteRealUtils {
	private static final String TAG = "SPH." + EliteRealUtils.class.getSimpleName();

	/**
	 * Turns speed in m/s and power in watts into a resistance value for the trainer.
	 */
	public abstract int compute(float speed_ms, float power);

	/**
	 * Restituisce la circonferenza del rullo.
	 * 
	 * @return circonferenza
	 */
	public abstract float getRollersCircum();

	/**
	 * Interpola i valori della tabella per trovare la resistenza corrispondente
	 * alla potenza passata come parametro
	 * 
	 * @param mappingTable
	 *            Array di (potenza-resistenza) da utilizzare nella
	 *            interpolazione
	 * @param power
	 *            La potenza (in Watt) da utilizzare per l'interpolazione
	 * @return Il valore della resistenza che corrisponde al valore di potenza
	 *         inserito nel parametro.
	 */
	public int findResistance(int mappingTable[][], int power) {

		int resistance = 0;
		int finalPower = power;

		// Clamping keeps finalPower inside the table's power range, so interpolation never
		// extrapolates. Only column 0 of the first and last rows is checked, so the rows must be
		// in ascending power order.
		if (power > mappingTable[mappingTable.length - 1][0]) {
			finalPower = mappingTable[mappingTable.length - 1][0];
			Log.d(TAG, "Ritocco la potenza da " + power + " W a " + finalPower + " W perchè era troppo alta...");

		} else if (power < mappingTable[0][0]) {
			finalPower = mappingTable[0][0];
			Log.d(TAG, "Ritocco la potenza da " + power + " W a " + finalPower + " W perchè era troppo bassa....");
		}

		int index = 0;

		int minDiffFound = Integer.MAX_VALUE;
		int minDiffIndex = 0;

		// Cerco il valore di potenza che si avvicina di più a quello cercato
		// Se trovo un match esatto, interrompo.
		for (index = 0; index < mappingTable.length; index++) {
			int currDiff = Math.abs(mappingTable[index][0] - finalPower);

			// A strict comparison keeps the earlier row when two rows are equally close.
			if (currDiff < minDiffFound) {
				minDiffFound = currDiff;
				minDiffIndex = index;
				if (minDiffFound == 0) {
					break;
				}
			}
		}

		if (minDiffFound == 0) {
			// Match esatto trovato, esco e mi prendo la resistenza
			resistance = mappingTable[minDiffIndex][1];
		} else {
			// Devo interpolare usando i valori precedenti e successivi a
			// questa potenza
			int previousIndex = minDiffIndex;
			int nextIndex = minDiffIndex;

			// Controllo i casi limite (primo e ultimo elemento mappato)
			if (minDiffIndex == 0) {
				previousIndex = minDiffIndex;
				nextIndex = minDiffIndex + 1;
			} else if (minDiffIndex == mappingTable.length - 1) {
				previousIndex = minDiffIndex - 1;
				nextIndex = minDiffIndex;
			} else {
				// Tra il precedente e il successivo scelgo quello dal lato
				// della potenza cercata
				int possiblePrevIndex = minDiffIndex - 1;
				int possibleStartIndex = minDiffIndex + 1;

				int possiblePrevValue = mappingTable[possiblePrevIndex][0];
				int possibleNextValue = mappingTable[possibleStartIndex][0];

				int diffWithPrevValue = Math.abs(finalPower - possiblePrevValue);
				int diffWithNextvalue = Math.abs(finalPower - possibleNextValue);

				// The segment that contains the power is used. Example at 25 km/h, 200 W: the nearest
				// row is 169 (diff 31), and 200 lies above it, so 234 is used. The line through
				// (169,80) and (234,100) gives about 89.5, which rounds to 90.
				if (finalPower < mappingTable[minDiffIndex][0]) {
					previousIndex = possiblePrevIndex;
					nextIndex = minDiffIndex;
				} else {
					previousIndex = minDiffIndex;
					nextIndex = possibleStartIndex;
				}
			}

			// Stavolta applico l'interpolazione lineare
			int x1 = mappingTable[previousIndex][0];
			int x2 = mappingTable[nextIndex][0];
			int y1 = mappingTable[previousIndex][1];
			int y2 = mappingTable[nextIndex][1];
			float tmpResistance = NumericUtils.getValueFromLineThrough(x1, y1, x2, y2, finalPower);
			resistance = Math.round(tmpResistance);
		}
		return resistance;
	}
}
