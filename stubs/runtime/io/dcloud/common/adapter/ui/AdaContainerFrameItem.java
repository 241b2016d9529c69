// Stand-in for the web-app runtime (a host program, not rebuilt): a view container of the runtime; subclasses hold frames.
package io.dcloud.common.adapter.ui;

import java.util.ArrayList;
import java.util.List;

public class AdaContainerFrameItem {
	private final ArrayList<AdaFrameView> mChilds = new ArrayList<AdaFrameView>();

	/** The child frames (AdaFrameView) of the container. */
	public List<?> getChilds() {
		return mChilds;
	}
}
