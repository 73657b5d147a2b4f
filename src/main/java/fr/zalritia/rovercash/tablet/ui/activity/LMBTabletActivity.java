/*
 * Base activity for the tablet screens. It inflates a drawer layout that holds a header, a content
 * slot filled by the subclass through getContentLayout, a right-hand navigation drawer and two
 * sliding banners. initBasicContents wires everything in a fixed order: views first, then
 * listeners, subclass content, the menu, handler registration and the application info lines,
 * because each later step uses views found by initContent. onResume registers the message handler,
 * the state and marketing listeners and a fresh CompositeDisposable; onPause undoes each of these,
 * which also stops any order-count polling. Drawer entries are rebuilt from the current seller's
 * rights and configuration variables on each drawer opening, seller switch or STATE_CAISSE
 * message.
 */
package fr.zalritia.rovercash.tablet.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;

import fr.zalritia.commons.AbstractTabletActivity;
import fr.zalritia.commons.Appium;
import fr.zalritia.commons.PermissionsManager;
import fr.zalritia.commons.RCCommons;
import fr.zalritia.commons.SCOFonctionnalities;
import fr.zalritia.commons.activities.Accueil;
import fr.zalritia.commons.activities.LMBWebView;
import fr.zalritia.commons.activities.MenuComponent;
import fr.zalritia.commons.activities.MenuComponentDivider;
import fr.zalritia.commons.activities.TabletActivity;
import fr.zalritia.commons.activities.caisse.activity.Caisse;
import fr.zalritia.commons.activities.devis.DocumentHeaderCompoundView;
import fr.zalritia.commons.activities.encaissement.PaymentListener;
import fr.zalritia.commons.activities.popup.SwitchDevicePopup;
import fr.zalritia.commons.activities.retour.RetourArticle;
import fr.zalritia.commons.audio.AudioPlayer;
import fr.zalritia.commons.graphics.adapter.RCMenuAdapter;
import fr.zalritia.commons.graphics.typeface.TypefaceTextView;
import fr.zalritia.commons.maintenance.TestMenuActivity;
import fr.zalritia.commons.popup.SwitchVendeurPopup;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.popup.communication.YesNoPopupNice;
import fr.zalritia.commons.ui.utils.ObjectGestionAvatar;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.commons.utils.RCPicasso;
import fr.zalritia.core.ActionAccess;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.RCCore;
import fr.zalritia.core.RoverCashLicense;
import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.connecteurs.esb2.state.LMBState;
import fr.zalritia.core.connecteurs.esb2.state.LMBStateChangeListener;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.core.holder.TerminalCaisseHolder;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.internal.MSDataMessageWrapper;
import fr.zalritia.core.internal.MSHandler;
import fr.zalritia.core.internal.MSMasks;
import fr.zalritia.core.internal.RoverCashMessageService;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.marketPlace.modules.knox.LMBKioskActivator;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.clients.LMBClient;
import fr.zalritia.core.model.document.LMBCommande;
import fr.zalritia.core.model.document.LMBModeLivraison;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.licencesFonctionnalites.Fonctionnalites;
import fr.zalritia.core.model.terminalCaisse.LMBTiroirCaisse;
import fr.zalritia.core.process.animationMarketing.CheckAnimationMarketingAuto;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.profile.RoverCashProfile;
import fr.zalritia.core.utils.DisplayUtils;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.Utils;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.UserNotification;
import fr.zalritia.rovercash.roverCashUtils.CataloguePurgeWindow;
import fr.zalritia.rovercash.tablet.ui.activity.accueil.AccueilActivity;
import fr.zalritia.rovercash.tablet.ui.activity.agenda.RCAgendaActivity;
import fr.zalritia.rovercash.tablet.ui.activity.caisse.RCCaisseActivity;
import fr.zalritia.rovercash.tablet.ui.activity.caisse.RCEtatCaisseActivity;
import fr.zalritia.rovercash.tablet.ui.activity.catalogue.CatalogueActivity;
import fr.zalritia.rovercash.tablet.ui.activity.clickAndCollect.ClickAndCollectActivity;
import fr.zalritia.rovercash.tablet.ui.activity.clickAndCollect.DetailDocActivity;
import fr.zalritia.rovercash.tablet.ui.activity.clickAndCollect.gestion_commandes.GestionCommandeClickNCollectActivity;
import fr.zalritia.rovercash.tablet.ui.activity.configurations.ConfigurationActivity;
import fr.zalritia.rovercash.tablet.ui.activity.configurations.RCCompteUserActivity;
import fr.zalritia.rovercash.tablet.ui.activity.historique.HistoriqueActivity;
import fr.zalritia.rovercash.tablet.ui.activity.historique.HistoriqueImpressionActivity;
import fr.zalritia.rovercash.tablet.ui.activity.inventaire.RCInventairesActivity;
import fr.zalritia.rovercash.tablet.ui.activity.statistiques.StatistiqueActivity;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * Subclasses supply the content view and the page title. They can also call the header helpers for
 * the action, pourboire, back and modifier buttons, several of which hide the menu button.
 */
public abstract class LMBTabletActivity extends AbstractTabletActivity implements LMBStateChangeListener, TabletActivity {
	/**
	 * Last order counts seen by the two polling loops; -1 means no count has been seen yet, which
	 * keeps the first poll silent. Being static, they are shared by every instance of every
	 * subclass, and each showButtonCommandes call resets its own counter to -1.
	 */
	private static long commandeLivraisonNumber = -1L;
	private static long commandeMagasinNumber = -1L;
	private static long commandeNumber;

	/**
	 * One player per activity: the polling loops replay a sound through it, and tapping an order
	 * button stops it.
	 */
	private AudioPlayer audioPlayer = new AudioPlayer();
	private LinearLayout contentContainerLayout;

	private ListView layoutDrawerMenu;

	/**
	 * Opens the right-hand drawer and rebuilds its entries, so the menu matches the rights and
	 * terminal state at the moment of the click.
	 */
	private View.OnClickListener menuButtonListener = new PerformedClickListener(Log_User.Element.GLOBAL_CLICK_MENU) {
		@Override
		public void performClick(View view) {
			displayMenuPopup();
		}
	};

	public static final String SEARCH_DOCUMENT = "search_document";
	private RelativeLayout menuButton;
	private ImageView menuButtonExtra;
	private DrawerLayout drawerLayout;
	protected LinearLayout layoutVignetteVendeur;

	private TextView messageInfo;

	protected View goBack;

	protected TextView btnAction;

	// Bouton pour mettre un pourboire
	protected View btnPourboire;

	// Titre de la page
	private TypefaceTextView txtPageTitle;

	/**
	 * Shown or hidden by the running listener set in onResume, which null-checks it first.
	 */
	private View waitingAM;
	private TypefaceTextView tabletNotification;
	/**
	 * Holds the polling subscriptions. It is created in onResume and disposed in onPause, so the
	 * showButtonCommandes methods must only be called after onResume has created it.
	 */
	private CompositeDisposable compositeDisposable;

	public LMBTabletActivity() {

	}

	/**
	 * Routes the header back arrow through onBackPressed, the same path as the device back key.
	 */
	private View.OnClickListener buttonBackListener = new PerformedClickListener(Log_User.Element.GLOBAL_CLICK_BACK) {
		@Override
		public void performClick(View view) {
			onBackPressed();
		}
	};

	@Override
	protected View getContentView() {
		// Inflated without a parent. The stored DrawerLayout is used later to open, close and lock
		// the right-hand menu and to find the additional header container.
		drawerLayout = (DrawerLayout) getLayoutInflater().inflate(R.layout.t_activity_tablet, null, false);
		return drawerLayout;
	}

	/**
	 * Order matters: initContent resolves every view the later steps use, initListeners attaches
	 * to those views, and requestContent inserts the subclass layout and sets the title. Only then
	 * is the menu built and the handler registered, so a handled message finds its views already
	 * in place.
	 */
	@Override
	protected void initBasicContents() {
		initContent();

		initListeners();

		requestContent();

		initMenuComponents();
		initMessageService();
		initInfosAppli();
	}

	/**
	 * Receives four message kinds from the message service and dispatches on msg.what.
	 */
	private final MSHandler mRCHandler = new MSHandler(LMBTabletActivity.class, new Integer[]{MSMasks.EDI, MSMasks.DATA, MSMasks.STATE_CAISSE, MSMasks.INFO}) {

		@Override
		public void handle(Message msg) {
			// arg1 is read for every message but is a file id only for EDI; for DATA it carries
			// the event kind that is compared with CREATED.
			int idFichier = msg.arg1;
			if (msg.what == MSMasks.EDI) {
				// EDI opens the catalogue purge window, passing the file id under the "delete"
				// extra, and then finishes this activity.
				Intent intent = new Intent(LMBTabletActivity.this, CataloguePurgeWindow.class);
				intent.putExtra("delete", idFichier);
				startRCFragmentActivity(intent);
				finish();
			} else if (msg.what == MSMasks.DATA && msg.arg1 == MSDataMessageWrapper.CREATED && msg.obj instanceof LMBCommande) {
				notifyCmd((LMBCommande) msg.obj);
			} else if (msg.what == MSMasks.STATE_CAISSE) {
				// STATE_CAISSE rebuilds the menu, because entries such as encaissement and retour
				// depend on whether the terminal is open.
				initMenuComponents();
			} else if (msg.what == MSMasks.INFO) {
				// INFO expects a String in obj and shows it in the header banner for two seconds.
				displayInfo((String) msg.obj);
			}
		}

	};

	/**
	 * Registers the same handler that onResume registers again and that onPause unregisters.
	 */
	private void initMessageService() {
		RoverCashMessageService.getInstance().register(mRCHandler);
	}


	/**
	 * Records a user notification and shows a five-second banner for a newly created order;
	 * tapping the banner opens the order's detail screen.
	 */
	private void notifyCmd(LMBCommande commande) {
		// Looks up the order's client by id. When no client is found, the description without a
		// client name is used instead.
		LMBClient client = UIFront.getById(new LMBSimpleSelectById(LMBClient.class, commande.getIdClient()));

		String description;
		if (client != null) {
			description = getResources().getString(R.string.notify_new_cdc_with_client, client.getDisplayableName());
		} else {
			description = getResources().getString(R.string.notify_new_cdc_no_client);
		}
		UserNotification.addNotification(this, getResources().getString(R.string.notify_new_cdc_title), description, commande);
		// The banner stays up 5000 ms before its slide-out starts. The click listener captures the
		// order, so the detail screen receives its key and document type under selected_doc_id and
		// selected_doc_type.
		showNotification(getResources().getString(R.string.notify_commande_receive, commande.getNiceId()), 5000, v -> {
			Intent myIntent = new Intent(this, DetailDocActivity.class);
			Bundle bundle = new Bundle();
			bundle.putLong("selected_doc_id", commande.getKeyValue());
			bundle.putString("selected_doc_type", commande.getDocTypeString());
			myIntent.putExtras(bundle);
			startActivity(myIntent);
		});
	}

	/**
	 * Slides the banner in, then slides it out after duration ms and resets it. With duration
	 * 5000, the banner is fully shown from 500 ms to 5000 ms and gone at 5500 ms.
	 */
	private void showNotification(String text, int duration, View.OnClickListener listener) {
		// Y moves from -1.0 to 0.0 of the view's own height while X stays fixed, so the banner
		// drops into place from just above it; it becomes visible and clickable when the animation
		// starts.
		TranslateAnimation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				tabletNotification.setVisibility(View.VISIBLE);
				tabletNotification.setOnClickListener(listener);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {

			}
		});
		animation.setDuration(500);
		tabletNotification.startAnimation(animation);
		tabletNotification.setText(String.valueOf(text));
		// The delay counts from the start of the slide-in, not from its end, so duration includes
		// the 500 ms entry.
		new Handler(Looper.getMainLooper()).postDelayed(() -> {
			TranslateAnimation animation1 = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
			animation1.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Cleanup happens only after the slide-out has ended, so the text stays
					// readable while it moves away; clearing the listener stops taps on the hidden
					// banner.
					tabletNotification.setText("");
					tabletNotification.setVisibility(View.INVISIBLE);
					tabletNotification.setOnClickListener(null);
				}
			});
			animation1.setDuration(500);
			tabletNotification.startAnimation(animation1);
		}, duration);
	}

	/**
	 * Finds the header, content and drawer views, sizes the navigation drawer from the screen
	 * width, and fills the seller vignette.
	 */
	private void initContent() {

		messageInfo = (TextView) findViewById(R.id.message_info);
		menuButton = (RelativeLayout) findViewById(R.id.button_menu);
		contentContainerLayout = (LinearLayout) findViewById(R.id.t_activity_tablet_content);

		goBack = findViewById(R.id.go_back_show);

		menuButtonExtra = (ImageView) findViewById(R.id.button_menu_extras);

		txtPageTitle = (TypefaceTextView) findViewById(R.id.txt_page_title);
		documentHeader = (DocumentHeaderCompoundView) findViewById(R.id.layout_title_devis);
		btnAction = (TextView) findViewById(R.id.button_action);

		btnPourboire = findViewById(R.id.button_pourboire);

		layoutVignetteVendeur = (LinearLayout) findViewById(R.id.layout_preview_vendeur);
		tabletNotification = (TypefaceTextView) findViewById(R.id.tablet_notification);
		waitingAM = findViewById(R.id.wating_for_am_app);

		layoutDrawerMenu = (ListView) findViewById(R.id.tablet_menu);
		ConstraintLayout navigationMenu = findViewById(R.id.navigation_menu);
		ViewGroup.LayoutParams lp = navigationMenu.getLayoutParams();
		int screenWith = DisplayUtils.Screen.getWidth(this);
		// Takes 5/12 of the reported screen width, clamped to the range 350 to 450, then converts
		// that value from dp to pixels. For example, a width of 960 gives 400; a width of 600
		// gives 250, which is raised to 350; and 1200 gives 500, which is lowered to 450.
		int menuLayoutWith = Math.min(450, Math.max(350, (screenWith * 5 / 12)));
		lp.width = (int) DisplayUtils.convertDpToPixel(menuLayoutWith, this);
		navigationMenu.setLayoutParams(lp);

		Log_Dev.init.i(LMBTabletActivity.class, "initContent", "Screen width : " + screenWith + " - Drawer width : " + lp.width);

		initPitSoldeButton();

		// Shows the current seller's avatar and name; nothing is filled when there is no current
		// seller.
		showVendeur();

		Appium.setId(layoutVignetteVendeur, Appium.AppiumId.ENCAISSEMENT_VIGNETTE_VENDEUR);
	}

	/**
	 * Polls the number of in-store orders every 30 seconds, starting at once, and shows or hides
	 * the orders button with that count. Counting runs on the single-thread scheduler, and view
	 * changes are posted to the UI thread.
	 */
	protected void showButtonCommandesMagasin() {
		// Resetting to -1 makes the first poll of this screen refresh the button without playing
		// the sound.
		commandeMagasinNumber = -1;
		Disposable disposable = Observable.interval(0, 30, TimeUnit.SECONDS, Schedulers.single())
				.map(time -> GestionCommandeClickNCollectActivity.getNbCommandesMagasin())
				.subscribe(new Consumer<Long>() {
					@Override
					public void accept(final Long size) throws Exception {
						// An unchanged count skips the UI post entirely.
						if (size != commandeMagasinNumber) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// The button is made visible first; the else branch below
									// hides it again when the count is zero.
									findViewById(R.id.layout_commandes_en_cours).setVisibility(View.VISIBLE);
									View view = findViewById(R.id.layout_commandes_en_cours);
									TextView txtQuantite = (TextView) view.findViewById(R.id.txt_qte_commandes_en_cours);

									// A positive count that differs from the stored one shows the
									// button with that count and a listener that opens the
									// in-store orders.
									if (size > 0 && size != commandeMagasinNumber) {
										// The sound plays only when a previous count exists. Going
										// from -1 to 3 is silent, 3 to 5 plays, and a drop from 5
										// to 2 also plays, since any different positive count
										// qualifies.
										if (commandeMagasinNumber != -1) {
											audioPlayer.replay(getActivity(), R.raw.notification_decorative_01);
										}
										commandeMagasinNumber = size;
										view.setVisibility(View.VISIBLE);
										view.setOnClickListener(new PerformedClickListener(Log_User.Element.ACCUEIL_COMMANDES_EN_COURS) {
											@Override
											public void performClick(View v) {
												audioPlayer.stop();
												Intent intent = new Intent(LMBTabletActivity.this, GestionCommandeClickNCollectActivity.class);
												intent.putExtra("mode_livraison", LMBModeLivraison.ModeLivraisonType.enlevement.name());
												startActivity(intent);
											}
										});
										txtQuantite.setText(GetterUtil.getString(size));
									} else {
										// A zero count, or a count equal to the stored one at this
										// point, is stored, and the button is hidden and loses its
										// click listener.
										commandeMagasinNumber = size;
										view.setVisibility(View.GONE);
										view.setOnClickListener(null);
									}
								}
							});
						}
					}
				});

		// Added to the container so that onPause disposes the interval and polling stops with the
		// screen.
		compositeDisposable.add(disposable);
	}

	/**
	 * Same loop as showButtonCommandesMagasin, but for delivery orders, with its own static
	 * counter, its own layout and the livraison mode extra.
	 */
	protected void showButtonCommandesLivraison() {
		commandeLivraisonNumber = -1;
		Disposable disposable = Observable.interval(0, 30, TimeUnit.SECONDS, Schedulers.single())
				.map(time -> GestionCommandeClickNCollectActivity.getNbCommandesLivraison())
				.subscribe(new Consumer<Long>() {
					@Override
					public void accept(final Long size) throws Exception {
						if (size != commandeLivraisonNumber) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									findViewById(R.id.layout_commandes_a_livrer).setVisibility(View.VISIBLE);
									View view = findViewById(R.id.layout_commandes_a_livrer);
									TextView txtQuantite = (TextView) view.findViewById(R.id.txt_qte_commandes_en_cours);

									if (size > 0 && size != commandeLivraisonNumber) {
										if (commandeLivraisonNumber != -1) {
											audioPlayer.replay(getActivity(), R.raw.notification_decorative_01);
										}
										commandeLivraisonNumber = size;
										view.setVisibility(View.VISIBLE);
										view.setOnClickListener(new PerformedClickListener(Log_User.Element.COMMANDE_CLICK_COMMANDE_LIVRAISON) {
											@Override
											public void performClick(View v) {
												audioPlayer.stop();
												Intent intent = new Intent(LMBTabletActivity.this, GestionCommandeClickNCollectActivity.class);
												intent.putExtra("mode_livraison", LMBModeLivraison.ModeLivraisonType.livraison.name());
												startActivity(intent);
											}
										});
										txtQuantite.setText(GetterUtil.getString(size));
									} else {
										commandeLivraisonNumber = size;
										view.setVisibility(View.GONE);
										view.setOnClickListener(null);
									}
								}
							});
						}
					}
				});

		compositeDisposable.add(disposable);
	}

	@Override
	protected void initPitSoldeButton() {
		pitSolde = (ImageView) findViewById(R.id.button_pit_solde);
	}

	/**
	 * Reapplies the subclass title, then asks the header to lay out again and redraw.
	 */
	@Override
	public void refreshPageTitle() {
		setPageTitle(getPageTitle());
		findViewById(R.id.header).requestLayout();
		findViewById(R.id.header).invalidate();
	}

	/**
	 * A blank title leaves the current one unchanged. A string of digits only is read as a string
	 * resource id, and the test id receives the French text of that resource. Any other string is
	 * shown as it is.
	 */
	@Override
	public void setPageTitle(String newTitle) {
		if (StringUtils.isNotBlank(newTitle)) {
			if (StringUtils.isNumeric(newTitle)) {
				txtPageTitle.setText(getResources().getString(Integer.valueOf(newTitle)));
				Appium.setId(txtPageTitle, Appium.AppiumId.TITRE_PAGE, DisplayUtils.getStringByLocal(this, Integer.valueOf(newTitle), Locale.FRANCE));
			} else {
				txtPageTitle.setText(newTitle);
				Appium.setId(txtPageTitle, Appium.AppiumId.TITRE_PAGE, newTitle);
			}
		}
	}

	protected void showVendeur() {
		LMBVendeur vendeur = VendeurHolder.getInstance().getCurrent();
		setPreviewVendeurInfo(vendeur);
	}

	/**
	 * Also locks the drawer closed, so it cannot be swiped open while the menu button is hidden.
	 */
	@Override
	public void hideMenuButton() {
		menuButton.setVisibility(View.GONE);
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}

	@Override
	public void showMenuButton() {
		menuButton.setVisibility(View.VISIBLE);
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
	}

	@Override
	public void showBackButton() {
		goBack.setVisibility(View.VISIBLE);
	}

	@Override
	public void hideBackButton() {
		goBack.setVisibility(View.GONE);
	}

	/**
	 * Shows the header action button with the given label and handler; at the same time the menu
	 * button is hidden and the drawer locked closed.
	 */
	public void initButtonAction(String string, View.OnClickListener onClick) {
		btnAction.setVisibility(View.VISIBLE);
		btnAction.setText(string);
		btnAction.setOnClickListener(onClick);
		hideMenuButton();
	}

	protected void setButtonActionVisibility(int visibility) {
		btnAction.setVisibility(visibility);
	}
	/**
	 * Same pattern as initButtonAction, for the pourboire button.
	 */
	public void initButtonPourboire(View.OnClickListener onClickListener) {
		btnPourboire.setOnClickListener(onClickListener);
		btnPourboire.setVisibility(View.VISIBLE);
		hideMenuButton();
	}

	/**
	 * Tapping the seller vignette is enabled only under the LMB profile; under any other profile
	 * the vignette is hidden.
	 */
	private void initListeners() {
		menuButton.setOnClickListener(menuButtonListener);
		goBack.setOnClickListener(buttonBackListener);

		if (!ProfileHolder.isActiveProfileLMB()) {
			layoutVignetteVendeur.setVisibility(View.GONE);
		} else {
			layoutVignetteVendeur.setOnClickListener(onClickVendeur);
		}

	}

	/**
	 * Puts the default back behaviour on the back arrow, replacing any listener set on it since
	 * initListeners.
	 */
	public void setBackActionIsBack() {
		goBack.setOnClickListener(new PerformedClickListener(Log_User.Element.GLOBAL_CLICK_BACK) {
			@Override
			public void performClick(View v) {
				onBackPressed();
			}
		});
	}

	public void setPreviewVendeurVisible(int visible) {
		layoutVignetteVendeur.setVisibility(visible);
	}

	/**
	 * A null seller is ignored. The avatar is loaded asynchronously into the vignette, fitted to
	 * the image view, and the name is shown in upper case. Any exception stops the filling
	 * silently.
	 */
	public void setPreviewVendeurInfo(LMBVendeur vendeur) {
		if (vendeur != null) {
			try {
				ImageView imgAvatar = (ImageView) layoutVignetteVendeur.findViewById(R.id.img_avatar);
				RCPicasso.get()
						.load(new ObjectGestionAvatar().getAvatarVendeur(getActivity(), vendeur))
						.fit()
						.into(imgAvatar);
				TypefaceTextView txtNom = (TypefaceTextView) layoutVignetteVendeur.findViewById(R.id.txt_preview_nom_vendeur);
				txtNom.setText(vendeur.toString().toUpperCase());
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Looks up the button by resource id through Appium.findView, hides the menu button and shows
	 * the found button with its listener. Unlike hideMenuButton, this leaves the drawer lock
	 * unchanged.
	 */
	public void showBtnModifier(int btnModifier, Appium.AppiumId id, View.OnClickListener onClickListener) {
		Button buttonModifier = (Button) Appium.findView(this, btnModifier, id);
		menuButton.setVisibility(View.GONE);
		buttonModifier.setVisibility(View.VISIBLE);
		buttonModifier.setOnClickListener(onClickListener);
	}

	/**
	 * Only hides the button; the menu button is not shown again.
	 */
	public void hideBtnModifier(int btnModifier) {
		View buttonModifier = findViewById(btnModifier);
		buttonModifier.setVisibility(View.GONE);
	}

	/**
	 * Asks the subclass for its layout, passing the container as the parent for layout parameters,
	 * then replaces whatever the container held. A null layout leaves the container empty. The
	 * title is refreshed after the content is built.
	 */
	private void requestContent() {
		View contentLayout = getContentLayout(getLayoutInflater(), contentContainerLayout);
		contentContainerLayout.removeAllViews();
		if (contentLayout != null) {
			contentContainerLayout.addView(contentLayout);
		}

		refreshPageTitle();
	}

	/**
	 * Called once, from initBasicContents; it may return null for an empty content area.
	 */
	protected abstract View getContentLayout(LayoutInflater layoutInflater, ViewGroup mainContainer);

	/**
	 * A CompositeDisposable that was disposed in onPause also disposes anything added to it later,
	 * so a new one is created whenever the old one is null or disposed.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (compositeDisposable == null || compositeDisposable.isDisposed()) {
			compositeDisposable = new CompositeDisposable();
		}
		RoverCashMessageService.getInstance().register(mRCHandler);
		// The callback posts to the UI thread before touching the waiting view, which is shown
		// while isRunning is true.
		CheckAnimationMarketingAuto.getInstance().setRunningAmListener(new CheckAnimationMarketingAuto.RunningAmListener() {
			@Override
			public void isRunning(boolean isRunning) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (waitingAM != null) {
							waitingAM.setVisibility(isRunning ? View.VISIBLE : View.GONE);
						}
					}
				});
			}
		});
		// Paired with unregisterStateChangeListener in onPause, so state changes reach only
		// resumed screens.
		RCCore.registerStateChangeListener(this);

		// Refreshes the extra menu indicator from the current state, hides any overlay left by a
		// fade-out launch, and restarts the RAM display loop when it is enabled.
		initMenuButtonExtra();
		initOverlay();
		showRamUsed();
	}

	private void initMenuButtonExtra() {
		if (menuButtonExtra != null) {
			RCCommons.utilsNineButtonStateSetter(menuButtonExtra, RCCore.getLMBState());
		}
	}

	/**
	 * Reverses the overlay shown by startActivityForResult with FADE_OUT, so returning to this
	 * screen does not leave it covered.
	 */
	private void initOverlay() {
		View overlay = findViewById(R.id.overlay);
		if (overlay != null) {
			overlay.setVisibility(View.GONE);
		}
	}

	/**
	 * Undoes the onResume work before calling super: it stops polling, clears the permission
	 * state, removes the seller-update and state listeners, cancels the pending RAM callback and
	 * unregisters the message handler.
	 */
	@Override
	protected void onPause() {
		// dispose cancels the polling intervals; clear then empties the container.
		compositeDisposable.dispose();
		compositeDisposable.clear();
		PermissionsManager.getInstance().clear();

		RCCore.setOnUpdateVendeurListener(null);
		RCCore.unregisterStateChangeListener(this);
		handler.removeCallbacks(r);
		RoverCashMessageService.getInstance().unregister(mRCHandler);

		super.onPause();
	}

	/**
	 * Keeps the extra menu indicator in step with every state change. The transition from
	 * SYNCHRONISING_BLOCKING to SYNCHRONISING_NOT_BLOCKING, and only that one, triggers
	 * onFavorisReceived.
	 */
	@Override
	public void onLMBStateChanged(LMBState oldState, LMBState newState) {
		RCCommons.utilsNineButtonStateSetter(menuButtonExtra, newState);

		if (oldState == LMBState.SYNCHRONISING_BLOCKING && newState == LMBState.SYNCHRONISING_NOT_BLOCKING) {
			onFavorisReceived();
		}
	}

	/**
	 * Under the LMB profile, shows the licence name, version and terminal id, plus the caisse and
	 * centre de profit labels with their references. Other profiles show only the licence and
	 * version and hide both label lines.
	 */
	private void initInfosAppli() {
		TextView version = (TextView) mainLayout.findViewById(R.id.txt_num_version_terminal);
		TextView libraireCaisse = (TextView) mainLayout.findViewById(R.id.txt_lib_ref_caisse);
		TextView libCentreProfit = (TextView) mainLayout.findViewById(R.id.txt_lib_ref_centre_profit);

		if (ProfileHolder.isActiveProfileLMB()) {
			version.setText(getResources()
					.getString(R.string.txt_num_version_terminal,
							RoverCashLicense.getInstance().getLicenseName(this),
							CommonsCore.getRoverCashVersion(),
							GetterUtil.getString(MappingManager.getInstance()
									.getVariableValue(RoverCashVariableInstance.ID_TERMINAL))));
			String refCaisse = RoverCashProfile.getRefCaisse();
			// A reference that is null, empty or the literal text "null" is left out, and only the
			// label is shown.
			if (refCaisse == null || refCaisse.isEmpty() || refCaisse.equals("null")) {
				libraireCaisse.setText(getResources().getString(R.string.txt_lib_caisse, RoverCashProfile.getLibelleCaisse()));
			} else {
				libraireCaisse.setText(getResources()
						.getString(R.string.txt_lib_ref_caisse,
								RoverCashProfile.getLibelleCaisse(),
								refCaisse));
			}
			String refCentreProfit = RoverCashProfile.getRefCentreProfit();
			if (refCentreProfit == null || refCentreProfit.isEmpty() || refCentreProfit.equals("null")) {
				libCentreProfit.setText(getResources().getString(R.string.escape_string, RoverCashProfile.getLibelleCentreProfit()));
			} else {
				libCentreProfit.setText(getResources().getString(R.string.txt_lib_ref_centre_profit, RoverCashProfile.getLibelleCentreProfit(), refCentreProfit));
			}
		} else {
			version.setText(getResources()
					.getString(R.string.txt_num_version, RoverCashLicense.getInstance().getLicenseName(this), CommonsCore.getRoverCashVersion()));
			libraireCaisse.setVisibility(View.GONE);
			libCentreProfit.setVisibility(View.GONE);
		}
	}


	/**
	 * Closes the right-hand drawer when it is open and returns true; returns false otherwise.
	 */
	@Override
	protected boolean beforeOnBackPressed() {
		if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
			drawerLayout.closeDrawer(Gravity.RIGHT);
			return true;
		}
		return false;
	}

	/**
	 * Finishes this activity and reports the back press as done by returning true.
	 */
	@Override
	protected boolean executeOnBackPressed() {
		finish();
		return true;
	}

	/**
	 * MENU BUTTON
	 */


	private void displayMenuPopup() {
		// Rebuilds the entries on each opening, so they reflect the current seller's rights and
		// terminal state.
		drawerLayout.openDrawer(Gravity.RIGHT);
		initMenuComponents();
	}

	/**
	 * Builds the drawer entries in display order, each guarded by a right, a feature flag or a
	 * configuration variable, with dividers placed around the groups, then sets the list width.
	 */
	public void initMenuComponents() {
		LMBVendeur vendeur = VendeurHolder.getInstance().getCurrent();

		// Without a current seller no menu can be built, so the app is restarted and the method
		// stops here.
		if (vendeur == null) {
			CommonsCore.restartApp(this);
			return;
		}

		boolean terminalOpen = TerminalCaisseHolder.getInstance().isTerminalOpen();
		// Target of the encaissement entry when the terminal is closed. Inside RCCaisseActivity it
		// stays null, so that entry then only closes the drawer.
		Class classHistory = null;
		if (getClass() != RCCaisseActivity.class) {
			classHistory = RCCaisseActivity.class;
		}
		List<MenuComponent> menuComponentList = new ArrayList<>();

		// Item encaissement
		menuComponentList.add(new MenuComponent(this, R.string.encaissement,
				new OnClickMenuListener(Log_User.Element.GLOBAL_MENU_CLICK_ENCAISSEMENT, terminalOpen ? AccueilActivity.class : classHistory)));

		// The retour entry appears only when Fonctionnalites.vente.retourDepuisTicket is on.
		if (Fonctionnalites.vente.retourDepuisTicket.get()) {
			menuComponentList.add(new MenuComponent(this, R.string.retour_articles, onClickRetourArticle));
		}

		// Dividers
		menuComponentList.add(new MenuComponentDivider());

		String idAgenda = MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.CURRENT_ID_AGENDA);

		// The agenda entry, with its own divider, needs tab mode and an agenda id that is neither
		// empty nor "false".
		if (CommonsCore.isTabMode() && !idAgenda.isEmpty() && !idAgenda.equals("false")) {
			menuComponentList.add(new MenuComponent(this, R.string.agenda_activity,
					new OnClickMenuListener(Log_User.Element.GLOBAL_MENU_CLICK_AGENDA, RCAgendaActivity.class)));
			menuComponentList.add(new MenuComponentDivider());
		}

		// Item clients
		boolean hasClients = false;
		// hasClients and hasCatalogue only decide whether a divider follows these entries; with
		// neither entry, no divider is added.
		if (vendeur.canAdminAnnuaireClients()) {
			menuComponentList.add(new MenuComponent(this, R.string.clients, AnnuaireClick));
			hasClients = true;
		}

		// Item catalogue
		boolean hasCatalogue = false;
		if (vendeur.canAdminCatalogue()) {
			hasCatalogue = true;
			menuComponentList.add(new MenuComponent(this, R.string.catalog,
					new OnClickMenuListener(Log_User.Element.GLOBAL_MENU_CLICK_CATALOGUE, CatalogueActivity.class, 100)));
		}

		// Divider entre catalogue et documents )
		if (hasClients || hasCatalogue) {
			menuComponentList.add(new MenuComponentDivider());
		}
		// Item devis
		boolean hasDocuments = false;
		// hasDocuments records whether any entry of this group was added; it chooses the divider
		// placed before the account entry.
		if (Fonctionnalites.documents.devis.get()) {
			hasDocuments = true;
			menuComponentList.add(new MenuComponent(this, R.string.gestion_des_devis, DevisClick));
		}
		// Item operations de caisse
		if (ActionAccess.getInstance().operationsDeCaisse()) {
			// With a drawer of its own or a shared drawer, the entry opens caisse operations;
			// otherwise it offers to close the terminal.
			if (TerminalCaisseHolder.getInstance().hasTiroir() || TerminalCaisseHolder.getInstance().isCaissePartage()) {
				menuComponentList.add(new MenuComponent(this, R.string.operations_de_caisse, operationCaisseActivity));
			} else {
				menuComponentList.add(new MenuComponent(this, R.string.menu_terminal, closeTerminal));
			}
			hasDocuments = true;
		}
		// Item historique caisse
		if (vendeur.canAdminHistorique()) {
			menuComponentList.add(new MenuComponent(this, R.string.menu_histo_caisse,
					new OnClickMenuListener(Log_User.Element.GLOBAL_MENU_CLICK_HISTORIQUE_VENTES, HistoriqueActivity.class)));
			hasDocuments = true;
		}

		// Order history needs both the history right and ENREGISTRER_NOUVELLE_COMMANDES_CLIENTS;
		// the BLC history below needs the same right and HISTORIQUE_BLC.
		if (vendeur.canAdminHistorique() && RoverCashVariableInstance.ENREGISTRER_NOUVELLE_COMMANDES_CLIENTS.get()) {
			menuComponentList.add(new MenuComponent(this, R.string.menu_histo_commandes, onClickHistoriqueCommandes));
			hasDocuments = true;
		}

		if (vendeur.canAdminHistorique() && RoverCashVariableInstance.HISTORIQUE_BLC.get()) {
			menuComponentList.add(new MenuComponent(this, R.string.titre_caisse_historique_blc, onClickHistoriqueBlc));
			hasDocuments = true;
		}
		// Item historique impression
		menuComponentList.add(new MenuComponent(this, R.string.titre_caisse_historique_impression,
				new OnClickMenuListener(Log_User.Element.GLOBAL_MENU_CLICK_HISTO_IMPRESSION, HistoriqueImpressionActivity.class)));
		//Item créance clients
		if (vendeur.canAdminCreancesClients()) {
			// Request code 176 is passed when this screen is launched; the catalogue uses 100, and
			// entries built without a code use -1.
			menuComponentList.add(new MenuComponent(this, R.string.menu_avoirs_disponibles,
					new OnClickMenuListener(Log_User.Element.GLOBAL_MENU_CLICK_CREANCES_CLIENTS, RCCreanceClientActivity.class, 176)));
			hasDocuments = true;
		}

		if (vendeur.canAdminEtatStocks()) {
			menuComponentList.add(new MenuComponent(this, R.string.menu_etat_stocks,
					new OnClickMenuListener(Log_User.Element.GLOBAL_MENU_CLICK_STOCKS, StockStateActivity.class, 176)));
			hasDocuments = true;
		}
		// Item inventaires
		if (ActionAccess.getInstance().inventaire()) {
			menuComponentList.add(new MenuComponent(this, R.string.inventaires,
					new OnClickMenuListener(Log_User.Element.GLOBAL_MENU_CLICK_INVENTAIRES, RCInventairesActivity.class)));
			hasDocuments = true;
		}

		// Item statistiques
		if (vendeur.canAdminStatistiques()) {
			// A statistics entry is followed by a divider. Without it, a divider is added only if
			// some entry of the document group exists.
			menuComponentList.add(new MenuComponent(this, R.string.menu_stats,
					new OnClickMenuListener(Log_User.Element.GLOBAL_MENU_CLICK_STATISTIQUES, StatistiqueActivity.class)));

			// Divider entre statistiques et configurations
			menuComponentList.add(new MenuComponentDivider());
		}else if (hasDocuments) {
			// Divider entre document et configurations (le cas échéant)
			menuComponentList.add(new MenuComponentDivider());
		}

		// Gestion compte user
		menuComponentList.add(new MenuComponent(this, R.string.menu_compte_user, compteUserActivity));

		// Divider des configurations
		menuComponentList.add(new MenuComponentDivider());
		// Item configurations
		if (vendeur.canAdminConfig()) {
			menuComponentList.add(new MenuComponent(this, R.string.menu_conf,
					new OnClickMenuListener(Log_User.Element.GLOBAL_MENU_CLICK_CONFIGURATION, ConfigurationActivity.class, 176)));
		}
		// Item état système
		menuComponentList.add(new MenuComponent(this, R.string.menu_etat_systeme, onClickEtatSysteme));

		// Shown only when MODE_SCO is true.
		if (RoverCashVariableInstance.MODE_SCO.get()) {
			menuComponentList.add(new MenuComponent(this, R.string.menu_mode_sco, onClickModeSCO));
		}

		// Divider de l'assistance
		menuComponentList.add(new MenuComponentDivider());
		// Item assistance (sauf si masquée par la configuration)
		if (!MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.RC_AFF_HIDE_MENU_ASSISTANCE_LM)) {
			// Assistance is listed unless RC_AFF_HIDE_MENU_ASSISTANCE_LM is true.
			menuComponentList.add(new MenuComponent(this, R.string.assistance, AssistanceClick));
		}
		// Item deconnexion
		boolean demoProfile = ProfileHolder.isActiveProfileDemo();
		// The disconnect entry appears under the LMB or demo profile, or when the kiosk activator
		// is off; under demo it uses the leave-demo label.
		if (ProfileHolder.isActiveProfileLMB() || demoProfile || !LMBKioskActivator.isActivated()) {
			menuComponentList.add(new MenuComponent(this, demoProfile ? R.string.menu_leave_demo : R.string.menu_deco, DecoClick));
		}

		// The list width is the widest rendered entry, but at least 380 dp in pixels. For example,
		// a widest entry of 300 px, on a screen where 380 dp is 570 px, gives 570 px.
		RCMenuAdapter adapter = new RCMenuAdapter(menuComponentList);
		layoutDrawerMenu.setAdapter(adapter);
		int width = DisplayUtils.getWidestView(this, adapter);
		int minWidth = DisplayUtils.convertDpToPixelInt(380, this);
		layoutDrawerMenu.getLayoutParams().width = Math.max(width, minWidth);
	}

	/**
	 * Like most entry listeners, it closes the drawer, opens its screen and then finishes this
	 * activity, unless this is AccueilActivity, which stays behind.
	 */
	protected View.OnClickListener AnnuaireClick = new PerformedClickListener(Log_User.Element.GLOBAL_MENU_CLICK_CLIENTS) {
		@Override
		public void performClick(View v) {
			drawerLayout.closeDrawer(Gravity.RIGHT);
			ClientsActivity.open(LMBTabletActivity.this, null, null);
			if (!(LMBTabletActivity.this instanceof AccueilActivity)) {
				finish();
			}
		}
	};

	private View.OnClickListener DocumentsClick = new PerformedClickListener(Log_User.Element.GLOBAL_MENU_CLICK_DOCUMENTS_AVANT_VENTE) {
		@Override
		public void performClick(View v) {
			drawerLayout.closeDrawer(Gravity.RIGHT);
			Intent documentIntent = new Intent(LMBTabletActivity.this, ClickAndCollectActivity.class);
			Bundle bundle = new Bundle();
			documentIntent.putExtras(bundle);
			startRCFragmentActivity(documentIntent);
			if (!(LMBTabletActivity.this instanceof AccueilActivity)) {
				finish();
			}
		}
	};
	private View.OnClickListener DevisClick = new PerformedClickListener(Log_User.Element.GLOBAL_MENU_CLICK_DEVIS) {
		@Override
		public void performClick(View v) {
			drawerLayout.closeDrawer(Gravity.RIGHT);
			Intent documentIntent = new Intent(LMBTabletActivity.this, RCDevisActivity.class);
			startRCFragmentActivity(documentIntent);
			if (!(LMBTabletActivity.this instanceof AccueilActivity)) {
				finish();
			}
		}
	};

	/**
	 * Asks for confirmation first. On yes, the terminal is marked closed and then deconnection
	 * runs; on no, nothing changes.
	 */
	private View.OnClickListener closeTerminal = new PerformedClickListener(Log_User.Element.GLOBAL_MENU_CLICK_ETAT_CAISSE) {
		@Override
		public void performClick(View v) {
			YesNoPopupNice confirmDeleteFavPopup = new YesNoPopupNice(getString(R.string.fermer_le_terminal));
			confirmDeleteFavPopup.setOnValidateListener(new YesNoPopupNice.OnPopupValidatedListener() {
				@Override
				public void onPopupValidated(boolean isValidate) {
					if (isValidate) {
						TerminalCaisseHolder.getInstance().setTerminalOpen(false);
						deconnection();
					}
				}
			});
			confirmDeleteFavPopup.show(getActivity());
		}
	};

	/**
	 * Opens the history screen filtered on the cdc document type. finish is called before the
	 * start, but it only schedules the close, so the start still happens.
	 */
	private PerformedClickListener onClickHistoriqueCommandes = new PerformedClickListener(Log_User.Element.GLOBAL_MENU_CLICK_HISTORIQUE_COMMANDES) {
		@Override
		public void performClick(View v) {
			drawerLayout.closeDrawer(Gravity.RIGHT);

			Intent docIntent = new Intent(LMBTabletActivity.this, HistoriqueActivity.class);
			docIntent.putExtra("selected_doc_type", LMDocument.DocTypes.cdc.name());
			if (!(LMBTabletActivity.this instanceof AccueilActivity)) {
				finish();
			}
			startRCFragmentActivity(docIntent);
		}
	};

	private PerformedClickListener onClickHistoriqueBlc = new PerformedClickListener(Log_User.Element.GLOBAL_MENU_CLICK_HISTORIQUE_BLC) {
		@Override
		public void performClick(View v) {
			drawerLayout.closeDrawer(Gravity.RIGHT);

			Intent docIntent = new Intent(LMBTabletActivity.this, HistoriqueActivity.class);
			docIntent.putExtra("selected_doc_type", LMDocument.DocTypes.blc.name());
			if (!(LMBTabletActivity.this instanceof AccueilActivity)) {
				finish();
			}
			startRCFragmentActivity(docIntent);
		}
	};

	/**
	 * With the terminal open, it starts an article return. When the terminal is closed, it
	 * redirects to RCCaisseActivity, unless already there, in which case nothing happens.
	 */
	private PerformedClickListener onClickRetourArticle = new PerformedClickListener(Log_User.Element.GLOBAL_MENU_CLICK_RETOUR_ARTICLE) {
		@Override
		public void performClick(View v) {
			drawerLayout.closeDrawer(Gravity.RIGHT);
			if (TerminalCaisseHolder.getInstance().isTerminalOpen()) {
				RetourArticle.open(LMBTabletActivity.this, null);
			} else if (LMBTabletActivity.this.getClass() != RCCaisseActivity.class) {
				startAndFinish(RCCaisseActivity.class, -1);
			}
		}
	};

	/**
	 * Finishes the current screen unless it is AccueilActivity, then starts nextClass with the
	 * request code; -1 is passed where no result is awaited.
	 */
	private void startAndFinish(Class nextClass, int requestCode) {
		if (!(this instanceof AccueilActivity)) {
			finish();
		}
		startRCFragmentActivity(new Intent(this, nextClass), requestCode);
	}

	/**
	 * Returns null here; subclasses may override it.
	 */
	protected Class getPreviousClassActivity() {
		return null;
	}

	private PerformedClickListener onClickEtatSysteme = new PerformedClickListener(Log_User.Element.GLOBAL_MENU_CLICK_ETAT_SYSTEME) {
		@Override
		public void performClick(View v) {
			drawerLayout.closeDrawer(Gravity.RIGHT);
			Accueil.VerificationSysteme.EtatSystemeActivity.open(LMBTabletActivity.this);
		}
	};

	/**
	 * When no caisse opening is needed, it tries to start SCO mode and shows a warning if start
	 * returns false; otherwise it opens Caisse.
	 */
	private final PerformedClickListener onClickModeSCO = new PerformedClickListener(Log_User.Element.GLOBAL_MENU_CLICK_MODE_SCO) {
		@Override
		public void performClick(View v) {
			drawerLayout.closeDrawer(Gravity.RIGHT);
			if (!TerminalCaisseHolder.getInstance().needOpenCaisse()) {
				if (!SCOFonctionnalities.start(getActivity())) {
					MessagePopupNice.show(getActivity(), getString(R.string.sco_not_allowed), getString(R.string.warning));
				}
			} else {
				Caisse.open(getActivity());
			}
		}
	};

	/**
	 * On a shared drawer, when the terminal has no drawer of its own, a drawer must be picked
	 * first. After a valid pick, or directly in every other case, RCEtatCaisseActivity opens if
	 * the terminal is open and RCCaisseActivity if it is not.
	 */
	private View.OnClickListener operationCaisseActivity = new PerformedClickListener(Log_User.Element.GLOBAL_MENU_CLICK_ETAT_CAISSE) {
		@Override
		public void performClick(View v) {
			drawerLayout.closeDrawer(Gravity.RIGHT);
			if (TerminalCaisseHolder.getInstance().isCaissePartage() && !TerminalCaisseHolder.getInstance().hasTiroir()) {
				SwitchDevicePopup.TiroirsCaisse.build(getActivity())
						.open(getActivity(), new SwitchDevicePopup.ChangeDeviceListener() {
							@Override
							public void onSelected(Object value) {
								// A null choice does nothing; a choice of any other type is only
								// logged as malformed.
								if (value instanceof LMBTiroirCaisse) {
									Log_Dev.caisse.d(PaymentListener.class, "launchSelectTiroirCaisse", "Tiroir caisse séléctionné : " + (((LMBTiroirCaisse) value).getDisplayableRefInterne()));
									startRCFragmentActivity(new Intent(LMBTabletActivity.this,
											TerminalCaisseHolder.getInstance().isTerminalOpen() ? RCEtatCaisseActivity.class : RCCaisseActivity.class));
								} else if (value != null) {
									Log_Dev.caisse.w(LMBTabletActivity.class, "operationCaisseActivity", "Tiroir caisse malformé");
								}
							}
						});
			} else {
				startRCFragmentActivity(new Intent(LMBTabletActivity.this,
						TerminalCaisseHolder.getInstance().isTerminalOpen() ? RCEtatCaisseActivity.class : RCCaisseActivity.class));
			}
		}
	};

	/**
	 * Opens the account screen without finishing this activity.
	 */
	private View.OnClickListener compteUserActivity = new PerformedClickListener(Log_User.Element.GLOBAL_MENU_CLICK_COMPTE_USER) {
		@Override
		public void performClick(View v) {
			drawerLayout.closeDrawer(Gravity.RIGHT);
			startRCFragmentActivity(new Intent(LMBTabletActivity.this, RCCompteUserActivity.class));
		}
	};

	private View.OnClickListener AssistanceClick = new PerformedClickListener(Log_User.Element.GLOBAL_MENU_CLICK_ASSISTANCE) {
		@Override
		public void performClick(View v) {
			drawerLayout.closeDrawer(Gravity.RIGHT);
			// The help address is built from the site_aide resource with the https scheme
			// prepended.
			LMBWebView.startForUrl(LMBTabletActivity.this, "https://" + getResources().getString(R.string.site_aide));
		}
	};

	private View.OnClickListener DecoClick = new PerformedClickListener(Log_User.Element.GLOBAL_MENU_CLICK_DECONNECTION) {
		@Override
		public void performClick(View v) {
			drawerLayout.closeDrawer(Gravity.RIGHT);
			askDeconnectionFromApp();
		}
	};

	/**
	 * Shows the header's additional container and replaces its earlier content with the given
	 * view, so at most one additional view is shown.
	 */
	public void addAdditionalContent(View view) {
		ViewGroup additionalContainer = (ViewGroup) drawerLayout.findViewById(R.id.header_additional_content);
		additionalContainer.setVisibility(View.VISIBLE);
		additionalContainer.removeAllViews();
		additionalContainer.addView(view);
	}

	/**
	 * Hook called on the SYNCHRONISING_BLOCKING to SYNCHRONISING_NOT_BLOCKING transition; it is
	 * empty by default.
	 */
	protected void onFavorisReceived() {

	}

	/**
	 * Hook called after a seller switch, once the menu and the vignette have been refreshed; it is
	 * empty by default.
	 */
	protected void onVendeurSwitched() {

	}

	/**
	 * Appelle la methode {@link #startActivityWithFullClosing(Activity, Intent)} avec en paramètre {@code this}
	 */
	public void startActivityWithFullClosing(Intent intent) {
		startActivityWithFullClosing(this, intent);
	}

	/***
	 * Permet d'ouvrir une activité en fermant totalement l'ensemble des activités en arrière plan
	 */
	public static void startActivityWithFullClosing(Activity activity, Intent intent) {
		Intent nextIntent = CommonsCore.addFullClosingFlags(intent);
		activity.startActivity(nextIntent);
	}

	/**
	 * Returns true by default; subclasses can return false.
	 */
	protected boolean shouldInitPrinterIfNotConnected() {
		return true;
	}

	@Override
	protected int getHeaderLogoId() {
		return R.id.rc_logo;
	}

	@Override
	protected int getLayoutAlertResId() {
		return R.id.alert;
	}

	public abstract String getPageTitle();

	/**
	 * Entry listener that closes the drawer and goes to classToGo through startAndFinish. A null
	 * class makes the entry only close the drawer, and the two-argument constructor uses request
	 * code -1.
	 */
	private class OnClickMenuListener extends PerformedClickListener {

		private Class classToGo;
		private int requestCode;

		private OnClickMenuListener(Log_User.Element element, Class classToGo) {
			this(element, classToGo, -1);
		}

		private OnClickMenuListener(Log_User.Element element, Class classToGo, int requestCode) {
			super(element);
			this.classToGo = classToGo;
			this.requestCode = requestCode;
		}

		@Override
		public void performClick(View v) {
			drawerLayout.closeDrawer(Gravity.RIGHT);
			if (classToGo != null) {
				startAndFinish(classToGo, requestCode);
			}
		}
	}

	/**
	 * Tapping the seller vignette either disconnects or offers to switch sellers.
	 */
	private final View.OnClickListener onClickVendeur = new PerformedClickListener(Log_User.Element.GLOBAL_MENU_CLICK_VENDEUR) {
		@Override
		public void performClick(View v) {
			// Under the GL application template, tapping the vignette disconnects.
			if (ApplicationTemplate.isGL()) {
				deconnection();
			} else {
				// The picker opens only when more than one seller row has actif = 1; with one
				// active seller or none, nothing happens. A selection refreshes the menu and the
				// vignette, then calls onVendeurSwitched.
				if (QueryExecutor.getCountOf("vendeurs", "actif = 1") > 1) {
					new SwitchVendeurPopup(LMBTabletActivity.this, new SwitchVendeurPopup.OnVendeurSelectedListener() {
						@Override
						public void onVendeurSelected() {
							initMenuComponents();
							showVendeur();
							onVendeurSwitched();
						}
					}).show(LMBTabletActivity.this);
				}
			}
		}
	};

	/**
	 * Handler bound to the looper of the thread that creates the activity; it carries the RAM
	 * display loop.
	 */
	Handler handler = new Handler();
	/**
	 * Each run shows the current RAM use in the info banner and schedules the next run through
	 * showRamUsed, forming a two-second loop while TestMenuActivity.afficheRam is true.
	 */
	Runnable r = new Runnable() {
		@Override
		public void run() {
			displayInfo(Utils.getLogRamUsed(getActivity()));
			showRamUsed();
		}
	};


	/**
	 * Removes any pending run before scheduling, so repeated calls from onResume keep a single
	 * pending callback; when afficheRam is false, the loop ends.
	 */
	private void showRamUsed() {
		try {
			handler.removeCallbacks(r); //au cas ou l'interval ne serait pas finis
		} catch (Exception e) {
			e.getMessage();
		}
		if (TestMenuActivity.afficheRam) {
			try {
				handler.postDelayed(r, 2 * 1000);
			} catch (Exception e) {
				e.getMessage();
			}
		}
	}


	/**
	 * Same slide-in and slide-out banner as showNotification, but on the info text with a fixed
	 * delay. The page title is hidden while the message shows and restored after the slide-out.
	 */
	private void displayInfo(String text) {
		TranslateAnimation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				txtPageTitle.setVisibility(View.INVISIBLE);
				messageInfo.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {


			}
		});
		animation.setDuration(500);
		messageInfo.startAnimation(animation);
		messageInfo.setText(String.valueOf(text));
		// The two seconds count from the start of the 500 ms slide-in. With the RAM display on,
		// the next message also arrives about every two seconds and restarts the slide-in on the
		// same view.
		new Handler(Looper.getMainLooper()).postDelayed(
				() -> {
					TranslateAnimation animation1 = new TranslateAnimation(
							Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
					animation1.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {

						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {
							messageInfo.setText("");
							messageInfo.setVisibility(View.INVISIBLE);
							txtPageTitle.setVisibility(View.VISIBLE);
							messageInfo.setOnClickListener(null);
						}
					});
					animation1.setDuration(500);
					messageInfo.startAnimation(animation1);
				}, 2 * 1000);
	}

	/**
	 * A launch whose FADE_OUT extra is true first shows the overlay and fades it in over 300 ms,
	 * then starts the activity 300 ms later. Without the extra, or without an overlay view, the
	 * launch happens at once. initOverlay hides the overlay again on resume.
	 */
	@Override
	public void startActivityForResult(final Intent intent, final int requestCode) {
		if (intent.getBooleanExtra("FADE_OUT", false)) {
			View overlay = findViewById(R.id.overlay);
			if (overlay != null) {
				overlay.setVisibility(View.VISIBLE);
				DisplayUtils.startFadeIn(overlay, 300);
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						// Calls the parent's method directly, so this override is not entered a
						// second time.
						LMBTabletActivity.super.startActivityForResult(intent, requestCode);
					}
				}, 300);
			} else {
				super.startActivityForResult(intent, requestCode);
			}
		} else {
			super.startActivityForResult(intent, requestCode);
		}
	}

}
