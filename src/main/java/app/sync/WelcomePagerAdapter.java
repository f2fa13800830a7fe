package app.sync;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mtn.savemycontacts.R;

/**
 * Pager adapter for the welcome wizard: there is one page per image resource ID, and each page is
 * inflated from the same layout with its ImageView showing that image. The page view itself is the
 * key object, so isViewFromObject compares by identity and destroyItem casts the key back to a
 * View to remove it.
 */
public final class WelcomePagerAdapter extends PagerAdapter {
	private final int[] pageImages;
	private final WelcomeWizardActivity context;



	public WelcomePagerAdapter(int[] pageImages, WelcomeWizardActivity context) {
		this.pageImages = pageImages;
		this.context = context;
	}

	@Override
	public final int getCount() {
    	int count = 0;
    	// An empty array gives 0, the same result as the array length.
    	if (pageImages.length > 0) {
    		count = pageImages.length;
    	}
    	
    	return(count);
	}
	
	@Override
	public final boolean isViewFromObject(View view, Object object) {
		return(view == object);
	}

	@Override
	public final Object instantiateItem(ViewGroup container, int position) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated with no parent, so the view gets no layout params from the container; it is
		// added to the container below.
		View v = inflater.inflate(R.layout.view_welcome_page, null);
		
		View cp = v.findViewById(R.id.imgView);

		// A position past the array leaves the image unset, so the page shows no image.
		if (position < pageImages.length) {
			((ImageView)(cp)).setImageResource(pageImages[position]);
		}
		
		container.addView(v);
		
		return(v);
	}

	@Override
	public final void destroyItem(ViewGroup container, int position, Object object) {
		View v = (View)object;
		container.removeView(v);
	}

}
