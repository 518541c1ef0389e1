/*
 * Methods a tab strip must offer so a section can fill its tabs and follow pager movement.
 */
package com.velnebex.guidemaster.page.base;

import android.widget.RadioGroup;

public interface TabSectionCallback {
	void setTabs(String[] tabNames, RadioGroup.OnCheckedChangeListener checkedChangeListener);

	void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

	void onPageSelected(int position);

	void setVisiblity(int visibiilty);
}
