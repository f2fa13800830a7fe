/*
 * Keeps WelcomeWizardActivity.currentPage equal to the page the user lands on, so the auto-advance
 * timer goes on from that page; the scroll callbacks do nothing.
 */
package app.sync;

import android.support.v4.view.ViewPager;

final class PageChangeListener implements ViewPager.OnPageChangeListener {

    private WelcomeWizardActivity activity;

    /**
     * @param act
     *            Activity
     */
    PageChangeListener(final WelcomeWizardActivity act) {
        activity = act;
    }

    @Override
    public final void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
    }

    @Override
    public final void onPageScrollStateChanged(final int state) {
    }

    @Override
    public final void onPageSelected(final int position) {
        activity.currentPage = position;
    }
}
