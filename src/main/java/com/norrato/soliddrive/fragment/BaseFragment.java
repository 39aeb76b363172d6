package com.norrato.soliddrive.fragment;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.norrato.soliddrive.BaseActivity;

/**
 * A screen of BaseActivity; activity is the host it is attached to.
 */
public class BaseFragment extends Fragment {
	protected BaseActivity activity;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		activity = (BaseActivity) context;
	}
}
