/*
 * Handles the store's answer to an inventory query for the main screen. It marks every loaded
 * theme the user owns, adds those themes to the list given at construction, selects the theme
 * whose folder matches currentThemeId, and sets the static unlock flag when the deal item is
 * owned. It then fills the Purchased tab and refreshes every tab's list so the new flags show.
 */
package com.zennetro.moodthememanager;

import com.zennetro.moodthememanager.Utils.AppUtils;
import com.zennetro.moodthememanager.Utils.Logger;
import com.zennetro.moodthememanager.Utils.billing.LicenseChecker;
import com.zennetro.moodthememanager.fragments.ThemeListFragment;
import com.zennetro.moodthememanager.model.ThemeInfo;

import java.util.List;

/**
 * Marks the themes the user owns from the store's inventory, lists them in the Purchased tab,
 * marks the current theme and unlocks every theme when the Xperia deal is owned.
 */
class MainInventoryListener implements LicenseChecker.QueryInventoryFinishedListener
{
    private final MainActivity activity;
    private final List<ThemeInfo> purchasedThemes;
    private final String currentThemeId;

    MainInventoryListener(MainActivity activity, List<ThemeInfo> purchasedThemes, String currentThemeId)
    {
        this.activity = activity;
        this.purchasedThemes = purchasedThemes;
        this.currentThemeId = currentThemeId;
    }

    @Override
    public void onQueryInventoryFinished(LicenseChecker.Result result, LicenseChecker.Inventory inventory)
    {
        // A failed query, a null inventory or themes that are not loaded yet leave every flag
        // unchanged; only a log line is written.
        if(result.isFailure() || inventory == null || activity.orderedThemes == null)
        {
            Logger.logError(AppUtils.iabTag, "Failed to query inventory: " + result.getMessage());
            return;
        }
        for(ThemeInfo theme : activity.orderedThemes)
        {
            String storeId = theme.getGoogleStoreId();
            // Themes with no store id are never looked up, so they are never marked purchased
            // here.
            if(storeId != null && !storeId.isEmpty() && inventory.hasPurchase(storeId))
            {
                theme.purchased = true;
                // purchasedThemes is the caller's list and is only appended to, so a second call
                // with the same list adds each owned theme again.
                purchasedThemes.add(theme);
            }
            // This runs for every theme, so only themes whose folder equals currentThemeId end up
            // selected, and any earlier selection is cleared.
            theme.setSelected(theme.getFolder().equals(currentThemeId));
        }
        // ThemeInfo.allUnlocked is static, and PopupActivity.onCreate checks it to skip billing
        // for every theme.
        if(inventory.hasPurchase("deal_xperia"))
            ThemeInfo.allUnlocked = true;

        activity.updatePurchasedTab(purchasedThemes);
        for(ThemeListFragment.Section section : ThemeListFragment.Section.values())
        {
            // A section's ordinal is used as its pager position, so the Section order must match
            // the pager's tab order.
            ThemeListFragment tab = (ThemeListFragment) activity.pagerAdapter.getItem(section.ordinal());
            if(tab.getAdapter() != null)
                tab.getAdapter().notifyDataSetChanged();
        }
    }
}
