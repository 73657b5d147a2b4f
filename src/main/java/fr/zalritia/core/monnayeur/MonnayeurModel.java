package fr.zalritia.core.monnayeur;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import fr.zalritia.core.GetResponse;
import fr.zalritia.core.caisse.ControleReglementElement;
import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.model.LMBDevise;
import fr.zalritia.core.monnayeur.models.GloryMonnayeur;

import java.util.ArrayList;
import java.util.List;

/**
 * Monnayeur (automate de paiement en espèces) déclaré pour le magasin, lu dans la table
 * peripheriques_monnayeur. get() rend le monnayeur actif de la caisse, null s'il n'y en a pas.
 */
public abstract class MonnayeurModel {

	public static final String SQL_TABLE = "peripheriques_monnayeur";

	protected final long id;
	protected final String lib;
	protected final String marque;
	protected final String adresse;
	protected final long idDevise;

	private static MonnayeurModel connected;

	protected MonnayeurModel(long id, String lib, String marque, String adresse, long idDevise) {
		this.id = id;
		this.lib = lib;
		this.marque = marque;
		this.adresse = adresse;
		this.idDevise = idDevise;
	}

	/** Monnayeurs actifs et non archivés, par id. */
	public static List<MonnayeurModel> getActiveMonnayeurs() {
		List<MonnayeurModel> list = new ArrayList<>();
		SQLiteDatabase db = DatabaseMaster.getInstance().getDatabase();
		if (db == null || !DatabaseMaster.tableExists(SQL_TABLE)) {
			return list;
		}
		try (Cursor c = db.rawQuery("SELECT id_monnayeur, lib_monnayeur, marque_monnayeur, adresse, id_devise FROM " + SQL_TABLE
				+ " WHERE actif = 1 AND (archive IS NULL OR archive = 0) ORDER BY id_monnayeur", null)) {
			while (c.moveToNext()) {
				list.add(new GloryMonnayeur(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), c.getLong(4)));
			}
		}
		return list;
	}

	public static GloryMonnayeur get() {
		List<MonnayeurModel> list = getActiveMonnayeurs();
		return list.isEmpty() ? null : (GloryMonnayeur) list.get(0);
	}

	/** Ferme la liaison avec le monnayeur connecté, s'il y en a un. */
	public static synchronized void stop() {
		if (connected != null) {
			connected.disconnect();
			connected = null;
		}
	}

	protected static synchronized void setConnected(MonnayeurModel model) {
		if (connected != null && connected != model) {
			connected.disconnect();
		}
		connected = model;
	}

	protected abstract void disconnect();

	/** Contenu du monnayeur, une ligne par valeur de pièce ou de billet. */
	public abstract void getMonnayeurInventaire(GetResponse<List<ControleReglementElement>> response);

	public long getId() {
		return id;
	}

	public String getLib() {
		return lib;
	}

	public long getIdDevise() {
		return idDevise;
	}

	public LMBDevise getDevise() {
		LMBDevise devise = LMBDevise.getByID(idDevise);
		return devise != null ? devise : LMBDevise.getCurrentDevise();
	}
}
