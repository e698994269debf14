/*
 * Supplies a ViewPager with one page per drawable resource id. Each page inflates demo_item, shows
 * images[position] in its ImageView and is added to the container. The inflated row is also the
 * key object, so isViewFromObject compares by identity and destroyItem removes that same view.
 */
package app.norvirix.instadownload;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

final class DemoPagerAdapter extends PagerAdapter {
	private Context context;
	int[] images;

	public DemoPagerAdapter(Context context, int[] images) {
		this.context = context;
		this.images = images;
	}

	@Override
	public final Object instantiateItem(ViewGroup container, int position) {
		View row = LayoutInflater.from(context).inflate(R.layout.demo_item, container, false);
		((ImageView) row.findViewById(R.id.img_pager_item)).setImageResource(images[position]);
		container.addView(row);
		return row;
	}

	@Override
	public final void destroyItem(ViewGroup container, int position, Object object) {
		// The cast requires demo_item's root view to be a FrameLayout; any other root type throws
		// ClassCastException here.
		container.removeView((FrameLayout) object);
	}

	@Override
	public final boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public final int getCount() {
		return images.length;
	}
}
