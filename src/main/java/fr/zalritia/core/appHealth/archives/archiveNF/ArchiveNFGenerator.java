package fr.zalritia.core.appHealth.archives.archiveNF;

import fr.zalritia.core.appHealth.archives.ArchiveGenerator;

import java.io.File;

/**
 * Le zip d'une archive fiscale est produit par la clôture qui la crée : la génération rend ce
 * fichier s'il existe toujours, null sinon.
 */
public class ArchiveNFGenerator extends ArchiveGenerator<ArchivesNF> {

	@Override
	protected File generateZipFile(ArchivesNF archive, ProgressListener listener) {
		String path = archive.getPath();
		File file = path == null ? null : new File(path);
		if (file == null || !file.isFile()) {
			return null;
		}
		onProgress(listener, 100);
		return file;
	}
}
