package zenvara.PicArts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * A pop-up menu of ActionItems next to a button, with an arrow that points at the button.
 * Orientation 1 is the vertical list (layouts popup_vertical and action_item_vertical), the form
 * the editor uses.
 */
public class QuickAction {
	private PopupWindow mWindow;
	private View mRootView;
	private LayoutInflater mInflater;
	private ViewGroup mTrack;
	private ScrollView mScroller;
	private ImageView mArrowUp, mArrowDown;
	private OnActionItemClickListener mItemClickListener;
	private int mChildPos = 0;

	public interface OnActionItemClickListener {
		public abstract void onItemClick(QuickAction source, int pos, int actionId);
	}

	public QuickAction(Context context, int orientation) {
		mInflater = LayoutInflater.from(context);
		mRootView = mInflater.inflate(R.layout.popup_vertical, null);
		mTrack = (ViewGroup) mRootView.findViewById(R.id.tracks);
		mScroller = (ScrollView) mRootView.findViewById(R.id.scroller);
		mArrowUp = (ImageView) mRootView.findViewById(R.id.arrow_up);
		mArrowDown = (ImageView) mRootView.findViewById(R.id.arrow_down);
		mWindow = new PopupWindow(mRootView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// With a background the window closes on a touch outside it.
		mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mWindow.setOutsideTouchable(true);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mItemClickListener = listener;
	}

	/**
	 * Adds a row; its position is the order of adding, from 0.
	 */
	public void addActionItem(final ActionItem action) {
		View container = mInflater.inflate(R.layout.action_item_vertical, mTrack, false);
		ImageView img = (ImageView) container.findViewById(R.id.iv_icon);
		TextView text = (TextView) container.findViewById(R.id.tv_title);
		if (action.getIcon() != null)
			img.setImageDrawable(action.getIcon());
		else
			img.setVisibility(View.GONE);
		text.setText(action.getTitle());
		final int pos = mChildPos++;
		container.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mItemClickListener != null)
					mItemClickListener.onItemClick(QuickAction.this, pos, action.getActionId());
				dismiss();
			}
		});
		mTrack.addView(container);
	}

	/**
	 * Drops the menu below the anchor (a top-bar button), the arrow pointing up at it.
	 */
	public void show(View anchor) {
		show(anchor, true);
	}

	/**
	 * Raises the menu above the anchor (a bottom-bar button), the arrow pointing down at it.
	 */
	public void show2(View anchor) {
		show(anchor, false);
	}

	private void show(View anchor, boolean below) {
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());
		int screenWidth = anchor.getRootView().getWidth();
		int screenHeight = anchor.getRootView().getHeight();
		ImageView arrow = below ? mArrowUp : mArrowDown;
		(below ? mArrowDown : mArrowUp).setVisibility(View.GONE);
		arrow.setVisibility(View.VISIBLE);
		// A list taller than the room on that side of the anchor scrolls inside what room there is.
		mScroller.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
		mRootView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int room = below ? screenHeight - anchorRect.bottom : anchorRect.top;
		if (mRootView.getMeasuredHeight() > room) {
			mScroller.getLayoutParams().height = room - arrow.getMeasuredHeight();
			mRootView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		}
		int rootWidth = mRootView.getMeasuredWidth();
		int rootHeight = mRootView.getMeasuredHeight();
		// Centred on the anchor, kept on the screen; the arrow sits over the anchor's centre.
		int x = Math.max(0, Math.min(anchorRect.centerX() - rootWidth / 2, screenWidth - rootWidth));
		int y = below ? anchorRect.bottom : anchorRect.top - rootHeight;
		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) arrow.getLayoutParams();
		param.leftMargin = anchorRect.centerX() - x - arrow.getMeasuredWidth() / 2;
		mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
	}

	public void dismiss() {
		mWindow.dismiss();
	}
}
