/*
 * Shows an overlay notice of a new order and loops a sound until the screen is closed. The layout
 * is inflated in onCreateView and wired in onActivityCreated. Tapping the content opens the client
 * order list and finishes the host activity, and the close button just finishes it. The sound
 * player is one static instance shared by all notices. Each fragment installs its own completion
 * callback that restarts playback. onDestroy stops the sound only while that callback is still
 * installed.
 */
package com.brinotro.diandian.ui.waiter;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brinotro.diandian.R;
import com.brinotro.util.SoundPlayer;

public final class OrderNotificationFragment extends Fragment {

	private View rootView;

	SoundPlayer notifier;
	/**
	 * Kept so onDestroy can tell whether this fragment still owns the shared player.
	 */
	private SoundPlayer.CompletionCallback replay;

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		RelativeLayout titleView = (RelativeLayout) rootView.findViewById(R.id.rl_notification_title);
		// mutate() gives this view its own drawable state, so the alpha change does not reach
		// other views sharing the drawable.
		titleView.getBackground().mutate().setAlpha(180);

		TextView contentView = (TextView) rootView.findViewById(R.id.tv_notification_content);
		contentView.getBackground().mutate().setAlpha(120);
		contentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent it = new Intent(getActivity(), WeiXinClientOrdersActivity.class);
				startActivity(it);
				getActivity().finish();
			}
		});

		ImageButton closeView = (ImageButton) rootView.findViewById(R.id.ib_notification_close);
		closeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getActivity().finish();
			}
		});

		FragmentActivity activity = getActivity();
		// The shared player is created once, with the first notice's activity as its context, and
		// reused afterwards.
		if(SoundPlayer.instance == null) {
			SoundPlayer.instance = new SoundPlayer(activity);
		}
		notifier = SoundPlayer.instance;
		// replay the sound each time it finishes
		notifier.listener = replay = new SoundPlayer.CompletionCallback() {
			@Override
			public void onFinished() {
				notifier.play();
			}
		};
		notifier.play();
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		// Kept because onActivityCreated looks up the views from it, which relies on onCreateView
		// having run first.
		rootView = inflater.inflate(R.layout.fragment_waiter_order_notification, container, false);
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Stops the sound started in onActivityCreated, unless a newer notice has taken the shared
		// player over; the listener is dropped so the player no longer holds this fragment.
		if (notifier.listener == replay) {
			notifier.stop();
			notifier.listener = null;
		}
	}
}
