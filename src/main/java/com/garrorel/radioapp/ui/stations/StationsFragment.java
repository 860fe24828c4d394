/*
 * Shows a two-page station pager, where page 0 is favorites and any other page is stations,
 * together with the toolbar menu for history, settings, the sleep timer, tag filtering, adding a
 * station, search and the cast button. The view binding is read through a delegate keyed by a
 * stored property reference. The view model is resolved lazily through owner, store and factory
 * producers. onFragmentReady wires the pager, a global focus listener, three view-lifecycle
 * coroutines and the menu provider, and onViewDestroyed removes the focus listener. Menu creation
 * and preparation read sleep timer state and view model state to set icons, badges and visibility.
 */
package com.garrorel.radioapp.ui.stations;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwnerKt;
import androidx.lifecycle.ViewModelLazy;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.common.internal.Preconditions;

import java.lang.ref.WeakReference;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import base.BaseFragment;
import com.garrorel.animeradio.ui.dialogs.EditStationDialog;
import com.garrorel.animeradio.ui.dialogs.SleepTimeDialog;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KClass;
import kotlin.reflect.KProperty;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import radio.base.NavHostActivity;
import radio.binding.ViewBindingDelegate;
import radio.util.ScreenUtils;
import radio.callbacks.CloseListener;
import radio.cast.CastFeature;
import radio.cast.CastFeatureLog;
import radio.databinding.FragmentStationsBinding;
import radio.databinding.FragmentStationsBindingFactory;
import radio.menu.MenuBadges;
import radio.navigation.NavigationHelper;
import radio.pager.PageChangeCallback;
import radio.preferences.PreferencesHolder;
import radio.menu.MenuProvider;
import radio.search.QueryTextListener;
import radio.stations.StationTagsBottomSheetDialog;
import radio.stations.StationsCoroutine;
import radio.stations.StationsMenuReference;
import radio.stations.StationsPagerAdapter;
import radio.stations.StationsUiState;
import radio.stations.StationsViewModel;
import radio.playback.SleepTimer;
import radio.ui.FocusListener;
import radio.viewmodels.ViewModelFactoryProducer;
import radio.viewmodels.ViewModelOwnerProducer;
import radio.viewmodels.ViewModelStoreProducer;
import radio.views.ViewClickListener;

public final class StationsFragment extends BaseFragment implements MenuProvider {
    /**
     * Holds the property reference passed as the key to bindingDelegate.getValue in getBinding.
     */
    public static final KProperty[] PROPERTIES;
    public FocusListener focusListener;
    public View contentView;
    public final ViewBindingDelegate bindingDelegate;
    public final ViewModelLazy viewModelDelegate;

    static {
        PropertyReference1Impl bindingProperty = new PropertyReference1Impl(StationsFragment.class, "binding",
                "getBinding()Lcom/garrorel/animeradio/base/databinding/FragmentStationsBinding;", 0);
        PROPERTIES = new KProperty[]{bindingProperty};
    }

    public StationsFragment() {
        super(com.garrorel.animeradio.R.layout.radioapp_fragment_stations);
        FragmentStationsBindingFactory bindingFactory = new FragmentStationsBindingFactory();
        bindingDelegate = new ViewBindingDelegate(bindingFactory);
        ViewModelOwnerProducer ownerProducer = new ViewModelOwnerProducer(1, this);
        // LazyThreadSafetyMode.NONE takes no lock, so the owner must be first read from a single
        // thread.
        Lazy viewModelOwner = LazyKt.lazy(LazyThreadSafetyMode.NONE, new ViewModelOwnerProducer(0, ownerProducer));
        KClass viewModelClass = Reflection.getOrCreateKotlinClass(StationsViewModel.class);
        ViewModelStoreProducer storeProducer = new ViewModelStoreProducer(viewModelOwner);
        ViewModelFactoryProducer factoryProducer = new ViewModelFactoryProducer(this, viewModelOwner);
        // The view model is not created here. The first getViewModel call asks the store and
        // factory producers for it.
        viewModelDelegate = new ViewModelLazy(viewModelClass, storeProducer, factoryProducer);
    }

    @Override
    public final void onFragmentReady(Bundle savedInstanceState) {
        ViewCompat.setAccessibilityPaneTitle(getBinding().rootView, getString(com.garrorel.animeradio.R.string.stations));
        FragmentStationsBinding binding = getBinding();
        ViewPager2 pager = binding.pager;
        // Keeps up to two pages on each side of the visible one created, so switching pages does
        // not rebuild them.
        pager.setOffscreenPageLimit(2);
        pager.setAdapter(new StationsPagerAdapter(this));
        pager.registerOnPageChangeCallback(new PageChangeCallback(this, binding));
        // The pager's internal RecyclerView must not take focus itself.
        View childAt = pager.getChildAt(0);
        View recyclerView;
        // ViewPager2 normally hosts a RecyclerView as its first child. Any other child type leaves
        // focus settings unchanged.
        if (childAt instanceof RecyclerView) {
            recyclerView = (RecyclerView) childAt;
        } else {
            recyclerView = null;
        }
        if (recyclerView != null) {
            recyclerView.setFocusable(false);
            recyclerView.setFocusableInTouchMode(false);
        }
        // Sets the accessibility description for the page shown first. PageChangeCallback
        // presumably updates it for later pages.
        updatePageDescription();
        View root = getBinding().rootView;
        focusListener = new FocusListener(this);
        root.getViewTreeObserver().addOnGlobalFocusChangeListener(focusListener);
        // All three coroutines run in the view lifecycle scope and are cancelled when the view is
        // destroyed. The indices 1, 3 and 5 select their work.
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(getViewLifecycleOwner()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new StationsCoroutine(this, null, 1));
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(getViewLifecycleOwner()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new StationsCoroutine(this, null, 3));
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(getViewLifecycleOwner()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new StationsCoroutine(this, null, 5));
        ((NavHostActivity) requireActivity()).addMenuProvider(this, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
    }

    @Override
    public final void onViewDestroyed() {
        FocusListener listener = this.focusListener;
        // Removing a listener from a ViewTreeObserver that is no longer alive throws
        // IllegalStateException, so a dead observer is skipped.
        if (listener != null && getBinding().rootView.getViewTreeObserver().isAlive()) {
            getBinding().rootView.getViewTreeObserver().removeOnGlobalFocusChangeListener(listener);
        }
        // Clearing the field makes a second onViewDestroyed call a no-op.
        this.focusListener = null;
    }

    @Override
    public final boolean onMenuItemSelected(MenuItem menuItem) {
        // Returns true for each handled item and false otherwise, so other menu providers can
        // handle the rest.
        int itemId = menuItem.getItemId();
        if (itemId == com.garrorel.animeradio.R.id.action_history) {
            NavigationHelper.navigate(NavHostFragment.findNavController(this), com.garrorel.animeradio.R.id.action_show_history);
            return true;
        }
        if (itemId == com.garrorel.animeradio.R.id.action_settings) {
            NavigationHelper.navigate(NavHostFragment.findNavController(this), com.garrorel.animeradio.R.id.action_show_settings);
            return true;
        }
        if (itemId == com.garrorel.animeradio.R.id.action_sleep) {
            FragmentManager fragmentManager = getParentFragmentManager();
            // The sleep dialog goes to the parent manager, whereas the tag sheet below uses the
            // child manager.
            new SleepTimeDialog().show(fragmentManager, "SleepTimerDialog");
            return true;
        }
        if (itemId == com.garrorel.animeradio.R.id.action_search_tags) {
            FragmentManager childFragmentManager = getChildFragmentManager();
            // A repeated tap while the sheet is already showing does nothing instead of stacking a
            // second sheet.
            if (childFragmentManager.findFragmentByTag("StationTagsBottomSheetDialog") != null) {
                return true;
            }
            new StationTagsBottomSheetDialog().show(childFragmentManager, "StationTagsBottomSheetDialog");
            return true;
        }
        if (itemId == com.garrorel.animeradio.R.id.action_add_station) {
            FragmentManager fragmentManager = getParentFragmentManager();
            EditStationDialog dialog = new EditStationDialog();
            Bundle arguments = new Bundle();
            int stationId = 0;
            // The dialog receives station id 0 under the outstate:station_id key.
            arguments.putInt("outstate:station_id", stationId);
            dialog.setArguments(arguments);
            // Links the dialog back to this fragment with request code 0.
            dialog.setTargetFragment(this, 0);
            dialog.show(fragmentManager, "EditStationDialog");
            return true;
        }
        return false;
    }

    public final FragmentStationsBinding getBinding() {
        KProperty property = PROPERTIES[0];
        // The delegate resolves the binding using PROPERTIES[0] as the key.
        return (FragmentStationsBinding) bindingDelegate.getValue(this, property);
    }

    public final StationsViewModel getViewModel() {
        return (StationsViewModel) viewModelDelegate.getValue();
    }

    public final void updatePageDescription() {
        String title;
        if (getBinding().pager.getCurrentItem() == 0) {
            title = getString(com.garrorel.animeradio.R.string.favorites);
        } else {
            title = getString(com.garrorel.animeradio.R.string.stations);
        }
        ViewPager2 pager = getBinding().pager;
        Object[] formatArgs = {title};
        String description = getResources().getString(com.garrorel.animeradio.R.string.a11y_page_description, formatArgs);
        // Announce the current page to accessibility services.
        ViewCompat.setStateDescription(pager, description);
    }

    public final void updateSleepTimerIcon(MenuItem item) {
        // A menu without a sleep item leaves nothing to update.
        if (item == null) {
            return;
        }
        AtomicBoolean running = SleepTimer.running;
        int iconId = running.get() ? com.garrorel.animeradio.R.drawable.bed_clock_running
                : com.garrorel.animeradio.R.drawable.ic_bed_clock;
        String badge;
        if (!running.get()) {
            badge = null;
        } else {
            // Remaining minutes, rounded up and at least one.
            long remainingMs = SleepTimer.endTime - System.currentTimeMillis();
            // Example: 61,000 ms gives (61000+59999)/60000 = 2, and exactly 60,000 ms gives 1.
            // Zero or a negative remainder gives 0, which the next line raises to 1.
            int minutes = (int) (((remainingMs < 0L ? 0L : remainingMs) + 59999L) / 60000L);
            badge = String.valueOf(minutes < 1 ? 1 : minutes);
        }
        // A null badge is passed while the timer is stopped, otherwise the minute count.
        // StationsMenuReference points at onMenuItemSelected.
        MenuBadges.setBadge(item, iconId, badge,
                new StationsMenuReference(1, this, StationsFragment.class, "onMenuItemSelected",
                "onMenuItemSelected(Landroid/view/MenuItem;)Z", 8, 0));
        // Tinting comes after setBadge so the color applies to the icon setBadge set.
        ScreenUtils.tintMenuItem(requireContext().getColor(com.garrorel.animeradio.R.color.color_toolbar_icons), item);
    }

    @Override
    public final void onCreateMenu(Menu menu, MenuInflater menuInflater) {
        if (menu instanceof MenuBuilder) {
            ((MenuBuilder) menu).setOptionalIconsVisible(true);
        }
        menuInflater.inflate(com.garrorel.animeradio.R.menu.radioapp_player_menu, menu);
        // Gives the sleep item its initial icon and badge as soon as the menu is inflated.
        updateSleepTimerIcon(menu.findItem(com.garrorel.animeradio.R.id.action_sleep));
    }

    @Override
    public final void onPrepareMenu(Menu menu) {
        // Runs each time the menu is prepared, so listeners and restored state are applied again
        // after each menu invalidation.
        SearchView actionView = (SearchView) menu.findItem(com.garrorel.animeradio.R.id.action_search).getActionView();
        if (actionView != null) {
            actionView.setOnQueryTextListener(new QueryTextListener(this));
            actionView.setOnCloseListener(new CloseListener(this));
            // Restore a search query that is still active.
            String query = ((StationsUiState) getViewModel().uiState.getValue()).filter.query;
            if (!StringsKt.isBlank(query)) {
                actionView.setIconified(false);
                // Passing false fills in the query without submitting it, and the clearFocus that
                // follows keeps the keyboard closed.
                actionView.setQuery(query, false);
                actionView.clearFocus();
            }
            actionView.findViewById(com.garrorel.animeradio.R.id.search_close_btn)
                    .setOnClickListener(new ViewClickListener(actionView));
            ((ImageView) actionView.findViewById(com.garrorel.animeradio.R.id.search_button))
                    .setImageResource(com.garrorel.animeradio.R.drawable.ic_action_search);
        }
        // The cast button is shown unless the preference is set, and a missing preference counts
        // as false.
        if (!PreferencesHolder.prefs.getBoolean("pref_disable_chromecast", false)) {
            menu.findItem(com.garrorel.animeradio.R.id.media_route_menu_item).setVisible(true);
            Context context = requireContext();
            // Throws if called off the main thread.
            Preconditions.checkMainThread();
            MenuItem routeItem = menu.findItem(com.garrorel.animeradio.R.id.media_route_menu_item);
            if (routeItem == null) {
                throw new IllegalArgumentException("menu doesn't contain a menu item whose ID is 2131362295.");
            }
            try {
                CastButtonFactory.setUpMediaRouteButton(context, routeItem);
                synchronized (CastButtonFactory.lock) {
                    // Items are kept behind weak references under the shared lock, so the list
                    // does not keep menu items alive.
                    CastButtonFactory.routeItems.add(new WeakReference(routeItem));
                }
            } catch (IllegalArgumentException exception) {
                // A failure to set up the route button is rethrown with a message about the
                // missing action provider, and the original exception is kept as the cause.
                throw new IllegalArgumentException("menu item with ID 2131362295 doesn't have a MediaRouteActionProvider.",
                        exception);
            }
            CastFeatureLog.log(CastFeature.CAST_DEFAULT_MEDIA_ROUTER_DIALOG);
        } else {
            menu.findItem(com.garrorel.animeradio.R.id.media_route_menu_item).setVisible(false);
        }
        MenuItem item = menu.findItem(com.garrorel.animeradio.R.id.action_sleep);
        // Sets the plain icon first. updateSleepTimerIcon then sets it again with the
        // remaining-minutes badge.
        item.setIcon(SleepTimer.running.get() ? com.garrorel.animeradio.R.drawable.bed_clock_running
                : com.garrorel.animeradio.R.drawable.ic_bed_clock);
        ScreenUtils.tintMenuItem(requireContext().getColor(com.garrorel.animeradio.R.color.color_toolbar_icons), item);
        updateSleepTimerIcon(item);
        MenuItem tagsItem = menu.findItem(com.garrorel.animeradio.R.id.action_search_tags);
        if (tagsItem != null) {
            // Tag filtering is shown only when the current UI state enables tags.
            tagsItem.setVisible(((StationsUiState) getViewModel().uiState.getValue()).tagsEnabled);
        }
        MenuItem tagsBadgeItem = menu.findItem(com.garrorel.animeradio.R.id.action_search_tags);
        if (tagsBadgeItem == null) {
            return;
        }
        // Badge with the number of selected tags, hidden when none are selected.
        int size = ((Set) getViewModel().selectedTags.getValue()).size();
        Integer count = size;
        String noBadge = null;
        if (size <= 0) {
            count = null;
        }
        // Example: two selected tags give the badge text "2".
        MenuBadges.setBadge(tagsBadgeItem, com.garrorel.animeradio.R.drawable.tag_search_outline,
                count != null ? count.toString() : noBadge,
                new StationsMenuReference(1, this, StationsFragment.class, "onMenuItemSelected",
                "onMenuItemSelected(Landroid/view/MenuItem;)Z", 8, 1));
        ScreenUtils.tintMenuItem(requireContext().getColor(com.garrorel.animeradio.R.color.color_toolbar_icons), tagsBadgeItem);
    }
}
