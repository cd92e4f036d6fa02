/*
 * Draws a row of page dots for a ViewPager and passes the pager's page events on. setViewPager
 * makes this view the pager's page-change listener, so any other code that wants those events must
 * register through setOnPageChangeListener and receives them from here. currentPage changes in
 * setCurrentItem and in onPageSelected, and every change calls invalidate so that onDraw repaints
 * using the adapter's current count.
 */
package dranodor.taxiwifi.ui.pager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws one circle a pager page, the current one filled. It takes the pager's page events and
 * passes them on to the listener given to setOnPageChangeListener.
 */
public class CirclePageIndicator extends View implements PageIndicator {
	private final Paint paintPage = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint paintCurrent = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener listener;
	private int currentPage;

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		paintPage.setStyle(Paint.Style.STROKE);
		paintPage.setColor(Color.GRAY);
		paintPage.setStrokeWidth(2);
		paintCurrent.setStyle(Paint.Style.FILL);
		paintCurrent.setColor(Color.WHITE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (viewPager == null || viewPager.getAdapter() == null)
			return;
		int count = viewPager.getAdapter().getCount();
		// All sizes come from the view's height. For height 40 the radius is 10 and the centres
		// are 30 apart. With 4 pages in width 200, left is (200 - 90) / 2 = 55, so the centres
		// fall at 55, 85, 115 and 145, at y 20.
		float radius = getHeight() / 4f;
		float step = radius * 3;
		float left = (getWidth() - step * (count - 1)) / 2f;
		for (int i = 0; i < count; i++) {
			canvas.drawCircle(left + i * step, getHeight() / 2f, radius,
					i == currentPage ? paintCurrent : paintPage);
		}
	}

	@Override
	public void setViewPager(ViewPager view) {
		viewPager = view;
		// This replaces any listener the pager already had, which is why the callbacks below
		// forward each event to the listener given here.
		viewPager.setOnPageChangeListener(this);
		invalidate();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		// setViewPager must come first, because viewPager is used here without a null check.
		viewPager.setCurrentItem(item);
		currentPage = item;
		invalidate();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (listener != null)
			listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}

	@Override
	public void onPageSelected(int position) {
		currentPage = position;
		invalidate();
		if (listener != null)
			listener.onPageSelected(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (listener != null)
			listener.onPageScrollStateChanged(state);
	}
}
