/*
 * Construit un nom de fichier propre à l'appareil et horodaté, puis envoie le texte en UTF-8 sur
 * un thread à part, pendant que le listener est appelé sur le thread principal. upload lance le
 * travail ; send lit l'URL du serveur, se connecte, s'authentifie, entre dans le dossier et dépose
 * le fichier, en rendant false sur tout échec. Le listener reçoit onStartTask, puis onProgress(1,
 * 1) et onEnd, dans cet ordre, car les deux messages sont postés sur le même Handler.
 */
package fr.zalritia.core.sending;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import fr.zalritia.core.clientServeur.devices.TabletDeviceHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.task.TaskManager;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

/**
 * Dépose un fichier texte (configuration de la caisse) sur le serveur FTP de l'assistance. Le
 * serveur est un réglage : la propriété système "rovercash.ftp.url"
 * (ftp://utilisateur:motdepasse@hôte:port/dossier) ; sans elle l'envoi échoue.
 */
public class LMBSendFTP {

	public static final String URL_PROPERTY = "rovercash.ftp.url";

	/**
	 * Rend la main tout de suite : le résultat n'arrive que par le listener, dont les méthodes
	 * sont appelées sans test de null.
	 */
	public static void upload(Context context, final String content, final TaskManager.OnProgressListener listener) {
		// Horodatage à la seconde : deux envois du même appareil dans la même seconde portent le
		// même nom.
		final String name = "configs_" + TabletDeviceHolder.getInstance().getUuuidDevice() + "_"
				+ new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.FRANCE).format(new Date()) + ".json";
		final TaskManager.ManagedTask task = new TaskManager.ManagedTask(name);
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				main.post(() -> listener.onStartTask(task));
				// Bloque ce thread jusqu'à la fin du transfert ou de l'échec.
				boolean success = send(name, content.getBytes(StandardCharsets.UTF_8));
				main.post(() -> {
					listener.onProgress(1, 1);
					listener.onEnd(success);
				});
			}
		}, "LMBSendFTP").start();
	}

	private static boolean send(String name, byte[] data) {
		// Valeur vide par défaut, donc sans propriété on sort avant toute connexion.
		String url = System.getProperty(URL_PROPERTY, "");
		if (url.isEmpty()) {
			Log_Dev.general.w(LMBSendFTP.class, "send", "Aucun serveur FTP configuré");
			return false;
		}
		FTPClient ftp = new FTPClient();
		try {
			URI uri = new URI(url);
			// getPort rend -1 quand l'URL n'a pas de port ; le port FTP standard est alors pris.
			ftp.connect(uri.getHost(), uri.getPort() > 0 ? uri.getPort() : FTP.DEFAULT_PORT);
			// Sans identifiants, connexion anonyme avec un mot de passe vide ; la limite de 2
			// garde les ':' du mot de passe, et un utilisateur seul donne un mot de passe vide.
			String[] userInfo = uri.getUserInfo() == null ? new String[]{"anonymous", ""} : uri.getUserInfo().split(":", 2);
			if (!ftp.login(userInfo[0], userInfo.length > 1 ? userInfo[1] : "")) {
				return false;
			}
			ftp.enterLocalPassiveMode();
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			// Un chemin vide ou « / » laisse le dossier de connexion.
			if (uri.getPath() != null && uri.getPath().length() > 1) {
				ftp.changeWorkingDirectory(uri.getPath());
			}
			return ftp.storeFile(name, new ByteArrayInputStream(data));
		} catch (Exception e) {
			Log_Dev.general.w(LMBSendFTP.class, "send", e.getMessage(), e);
			return false;
		} finally {
			// Fermeture dans tous les cas, même après un login refusé ; une erreur ici ne change
			// pas le résultat déjà rendu.
			try {
				if (ftp.isConnected()) {
					ftp.logout();
					ftp.disconnect();
				}
			} catch (Exception ignored) {
			}
		}
	}
}
