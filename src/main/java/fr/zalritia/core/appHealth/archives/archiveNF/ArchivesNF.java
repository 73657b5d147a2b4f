/*
 * Row of the archives_nf table for one fiscal archive. Its type is either periode or annual, and
 * uploads go through the ArchiveNFManager singleton.
 */
package fr.zalritia.core.appHealth.archives.archiveNF;

import fr.zalritia.core.appHealth.archives.AppArchiveManager;
import fr.zalritia.core.appHealth.archives.ArchivesTables;

import java.util.HashMap;

/**
 * Ligne de la table archives_nf : une archive fiscale (de période ou annuelle) et son envoi.
 */
public class ArchivesNF extends ArchivesTables<ArchivesNF.ArchiveType> {

	public static final String SQL_TABLE = "archives_nf";
	public static final String PRIMARY = "id_archive_nf";

	/**
	 * Each constant is its own InfoSup and returns itself as its type.
	 */
	public enum ArchiveType implements AppArchiveManager.InfoSup {
		periode,
		annual;

		@Override
		public ArchiveType getType() {
			return this;
		}
	}

	public ArchivesNF(ArchiveStatut statut, ArchiveType type, String path) {
		super(statut, type, path);
	}

	public ArchivesNF(HashMap<String, Object> map) {
		super(map);
	}

	@Override
	public AppArchiveManager getArchiveManager() {
		return ArchiveNFManager.getInstance();
	}

	@Override
	public ArchiveType getTypeValueOf(String name) {
		// An unknown name, or a null one (valueOf then throws), falls back to periode.
		try {
			return ArchiveType.valueOf(name);
		} catch (Exception e) {
			return ArchiveType.periode;
		}
	}

	@Override
	public String getKeyName() {
		return PRIMARY;
	}

	@Override
	public String getSqlTable() {
		return SQL_TABLE;
	}

	@Override
	public String getUploadType() {
		// A null type is sent as "periode", the same fallback used when reading a type name.
		return type == null ? ArchiveType.periode.name() : type.name();
	}
}
