/*
 * Shows an agenda as a three-page ViewPager that is always recentred on its middle page, in either
 * a day view (one column of 24 hour rows) or a week view (a seven-column grid). The outer
 * fragment, the static nested page fragment and the pager adapter all read and write two static
 * fields: the searched date and the display mode. A refresh request or a swipe moves the searched
 * date, and the adapter then rebuilds the middle page and loads its events through
 * LMBGetEventListTask behind a progress HUD. A swipe first reports the new date to the listener,
 * then, once scrolling stops, reloads and snaps back to page 1 without animation.
 */
package fr.zalritia.commons.agenda;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.LMBRefreshData;
import fr.zalritia.commons.graphics.LMBRefreshFragments;
import fr.zalritia.commons.graphics.OnDataRefresh;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.ThreadPoolsManager;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.agenda.LMBEvenement;
import fr.zalritia.core.task.RCAsyncTask;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Outer fragment that owns the pager and reacts to refresh codes; pages read its static date and
 * mode directly.
 */
public class AgendaContenuFragment extends LMBRefreshFragments {

    /**
     * First and last hour rows, both inclusive, so each day column holds 24 cells (0 to 23).
     */
    public static final int PREMIERE_HEURE = 0;
    private static final int DERNIERE_HEURE = 23;

    // 100 : mode jour, 200 : mode semaine
    private static int codeModeAgenda = AgendaActivity.CODE_DAY;
    /**
     * Shared by the outer fragment and every page: the day being shown, kept at 00:00:00 by
     * refresh and initView, and moved back to that week's Monday by a page's initEvenementsAgenda
     * in week mode.
     */
    private static Date searchedDate;

    private View view;
    private PageContenuAdapter viewPagerAdapter;

    private LMBSVProgressHUD progressHUD;

    /**
     * Refresh codes: CODE_DATE forces a reload in refresh, CODE_SHOW_DATE is sent when a
     * week-header day is tapped, and CODE_DATE_WEEK is sent after a swipe in week mode.
     */
    static final int CODE_DATE = 10;
    static final int CODE_SHOW_DATE = 11;
    static final int CODE_DETAIL = 20;
    static final int CODE_SHOW_DETAIL = 21;
    static final int CODE_DATE_WEEK = 30;


    /**
     * Resets the mode to day view because the static mode would otherwise keep the value left by
     * an earlier instance.
     */
    AgendaContenuFragment(Activity activity, ViewGroup container, OnDataRefresh onDataRefresh) {
        super(activity, container, onDataRefresh);
        codeModeAgenda = AgendaActivity.CODE_DAY;
    }

    @Override
    public View initView() {
        view = getLayoutInflater().inflate(R.layout.agenda_activity_detail_pager_fragment, container, false);

        //On initialise une date qui est celle du jour, 00h00
        Calendar searchedCalendar = Calendar.getInstance();
        // The six-argument set leaves milliseconds untouched, so only hours, minutes and seconds
        // are zeroed here.
        searchedCalendar.set(searchedCalendar.get(Calendar.YEAR), searchedCalendar.get(Calendar.MONTH),
                searchedCalendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        searchedDate = searchedCalendar.getTime();

        ViewPager viewPager = view.findViewById(R.id.agenda_pager);
        viewPagerAdapter = new PageContenuAdapter(((FragmentActivity) activity).getSupportFragmentManager(), viewPager);
        viewPager.setAdapter(viewPagerAdapter);
        viewPager.setOnPageChangeListener(viewPagerAdapter);
        // Starting on page 1 leaves one page on each side, so the user can swipe both backward and
        // forward.
        viewPager.setCurrentItem(1, false);

        // The middle page may not exist yet at this point, in which case the adapter skips
        // loading.
        viewPagerAdapter.initEvenementsAgenda();

        return view;
    }

    @Override
    public Integer getIdFragment() {
        return AGENDA_CONTENU_FRAGMENT_ID;
    }

    /**
     * Every call moves the searched date to the given day at 00:00:00, but only some codes reload:
     * CODE_DATE always does, CODE_DAY or CODE_WEEK do only when the mode actually changes, and any
     * other code just stores the date for the next load.
     */
    @Override
    public void refresh(LMBRefreshData data) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTime((Date) data.obj);
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        searchedDate = calendar.getTime();

        boolean canRefresh = data.code == CODE_DATE;
        if(data.code == AgendaActivity.CODE_DAY || data.code == AgendaActivity.CODE_WEEK){
            ViewUtils.setViewsVisibleOnCondition(data.code == AgendaActivity.CODE_DAY,
                    view.findViewById(R.id.agenda_separator_vertical_jour));
            ViewUtils.setViewsVisibleOnCondition(data.code == AgendaActivity.CODE_WEEK,
                    view.findViewById(R.id.agenda_separator_vertical_semaine));
            // Compared before the mode is overwritten, so sending CODE_WEEK while already in week
            // mode only updates the separators and the date.
            canRefresh = codeModeAgenda != data.code;
            codeModeAgenda = data.code;
        }

        if(canRefresh){

            viewPagerAdapter.refreshView();
            viewPagerAdapter.initEvenementsAgenda();
        }
    }

    /**
     * One pager page; index 0, 1 and 2 stand for previous, current and next, and only the middle
     * page is given the refresh listener by the adapter.
     */
    public static class PageContenuFragment extends Fragment {

        private int index = 1;
        private ViewGroup layoutEnteteSemaine;
        private View layout_2;
        private RecyclerView recyclerViewAgenda;
        private OnDataRefresh onDataRefresh;
        private LinearLayoutManager layoutManager;
        private RecyclerAgendaAdapter recyclerAgendaJourAdapter;

        public void setIndex(int index) {
            this.index = index;
        }

        public void setRefreshData(OnDataRefresh onDataRefresh) {
            this.onDataRefresh = onDataRefresh;
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

            layout_2 = inflater.inflate(R.layout.agenda_contenu_fragment, container, false);
            layoutEnteteSemaine = layout_2.findViewById(R.id.layout_entete_semaine);
            recyclerViewAgenda = layout_2.findViewById(R.id.recycler_view_agenda);
            // Only the middle page (index 1) loads with a HUD when its view is created; side pages
            // stay empty until initContent is called with true.
            initContent(index == 1);
            return layout_2;
        }

        /**
         * Posting to the root view delays the work until the view is attached; with hud false the
         * posted action does nothing.
         */
        public void initContent(boolean hud) {

            layout_2.post(() -> {
                if (hud) {
                    LMBSVProgressHUD progressHUD = new LMBSVProgressHUD(getActivity(), CommonsCore.getResourceString(getActivity(), R.string.loading_events));
                    progressHUD.showInView();

                    initContenuAgenda();
                    initEvenementsAgenda(progressHUD);
                }
            });
        }

        /**
         * Builds the layout manager and adapter on a background pool, pushing every view change
         * back to the UI thread through runOnUiThread.
         */
        public void initContenuAgenda() {

            new RCAsyncTask("Initialisation de l'agenda"){

                @Override
                protected Object doInBackground(Object[] params) {

                    if (codeModeAgenda == AgendaActivity.CODE_WEEK) {

                        // Week grid is seven columns wide, one per day, so each row of seven cells
                        // is one hour.
                        layoutManager = new GridLayoutManager(getActivity(), AgendaUtilSemaineDisplay.NUMBER_DAYS_IN_WEEK);
                        // Prefetches seven rows of the grid, seven columns each.
                        layoutManager.setInitialPrefetchItemCount(AgendaUtilSemaineDisplay.NUMBER_DAYS_IN_WEEK * 7);

                        setLayoutManagerAgenda();
                        //Mode semaine on affiche la ligne des jours de la semaine
                        recyclerAgendaJourAdapter = new RecyclerAgendaSemaineAdapter(getActivity(), initHeuresAgenda(), onDataRefresh);
                        getActivity().runOnUiThread(() -> displayJoursSemaine());
                    } else {
                        //Mode jour, on enleve la ligne de l'entete
                        getActivity().runOnUiThread(() -> layoutEnteteSemaine.setVisibility(View.INVISIBLE));

                        layoutManager = new LinearLayoutManager(getActivity());
                        setLayoutManagerAgenda();
                        recyclerAgendaJourAdapter = new RecyclerAgendaJourAdapter(getActivity(), initHeuresAgenda(), onDataRefresh);
                    }

                    // Scrolls to the current hour once, after the list has been measured, because
                    // getMeasuredHeight is only meaningful after layout.
                    getActivity().runOnUiThread(() -> recyclerViewAgenda.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {

                            // Pixel amount subtracted from half the height, so the current hour
                            // sits a little above the centre.
                            int dimensionPixelSize = 80;

                            //On scrolle sur l'heure actuelle
                            int positionActuelle = 0;
                            Calendar calendarDernierRefresh = Calendar.getInstance();
                            calendarDernierRefresh.setTime(new Date());
                            // Cells are stored hour by hour, so the current hour's first cell is
                            // hour × 7 in week mode; at 14h that is position 98, and in day mode
                            // position 14.
                            positionActuelle = calendarDernierRefresh.get(Calendar.HOUR_OF_DAY) *
                                    (codeModeAgenda == AgendaActivity.CODE_WEEK ? AgendaUtilSemaineDisplay.NUMBER_DAYS_IN_WEEK : 1);

                            if(layoutManager!=null){
                                // With a measured height of 1200 px the offset is 1200 / 2 − 80 =
                                // 520 px from the top.
                                layoutManager.scrollToPositionWithOffset(positionActuelle, recyclerViewAgenda.getMeasuredHeight() / 2 - dimensionPixelSize);

                            }
                            // Removing the listener keeps later layout passes from scrolling back
                            // to the current hour after the user has scrolled.
                            recyclerViewAgenda.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }));

                    getActivity().runOnUiThread(() -> recyclerViewAgenda.setAdapter(recyclerAgendaJourAdapter));

                    return null;
                }
            }.executeOnExecutor(ThreadPoolsManager.SAFE_THREAD_POOL_EXECUTOR);
        }

        /**
         * Rebuilds the seven-day header for the week of the shared searched date; it needs the
         * header already laid out because each cell's width comes from the header width.
         */
        private void displayJoursSemaine() {

            // Clears the previous header so repeated calls don't stack several weeks of cells.
            layoutEnteteSemaine.removeAllViews();
            Date searchedDate = AgendaContenuFragment.searchedDate;

            List<AgendaUtilSemaineDisplay.JourSemaine> joursInSemaine =
                    AgendaUtilSemaineDisplay.getListJoursSemaine(getActivity(), searchedDate);

            for (AgendaUtilSemaineDisplay.JourSemaine jourSemaine : joursInSemaine) {

                View view = getLayoutInflater().inflate(R.layout.view_agenda_jour_semaine, layoutEnteteSemaine, false);
                // Integer division, so a 1080 px wide header gives cells of 154 px.
                view.setLayoutParams(new ViewGroup.LayoutParams(layoutEnteteSemaine.getWidth()/ AgendaUtilSemaineDisplay.NUMBER_DAYS_IN_WEEK, ViewGroup.LayoutParams.WRAP_CONTENT));

                TextView nomJour = view.findViewById(R.id.txt_jour_semaine);
                nomJour.setText(jourSemaine.getNom());
                TextView numberJour = view.findViewById(R.id.txt_jour_number);
                numberJour.setText(GetterUtil.getString(jourSemaine.getNumber()));

                //Au clic on demande l'affichage de la journée choisie
                view.setOnClickListener(v -> {
                    Log_User.logClick(Log_User.Element.AGENDA_CLICK_JOUR_VUE_SEMAINE, jourSemaine);
                    // Asks the listener to show the tapped day, passing the Date of that
                    // JourSemaine.
                    onDataRefresh.onDataRefresh(new LMBRefreshData(AgendaContenuFragment.CODE_SHOW_DATE, jourSemaine.getDate()));
                });

                layoutEnteteSemaine.addView(view);
            }

            layoutEnteteSemaine.setVisibility(View.VISIBLE);
        }

        private void setLayoutManagerAgenda() {

            getActivity().runOnUiThread(() -> recyclerViewAgenda.setLayoutManager(layoutManager));
        }

        /**
         * Builds the adapter's cells in hour-major order, so cell index = hour × columns + day,
         * matching the scroll position used in initContenuAgenda.
         */
        private List<DayHeureObject> initHeuresAgenda() {

            Date searchedDateTmp = searchedDate;
            boolean isWeek = (codeModeAgenda == AgendaActivity.CODE_WEEK);

            if (isWeek) {
                Calendar instance = Calendar.getInstance();
                instance.setTime(searchedDateTmp);
                instance.add(Calendar.WEEK_OF_YEAR, (index - 1));
                searchedDateTmp = instance.getTime();
            }

            List<DayHeureObject> heures = new ArrayList<>();
            // Hours 0 to 23 inclusive, times 7 columns in week mode, gives 168 cells; day mode
            // gives 24.
            for (int i = PREMIERE_HEURE; i <= DERNIERE_HEURE; i++) {
                for (int j = 0; j < (isWeek ? AgendaUtilSemaineDisplay.NUMBER_DAYS_IN_WEEK : 1); j++) {
                    // Only the first column's cell of each hour gets the flag set to true; each
                    // cell starts with its own empty event list.
                    heures.add(new DayHeureObject(j, i, j == 0, new ArrayList<>()));
                }
            }
            return heures;
        }

        /**
         * Requests the events for the shown day or week and fills the adapter on success; every
         * outcome dismisses the given HUD when one was passed.
         */
        public void initEvenementsAgenda(LMBSVProgressHUD progressHUD) {
            // In week mode this also rewrites the shared searched date, so every later reader sees
            // the Monday of that week.
            if (codeModeAgenda == AgendaActivity.CODE_WEEK) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(searchedDate);
                calendar.setFirstDayOfWeek(Calendar.MONDAY);
                // With Monday as the first day, setting Monday stays inside a Monday-to-Sunday
                // week, so a Sunday moves back six days instead of forward one.
                calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
                searchedDate = calendar.getTime();
            }

            //On lance une requete pour récupérer les évenements du jour/de la semaine
            LMBGetEventListTask task = new LMBGetEventListTask(getActivity(), searchedDate, getDateFinDependingOnMode(searchedDate),
                    new LMBGetEventListTask.OnGetEventResultListener() {
                        @Override
                        public void onFailNoConnection() {

                            RCToast.makeText(getActivity(), getActivity().getResources().getString(R.string.agenda_connexion_required_get), Toast.LENGTH_SHORT);
                            if (progressHUD != null) {
                                progressHUD.dismiss();
                            }
                        }

                        @Override
                        public void onFailRequest() {
                            RCToast.makeText(getActivity(), getActivity().getResources().getString(R.string.error_occured), Toast.LENGTH_SHORT);
                            if (progressHUD != null) {
                                progressHUD.dismiss();
                            }
                        }

                        @Override
                        public void onTaskAccomplished(List<LMBEvenement> evenements) {

                            //Si succes, on met à jour l'adapter pour afficher les évenements
                            recyclerAgendaJourAdapter.refreshEvenements(evenements);
                            if (progressHUD != null) {
                                progressHUD.dismiss();
                            }
                        }
                    });

            // Running the task from a post on the page's root view delays the request until that
            // view's queued work has run.
            layout_2.post(() -> {
                task.execute();
            });
        }

        /**
         * End bound for the request: the same day at 23:59:59 in day mode, that week's Sunday at
         * 23:59:59 in week mode, and null for any other mode.
         */
        private Date getDateFinDependingOnMode(Date searchedDate) {
            Date dateFin = null;
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(searchedDate);

            if (codeModeAgenda == AgendaActivity.CODE_DAY) {
                //Mode jour, on fixe la fin de la journée à 23h59:59s
                calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 23, 59, 59);
                dateFin = calendar.getTime();
            } else if (codeModeAgenda == AgendaActivity.CODE_WEEK) {
                //Mode semaine, on fixe le dimanche à 23h59:59s
                calendar.setFirstDayOfWeek(Calendar.MONDAY);
                // Because Monday is set as the first day, a Wednesday gives the following Sunday,
                // and a Sunday stays on itself.
                calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 23, 59, 59);
                dateFin = calendar.getTime();
            }
            return dateFin;
        }
    }

    /**
     * Serves the three cached pages and turns each swipe into a date change followed by a reload
     * centred back on page 1.
     */
    private class PageContenuAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {

        private final ViewPager viewPager;
        /**
         * Created on first request and reused afterwards, so refreshView and initEvenementsAgenda
         * act on the same instances the pager shows.
         */
        private PageContenuFragment leftFragment, middleFragment, rightFragment;
        /**
         * Offset of the last swipe: −1 for the left page, +1 for the right page, and 0 when no
         * reload is pending.
         */
        private int indexChanged = 0;

        /**
         * Set to false while the date-change listener runs, so a refresh it triggers does not
         * start a second load before the swipe settles.
         */
        private boolean canRefresh = true;

        public PageContenuAdapter(FragmentManager supportFragmentManager, ViewPager viewPager) {
            super(supportFragmentManager);
            this.viewPager = viewPager;
        }

        /**
         * Only the middle page receives the refresh listener, since only it builds clickable week
         * headers or loads with a HUD.
         */
        @Override
        public PageContenuFragment getItem(int position) {

            if (position == 0) {
                if (leftFragment == null) {
                    leftFragment = new PageContenuFragment();
                    leftFragment.setIndex(0);
                }
                return leftFragment;
            } else if (position == 1) {
                if (middleFragment == null) {
                    middleFragment = new PageContenuFragment();
                    middleFragment.setIndex(1);
                }
                middleFragment.setRefreshData(onDataRefresh);
                return middleFragment;
            }else if(position == 2){
                if (rightFragment == null) {
                    rightFragment = new PageContenuFragment();
                    rightFragment.setIndex(2);
                }
                return rightFragment;
            }
            // Never reached while getCount returns 3, since the pager only asks for positions 0 to
            // 2.
            return new PageContenuFragment();
        }

        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        @Override
        public void onPageSelected(int i) {

            // Selecting the middle page is the snap-back done after a reload, not a user swipe, so
            // it is ignored.
            if(i == 1){
                return;
            }

            Calendar instance = Calendar.getInstance();
            instance.setTime(searchedDate);
            // Page 0 gives −1 and page 2 gives +1: a swipe to the right page in week mode moves
            // the date forward one week, in day mode one day.
            indexChanged = i-1;
            canRefresh = false;
            if (codeModeAgenda == AgendaActivity.CODE_WEEK) {
                instance.add(Calendar.WEEK_OF_YEAR, indexChanged);
                onDataRefresh.onDataRefresh(new LMBRefreshData(AgendaContenuFragment.CODE_DATE_WEEK, instance.getTime()));
            }else {
                instance.add(Calendar.DAY_OF_YEAR, indexChanged);
                onDataRefresh.onDataRefresh(new LMBRefreshData(AgendaActivity.ON_NEW_DATE_SELECTED, instance.getTime()));
            }
            // Re-enabled before scrolling settles, so the reload in onPageScrollStateChanged is
            // not skipped.
            canRefresh = true;
        }

        @Override
        public void onPageScrollStateChanged(int i) {

            // Waits for the pager to stop before reloading, and only if a side page was selected.
            if(i == ViewPager.SCROLL_STATE_IDLE && indexChanged != 0){
                Log_User.logClick(Log_User.Element.AGENDA_SCROLL_VUE);
                viewPagerAdapter.refreshView();
                viewPagerAdapter.initEvenementsAgenda();
                // Jumping back to page 1 without animation makes the middle page show the new
                // date, and resetting the offset keeps later idle states from reloading again.
                viewPager.setCurrentItem(1, false);
                indexChanged = 0;
            }
        }

        /**
         * Calls initContent(false) on each page already created; pages not yet returned by getItem
         * are skipped.
         */
        public void refreshView() {
            if(leftFragment != null){
                leftFragment.initContent(false);
            }
            if(middleFragment != null){
                middleFragment.initContent(false);
            }
            if(rightFragment != null){
                rightFragment.initContent(false);
            }
        }

        public void initEvenementsAgenda() {

            // Skipped while the date-change listener from a swipe is running.
            if (!canRefresh) {
                return;
            }

            if (middleFragment != null) {
                // The HUD is built inside a post on the outer view, with a callback that rebuilds
                // the middle page and reloads its events using this same HUD.
                AgendaContenuFragment.this.view.post(() -> {
                    progressHUD = new LMBSVProgressHUD(getActivity(), CommonsCore.getResourceString(activity, R.string.loading_events), new Runnable() {
                        @Override
                        public void run() {
                            middleFragment.initContenuAgenda();
                            middleFragment.initEvenementsAgenda(progressHUD);
                        }
                    });
                    progressHUD.showInView();
                });
            }
        }

        @Override
        public int getCount() {
            // Three pages: previous, current and next.
            return 3;
        }
    }
}
