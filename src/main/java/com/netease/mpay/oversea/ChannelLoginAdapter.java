/*
 * Inflates one login channel button per call and adds it straight into a parent layout. A caller
 * picks a position in the channel list and calls createItemView. The item layout and size depend
 * on whether the channel is MORE, on the compact flag and on the user store's link setting. Icon,
 * text and colour come from the channel's badge. A debounced tap reports the channel to the
 * listener and logs the click, while the BaseAdapter methods only expose the list by position.
 */
package com.netease.mpay.oversea;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.mpay.oversea.ui.LoginChannelButtons;
import com.netease.mpay.oversea.ui.LoginChannelFragment;

import java.util.ArrayList;

public class ChannelLoginAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<LoginChannelButtons> channels;
	private LoginChannelFragment.LoginChannelListener listener;
	private boolean compact;

	/**
	 * Index 0 is the full item layout and index 1 the small one, which the MORE button can use.
	 */
	private final int[] itemLayouts = {
			R.layout.netease_mpay_oversea__channel_login_item,
			R.layout.netease_mpay_oversea__channel_login_item_small,
	};

	public ChannelLoginAdapter(Context context, boolean compact, ArrayList<LoginChannelButtons> channels, LoginChannelFragment.LoginChannelListener listener) {
		this.context = context;
		this.channels = channels;
		this.listener = listener;
		this.compact = compact;
	}

	@Override
	public int getCount() {
		return channels.size();
	}

	@Override
	public Object getItem(int position) {
		return channels.get(position);
	}

	@Override
	public long getItemId(int id) {
		return id;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		return null;
	}

	/**
	 * Returns a view that has already been added to parent, so callers must not add it a second
	 * time.
	 */
	public View createItemView(final int position, final ViewGroup parent, int padding, int mainPadding) {
		final LoginChannelButtons channelButtons = channels.get(position);

		LayoutInflater inflater = LayoutInflater.from(context);

		View v;
		// These become the width and height of the item's LinearLayout params, and both branches
		// below set them.
		int dragonEggSize = 0;
		int passportSize = 0;

		// The MORE button uses the small layout unless compact mode is on; in compact mode it uses
		// the small layout only in the new channel layout (isLinkEnabled, as in
		// LoginChannelFragment.buildChannels, which then gives MORE the square switch icon).
		if (channelButtons.channel == LoginPlatform.MORE
				&& (!compact || SdkContext.getUserStore().isLinkEnabled())) {
			v = inflater.inflate(itemLayouts[1], parent, false);
			dragonEggSize = context.getResources().getDimensionPixelOffset(R.dimen.netease_mpay_oversea__channel_btn_size_42);
			passportSize = dragonEggSize;
		} else {
			v = inflater.inflate(itemLayouts[0], parent, false);
			dragonEggSize = context.getResources().getDimensionPixelOffset(R.dimen.netease_mpay_oversea__channel_btn_size_135);
			passportSize = context.getResources().getDimensionPixelOffset(R.dimen.netease_mpay_oversea__channel_btn_size_42);
		}

		ImageView channelIcon = (ImageView) v
				.findViewById(R.id.netease_mpay_oversea__channel_background);
		// Clears any background resource the inflated layout declares before setChannelBackground
		// applies the channel icon.
		channelIcon.setBackgroundResource(0);
		// payload must be a LoginChannelButtons.ChannelBadge. The same cast is repeated for the
		// text and the colour, and it throws for any other payload type.
		UiUtils.setChannelBackground(channelButtons.channel, ((LoginChannelButtons.ChannelBadge) channelButtons.payload).button.getIcon(), channelIcon);

		TextView textView = (TextView) v
				.findViewById(R.id.netease_mpay_oversea__channel_text);

		Typeface typeface = PluginHelper.getTypeface2();
		if (typeface != null) {
			textView.setTypeface(typeface);
		}

		textView.setText(((LoginChannelButtons.ChannelBadge) channelButtons.payload).button.getText());
		textView.setTextColor(((LoginChannelButtons.ChannelBadge) channelButtons.payload).button.getTextColor());
		// The MORE channel keeps its text as set, without fitting.
		if (channelButtons.channel != LoginPlatform.MORE) {
			PasswordValidator.fitText(context, ((LoginChannelButtons.ChannelBadge) channelButtons.payload).button.getText(), textView);
		}

		// Captured in a final local so the anonymous listener reports the channel this view was
		// built for.
		final LoginPlatform clickedChannel = channelButtons.channel;
		View.OnClickListener click = new UiUtils.DebouncedClickListener() {
			@Override
			protected void onDebouncedClick(View v) {
				if (listener != null) {
					listener.onChannelSelected(clickedChannel);
				}
				if (parent != null && parent.getContext() != null) {
					OverseaTracker.getInstance().logViewClicked(parent.getContext(), OverseaTracker.toLogName(clickedChannel));
				}
			}
		};

		v.setOnClickListener(click);

		// Width and height come from the branch above. For example, a MORE item in the small
		// layout is square, with the channel_btn_size_42 dimension on both sides. Margins are
		// added on the left and right only.
		LinearLayout.LayoutParams item = new LinearLayout.LayoutParams(dragonEggSize, passportSize);
		item.setMargins(padding, 0, padding, 0);

		Logger2.log("left:" + padding + "right:" + padding);
		parent.addView(v, item);

		return v;
	}
}
